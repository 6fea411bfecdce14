package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;

/** <p> Used to notify the registered {@link DocumentListener}s that an
    attribute of an {@link Element} has been added, changed or removed.</p>

    <p>getSource() returns the {@link Element} whose attribute has
    changed.</p>
*/
public final class AttributeEvent extends DocumentEvent {
    private Name name;
    private String oldValue;
    private String newValue;

    /**
     * The event is created once and refilled by initialize at each firing. A listener must copy
     * any value it needs after eventHappened returns.
     */
    public AttributeEvent() {
    }

    /**
     * The old value is null for ATTRIBUTE_ADDED and the new value is null for ATTRIBUTE_REMOVED.
     */
    public void initialize(Object source, DocumentEvent.Type type, Name name,
			   String oldValue, String newValue) {
	super.initialize(source, type);
	this.name = name;
	this.oldValue = oldValue;
	this.newValue = newValue;
    }

    /** Returns the source of this event as an {@link Element}. */
    public Element getElementSource() {
	// Throws ClassCastException if initialize was given a source that is not an element.
	return (Element)source;
    }

    /** The name of the attribute. */
    public Name getName() {
	return name;
    }

    /** The value before the change, <code>null</code> if the attribute was added. */
    public String getOldValue() {
	return oldValue;
    }

    /** The value after the change, <code>null</code> if the attribute was removed. */
    public String getNewValue() {
	return newValue;
    }
}
