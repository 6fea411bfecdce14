package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;

/**
 * A node with children.
 */
public abstract class Tree extends Node
{
    // First child, null if this node has no children.
    protected Node first;

    protected Tree()
    {
    }

    // --

    /**
     * Returns the first child of this node or <code>null</code> if this node
     * has no children.
     * 
     * <p>
     * <em>Note:</em> this method runs in O(1) time.
     * </p>
     */
    final public Node getFirstChild()
    {
        return first;
    }

    /**
     * Returns the last child of this node or <code>null</code> if this node has
     * no children.
     * 
     * <p>
     * <em>Note:</em> this method runs in O(n) time, where n is the number of
     * children.
     * </p>
     * 
     * @see #getFirstChild
     */
    final public Node getLastChild()
    {
        // Only the first child is stored, so the last one is found by walking every next link.
        Node result = null;

        for (Node child = first; child != null; child = child.next) {
            result = child;
        }

        return result;
    }

    /**
     * Returns the number of children of this node.
     * 
     * <p>
     * <em>Note:</em> this method runs in O(n) time, where n is the number of
     * children.
     * </p>
     * 
     * @see #getFirstChild
     * @see #getLastChild
     */
    final public int getChildCount()
    {
        int count = 0;

        for (Node child = first; child != null; child = child.next) {
            ++count;
        }

        return count;
    }

    // --

    /**
     * Appends a new child to this node.
     * 
     * <p>
     * If <code>newChild</code> already is in a {@link Tree Tree} it must first
     * be removed.
     * </p>
     * 
     * @param newChild node to be appended.
     * 
     * @see #insertChild
     * @see #removeChild
     */
    final public void appendChild(Node newChild)
    {
        // A null before means append. insertChild then finds the last child in O(n) time.
        insertChild(null, newChild);
    }

    /**
     * Inserts a new child into this node before an existing child.
     * 
     * <p>
     * If <code>before</code> is <code>null</code> the new child is appended.
     * </p>
     * 
     * <p>
     * If this node belongs to a document, this document is notified of the
     * change.
     * </p>
     * 
     * @param before child before which the new child is to be inserted or
     * <code>null</code> for appending the new child.
     * @param newChild node to be inserted.
     * 
     * @exception IllegalArgumentException
     * <ul>
     * <li>if <code>before</code> is not a child of this node</li>
     * <li>if <code>newChild</code> is not detached</li>
     * </ul>
     * 
     * @see #removeChild
     * @see #replaceChild
     */
    public void insertChild(Node before, Node newChild)
    {
        // All checks come before any link is changed, so a rejected call leaves the tree as it
        // was.
        if (!newChild.isDetached()) {
            throw new IllegalArgumentException("added already attached");
        }

        Node previous;
        if (before == null) {
            previous = getLastChild();
        } else {
            if (before.getParent() != this) {
                throw new IllegalArgumentException("before not a child");
            }

            // The new child goes between before and the node that now precedes it.
            previous = before.previous;
        }

        if (previous != null) {
            previous.next = newChild;
        }
        if (before != null) {
            before.previous = newChild;
        }
        // newChild receives its parent and both neighbours. The neighbours' own links were set
        // just above.
        newChild.setAttached(this, previous, before);

        // This covers both an empty tree, where first and before are both null, and an insertion
        // before the current first child. Appending to a non-empty tree leaves first unchanged.
        if (first == before) {
            first = newChild;
        }

        Document doc = getDocument();
        if (doc != null) {
            // The event carries before, which is null for an append.
            doc.fireTreeChanged(this, DocumentEvent.Type.CHILD_ADDED, before, 
                                null, newChild);
        }
    }

    /**
     * Removes a child node from this node.
     * 
     * @param oldChild node to be removed (must be a child of this node).
     * 
     * @exception IllegalArgumentException if <code>oldChild</code> is not a
     * child of this node.
     * 
     * @see #replaceChild
     */
    final public void removeChild(Node oldChild)
    {
        // Removal is a replacement with null, so it fires CHILD_REMOVED rather than a distinct
        // event.
        replaceChild(oldChild, null);
    }

