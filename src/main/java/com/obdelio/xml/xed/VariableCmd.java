/*
 * Implements variable, which sets a macro-local variable to an evaluated value using the same
 * evaluation as set-variable.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.Variant;

final class VariableCmd extends Command
{
    private static final String[] ARG_SPEC = {
        "name",  "Name", null,
        "value", null,   null,
    };

    public void executeCommand(Object[] args, XNode contextNode, 
                               ExprContext evalCtx, Script scriptCtx, 
                               Console console)
        throws RuntimeException, IllegalArgumentException
    {
        // The context check runs before the arguments are parsed, so outside a macro nothing is
        // evaluated.
        if (!(evalCtx instanceof MacroExprContext)) {
            throw new RuntimeException(Msg.msg("variableCmdUsedOutsideMacro", "variable"));
        }

        Object[] arguments = parseArguments(args, ARG_SPEC, 
            "variable", contextNode, evalCtx, scriptCtx);

        Name name = (Name) arguments[0];

        Variant value = SetVariableCmd.evaluateArgument(arguments[1], 
            contextNode, evalCtx, "variable", "value");

        MacroExprContext ctx = (MacroExprContext) evalCtx;
        // Unlike set-variable, this writes the local whether or not it already exists.
        ctx.setLocalVariable(name, value);
    }
}
