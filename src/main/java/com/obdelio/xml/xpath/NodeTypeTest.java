package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// Matches any node of a given type:
// comment(), node(), processing-instruction(), text(), etc.
class NodeTypeTest extends PathPatternBase
{
    private XNode.Type type;

    NodeTypeTest(XNode.Type type)
    {
        this.type = type;
    }

    /**
     * Exact type equality; this test does not treat any type as a wildcard.
     */
    public boolean matches(XNode node, ExprContext exprContext)
    {
        return (node.type() == type);
    }
}