    /**
     * Removes all children of this node.
     * 
     * @see #removeChild
     */
    final public void removeAllChildren()
    {
        Node next;

        for (Node child = first; child != null; child = next) {
            // The next sibling is read before the removal, which detaches the child. Each removal
            // fires its own event.
            next = child.getNextSibling();
            removeChild(child);
        }
    }

    /**
     * Replaces an old child with a new child. If the new child is null, then
     * the old child is removed and no other node is inserted.
     * 
     * <p>
     * If this node belongs to a document, this document is notified of the
     * change.
     * </p>
     * 
     * @param oldChild old child that is to be replaced, must be a child of this
     * node.
     * @param newChild new child that replaces <code>oldChild</code> or
     * <code>null</code> for removing oldChild without replacement.
     * 
     * @exception IllegalArgumentException
     * <ul>
     * <li>if <code>oldChild</code> is not a child of this node</li>
     * <li>if <code>newChild</code> is not detached</li>
     * </ul>
     * 
     * @see #removeChild
     * @see #insertChild
     * @see #removeAllChildren
     */
    public void replaceChild(Node oldChild, Node newChild)
    {
        if (oldChild.getParent() != this) {
            throw new IllegalArgumentException("removed not a child");
        }

        // The neighbours are read before oldChild is detached, and are used to relink the list.
        Node previous = oldChild.previous;
        Node next = oldChild.next;

        // The event reports the child after the changed position, or null if oldChild was last, as
        // TreeEvent.getBeforeChild expects.
        Node ref = next;

        if (newChild == null) {
            oldChild.setDetached();

            if (previous != null) {
                previous.next = next;
            }

            if (next != null) {
                next.previous = previous;
            }

            if (oldChild == first) {
                first = next;
            }
        } else {
            // This check precedes every change, so a rejected newChild leaves oldChild attached.
            if (!newChild.isDetached()) {
                throw new IllegalArgumentException("added already attached");
            }

            oldChild.setDetached();

            if (previous != null) {
                previous.next = newChild;
            }

            if (next != null) {
                next.previous = newChild;
            }

            newChild.setAttached(this, previous, next);

            if (oldChild == first) {
                first = newChild;
            }
        }

        Document doc = getDocument();
        if (doc != null) {
            doc.fireTreeChanged(this, 
                (newChild == null) ? 
                 DocumentEvent.Type.CHILD_REMOVED :
                 DocumentEvent.Type.CHILD_REPLACED, 
                ref, oldChild, newChild);
        }
    }

    //---

