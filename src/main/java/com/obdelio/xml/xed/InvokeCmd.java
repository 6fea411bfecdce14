/*
 * Runs another Command chosen at run time. The first script argument is evaluated to a class name,
 * which may be followed by constructor parameters in parentheses. executeCommand splits the name
 * from the parameter text, and parseParams breaks that text into values through parseParam.
 * getParamType maps each value to the exact type used to look up the constructor. The class is
 * then loaded, instantiated by reflection and executed with the remaining arguments. Any failure
 * while parsing, loading or constructing is rethrown as one RuntimeException naming the class.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

import java.util.ArrayList;

// invoke('class_name([param]*)' [, command_arg]*)

/*
Creates the Command whose class is named by the first argument
'class_name' and executes it with the remaining arguments.

Optional constructor parameters may be given between parentheses
after the class name: null, true, false, integers, doubles or quoted
strings, separated by commas or whitespace. Without parameters, the
no-argument constructor is used.
*/
final class InvokeCmd extends Command
{
   /**
    * Only class_name is declared here; the remaining arguments belong to the invoked command and
    * are passed to it untouched.
    */
   private final static String[] ARG_SPEC =
   {
      "class_name", "String", null
   };

   @Override public void executeCommand(Object[] args, XNode node,
                                        ExprContext context, Script script, Console console) 
      throws Exception
   {
      Object[] specArgs;

      // Only the first argument goes through parseArguments, since the others follow the invoked
      // command's own spec; an empty args array still reaches parseArguments, as an empty array.
      if (args.length > 0)
         specArgs = new Object[]{args[0]};
      else
         specArgs = new Object[0];

      Object[] parsed = parseArguments(specArgs, ARG_SPEC, "invoke", 
                                          node, context, script);
      String className = (String) parsed[0];

      // An empty class name ends the command at once, and the remaining arguments are never
      // executed.
      if (className.length() == 0)
      {
         return;
      }

      String arg1 = null; 
      int off, len = className.length();
      
      // The parameter text is split off only when the name ends with ')' and '(' appears after
      // index 0: "a.B(1, 'x')" gives class "a.B" with text "1, 'x'", while "(1)" stays whole as
      // the class name.
      if (className.endsWith(")") && (off = className.indexOf('(')) > 0)
      {
         arg1 = className.substring(off + 1, len - 1);
         className = className.substring(0, off); 
      }
      
      Command cmd;

      try
      {
         Object[] invokedArgs = null;
         
         // "a.B()" yields empty text, for which parseParams returns null, so it selects the
         // no-argument constructor just like "a.B".
         if (arg1 != null)
         {
            invokedArgs = parseParams(arg1);
         }
         
         Class cls = Class.forName(className);

         if (invokedArgs == null)
         {
            cmd = (Command) cls.getDeclaredConstructor().newInstance();
         }
         else
         {
            int count = invokedArgs.length;
            Class[] paramTypes = new Class[count];
            
            // The lookup is exact: an Integer value matches only an int constructor parameter, not
            // Integer or long, and a null value matches String.
            for (int i = 0; i < count; ++i)
               paramTypes[i] = getParamType(invokedArgs[i]);
               
            cmd = (Command) cls.getDeclaredConstructor(paramTypes).newInstance(invokedArgs);
         }
      }
      catch (Exception e)
      {
         // Parse errors from parseParam, unknown classes, missing constructors and classes that
         // are not Commands all end up here.
         throw new RuntimeException(Msg.msg("cannotCreateCommand",  
                                               className, ThrowableUtil.reason(e)));
      }

      // This runs outside the try, so exceptions thrown by the invoked command propagate
      // unwrapped; it receives the arguments from index 1 on.
      Object[] invokedArgs = ArrayUtil.removeAt(args, 0);
      cmd.executeCommand(invokedArgs, node, context, script, console);
   }

   // Maps a parsed constructor parameter to the constructor parameter type
   // it is matched against: boolean, int, double or String.

   private static Class<?> getParamType(Object param)
   {
      if (param instanceof Boolean)
         return Boolean.TYPE;
      else if (param instanceof Integer)
         return Integer.TYPE;
      else if (param instanceof Double)
         return Double.TYPE;
      else
         return String.class;
   }

   /**
    * Commas and whitespace separate tokens, and runs of them yield no empty tokens. A token opened
    * by ' or " is kept verbatim as a String up to the matching unescaped quote, separators
    * included; other tokens go to parseParam. Blank text gives null.
    */
   private static Object[] parseParams(String arg1)
		throws IllegalArgumentException
   {  
      arg1 = arg1.trim();

      if (arg1.length() == 0)
         return null;

      ArrayList<Object> v = new ArrayList<Object>();

      char quote = 0;
      StringBuilder sbContent = null;

      int length = arg1.length();
      for (int i = 0; i < length; ++i)
      {
         char c = arg1.charAt(i);

         if (c == ',' || Character.isWhitespace(c))
         {
            if (quote != 0)
            {
               sbContent.append(c);
            }
            else if (sbContent != null)
            {
               Object value = parseParam(sbContent.toString());
               sbContent = null;
               v.add(value);
            }
         }
         else
         {
            // The first character of a token decides whether it is quoted; an opening quote is
            // remembered, not stored.
            if (sbContent == null)
            {
               sbContent = new StringBuilder();

               switch (c)
               {
               case '\'':
               case '"':
                  quote = c;
                  break;
               default:
                  sbContent.append(c);
                  break;
               }
            }
            else
            {
               // In an unquoted token quote is 0, so a quote character there is simply kept as
               // content.
               if (c == quote)
               {
                  int off = sbContent.length() - 1;

                  // A backslash before the quote escapes it.
                  if (off >= 0 && sbContent.charAt(off) == '\\')
                  {
                     // The backslash already stored is overwritten, so 'it\'s' yields it's.
                     sbContent.setCharAt(off, quote);
                  }
                  else
                  {
                     String quoted = sbContent.toString();
                     sbContent = null;
                     // A quoted token is added as a String without parsing, so '12' stays the
                     // string "12". The next non-separator character starts a new token even
                     // without a separator.
                     v.add(quoted);

                     quote = 0;
                  }
               }
               else
               {
                  sbContent.append(c);
               }
            }
         }
      }

      // The last token is flushed here; an unterminated quoted token also lands here and is passed
      // to parseParam.
      if (sbContent != null)
      {
         Object value = parseParam(sbContent.toString());
         v.add(value);
      }

      return v.toArray(new Object[v.size()]);
   }
	
   /**
    * Order matters: null, true and false first, then int, then double. "42" gives Integer 42,
    * "3000000000" overflows int and gives Double, "1e3" gives Double 1000.0, "abc" throws.
    */
   private static Object parseParam(String s)
		throws IllegalArgumentException
   {
      if ("null".equals(s))
      {
         // null is not an instance of any type, so getParamType maps it to String.class.
         return (String)null;
      }
      else if ("true".equals(s))
      {
         return Boolean.TRUE;
      }
      else if ("false".equals(s))
      {
         return Boolean.FALSE;
      }

      try
      {
         return Integer.valueOf(s);
      }
      catch (NumberFormatException ex)
      {
      }

      try
      {
         return Double.valueOf(s);
      }
      catch (NumberFormatException ex)
      {
      }

      throw new IllegalArgumentException(s);
   }
}
