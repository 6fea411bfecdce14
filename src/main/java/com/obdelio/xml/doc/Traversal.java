package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;

/**
 * Traversal of an XML tree or of a part of it. The traversal is performed
 * according to the call-back paradigm: a {@link Handler handler} implemented
 * by client code is called back as each node is encountered during the
 * traversal.
 * 
 * <p>
 * The order in which nodes are traversed may be the natural order, i.e.,
 * document order, when {@link #traverse traverse} or
 * {@link #traverseFrom traverseFrom} is used, or the reverse order,
 * when {@link #traverseBackwards traverseBackwards} or 
 * {@link #traverseBackwardsFrom traverseBackwardsFrom} is used.
 * </p>
 */
public final class Traversal
{
    /**
     * Used to control the traversal of an XML tree. This traversal is done
     * according to the call-back paradigm: a <code>Handler</code> is called back
     * each time a node is encountered during the traversal.
     * 
     * <p>
     * All methods in the handler return <code>null</code> when the traversal of
     * the tree is to be continued or they return a non-<code>null</code>
     * object otherwise. This object stops the traversal and is returned by it.
     * </p>
     * 
     * <p>
     * {@link #enterElement enterElement} may also return
     * {@link #LEAVE_ELEMENT LEAVE_ELEMENT}: the children of this element are
     * then skipped, but the traversal continues with the nodes which follow
     * this element.
     * </p>
     */
    public static interface Handler
    {
        /**
         * Called each time a text node is encountered during the traversal.
         * Returns null if the traversal is to be continued or a non-null object
         * otherwise.
         */
        public Object processText(Text node);

        /**
         * Called each time a processing-instruction node is encountered during
         * the traversal. Returns null if the traversal is to be continued or a
         * non-null object otherwise.
         */
        public Object processPI(ProcessingInstruction node);

        /**
         * Called each time a comment node is encountered during the traversal.
         * Returns null if the traversal is to be continued or a non-null object
         * otherwise.
         */
        public Object processComment(Comment node);

        /**
         * Called each time an element is entered during the traversal. Returns
         * null if the traversal is to be continued, {@link #LEAVE_ELEMENT
         * LEAVE_ELEMENT} if the children of the element are to be skipped or a
         * non-null object otherwise.
         */
        public Object enterElement(Element node);

        /**
         * Called each time an element is left during the traversal. Returns null
         * if the traversal is to be continued or a non-null object otherwise.
         */
        public Object leaveElement(Element node);
    }

    /**
     * Convenience class which saves you from defining all the methods from
     * interface Handler.
     * 
     * @see Handler
     */
    public static class HandlerBase implements Handler
    {
        /**
         * Every HandlerBase callback returns null, so the traversal visits everything. Subclasses
         * override only the callbacks that must stop it or record something.
         */
        public Object processText(Text node)
        {
            return null;
        }

        public Object processPI(ProcessingInstruction node)
        {
            return null;
        }

        public Object processComment(Comment node)
        {
            return null;
        }

        public Object enterElement(Element node)
        {
            return null;
        }

        public Object leaveElement(Element node)
        {
            return null;
        }
    }

    // ---

    /**
     * Handler returning the first text node encountered during the traversal.
     * 
     * @see #textFinder
     */
    public static class TextFinder extends HandlerBase
    {
        /**
         * Returning the node itself is the non-null value that stops the traversal, so the caller
         * receives the first text node reached.
         */
        public Object processText(Text node)
        {
            return node;
        }
    }

    /**
     * Handler returning the first text node encountered during the traversal.
     */
    public final static TextFinder textFinder = new TextFinder();

    /**
     * Handler returning the first text, processing-instruction or comment node
     * encountered during the traversal.
     * 
     * @see #textNodeFinder
     */
    public static class TextNodeFinder extends TextFinder
    {
        /**
         * processText is inherited from TextFinder. Here processing instructions and comments also
         * stop the traversal.
         */
        public Object processPI(ProcessingInstruction node)
        {
            return node;
        }

        public Object processComment(Comment node)
        {
            return node;
        }
    }

    /**
     * Handler returning the first text, processing-instruction or comment node
     * encountered during the traversal.
     */
    public final static TextNodeFinder textNodeFinder = new TextNodeFinder();

    /**
     * Handler returning the first text, processing-instruction, comment or
     * element node encountered during the traversal.
     * 
     * @see #nodeFinder
     */
    public static class NodeFinder extends TextNodeFinder
    {
        /**
         * The element is returned on entry, before any of its children are visited. With traverse,
         * an element passed as the root is therefore its own result.
         */
        public Object enterElement(Element node)
        {
            return node;
        }
    }

