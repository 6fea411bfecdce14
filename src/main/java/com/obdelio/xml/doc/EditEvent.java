package com.obdelio.xml.doc;

/** <p> Used to notify the registered {@link DocumentListener}s that
    editing has started or completed. </p>

    <p>This event stores an extra <code>Object</code> argument, which
    may be <code>null</code>.</p>
*/
public final class EditEvent extends DocumentEvent {
    private Object argument;

    /**
     * No-argument form lets one instance be filled in later by initialize and reused across
     * notifications.
     */
    public EditEvent() {
    }

    public EditEvent(Object source, DocumentEvent.Type type, Object argument) {
	initialize(source, type, argument);
    }

    /**
     * Resets the whole event, including the argument, so a reused instance never keeps a stale
     * argument from an earlier notification.
     */
    public void initialize(Object source, DocumentEvent.Type type,
			   Object argument) {
	super.initialize(source, type);
	this.argument = argument;
    }

    /** @return the extra argument of this event, possibly <code>null</code>. */
    public Object getArgument() {
	return argument;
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

	// A null argument is left out of the text entirely rather than printed as "argument=null".
	if (argument != null) {
	    sb.append(",argument=");
	    sb.append(argument);
	}

	sb.append(']');
	return sb.toString();
    }
}
