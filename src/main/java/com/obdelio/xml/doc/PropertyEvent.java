package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;

/** <p> Used to notify the registered {@link DocumentListener}s that a
    property of a {@link Node} has been set or removed. Delivered to
    {@link DocumentListener#eventHappened}.</p>

    <p>getSource() returns the {@link Node} whose property has changed.</p>
*/
public final class PropertyEvent extends DocumentEvent {
    private Name name;
    private Object oldValue;
    private Object newValue;

    public PropertyEvent() {
    }

    /**
     * The new value is null when the property has been removed.
     */
    public void initialize(Node source, Name name,
			   Object oldValue, Object newValue) {
	// The type is always PROPERTY_CHANGED. A Node source makes the cast in getNodeSource always
	// hold.
	super.initialize(source, DocumentEvent.Type.PROPERTY_CHANGED);
	this.name = name;
	this.oldValue = oldValue;
	this.newValue = newValue;
    }

    /** Returns the source of this event as a {@link Node}. */
    public Node getNodeSource() {
	return (Node)source;
    }

    /** The name of the property. */
    public Name getName() {
	return name;
    }

    /** The value before the change, possibly <code>null</code>. */
    public Object getOldValue() {
	return oldValue;
    }

    /** The value after the change, <code>null</code> if the property was removed. */
    public Object getNewValue() {
	return newValue;
    }
}
