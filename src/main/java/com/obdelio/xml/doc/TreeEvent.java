package com.obdelio.xml.doc;

/**
 * Details about changes in the children of a {@link Document Document} or
 * {@link Element Element}.
 */
public final class TreeEvent extends DocumentEvent
{
    private Node beforeChild;
    private Node oldChild;
    private Node newChild;

    /**
     * Creates a new uninitialized TreeEvent.
     */
    public TreeEvent()
    {
    }

    public TreeEvent(Object eventSource, Type eventType, Node beforeChild, 
                     Node oldChild, Node newChild)
    {
        // Both constructors fill the fields through initialize, so a reused event and a new one
        // are built the same way.
        initialize(eventSource, eventType, beforeChild, oldChild, newChild);
    }

    /**
     * Reinitializes this {@link TreeEvent TreeEvent}.
     */
    public void initialize(Object eventSource, Type eventType, Node beforeChild, 
                           Node oldChild, Node newChild)
    {
        super.initialize(eventSource, eventType);

        // The fields are overwritten on reuse, so a kept reference to this event sees the newest
        // change.
        this.beforeChild = beforeChild;
        this.oldChild = oldChild;
        this.newChild = newChild;
    }

    public Tree getTreeSource()
    {
        // Throws ClassCastException if the source is not a Tree. The next two getters return null
        // instead.
        return (Tree) source;
    }

    /**
     * Returns the {@link Element Element} source of this event or
     * <code>null</code> if the source is not an <code>Element</code>.
     */
    public Element getElementSource()
    {
        return (source instanceof Element) ? (Element) source : null;
    }

    /**
     * Returns the {@link Document Document} source of this event or
     * <code>null</code> if the source is not a <code>Document</code>.
     */
    public Document getDocumentSource()
    {
        return (source instanceof Document) ? (Document) source : null;
    }

    /**
     * Returns the child before which the change took place or
     * <code>null</code> if the change took place at the end of the children.
     */
    public Node getBeforeChild()
    {
        return beforeChild;
    }

    public Node getOldChild()
    {
        return oldChild;
    }

    public Node getNewChild()
    {
        return newChild;
    }

    // Object --

    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(getClass().getName());
        buf.append("[source=");
        buf.append(source);
        buf.append(",type=");
        buf.append(type);

        // Null children are omitted, so an append shows no beforeChild and an addition shows no
        // oldChild.
        if (beforeChild != null) {
            buf.append(",beforeChild=");
            buf.append(beforeChild);
        }

        if (oldChild != null) {
            buf.append(",oldChild=");
            buf.append(oldChild);
        }

        if (newChild != null) {
            buf.append(",newChild=");
            buf.append(newChild);
        }

        buf.append(']');
        return buf.toString();
    }
}
