package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;

/** <p> Used to notify the registered {@link DocumentListener}s that the
    name of a {@link Element} has changed. </p>

    <p>getSource() returns the {@link Element} whose name has changed.</p>
*/
public final class ElementNameEvent extends DocumentEvent {
    private Name oldName;

    public ElementNameEvent() {
    }

    /**
     * The Name passed here is the old name; the new one is read from the element each time.
     */
    public ElementNameEvent(Object source, DocumentEvent.Type type, Name name) {
	initialize(source, type, name);
    }

    public void initialize(Object source, DocumentEvent.Type type,
			   Name oldName) {
	// Resets oldName too, so a reused event never carries a stale old name.
	super.initialize(source, type);
	this.oldName = oldName;
    }

    /** Returns the source of this event as an {@link Element}. */
    public Element getElementSource() {
	return (Element)source;
    }

    /** The name that was set before the change. */
    public Name getOldName() {
	return oldName;
    }

    /** The new name, ie this element's current name. */
    public Name getNewName() {
	// Reads the element's current name, so it reflects any rename made after this event was fired.
	return ((Element)source).getName();
    }

    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append(getClass().getName());
	sb.append('[');

	sb.append("source=");
	sb.append(source);
	sb.append(",type=");
	sb.append(type);
	sb.append(",oldName=");
	sb.append(oldName);
	sb.append(",newName=");
	sb.append(getNewName());

	sb.append(']');
	return sb.toString();
    }
}
