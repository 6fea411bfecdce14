package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// The pattern a/b: matches the nodes matching b whose parent matches a.
class ParentPattern extends PathPatternBase
{
    private PathPatternBase parent;
    private PathPatternBase child;

    ParentPattern(PathPatternBase parent, PathPatternBase child)
    {
        this.parent = parent;
        this.child  = child;
    }

    public boolean matches(XNode node, ExprContext ctx)
        throws EvalException
    {
        // The node itself is tested first, before climbing to its parent.
        if (!child.matches(node, ctx)) {
            return false;
        }

        // Only the direct parent is tested, not other ancestors.
        XNode p = node.parent();
        // A node without a parent never matches.
        return (p != null && parent.matches(p, ctx));
    }
}
