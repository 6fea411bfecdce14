/*
 * Matches a node that the context reports as an element with any of the IDs split from the
 * pattern's string.
 */
package com.obdelio.xml.xpath;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.XNode;

class IdPattern extends PathPatternBase {

    private String ids[];

    IdPattern(String S) {
        // The list is split once, at construction, rather than on every match.
        ids = XMLText.splitList(S);
    }

    public boolean matches(XNode node, ExprContext ctx)
        throws EvalException {

        // An empty ID list matches no node, since the loop never runs.
        for (int i = 0; i < ids.length; ++i) {
            if (ctx.isElementWithId(node, ids[i])) {
                return true;
            }
        }

        return false;
    }
}
