/*
 * Matches a node when the inner pattern matches it and the predicate then holds. The predicate is
 * evaluated in a per-call Context whose position and last position count only the nodes that match
 * the inner pattern. For attributes, these are the attributes of the same element; for other
 * nodes, the siblings under the same parent. Both counts are computed lazily on first request and
 * cached in that Context.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class FilterPattern extends PathPatternBase {

    private PathPatternBase pattern;

    private BooleanExpr predicate;

    FilterPattern(PathPatternBase pattern, BooleanExpr predicate) {

        this.pattern   = pattern;
        this.predicate = predicate;
    }

    ////////////////////////////////////////////////////////////////////

    // Internal class.
    class Context extends DelegateExprContext {

        XNode node;

        /**
         * Zero means not yet computed; a computed value is always at least 1.
         */
        int position     = 0;
        int lastPosition = 0;

        Context(XNode node, ExprContext ctx) {
            super(ctx);
            this.node = node;
        }

        public int getPosition()
            throws EvalException {

            if (position != 0) {
                // already computed
                return position;
            }
            // else compute it

            NodeIterator iter;

            switch (node.type()) {
            // A document node has no siblings, so its position and last position are both 1.
            case DOCUMENT:
                position = 1;
                return position;

            // Attributes are counted among their element's attributes, other nodes among their
            // parent's children.
            case ATTRIBUTE:
                iter = NodeUtil.getAttributes(node.parent());
                break;
            default:
                iter = NodeUtil.getChildren(node.parent());
            }

            XNode n;

            // Starts at 1 for the node itself and adds one for each earlier sibling that matches
            // the inner pattern, stopping when the node is reached. E.g. with children a, b, c,
            // node where only b matches, position is 2.
            position = 1;
            while (true) {
                n = iter.next();

                if (n.equals(node)) {
                    break; // while
                }

                // Siblings are tested against the inner pattern with origContext, not against the
                // predicate or this Context.
                if (pattern.matches(n, origContext)) {
                    ++position;
                }
            }

            return position;
        }

        public int getLastPosition()
            throws EvalException {

            if (lastPosition != 0) {
                // already computed
                return lastPosition;
            }
            // else compute it

            NodeIterator iter;

            switch (node.type()) {
            case DOCUMENT:
                lastPosition = 1;
                return lastPosition;

            case ATTRIBUTE:
                iter = NodeUtil.getAttributes(node.parent());
                // Attributes are recounted from zero over every attribute, which includes the node
                // itself.
                lastPosition = 0;
                break;
            default:
                iter = NodeUtil.getFollowingSiblings(node);
                // Other nodes start from their own position and add matching following siblings;
                // e.g. position 2 with one matching later sibling gives 3.
                lastPosition = getPosition();
            }

            XNode n;

            while (true) {
                n = iter.next();
                if (n == null) {
                    break; // while
                }

                if (pattern.matches(n, origContext)) {
                    ++lastPosition;
                }
            }

            return lastPosition;
        }
    }

    ////////////////////////////////////////////////////////////////////

    public boolean matches(XNode node, ExprContext ctx)
        throws EvalException {

        if (!pattern.matches(node, ctx)) {
            return false;
        }

        Context newCtx = new Context(node, ctx);
        return predicate.eval(node, newCtx);
    }
}
