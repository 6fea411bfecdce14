package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

import java.net.URL;

/**
 * Trivial implementation of {@link ExprContext}. For instance,
 * {@link #getKeyedNodes getKeyedNodes} constantly returns an empty
 * node-set. This context is only suitable for evaluating those
 * expressions which are self contained.
 * <p>
 */
public class OutermostExprContext implements ExprContext
{
    public OutermostExprContext()
    {}

//--ExprContext interface------------------------------------------

    public int getPosition()
        throws EvalException
    {
        return 1;
    }

    public int getLastPosition()
        throws EvalException
    {
        return 1;
    }

    /**
     * The XPath Recommendation leaves an unbound variable undefined; callers get null here.
     */
    public Variant getVariableValue(Name name, XNode node)
        throws EvalException
    {
        // "undefined": see XPath Recommendation.
        return null;
    }

    public XNode getCurrent(XNode node)
    {
        return node;
    }

    /**
     * No ID index exists here, so no lookup ever finds a node.
     */
    public XNode findElementWithId(XNode node, String id)
        throws EvalException
    {
        return null;
    }

    public boolean isElementWithId(XNode node, String id)
        throws EvalException
    {
        return false;
    }

    /**
     * Neither document() nor key() can load anything; both return an empty node-set.
     */
    public NodeIterator getDocument(String uri, URL base)
        throws EvalException
    {
        return NullNodeIterator.INSTANCE;
    }

    public NodeIterator getKeyedNodes(Name name, String value,
                                      XNode startingNode)
        throws EvalException
    {
        return NullNodeIterator.INSTANCE;
    }
}
