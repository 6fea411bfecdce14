/*
 * Evaluation context for Schematron XPath expressions: variable references are looked up in a
 * stack of name-to-value tables from the top down, and key lookups are served from the schema's
 * key specs. Document URIs with no base fall back to a default base URL. Callers must pair each
 * push with a pop, the innermost scope pushed last.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NullNodeIterator;
import com.obdelio.xml.xpath.Variant;

import java.net.URL;

final class ValidateExprContext
    extends ExprContextImpl
{
    /**
     * Null when the schema declares no keys; getKeyedNodes then returns an empty iterator.
     */
    private KeyedNodes keyedNodes;
    private LinearHashtable<String, Variant>[] mapStack;
    private int mapStackSize;

    /**
     * Set by Schematron.validate to the schema URL when a start expression is given; otherwise it
     * stays null.
     */
    URL defaultBaseURL;
    
    public ValidateExprContext(KeySpec[] keySpecs)
    {
        defaultBaseURL = null;
        
        if (keySpecs.length > 0) {
            keyedNodes = new KeyedNodes(keySpecs);
        }
        
        mapStack = new LinearHashtable[4];
        mapStackSize = 0;
    }
    
    // Variables are scoped, hence a *stack* of variable mappings.
  
    public LinearHashtable<String, Variant> pushVariables(LetVariable[] letVariables,
                                                          XNode contextNode)
        throws EvalException
    {
        LinearHashtable<String, Variant> hashtable = 
            new LinearHashtable<String, Variant>(2 * letVariables.length);

        // The table is pushed before values are computed, so each variable can see those declared
        // earlier in the same array but not later ones; with [a, b], b's expression can use $a,
        // while a reference from a to $b is not found in this table.
        pushVariables(hashtable);

        for (int i = 0; i < letVariables.length; ++i) {
            LetVariable var = letVariables[i];
            Variant value = var.getValue(contextNode, this);
            hashtable.put(var.name, value);
        }

        return hashtable;
    }

    public void pushVariables(LinearHashtable<String, Variant> hashtable)
    {
        mapStack[mapStackSize++] = hashtable;
    }

    public void popVariables()
    {
        // Only lowers the size; the popped table is no longer searched and its slot is reused by
        // the next push.
        --mapStackSize;
    }

    // Referencing ExprContext methods.  

    @Override
    public Variant getGlobalVariable(Name name, XNode contextNode)
        throws EvalException
    {
        // Only the local part is used, so variables are matched without namespace, and tables
        // higher on the stack shadow lower ones.
        String localPart = name.localPart;

        for (int i = mapStackSize - 1; i >= 0; --i) {
            Variant value = mapStack[i].get(localPart);
            if (value != null) {
                return value;
            }
        }

        return null;
    }
    
    @Override
    public NodeIterator getKeyedNodes(Name name, String keyValue, 
                                      XNode contextNode)
        throws EvalException
    {
        if (keyedNodes != null) {
            return keyedNodes.getKeyedNodes(name, keyValue, contextNode, this);
        } else {
            // Document has no xsl:keys.
            return NullNodeIterator.INSTANCE;
        }
    }

    // Overrided methods.
    
    @Override
    protected URL resolveDocumentURL(String relativeURI, URL baseURL)
        throws EvalException
    {
        // defaultBaseURL may itself be null, in which case the superclass gets no base URL.
        if (baseURL == null) {
            // When document has no URL, base URL is that of
            // schema if it was loaded from a URL.
            baseURL = defaultBaseURL;
        }
        
        return super.resolveDocumentURL(relativeURI, baseURL);
    }
}
