/*
 * Holds an element template prepared once against a prefix-to-namespace mapping at construction,
 * then formats it or expands it against a context node on demand. Both steps go through Templates.
 * toString returns the text given at construction rather than reformatting the element.
 */
package com.obdelio.xml.xed;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.ParseException;

/**
 * @exclude 
 */
final class XMLTemplate
{
    private final Element element;
    private final String stringForm;

    public XMLTemplate(Element element, String stringForm, 
                       PrefixToNamespace namespaces)
        throws ParseException
    {
        // The result of Templates.prepare is cast back to Element, and a ParseException from
        // prepare aborts construction.
        this.element = (Element) Templates.prepare(element, namespaces);
        this.stringForm = stringForm;
    }

    public String format(boolean useDocumentPrefixes, PrefixEntry[] scope)
    {
        return Templates.format(element, useDocumentPrefixes, scope);
    }

    public Element expand(XNode contextNode, ExprContext exprContext)
        throws EvalException 
    {
        return (Element) Templates.expand(element, contextNode, exprContext);
    }

    public String toString()
    {
        return stringForm;
    }
}