    /**
     * Handler returning the first text, processing-instruction, comment or
     * element node encountered during the traversal.
     */
    public final static NodeFinder nodeFinder = new NodeFinder();

    // ---

    /**
     * Handler returning a text node if it is encountered during the traversal.
     */
    public static class TextMatcher extends HandlerBase
    {
        /**
         * Node searched for.
         */
        public Node searchedNode;

        /**
         * Nodes are compared by identity, not with equals. While searchedNode is null nothing ever
         * matches, so the whole tree is visited and null is returned.
         */
        public Object processText(Text node)
        {
            return node == searchedNode ? node : null;
        }
    }

    /**
     * Handler returning a text, processing-instruction or comment node if it is
     * encountered during the traversal.
     */
    public static class TextNodeMatcher extends TextMatcher
    {
        public Object processPI(ProcessingInstruction node)
        {
            return node == searchedNode ? node : null;
        }

        public Object processComment(Comment node)
        {
            return node == searchedNode ? node : null;
        }
    }

    /**
     * Handler returning a text, processing-instruction, comment or element node
     * if it is encountered during the traversal.
     */
    public static class NodeMatcher extends TextNodeMatcher
    {
        /**
         * A matched element stops the traversal on entry, so its descendants and its leaveElement
         * call are skipped.
         */
        public Object enterElement(Element node)
        {
            return node == searchedNode ? node : null;
        }
    }

    // --

    /**
     * Handler that grabs the text of all text nodes encountered during the
     * traversal.
     * 
     * <p>
     * This handler is used as follows:
     * 
     * <pre>
     * TextGrabber grabber = new TextGrabber();
     * Traversal.traverse(node, grabber);
     * String text = grabber.grabbed.toString();
     * </pre>
     * </p>
     */
    public static class TextGrabber extends HandlerBase
    {
        /**
         * Where the text of all text nodes encountered during the traversal is
         * stored.
         */
        public StringBuilder grabbed;

        public TextGrabber()
        {
            // One buffer per instance. Reusing a grabber for a second traversal appends to the
            // text already grabbed.
            grabbed = new StringBuilder();
        }

        public Object processText(Text node)
        {
            // Text is appended in visiting order, so with traverseBackwards the nodes come out
            // last first. No separator is added between nodes.
            grabbed.append(node.getText());
            return null;
        }
    }

    /**
     * Handler that grabs the text of all text, processing-instruction and
     * comment nodes encountered during the traversal.
     * 
     * <p>
     * This handler is used as follows:
     * 
     * <pre>
     * TextNodeGrabber grabber = new TextNodeGrabber();
     * Traversal.traverse(node, grabber);
     * String text = grabber.grabbed.toString();
     * </pre>
     * </p>
     */
    public static class TextNodeGrabber extends TextGrabber
    {
        /**
         * Processing-instruction and comment text is appended to the same buffer as text nodes,
         * with nothing to tell them apart.
         */
        public Object processPI(ProcessingInstruction node)
        {
            grabbed.append(node.getText());
            return null;
        }

        public Object processComment(Comment node)
        {
            grabbed.append(node.getText());
            return null;
        }
    }

    // ---

    /**
     * Handler returning the first element with a given name encountered during
     * the traversal.
     */
    public static class ElementFinder extends HandlerBase
    {
        /**
         * Name of the element searched for.
         */
        public Name searchedName;

        public Object enterElement(Element node)
        {
            // Names are compared with ==, so searchedName must be the very Name object held by the
            // element. A null searchedName never matches.
            return node.getName() == searchedName ? node : null;
        }
    }

    // --

    private Traversal()
    {
    }

    // ---

    /**
     * Traverses the XML tree rooted at node in document order.
     * 
     * @param node first node to be traversed.
     * @param handler a handler that is called back for each node.
     * 
     * @return the first non-<code>null</code> value returned by the handler
     * (other than {@link #LEAVE_ELEMENT LEAVE_ELEMENT} returned by
     * <code>enterElement</code>) or <code>null</code> if there is none
     */
    public final static Object traverse(Node node, Handler handler)
    {
        Object found;

        // Only text, processing-instruction, comment and element nodes reach the handler. Any
        // other type, a document node for example, gives null and its children are not visited.
        switch (node.getType()) {
        case TEXT:
            found = handler.processText((Text) node);
            break;
        case PROCESSING_INSTRUCTION:
            found = handler.processPI((ProcessingInstruction) node);
            break;
        case COMMENT:
            found = handler.processComment((Comment) node);
            break;
        case ELEMENT: {
            Element elm = (Element) node;
            // enterElement runs before the children. Any non-null status means the children are
            // skipped and leaveElement is not called for this element.
            Object status = handler.enterElement(elm);

            if (status != null) {
                // The children of the element are skipped; LEAVE_ELEMENT
                // lets the traversal go on.
                found = (status != Traversal.LEAVE_ELEMENT) ? status : null;
            } else {
                found = null;
                for (Node child = elm.getFirstChild(); child != null; 
                     child = child.getNextSibling()) {
                    // The first non-null value from a descendant ends the loop. leaveElement is
                    // then skipped for this element and for every enclosing element on the way
                    // back up.
                    Object downcast = Traversal.traverse(child, handler);
                    if (downcast != null) {
                        found = downcast;
                        break;
                    }
                }

                // leaveElement is reached only when no descendant stopped the traversal. A
                // LEAVE_ELEMENT returned here is not special: it is returned like any other value.
                if (found == null) {
                    Object downcast = handler.leaveElement(elm);
                    if (downcast != null) {
                        found = downcast;
                    }
                }
            }
        } break;
        default:
            // Unhandled node types neither stop the traversal nor call the handler.
            found = null;
            break;
        }

        return found;
    }

