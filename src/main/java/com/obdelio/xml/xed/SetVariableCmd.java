/*
 * Implements set-variable, which evaluates a value and assigns it to a variable. An existing
 * macro-local variable is preferred; otherwise the global scope is used. evaluateArgument turns
 * the raw value argument, either an XPath expression or an XML template, into a permanent Variant,
 * and the variable command uses it too.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.PermanentNodeSetVariant;
import com.obdelio.xml.xpath.SingleNodeIterator;
import com.obdelio.xml.xpath.Variant;

final class SetVariableCmd extends Command
{
    private static final String[] ARG_SPEC = {
        "name",  "Name", null,
        "value", null,   null,
    };

    public void executeCommand(Object[] args, XNode contextNode, 
                               ExprContext evalCtx, Script scriptCtx, 
                               Console console)
        throws IllegalArgumentException, RuntimeException
    {
        Object[] arguments = parseArguments(args, ARG_SPEC, 
            "set-variable", contextNode, evalCtx, scriptCtx);

        Name name = (Name) arguments[0];

        // The value is evaluated before the scope is chosen, so evaluation errors surface even
        // when no scope accepts the assignment.
        Variant value = evaluateArgument(arguments[1], 
            contextNode, evalCtx, "set-variable", "value");

        boolean global = true;

        if (evalCtx instanceof MacroExprContext) {
            MacroExprContext ctx = (MacroExprContext) evalCtx;
            // Only a local that already exists is updated; otherwise the assignment falls through
            // to the global scope, and if evalCtx is not a ScriptingSupport it is dropped.
            if (ctx.getLocalVariable(name, contextNode) != null) {
                // Set its value.
                ctx.setLocalVariable(name, value);
                global = false;
            }
        }

        if (global && evalCtx instanceof ScriptingSupport) {
            ((ScriptingSupport) evalCtx).setGlobalVariable(name, value);
        }
    }

    static Variant evaluateArgument(Object arg, XNode contextNode, ExprContext evalCtx,
                                    String cmd, String name)
        throws RuntimeException
    {
        try {
            Variant value;

            if (arg instanceof XPathExpr) {
                value = ((XPathExpr) arg).expr.eval(contextNode, evalCtx).makePermanent();
            } else {
                // Any argument that is not an XPathExpr is cast to XMLTemplate, and the expanded
                // element becomes a one-node node-set.
                Element element = ((XMLTemplate) arg).expand(contextNode, evalCtx);
                value = new PermanentNodeSetVariant(new SingleNodeIterator(element));
            }

            return value;
        } catch (EvalException e) {
            // EvalException is rethrown as a RuntimeException whose message carries the command
            // and argument names.
            throw new RuntimeException(Msg.msg("cannotEvaluateArg", cmd, name,
                                               ThrowableUtil.reason(e)));
        }
    }
}
