package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

// Matches the elements (or the attributes) having a given name:
// <QName>, @<QName>.
class NameTest extends PathPatternBase
{
    private Name name;
    private XNode.Type type;

    NameTest(Name name, XNode.Type type)
    {
        this.name = name;
        this.type = type;
    }

    /**
     * Names are compared by identity: they are interned.
     */
    public boolean matches(XNode node, ExprContext ctx)
    {
        // The type must match too, so an element test never matches an attribute of the same name.
        // A Name that is not interned never matches.
        return (node.type() == type && node.name() == name);
    }
}
