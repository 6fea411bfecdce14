/*
 * Binds a named script step to the command it invokes and runs it. resolveCommands must succeed
 * before performAction, which hands the stored argument array unchanged to the command. Script
 * macros are looked up before built-in commands, so a macro hides a built-in of the same name.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

final class CommandAction extends Action
{
    public final Object[] arguments;
    private Command command;

    public CommandAction(String name, Object[] arguments)
    {
        super(name);

        this.arguments = arguments;
    }

    public void resolveCommands(Script script)
	throws ScriptLoadException
    {
	command = null;
	String error = null;

	MacroCmd macro = script.getMacro(name);
	if (macro != null) {
	    command = macro;
	    // Macros need exactly one argument per parameter, while built-in commands accept any count
	    // within their entry's bounds.
	    if (arguments.length != macro.parameterNames.length) {
		error = Msg.msg("wrongNumberOfArguments", arguments.length, name);
	    }
	} else {
	    Commands.Entry entry = Commands.get(name);
	    if (entry != null) {
		command = entry.command;
		if (arguments.length < entry.minArgCount ||
		    arguments.length > entry.maxArgCount) {
		    error = Msg.msg("wrongNumberOfArguments", arguments.length, name);
		}
	    } else {
		error = Msg.msg("unknownCommand", name);
	    }
	}

	// All three failures are reported at load time with this action's script location.
	if (error != null) {
	    throw new ScriptLoadException(
		scriptURL, lineNumber, columnNumber, error
	    );
	}
    }

    public Command getCommand()
    {
        return command;
    }

    public void performAction(XNode parent, ExprContext ctx,
			      Script script, Console console)
        throws Exception
    {
        command.executeCommand(arguments, parent, ctx, script, console);
    }

    /**
     * Prints as name(arg1, arg2); using each argument's string form.
     */
    public void toString(int indent, StringBuilder buffer)
    {
        indent(indent, buffer);
	buffer.append(name);
        buffer.append('(');
        for (int i = 0; i < arguments.length; ++i) {
            Object value = arguments[i];
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(value);
        }
	buffer.append(");");
    }
}
