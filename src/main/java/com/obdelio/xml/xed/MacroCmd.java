/*
 * Represents a macro defined in a script: a name, parameter names and a body of actions. After
 * loading, resolveCommands lets each action resolve its command against the script. executeCommand
 * checks the argument count and evaluates each argument in the caller's context. It binds the
 * results by parameter name in a fresh MacroExprContext, then runs the actions in order against
 * it. toString renders the macro back as source-like text, and compareTo orders macros by name.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.Variant;

/*
Command defined in a script as a named macro: a list of parameter
names and a list of actions executed with these parameters bound as
local variables.
*/
final class MacroCmd extends Command implements Comparable<MacroCmd>
{
   public final String name;  
   public final String[] parameterNames;

   public final Action[] actions;

   public MacroCmd(String name, String[] parameterNames, Action[] actions)
   {
      this.name = name;
      this.parameterNames = parameterNames;
      this.actions = actions;
   }

   public void resolveCommands(Script script)
      throws ScriptLoadException
   {
      for (Action action : this.actions)
      {
         action.resolveCommands(script);
      }
   }

   @Override public void executeCommand(Object[] args, XNode node,
                                        ExprContext context, Script script, Console console) 
      throws RuntimeException, ActionException
   {
      final int numParams = this.parameterNames.length;

      // The count must match exactly; parameters have no defaults.
      if (args.length != numParams)
         throw new RuntimeException(Msg.msg("wrongNumberOfArguments", 
                                               Integer.valueOf(args.length), 
                                               this.name));

      // Create sub-ExprContext that stores parameter variable values.
      MacroExprContext subContext = new MacroExprContext(context);

      for (int i = 0; i < numParams; ++i)
      {
         String name = this.parameterNames[i];
         // Arguments are evaluated in the caller's context, not subContext, so one argument cannot
         // refer to a parameter bound earlier in the same call.
         Variant value = SetVariableCmd.evaluateArgument(args[i], node, 
                                                            context, this.name, 
                                                            name);

         // A null value removes the binding, which leaves the parameter name to fall through to
         // the global lookup.
         subContext.setLocalVariable(Name.get(name), value);
      }

      // Execute the actions of this macro command.

      for (Action action : this.actions)
      {
         // The first failing action stops the macro. ActionException passes through unchanged,
         // keeping the innermost failing location. Any other exception is wrapped with this
         // action's name, script URL, line and column.
         try
         {
            action.performAction(node, subContext, script, console);
         }
         catch (ActionException ex)
         {
            throw ex;
         }
         catch (Exception ex)
         {
            throw new ActionException(action.name, 
                                         action.scriptURL, 
                                         action.lineNumber, 
                                         action.columnNumber, 
                                         ThrowableUtil.reason(ex));
         }
      }
   }

   @Override public String toString()
   {
      StringBuilder sb = new StringBuilder();
      toString(sb);

      return sb.toString();
   }

   public void toString(StringBuilder sb)
   {
      sb.append("macro ");
      sb.append(this.name);
      sb.append("(");

      for (int i = 0; i < this.parameterNames.length; ++i)
      {
         if (i > 0)
            sb.append(", ");

         sb.append(this.parameterNames[i]);         
      }

      sb.append(") {\n");
      
      for (Action action : this.actions)
      {
         // Actions are rendered with an indentation of 4 inside the braces.
         action.toString(4, sb);
         sb.append('\n');
      }
      
      sb.append('}');
   }

   /**
    * Only names are compared, so two macros with the same name compare as equal.
    */
   @Override public int compareTo(MacroCmd other)
   {
      return this.name.compareTo(other.name);
   }
}
