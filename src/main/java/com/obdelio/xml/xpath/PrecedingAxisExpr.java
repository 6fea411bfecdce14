/*
 * Preceding axis: returns a PrecedingNodeIterator that walks the nodes before the context node in
 * document order, skipping its ancestors and document type declarations.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class PrecedingAxisExpr extends ReverseAxisExpr
{
    PrecedingAxisExpr()
    {}

    public NodeIterator eval(XNode node, ExprContext exprContext)
    {
        return new PrecedingNodeIterator(node);
    }
}
