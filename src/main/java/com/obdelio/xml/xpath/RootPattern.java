package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// The pattern /: matches document nodes.
class RootPattern extends PathPatternBase
{
    public boolean matches(XNode node, ExprContext ctx)
    {
        // This matches any document node, not only the document of the context.
        return (node.type() == XNode.Type.DOCUMENT);
    }
}
