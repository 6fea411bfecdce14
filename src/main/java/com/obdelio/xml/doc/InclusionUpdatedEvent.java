package com.obdelio.xml.doc;

/** <p> Used to notify the registered {@link DocumentListener}s that a
    sequence of included nodes has been replaced by up-to-date nodes
    (see {@link Tree#updateInclusion}).</p>

    <p>getSource() returns the {@link Tree} whose children have been
    replaced.</p>
*/
public final class InclusionUpdatedEvent extends DocumentEvent {
    private Inclusion inclusion;
    private Node[] oldChildren;
    private Node[] newChildren;

    public InclusionUpdatedEvent() {
    }

    /**
     * Unlike most events, the type is fixed to INCLUSION_UPDATED. The arrays are kept as given.
     */
    public void initialize(Object source, Inclusion inclusion,
			   Node[] oldChildren, Node[] newChildren) {
	super.initialize(source, DocumentEvent.Type.INCLUSION_UPDATED);
	this.inclusion = inclusion;
	this.oldChildren = oldChildren;
	this.newChildren = newChildren;
    }

    /**
     * Returns the source of this event as an {@link Element} or <code>null</code> if the source
     * is not an element (for example, a document).
     */
    public Element getElementSource() {
	// The source may be a document, so this tests the type instead of casting.
	return (source instanceof Element) ? (Element)source : null;
    }

    /** The inclusion to which the old and new children belong. */
    public Inclusion getInclusion() {
	return inclusion;
    }

    /** The children which have been removed. */
    public Node[] getOldChildren() {
	return oldChildren;
    }

    /** The children which have replaced the old children. */
    public Node[] getNewChildren() {
	return newChildren;
    }
}
