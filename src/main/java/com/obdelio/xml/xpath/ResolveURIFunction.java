/*
 * Builds the resolve-uri() XPath function, which turns a URL reference into an absolute URL
 * string. A reference that already parses as a URL is returned unchanged. Otherwise it is resolved
 * against the second argument, or against the context node's base URL when there is no second
 * argument. A malformed base or reference, or a missing base, raises EvalException.
 */
package com.obdelio.xml.xpath;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;

import java.net.MalformedURLException;
import java.net.URL;

class ResolveURIFunction implements Function
{public ConvertibleExpr makeCallExpr(ConvertibleExpr args[], 
                                     PrefixToNamespace namespaces)
  throws ParseException
{if (args.length < 1 || args.length > 2)
   throw new ParseException("expected 1 or 2 arguments");
 
 final ConvertibleStringExpr relativeExpr = 
   args[0].makeStringExpr();
 
 final ConvertibleStringExpr baseExpr =
   (args.length == 1) 
   ? null : args[1].makeStringExpr();
 
 return new ConvertibleStringExpr() {
     public String eval(XNode context, ExprContext env) throws EvalException
       {// Relative part.
        String relativeString = relativeExpr.eval(context, env);

        // The parsed URL is discarded; whether parsing throws is all that decides which path is
        // taken.
        try {
          // If relativeString is already an absolute URL, return it as is.
          URLUtil.newURL(relativeString);
          return relativeString;
        } catch (MalformedURLException ex) {
          // Relative URL.
        }

        // Base part.
        URL baseUrl;

        // The base is evaluated only for a reference that did not parse by itself, so a bad base
        // goes unreported when the reference is absolute.
        if (baseExpr != null) {
          String baseString = baseExpr.eval(context, env);

          try {
            baseUrl = URLUtil.newURL(baseString);
          } catch (MalformedURLException ex) {
            throw new EvalException("invalid argument to resolve-uri: '" +
                                    baseString + "' malformed URL");
          }
        } else {
          // Default base is the base URL of the context node.
          baseUrl = context.getBaseURL();
          if (baseUrl == null) {
            throw new EvalException
              ("resolve-uri cannot use the context node to resolve its relative URI argument: the context node has no \"sourceURL\" property");
          }
        }

        URL absoluteUrl; 

        try {
          // A failure here is reported against the reference, because the base has already parsed.
          absoluteUrl = URLUtil.newURL(baseUrl, relativeString);
        } catch (MalformedURLException ex) {
          throw new EvalException("invalid argument to resolve-uri: '" +
                                  relativeString + "' malformed URL");
        }

        return absoluteUrl.toExternalForm();
       }
   };
}
}
