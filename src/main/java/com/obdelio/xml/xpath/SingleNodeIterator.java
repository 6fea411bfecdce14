/*
 * Yields the given node once, then null; a null node gives an empty iteration.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

public 
class SingleNodeIterator implements NodeIterator
{private XNode node;

public SingleNodeIterator(XNode node)
{this.node = node;
}

public XNode next()
{XNode saved = node;
 node = null;
 return saved;
}
}
