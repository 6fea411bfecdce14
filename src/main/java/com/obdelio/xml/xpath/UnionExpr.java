/*
 * Evaluates both operands against the same context node and chains their results. It then sorts
 * them into document order so that the unique filter can drop nodes selected by both sides.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * The union (<code>|</code>) of two node-sets, in document order, without
 * duplicates.
 */
class UnionExpr extends ConvertibleNodeSetExpr
{
    private NodeSetExpr expr1, expr2;

    UnionExpr(NodeSetExpr expr1, NodeSetExpr expr2)
    {
        this.expr1 = expr1;
        this.expr2 = expr2;
    }

    public NodeIterator eval(XNode node, ExprContext ctx)
        throws EvalException
    {
        final NodeIterator iter1 = expr1.eval(node, ctx);
        final NodeIterator iter2 = expr2.eval(node, ctx);

        // All of iter1 is read before iter2. Once iter1 returns null it is never called again.
        NodeIterator both = new NodeIterator() {
            private boolean first = true;

            public XNode next()
                throws EvalException
            {
                if (first) {
                    XNode n = iter1.next();
                    if (n != null) {
                        return n;
                    }
                    first = false;
                }
                return iter2.next();
            }
        };

        // Sorting has to come first, because UniqueNodeIterator compares each node only with the
        // one just before it.
        return new UniqueNodeIterator(
            NodeListSorter.sort(both, new DocumentOrderComparator()));
    }
}