    /**
     * Replaces child nodes firstRemoved...lastRemoved by the replacement nodes.
     * All child nodes firstRemoved...lastRemoved and all replacement nodes must
     * belong to the same inclusion, indicated by their
     * {@link Constants#INCLUSION_PROPERTY INCLUSION_PROPERTY}.
     * 
     * @param firstRemoved first node in the range of child nodes being
     * replaced.
     * @param lastRemoved last node in the range of child nodes being replaced.
     * May be equal to <code>firstRemoved</code>.
     * @param replacementNodes replacement nodes (must not be <code>null</code>
     * or empty).
     * 
     * @exception IllegalArgumentException
     * <ul>
     * <li>if <code>replacementNodes</code> is <code>null</code> or empty</li>
     * <li>if <code>firstRemoved</code> or <code>lastRemoved</code> is not a
     * child of this tree or if <code>lastRemoved</code> does not follow
     * <code>firstRemoved</code></li>
     * <li>if the replaced nodes and the replacement nodes do not all belong
     * to the same inclusion</li>
     * </ul>
     * 
     * @see #replaceChild
     */
    public void updateInclusion(Node firstRemoved, Node lastRemoved, 
                                Node replacementNodes[])
    {
        if ((replacementNodes == null) || (replacementNodes.length == 0)) {
            throw new IllegalArgumentException("no replacement nodes");
        }

        boolean valid = true;
        // Inclusions are compared by identity. A first node without an inclusion makes the call
        // invalid.
        Inclusion inclusion = (Inclusion) firstRemoved.getProperty(Constants.INCLUSION_PROPERTY);
        if (inclusion != null) {
            // Make sure all replaced nodes belong to the same
            // inclusion and that firstRemoved...lastRemoved indeed
            // denote a range of adjacent sibling nodes.
            boolean followed = false;

            // If a node of another inclusion is met before lastRemoved is reached, followed stays
            // false and the range error is thrown first.
            for (Node removed = firstRemoved; removed != null; removed = removed.next) {
                if (removed.getProperty(Constants.INCLUSION_PROPERTY) 
                      != inclusion) {
                    valid = false;
                    break;
                }

                if (removed == lastRemoved) {
                    followed = true;
                    break;
                }
            }

            if (!followed) {
                throw new IllegalArgumentException(
                    "invalid replaced node range");
            }

            if (valid) {
                for (int i = 0; i < replacementNodes.length; ++i) {
                    if (replacementNodes[i].getProperty(
                          Constants.INCLUSION_PROPERTY) != inclusion) {
                        valid = false;
                        break;
                    }
                }
            }
        } else {
            valid = false;
        }

        if (!valid) {
            throw new IllegalArgumentException(
                "all replaced nodes and all replacement nodes must belong " + 
                "to the same inclusion");
        }

        // The parents of firstRemoved and lastRemoved are checked only inside doReplaceChildren. A
        // single inclusion event is fired instead of per-child tree events.
        Node replaced[] = doReplaceChildren(firstRemoved, lastRemoved, 
                                            replacementNodes);

        Document doc = getDocument();
        if (doc != null) {
            doc.fireInclusionUpdated(this, inclusion, replaced, replacementNodes);
        }
    }

    private final Node[] doReplaceChildren(Node firstRemoved, 
                                           Node lastRemoved, 
                                           Node replacementNodes[])
    {
        if (firstRemoved.parent != this) {
            throw new IllegalArgumentException("firstRemoved not a child");
        }

        int nremoved;
        // A range of one node needs no walk.
        if (lastRemoved == firstRemoved) {
            nremoved = 1;
        } else {
            if (lastRemoved.parent != this) {
                throw new IllegalArgumentException("lastRemoved not a child");
            }

            // The following also ensures that lastRemoved actually follows
            // firstRemoved.
            nremoved = 0;
            boolean followed = false;
            Node child = firstRemoved;
            // Counts nodes up to and including lastRemoved. For children a, b, c, d with range b
            // to d, nremoved is 3. Reaching the end without meeting lastRemoved means it does not
            // follow.
            while (child != null) {
                ++nremoved;

                if (child == lastRemoved) {
                    followed = true;
                    break;
                }

                child = child.next;
            }

            if (!followed) {
                throw new IllegalArgumentException(
                    "lastRemoved does not follow firstRemoved");
            }
        }

        // The nodes just outside the range are kept so the gap can be closed after detaching.
        Node beforeFirst = firstRemoved.previous;
        Node afterLast = lastRemoved.next;

        Node removed[] = new Node[nremoved];

        int i = 0;
        Node child = firstRemoved;
        while (child != null) {
            // next is read before the child is detached.
            Node next = child.next;

            child.setDetached();
            removed[i] = child;
            ++i;

            if (child == lastRemoved) {
                break;
            }

            child = next;
        }

        // Closes the gap. For a, b, c, d with b to c removed, a.next becomes d and d.previous
        // becomes a.
        if (beforeFirst != null) {
            beforeFirst.next = afterLast;
        }

        if (afterLast != null) {
            afterLast.previous = beforeFirst;
        }

        // If the range started at the first child, the child after the range becomes first.
        if (firstRemoved == first) {
            first = afterLast;
        }

        // Insert replacementNodes[].
        if ((replacementNodes != null) && (replacementNodes.length > 0)) {
            // Inserting before afterLast puts the replacements exactly where the removed range
            // was. When afterLast is null they are appended.
            doInsertChildren(afterLast, replacementNodes);
        }

        return removed;
    }

