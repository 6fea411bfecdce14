/*
 * Matches a//b by testing the node against b, then testing each of its ancestors against a until
 * one matches.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// The pattern a//b: matches the nodes matching b having an ancestor which
// matches a.
class AncestorPattern extends PathPatternBase
{
    private PathPatternBase ancestor;
    private PathPatternBase descendant;

    AncestorPattern(PathPatternBase ancestor, PathPatternBase descendant)
    {
        this.ancestor   = ancestor;
        this.descendant = descendant;
    }

    public boolean matches(XNode node, ExprContext ctx)
        throws EvalException
    {
        // The node's own test comes first, so ancestors are walked only for nodes that already
        // match b.
        if (!descendant.matches(node, ctx)) {
            return false;
        }

        // The walk starts at the parent, so the node itself never counts as its own ancestor. For
        // example, a b whose grandparent is an a fails at the parent and then matches at the
        // grandparent.
        for (XNode p = node.parent(); p != null; p = p.parent()) {
            if (ancestor.matches(p, ctx)) {
                return true;
            }
        }

        return false;
    }
}