    /**
     * Traverses the XML tree rooted at node in reverse document order. Each
     * element is entered before its children are traversed, last child first,
     * and left after them.
     * 
     * @param node first node to be traversed.
     * @param handler a handler that is called back for each node.
     * 
     * @return the first non-<code>null</code> value returned by the handler
     * (other than {@link #LEAVE_ELEMENT LEAVE_ELEMENT} returned by
     * <code>enterElement</code>) or <code>null</code> if there is none
     */
    public final static Object traverseBackwards(Node node, Handler handler)
    {
        Object found;

        switch (node.getType()) {
        case TEXT:
            found = handler.processText((Text) node);
            break;
        case PROCESSING_INSTRUCTION:
            found = handler.processPI((ProcessingInstruction) node);
            break;
        case COMMENT:
            found = handler.processComment((Comment) node);
            break;
        case ELEMENT: {
            // The reverse of "traverse": children are traversed from last
            // to first.
            Element elm = (Element) node;
            // As in traverse, the element is entered before its children and left after them. Only
            // the order of the children is reversed.
            Object status = handler.enterElement(elm);

            if (status != null) {
                found = (status != Traversal.LEAVE_ELEMENT) ? status : null;
            } else {
                found = null;
                // getLastChild walks the whole child list, then previous links are followed back
                // to the first child.
                for (Node child = elm.getLastChild(); child != null; 
                     child = child.getPreviousSibling()) {
                    Object downcast = Traversal.traverseBackwards(child, handler);
                    if (downcast != null) {
                        found = downcast;
                        break;
                    }
                }

                if (found == null) {
                    Object downcast = handler.leaveElement(elm);
                    if (downcast != null) {
                        found = downcast;
                    }
                }
            }
        } break;
        default:
            found = null;
            break;
        }

        return found;
    }

    /**
     * Traverses the XML tree rooted at node, then the nodes following it, in
     * document order.
     * 
     * @param node first node to be traversed.
     * @param handler a handler that is called back for each node.
     * 
     * @return the first non-<code>null</code> value returned by the handler or
     * <code>null</code> if there is none
     * 
     * @see #traverseAfter
     */
    public final static Object traverseFrom(Node node, Handler handler)
    {
        Object found;

        // The result of traverse is null when node's enterElement returned LEAVE_ELEMENT. In that
        // case the traversal still goes on after node.
        found = traverse(node, handler);
        if (found == null) {
            found = traverseAfter(node, handler);
        }

        return found;
    }

    /**
     * Traverses, in document order, the nodes following node: its following
     * siblings, then the following siblings of its ancestors. Returns
     * <code>null</code> at once if node has no parent element.
     */
    public final static Object traverseAfter(Node node, Handler handler)
    {
        // A node whose parent is not an element, a root for example, has no following nodes to
        // visit here.
        Element parent = node.getParentElement();
        if (parent == null) {
            return null;
        }

        Object found;

        // Traverse the following siblings of node, if any.
        for (Node sibling = node.getNextSibling(); sibling != null; 
             sibling = sibling.getNextSibling()) {
            // Each following sibling is traversed with its whole subtree.
            Object status = traverse(sibling, handler);
            if (status != null) {
                return status;
            }
        }

        // Continue from the next sibling of the nearest ancestor having one.
        for (;;) {
            // The climb ends at the topmost element. Its own siblings are never visited, and in
            // this method no ancestor is ever passed to leaveElement.
            Element grandParent = parent.getParentElement();
            if (grandParent == null) {
                found = null;
                break;
            }

            Node sibling = parent.getNextSibling();
            if (sibling != null) {
                // traverseFrom covers this sibling's subtree and then everything after it, so one
                // call finishes the job. For a(b(c), d) starting at c: c has no next sibling; b
                // has d, so traverseFrom(d) visits d and stops, because a has no parent element.
                found = traverseFrom(sibling, handler);
                break;
            } else {
                // This ancestor has no following sibling, so the search moves one level up.
                parent = grandParent;
            }
        }

        return found;
    }

