/*
 * Implements if/elseif/else: it evaluates test cases in order and runs the actions of the first
 * one whose XPath test is true. A test case with a null expression always passes, so it acts as
 * the else branch. If no case passes, nothing runs. An ActionException, including
 * ForEachException, passes through unchanged, so break and continue inside an if reach the
 * enclosing for-each; other failures are wrapped with the failing action's name and script
 * position.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;

final class IfAction extends Action
{
    public final TestCase[] testCases;

    public IfAction(TestCase[] testCases)
    {
	super("if");
	this.testCases = testCases;
    }

    ///////////////////////////////////////////////////////////////////////
    // Action

    public void resolveCommands(Script script)
	throws ScriptLoadException
    {
	// Commands are resolved in every branch, not just the one that ends up running.
	for (TestCase tc : testCases) {
	    for (Action a : tc.actions) {
		a.resolveCommands(script);
	    }
	}
    }

    public void performAction(
	XNode contextNode, ExprContext exprContext, 
	Script script, Console extension)
	throws EvalException, ActionException
    {
	for (TestCase tc : testCases) {
	    boolean test = true;
	    if (tc.expr != null) {
		test = tc.expr.expr.eval(contextNode, exprContext)
		    .convertToBoolean();
	    }

	    if (! test) {
		continue;
	    }

	    for (Action a : tc.actions) {
		try {
		    a.performAction(
			contextNode, exprContext, script, extension);
		} catch (ActionException e) {
		    throw e;
		} catch (Exception e) {
		    ActionException e2 = new ActionException(
			a.name, a.scriptURL, a.lineNumber, a.columnNumber,
			errorReason(e));
		    throw e2;
		}
	    }

	    // Only the first passing case runs; later cases are not evaluated.
	    break;
	}
    }

    public void toString(int level, StringBuilder buffer)
    {
	int ntestCases = testCases.length;
	int last = ntestCases - 1;
	// Labels depend only on position: index 0 is "if " even when it is the only case, the last is
	// "} else", and any case in between is "} elseif ".
	for (int p = 0; p <= last; ++p) {
	    TestCase tc = testCases[p];

	    indent(level, buffer);

	    String type = null;
	    if (p == 0) {
		type = "if ";
	    } else if (p == last) {
		type = "} else";
	    } else {
		type = "} elseif ";
	    }
	    buffer.append(type);

	    if (tc.expr != null) {
		buffer.append(tc.expr);
	    }
	    buffer.append(" {\n");

	    for (Action a : tc.actions) {
		a.toString(level + 4, buffer);
		buffer.append('\n');
	    }
	}

	indent(level, buffer);
	buffer.append('}');
    }

    ///////////////////////////////////////////////////////////////////////

    public static final class TestCase
    {
	public final XPathExpr expr;
	public final Action[] actions;

	public TestCase(XPathExpr expr, Action[] actions)
	{
	    this.expr = expr;
	    this.actions = actions;
	}
    }
}
