/*
 * Matches a node when any alternative matches. The alternatives are tried in array order, and the
 * loop stops at the first success.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// The pattern a | b: matches the nodes matching any of its alternatives.
class UnionPattern implements PathPattern
{
    private Pattern[] alternatives;

    UnionPattern(Pattern[] alternatives)
    {
        this.alternatives = alternatives;
    }

    /**
     * Returns the stored array itself, so changes to it affect this pattern.
     */
    public Pattern[] getAlternatives()
    {
        return alternatives;
    }

    public boolean matches(XNode node, ExprContext ctx)
        throws EvalException
    {
        for (Pattern alternative : alternatives) {
            if (alternative.matches(node, ctx)) {
                return true;
            }
        }

        // An empty alternatives array matches nothing.
        return false;
    }
}
