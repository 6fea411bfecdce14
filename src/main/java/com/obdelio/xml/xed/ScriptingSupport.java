package com.obdelio.xml.xed;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.Variant;

// Services needed by scripts: global variables, keys and
// document type information. Implemented by ScriptExprContext.
//
public interface ScriptingSupport
{
    public Variant setGlobalVariable(Name varName, Variant varValue);

    public Variant getGlobalVariable(Name varName, XNode context)
        throws EvalException;
    
    /**
     * In ScriptExprContext, the node is appended to the nodes already stored under this value, and
     * duplicates are kept.
     */
    public void updateKey(Name keyName, String keyValue, XNode node);
    
    /**
     * In ScriptExprContext, a null keyValue removes the whole key.
     */
    public void deleteKey(Name keyName, String keyValue);

    // May the parent element contain the child element?
    public boolean isChildElement(Name parentElementName,
                                  Name childElementName);
    
    // May text nodes be direct children of the element?
    public boolean mayContainText(Name elementName);
}
