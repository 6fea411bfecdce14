/*
 * Pattern test that accepts an attribute node whose name belongs to the namespace given at
 * construction.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Namespace;

// Matches any attribute belonging to a given namespace:
// <NCName>:*
class NamespaceAttributeTest extends PathPatternBase
{
    private Namespace ns;

    NamespaceAttributeTest(Namespace ns)
    {
        this.ns = ns;
    }

    public boolean matches(XNode node, ExprContext exprContext)
    {
        // Namespaces are compared with ==, so a different Namespace object with the same URI does
        // not match.
        return (node.type() == XNode.Type.ATTRIBUTE &&
            ns == node.name().namespace);
    }
}
