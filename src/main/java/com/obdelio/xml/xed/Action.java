/*
 * Base for one step of a script: each step keeps its name and the script location it came from.
 * resolveCommands binds the step to the commands it calls and can fail with ScriptLoadException;
 * performAction then runs it against a node. Subclasses share a helper for error text and an
 * indented text dump.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

import java.net.URL;

/**
 * An action which can be part of a script.
 */
abstract class Action
{
    /**
     * Action name.
     * For an action invoking a command, the action name is simply the
     * name of the command.
     */
    public final String name;

    /**
     * Set only through initLocation; CommandAction uses these to place load errors in the script.
     */
    protected URL scriptURL;
    protected int lineNumber;
    protected int columnNumber;

    protected Action(String name)
    {
        this.name = name;
    }

    public void initLocation(URL scriptURL, int lineNumber, int columnNumber)
    {
        // A second call after a non-null URL was recorded fails, so a location cannot be
        // overwritten.
        if (this.scriptURL != null)
            throw new IllegalStateException();

        this.scriptURL = scriptURL;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    public URL getScriptURL()
    {
	return scriptURL;
    }

    public int getLineNumber()
    {
	return lineNumber;
    }

    public int getColumnNumber()
    {
	return columnNumber;
    }

    public abstract void resolveCommands(Script script)
	throws ScriptLoadException;

    /**
     * @param node the node to which the action applies.
     */
    public abstract void performAction(XNode node, ExprContext context,
				       Script script, Console console)
	throws Exception;

    /**
     * Uses the detailed reason only for NullPointerException and IndexOutOfBoundsException, and
     * the plain reason for every other exception.
     */
    public static String errorReason(Exception e)
    {
	String reason;

	if (e instanceof NullPointerException ||
	    e instanceof IndexOutOfBoundsException) {
	    reason = ThrowableUtil.detailedReason(e);
	} else {
	    reason = ThrowableUtil.reason(e);
	}

	return reason;
    }

    // ----------------------------------------------------------------------
    // toString()
    // ----------------------------------------------------------------------

    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        toString(0, buffer);
        return buffer.toString();
    }

    /**
     * Subclasses append their text at the given indent; toString() starts at indent 0.
     */
    public abstract void toString(int indent, StringBuilder buffer);

    /**
     * Appends one space per unit of indent; zero or a negative indent appends nothing.
     */
    protected static final void indent(int indent, StringBuilder buffer)
    {
        while (indent > 0) {
            buffer.append(' ');
            --indent;
        }
    }
}
