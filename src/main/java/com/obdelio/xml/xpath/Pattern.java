package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Matches a {@link XNode} to an XSLT pattern.
 * <p>
 */
public interface Pattern
{
    /**
     * Returns true if given node matches the pattern.
     * <p>
     */
    public boolean matches(XNode node, ExprContext exprContext)
        throws EvalException;
}
