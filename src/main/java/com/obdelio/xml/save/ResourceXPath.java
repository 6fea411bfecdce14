/*
 * Implements the resource selector with a fixed kind string and a stored XPath, which picks the
 * nodes from the given tree.
 */
package com.obdelio.xml.save;

import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.sxpath.XPath;

public final class ResourceXPath implements ResourceSelector
{
    public final String kind;
    public final XPath xpath;

    public ResourceXPath(String kind, XPath xpath)
    {
	this.kind = kind;
	this.xpath = xpath;
    }

    // --- ResourceSelector ---

    public String getResourceKind()
    {
	return kind;
    }

    public XNode[] selectResource(Tree tree)
    {
	// The XPath's result is returned directly, with no copy or filtering.
	return xpath.select(tree);
    }
}
