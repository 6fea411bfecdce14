/*
 * Static helpers that each return a new SafeNodeIterator over one structural relation of the given
 * node, so every call gets its own traversal state.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

final class NodeUtil
{
    public static SafeNodeIterator getChildren(XNode node)
    {
        return new ChildNodeIterator(node);
    }

    public static SafeNodeIterator getChildrenFromLast(XNode node)
    {
        return new ReverseChildNodeIterator(node);
    }

    public static SafeNodeIterator getFollowingSiblings(XNode node)
    {
        return new FollowingSiblingNodeIterator(node);
    }

    public static SafeNodeIterator getPrecedingSiblings(XNode node)
    {
        // PrecedingSiblingNodeIterator skips document type declarations, so they never appear
        // among the preceding siblings.
        return new PrecedingSiblingNodeIterator(node);
    }

    public static SafeNodeIterator getAttributes(XNode node)
    {
        return new AttributeNodeIterator(node);
    }
}
