/*
 * Forwarding wrapper around another ExprContext. Every method passes its arguments straight to the
 * wrapped context and returns its result unchanged. A subclass can therefore override one aspect,
 * such as the position or a variable lookup, and inherit the rest.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

import java.net.URL;

/**
 * An {@link ExprContext} which forwards all its methods to another
 * context. Subclasses override some of these methods.
 * <p>
 */
public class DelegateExprContext implements ExprContext
{
    /**
     * The wrapped context; final, so the delegation target is fixed at construction.
     */
    protected final ExprContext origContext;

    public DelegateExprContext(ExprContext origContext)
    {
        this.origContext = origContext;
    }

    // -----------------------------------------------------------------------
    // ExprContext
    // -----------------------------------------------------------------------

    public int getPosition()
        throws EvalException
    {
        // Position and size come from the wrapped context unless a subclass overrides these
        // methods.
        return origContext.getPosition();
    }

    public int getLastPosition()
        throws EvalException
    {
        return origContext.getLastPosition();
    }

    public Variant getVariableValue(Name name, XNode node)
        throws EvalException
    {
        // A null result, meaning an undefined variable, passes through unchanged, as do any
        // exceptions.
        return origContext.getVariableValue(name, node);
    }

    public XNode getCurrent(XNode node)
    {
        return origContext.getCurrent(node);
    }

    public XNode findElementWithId(XNode node, String id)
        throws EvalException
    {
        return origContext.findElementWithId(node, id);
    }

    public boolean isElementWithId(XNode node, String id)
        throws EvalException
    {
        return origContext.isElementWithId(node, id);
    }

    public NodeIterator getDocument(String uri, URL base)
        throws EvalException
    {
        // Base resolution and loading are left wholly to the wrapped context.
        return origContext.getDocument(uri, base);
    }

    public NodeIterator getKeyedNodes(Name key, String value, XNode node)
        throws EvalException
    {
        return origContext.getKeyedNodes(key, value, node);
    }
}
