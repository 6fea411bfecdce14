/*
 * Runs a list of nested actions once for each node of the node set an XPath expression selects,
 * with that node as context. The expression is evaluated once before the loop starts. A
 * ForEachException thrown by a nested action controls the loop: break ends it, and continue skips
 * the rest of the actions for the current node. Any other failure that is not an ActionException
 * is wrapped in an ActionException that carries the failing action's name and script position.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.NodeIterator;

final class ForEachAction extends Action
{
    public final XPathExpr expr;
    public final Action[] actions;

    public ForEachAction(XPathExpr expr, Action[] actions)
    {
	super("for-each");
	this.expr = expr;
	this.actions = actions;
    }

    ///////////////////////////////////////////////////////////////////////
    // Action

    public void resolveCommands(Script script)
	throws ScriptLoadException
    {
	for (Action a : actions) {
	    a.resolveCommands(script);
	}
    }

    public void performAction(
	XNode contextNode, ExprContext exprContext,
	Script script, Console extension)
	throws EvalException, ActionException
    {
	NodeIterator iter = expr.expr.eval(contextNode, exprContext)
	    .makePermanent().convertToNodeSet();

	while (true) {
	    XNode context = iter.next();
	    if (context == null) {
		break;
	    }

	    try {
		performActions(actions, context, exprContext, script, extension);
	    } catch (ForEachException e) {
		// For continue (breakForEach false) the exception is swallowed and the loop moves to the
		// next node.
		if (e.breakForEach) {
		    break;
		}
	    }
	}
    }

    private static void performActions(
	Action[] actions, XNode contextNode, ExprContext exprContext,
	Script script, Console extension)
	throws ActionException
    {
	for (Action a : actions) {
	    try {
		a.performAction(contextNode, exprContext, script, extension);
	    } catch (ActionException e) {
		// Rethrown unchanged so that a ForEachException still reaches the loop in performAction.
		throw e;
	    } catch (Exception e) {
		ActionException e2 = new ActionException(
		    a.name, a.scriptURL, a.lineNumber, a.columnNumber,
		    errorReason(e));
		throw e2;
	    }
	}
    }

    /**
     * Writes "for-each <expr> {", then each action indented four more columns on its own line,
     * then a closing brace at the original indent.
     */
    public void toString(int level, StringBuilder buffer)
    {
	indent(level, buffer);
	buffer.append("for-each ");
	buffer.append(expr);
	buffer.append(" {\n");
	for (Action a : actions) {
	    a.toString(level + 4, buffer);
	    buffer.append('\n');
	}
	indent(level, buffer);
	buffer.append('}');

    }
}
