package com.obdelio.xml.sxpath;

import com.obdelio.xml.doc.Element;

import java.io.Serializable;

/****************************************************************
 * Tests whether an element matches one of a list of XPaths used as
 * patterns, for example a list of preserve-space elements.
 ****************************************************************/

public final class ElementMatcher implements Serializable
{
    /**
     * The XPaths of this matcher.
     */
    public final XPath[] xpaths;

    public ElementMatcher(XPath[] xpaths)
    {
        // The array is kept, not copied, so later changes to it change what this matcher accepts.
        this.xpaths = xpaths;
    }

    /**
     * Returns true if one of the XPaths of this matcher matches the
     * specified element.
     *
     * @see XPath#match
     */
    public boolean match(Element element)
    {
        // Stops at the first XPath that matches. An empty array matches no element.
        for (XPath xpath : xpaths) {
            if (xpath.match(element)) {
                return true;
            }
        }
        return false;
    }
}