    /**
     * Traverses the XML tree rooted at node, then the nodes preceding it, in
     * reverse document order.
     * 
     * @param node first node to be traversed.
     * @param handler a handler that is called back for each node.
     * 
     * @return the first non-<code>null</code> value returned by the handler or
     * <code>null</code> if there is none
     * 
     * @see #traverseBefore
     */
    public final static Object traverseBackwardsFrom(Node node, Handler handler)
    {
        Object found;

        found = traverseBackwards(node, handler);
        if (found == null) {
            // LEAVE_ELEMENT on node itself gives null here, so the preceding nodes are still
            // visited.
            found = traverseBefore(node, handler);
        }

        return found;
    }

    /**
     * Traverses, in reverse document order, the nodes preceding node: its
     * preceding siblings, then the preceding siblings of its ancestors. Returns
     * <code>null</code> at once if node has no parent element.
     * 
     * @see #traverseBackwards
     */
    public final static Object traverseBefore(Node node, Handler handler)
    {
        // A node whose parent is not an element has no preceding nodes to visit here.
        Element parent = node.getParentElement();
        if (parent == null) {
            return null;
        }

        Object found;

        // Traverse the preceding siblings of node, if any.
        for (Node sibling = node.getPreviousSibling(); sibling != null; 
             sibling = sibling.getPreviousSibling()) {
            // Preceding siblings are traversed backwards, each with its whole subtree.
            Object status = traverseBackwards(sibling, handler);
            if (status != null) {
                return status;
            }
        }

        // Continue from the previous sibling of the nearest ancestor having
        // one.
        for (;;) {
            // The climb ends at the topmost element. Its preceding siblings are never visited, and
            // no ancestor is left.
            Element grandParent = parent.getParentElement();

            if (grandParent == null) {
                found = null;
                break;
            }

            Node sibling = parent.getPreviousSibling();
            if (sibling != null) {
                // traverseBackwardsFrom covers the sibling's subtree and everything before it, so
                // the loop ends after this call.
                found = traverseBackwardsFrom(sibling, handler);
                break;
            } else {
                parent = grandParent;
            }
        }

        return found;
    }

    /**
     * Same as {@link #traverseBackwardsFrom traverseBackwardsFrom} except that
     * the ancestors of node are also left, as in {@link #traverseBeforeEx
     * traverseBeforeEx}.
     */
    public final static Object traverseBackwardsFromEx(Node node, Handler handler)
    {
        Object found;

        found = traverseBackwards(node, handler);
        if (found == null) {
            // traverseBeforeEx also leaves each ancestor, which traverseBefore never does.
            found = traverseBeforeEx(node, handler);
        }

        return found;
    }

    /**
     * Same as {@link #traverseBefore traverseBefore} except that
     * <code>leaveElement</code> is also called for each ancestor of node
     * reached by the traversal.
     */
    public final static Object traverseBeforeEx(Node node, Handler handler)
    {
        // A node without a parent element returns null at once: nothing is visited and nothing is
        // left.
        Element parent = node.getParentElement();
        if (parent == null) {
            return null;
        }

        // Traverse the preceding siblings of node, if any.
        for (Node sibling = node.getPreviousSibling(); sibling != null; 
             sibling = sibling.getPreviousSibling()) {
            Object status = traverseBackwards(sibling, handler);
            if (status != null) {
                return status;
            }
        }

        // Leave each ancestor and continue from the previous sibling of the
        // nearest ancestor having one.
        for (;;) {
            // The parent is left only after all its preceding children have been traversed. This
            // matches traverseBackwards, where an element is left after its children. enterElement
            // is never called for these ancestors.
            Object status = handler.leaveElement(parent);
            if (status != null) {
                return status;
            }

            Element grandParent = parent.getParentElement();
            // The topmost element is left before the climb ends, but its preceding siblings are
            // not visited.
            if (grandParent == null) {
                return null;
            }

            Node sibling = parent.getPreviousSibling();
            if (sibling != null) {
                // The Ex variant goes on leaving the higher ancestors once the sibling and the
                // nodes before it are done.
                return traverseBackwardsFromEx(sibling, handler);
            } else {
                parent = grandParent;
            }
        }
    }

    // --

    /**
     * Returned by {@link Handler#enterElement enterElement} when the children
     * of an element are to be skipped, the traversal continuing after this
     * element.
     */
    public final static Object LEAVE_ELEMENT = new Object();
}
