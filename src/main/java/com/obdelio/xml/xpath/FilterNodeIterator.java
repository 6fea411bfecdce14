/*
 * Passes on only those nodes of an underlying iterator for which the predicate holds. It also
 * serves as the predicate's expression context, so position() and last() count nodes of the
 * underlying sequence, not just the ones kept.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class FilterNodeIterator extends DelegateExprContext implements NodeIterator {

    private NodeIterator iter;
    private BooleanExpr predicate;

    private int pos     = 0;
    private int lastPos = 0;

    FilterNodeIterator(
        NodeIterator iter, ExprContext ctx, BooleanExpr predicate) {

        super(ctx);

        this.iter      = iter;
        this.predicate = predicate;
    }

    public XNode next()
        throws EvalException {

        XNode node;

        // Get the next node that satisfies the filter.
        while (true) {
            node = iter.next();
            if (node == null) break; // while

            // pos counts every node read, whether it passes or not; e.g. if the third underlying
            // node is the first to pass, the predicate saw position 3 for it.
            ++pos;

            if (predicate.eval(node, this)) {
                break; // while
            }
        }

        return node;
    }

    public int getPosition() {
        return pos;
    }

    public int getLastPosition()
        throws EvalException {

        // Zero means last() is not yet computed; it is computed once and cached.
        if (lastPos == 0) {
            CloneableNodeIterator clone;
            if (iter instanceof CloneableNodeIterator) {
                clone = (CloneableNodeIterator) iter;
            } else {
                clone = new CloneableNodeIteratorImpl(iter);
            }

            // A clone is drained so the nodes still to come stay available; afterwards iter
            // becomes clone, so a non-cloneable source stays wrapped for later next() calls.
            iter = (NodeIterator) clone.clone();

            int savedPos = pos;

            try {
                // Compute last().
                while (iter.next() != null) {
                    // Counting starts from the current pos; e.g. at pos 2 with 3 nodes left,
                    // last() becomes 5.
                    ++pos;
                }
                lastPos = pos;
            } finally {
                // Restore saved position and previous iterator.
                pos  = savedPos;
                iter = clone;
            }
        }

        return lastPos;
    }
}
