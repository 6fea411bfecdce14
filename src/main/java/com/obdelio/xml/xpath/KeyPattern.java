/*
 * Matches a node against a key pattern by asking the ExprContext for the nodes that have the given
 * key name and value, then scanning them for the node itself.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

// The pattern key('name', 'value'): matches the nodes having this value for
// this key.
class KeyPattern extends PathPatternBase
{
    private Name name;
    private String value;

    KeyPattern(Name name, String value)
    {
        this.name  = name;
        this.value = value;
    }

    public boolean matches(XNode node, ExprContext ctx)
        throws EvalException
    {
        // The tested node is passed as the context of the lookup; the scan compares with equals
        // and stops at the first hit.
        NodeIterator iter = ctx.getKeyedNodes(name, value, node);
        XNode n;
        while ((n = iter.next()) != null) {
            if (n.equals(node)) {
                return true;
            }
        }

        return false;
    }
}
