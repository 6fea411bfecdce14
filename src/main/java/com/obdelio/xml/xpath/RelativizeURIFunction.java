/*
 * Builds the relativize-uri() XPath function, which rewrites an absolute URL relative to a base
 * URL. The base is the second argument when given, else the context node's base URL. A malformed
 * argument or a missing base raises EvalException. At evaluation the fragment is set aside first,
 * the rest is relativized with URLUtil.getRawRelativePath, and the fragment is appended back.
 */
package com.obdelio.xml.xpath;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;

import java.net.MalformedURLException;
import java.net.URL;

class RelativizeURIFunction implements Function
{public ConvertibleExpr makeCallExpr(ConvertibleExpr args[], 
                                     PrefixToNamespace namespaces)
  throws ParseException
{if (args.length < 1 || args.length > 2)
   throw new ParseException("expected 1 or 2 arguments");
 
 final ConvertibleStringExpr absoluteExpr = 
   args[0].makeStringExpr();
 
 // Null marks the one-argument form, which makes eval fall back on the context node's base URL.
 final ConvertibleStringExpr baseExpr =
   (args.length == 1) 
   ? null : args[1].makeStringExpr();
 
 return new ConvertibleStringExpr() {
     public String eval(XNode context, ExprContext env) throws EvalException
       {// Absolute part.
        String absoluteString = absoluteExpr.eval(context, env);
        URL absoluteUrl;

        try {
          absoluteUrl = URLUtil.newURL(absoluteString);
        } catch (MalformedURLException ex) {
          throw new EvalException("invalid argument to relativize-uri: '" +
                                  absoluteString + "' malformed URL");
        }

        // Base part.
        URL baseUrl;

        if (baseExpr != null) {
          String baseString = baseExpr.eval(context, env);

          try {
            baseUrl = URLUtil.newURL(baseString);
          } catch (MalformedURLException ex) {
            throw new EvalException("invalid argument to relativize-uri: '" +
                                    baseString + "' malformed URL");
          }
        } else {
          baseUrl = context.getBaseURL();

          if (baseUrl == null) {
            throw new EvalException
              ("relativize-uri cannot use the context node to relativize its absolute URI argument: the context node has no \"sourceURL\" property");
          }
        }
        
        // Strip the fragment from absoluteUrl and keep it aside.
        String ref = absoluteUrl.getRef();

        if (ref != null) {
          absoluteUrl = URLUtil.setRawFragment(absoluteUrl, null);
          // An empty fragment, as in "a.xml#", counts as none and is not appended again.
          if (ref.length() == 0)
            ref = null;
        }

        // A URL that names the same file as the base and has a fragment reduces to the fragment
        // alone, so "file:/d/a.xml#s" against "file:/d/a.xml" gives "#s".
        if (absoluteUrl.sameFile(baseUrl) && ref != null)
          return "#" + ref;

        String relativeString =
          URLUtil.getRawRelativePath(absoluteUrl, baseUrl);
        // absoluteString still holds the original text, so a URL that cannot be relativized comes
        // back unchanged, fragment included.
        if (relativeString == null)
          // Cannot be relativized.
          relativeString = absoluteString;
        else if (ref != null)
          relativeString += "#" + ref;

        return relativeString;
       }
   };
}
}
