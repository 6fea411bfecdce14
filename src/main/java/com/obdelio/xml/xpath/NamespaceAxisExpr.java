package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * The namespace axis. The document model has no namespace nodes, so this
 * axis is always empty.
 */
class NamespaceAxisExpr extends AxisExpr
{
    public NodeIterator eval(XNode node, ExprContext ctx)
    {
        // The shared empty iterator is returned, so nothing is allocated per call.
        return NullNodeIterator.INSTANCE;
    }
}