    private final void doInsertChildren(Node before, Node added[])
    {
        Node previous;
        if (before == null) {
            previous = getLastChild();
        } else {
            if (before.parent != this) {
                throw new IllegalArgumentException("before not a child");
            }

            // The array is inserted between before and its current predecessor.
            previous = before.previous;
        }

        if (previous != null) {
            previous.next = added[0];
        }

        int last = added.length - 1;
        if (before != null) {
            before.previous = added[last];
        }

        for (int i = 0; i <= last; ++i) {
            Node child = added[i];

            if (!child.isDetached()) {
                throw new IllegalArgumentException("added[" + i + 
                                                   "] already attached");
            }

            // Each node links to its array neighbours, and the last one links to before. For added
            // [x, y] before b: x.next is y, y.previous is x, y.next is b.
            child.setAttached(this, previous, 
                               (i == last) ? before : added[i + 1]);
            previous = child;
        }

        // As in insertChild, this handles an empty list as well as an insertion before the current
        // first child.
        if (first == before) {
            first = added[0];
        }
    }

    // --

    /**
     * Returns true if this node does not have children.
     */
    final public boolean hasNoChildren()
    {
        return first == null;
    }

    /**
     * Returns the Nth child of this node or <code>null</code> if there are not
     * that many children.
     */
    final public Node getChild(int childIndex)
    {
        // A negative or too large index returns null. The lookup walks the list in O(n) time.
        int index = 0;
        for (Node child = first; child != null; child = child.next) {
            if (index == childIndex) {
                return child;
            }

            ++index;
        }

        return null;
    }

    /**
     * Returns the index of a child of this node or -1 if node is not a child of
     * this node.
     */
    final public int indexOfChild(Node child)
    {
        int index = 0;
        for (Node kid = first; kid != null; kid = kid.next) {
            // Children are matched by identity.
            if (kid == child) {
                return index;
            }

            ++index;
        }

        return -1;
    }

    /**
     * Returns a array containing this node's children (can be empty if this
     * node is childless).
     */
    final public Node[] getChildren()
    {
        // Two walks: one to size the array, one to fill it.
        Node children[] = new Node[getChildCount()];
        int index = 0;

        for (Node child = first; child != null; child = child.next) {
            children[index++] = child;
        }

        return children;
    }

    // ---

    /**
     * Returns the value of the specified property of this node or, if not
     * set, the first value found in its descendants.
     */
    public final Object findProperty(Name name)
    {
        Object result;

        result = getProperty(name);
        if (result != null) {
            return result;
        }

        for (Node kid = first; kid != null; kid = kid.next) {
            // Search is depth first in document order. Elements recurse, while other children are
            // checked only themselves. For a(b(c)), a's own value wins, then b's, then c's.
            result = (kid.getType() == Type.ELEMENT) ? 
                        ((Element) kid).findProperty(name) : 
                        kid.getProperty(name);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    // ---

    public void removeProperties(Name properties[], boolean recursively)
    {
        // false limits the superclass call to this node. The children are handled by the loop
        // below.
        super.removeProperties(properties, false);

        if (recursively) {
            for (Node kid = first; kid != null; kid = kid.next) {
                kid.removeProperties(properties, true);
            }
        }
    }

    // XNode --

    public XNode firstChild()
    {
        return first;
    }

    public XNode lastChild()
    {
        return getLastChild();
    }

    // ---

    void setDocument(Document document, boolean notify_disabled, int listenerCount)
    {
        super.setDocument(document, notify_disabled, listenerCount);

        // Children are always updated. The flag and listenerCount are passed on unchanged.
        for (Node kid = first; kid != null; kid = kid.next) {
            kid.setDocument(document, notify_disabled, listenerCount);
        }
    }
}
