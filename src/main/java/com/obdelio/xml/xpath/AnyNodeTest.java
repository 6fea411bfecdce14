package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// The pattern node(): matches any node which may be found on the child
// axis, that is, any node but attributes and documents.
class AnyNodeTest extends PathPatternBase
{
    public boolean matches(XNode node, ExprContext ctx)
    {
        XNode.Type type = node.type();
        // Any other type matches, including types added later to XNode.Type.
        return (type != XNode.Type.ATTRIBUTE && type != XNode.Type.DOCUMENT);
    }
}
