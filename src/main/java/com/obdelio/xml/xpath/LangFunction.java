/*
 * Implements lang(). The argument becomes a string expression, and evaluation walks from the
 * context node up through its ancestors to the nearest xml:lang attribute, then compares that
 * attribute with the argument.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

// boolean lang(string lang)
class LangFunction extends Function1
{
    ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
    {
        final ConvertibleStringExpr expr = arg.makeStringExpr();

        return new ConvertibleBooleanExpr() {
            public boolean eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                String lang = expr.eval(node, ctx);

                // The language is given by the xml:lang attribute of the
                // nearest element. "en" matches "en" and "en-US", whatever
                // the case.
                for (XNode n = node; n != null; n = n.parent()) {
                    // Only the nearest node carrying the attribute decides; once one is found, no
                    // outer xml:lang is consulted.
                    String value = n.attributeValue(Name.XML_LANG);
                    if (value != null) {
                        value = value.trim();
                        // With lang "en", the value "EN-gb" matches through the second test: its
                        // length 5 exceeds 2, char 2 is '-', and "EN" equals "en" ignoring case;
                        // "english" fails because char 2 is 'g'.
                        return value.equalsIgnoreCase(lang) ||
                            (value.length() > lang.length() &&
                             value.charAt(lang.length()) == '-' &&
                             value.regionMatches(true, 0, lang, 0,
                                                 lang.length()));
                    }
                }
                // Reached when no node up to the root has xml:lang.
                return false;
            }
        };
    }
}
