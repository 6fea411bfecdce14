/*
 * Builds the replace() XPath function. Input, pattern, replacement and optional flags are
 * evaluated as strings, flag letters are mapped to java.util.regex modifiers, and every match of
 * the pattern in the input is replaced. The compiled Pattern is obtained from PatternCache.get
 * with the pattern and the modifiers.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.regex.Pattern;

class ReplaceFunction implements Function
{public ConvertibleExpr makeCallExpr(ConvertibleExpr args[], PrefixToNamespace namespaces)
  throws ParseException
{if (args.length < 3 || args.length > 4)
   throw new ParseException("wrong number of arguments: should be: input pattern " +
                            "replacement flags?");
 
 final ConvertibleStringExpr inputExpr =
   args[0].makeStringExpr();

 final ConvertibleStringExpr patternExpr =
   args[1].makeStringExpr();

 final ConvertibleStringExpr replacementExpr =
   args[2].makeStringExpr();

 final ConvertibleStringExpr flagsExpr =
   (args.length == 4)
   ? args[3].makeStringExpr() : null;

 return new ConvertibleStringExpr() {
     public String eval(XNode context, ExprContext env) throws EvalException
       {// Get and validate args.

        String input = 
          inputExpr.eval(context, env);

        String pattern =
          patternExpr.eval(context, env);

        String replacement = 
          replacementExpr.eval(context, env);

        // Without a fourth argument the flags stay empty, so no modifier is set.
        String flags = "";
        if (flagsExpr != null) 
          flags = flagsExpr.eval(context, env);

        // Convert flags as a string to modifiers as an int.

        int modifiers = 0;
        // Each letter is tested only for presence, so order and repeats don't matter and other
        // letters are ignored; "ix" sets only case-insensitive matching, which with UNICODE_CASE
        // also covers non-ASCII letters.
        if (flags.indexOf('i') >= 0)
          modifiers |= Pattern.CASE_INSENSITIVE |
                       Pattern.UNICODE_CASE;

        if (flags.indexOf('m') >= 0)
          modifiers |= Pattern.MULTILINE;

        if (flags.indexOf('s') >= 0)
          modifiers |= Pattern.DOTALL;

        if (flags.indexOf('l') >= 0)
          modifiers |= Pattern.LITERAL;
        
        // Replace all occurrences of the pattern in input.

        Pattern p = 
          PatternCache.get(pattern, modifiers);
        // replaceAll reads the replacement in Matcher syntax, so $1 names a group and a literal $
        // or backslash must be escaped; the 'l' flag affects only the pattern.
        return p.matcher(input).replaceAll(replacement);
       }
   };
}
}
