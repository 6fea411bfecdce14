package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

import java.net.URL;

/**
 * The environment in which an XPath expression is evaluated: the context
 * position and size, the variable bindings, the IDs, the documents
 * loaded by <code>document()</code> and the keys used by <code>key()</code>.
 * <p>
 */
public interface ExprContext
{
    /**
     * Returns the context position (<code>position()</code>).
     */
    public int getPosition()
        throws EvalException;

    /**
     * Returns the context size (<code>last()</code>).
     */
    public int getLastPosition()
        throws EvalException;

    /**
     * Returns the value of the variable having specified name.
     * <p>
     * @return <code>null</code> if the variable is not defined.
     */
    public Variant getVariableValue(Name name, XNode node)
        throws EvalException;

    /**
     * Returns the current node (<code>current()</code>).
     */
    public XNode getCurrent(XNode node);

    /**
     * Returns the element having specified ID in the document of specified
     * node, <code>null</code> if there is no such element.
     */
    public XNode findElementWithId(XNode node, String id)
        throws EvalException;

    /**
     * Returns <code>true</code> if specified node is the element having
     * specified ID.
     */
    public boolean isElementWithId(XNode node, String id)
        throws EvalException;

    /**
     * Returns the document (or the node specified by the fragment of
     * <code>uri</code>) having specified URI. Relative URIs are resolved
     * against <code>base</code>.
     */
    public NodeIterator getDocument(String uri, URL base)
        throws EvalException;

    /**
     * Returns the nodes of the document of <code>node</code> having
     * specified value for specified key.
     */
    public NodeIterator getKeyedNodes(Name key, String value, XNode node)
        throws EvalException;
}
