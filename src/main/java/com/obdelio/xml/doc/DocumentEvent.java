package com.obdelio.xml.doc;

/**
 * Base class of the events fired by a {@link Document} to its
 * {@link DocumentListener}s.
 *
 * <p>A document reuses one event object per kind of event, filling it
 * through <code>initialize</code> each time it is fired.</p>
 */
public abstract class DocumentEvent {
    /**
     * Type of an event.
     */
    public static enum Type {
        /** {@link TextEvent}. */
        TEXT_INSERTED,
        TEXT_REPLACED,
        TEXT_DELETED,

        /** {@link TreeEvent}. */
        CHILD_ADDED,
        CHILD_REPLACED,
        CHILD_REMOVED,

        /** {@link InclusionUpdatedEvent}. */
        INCLUSION_UPDATED,

        /** {@link AttributeEvent}. */
        ATTRIBUTE_ADDED,
        ATTRIBUTE_CHANGED,
        ATTRIBUTE_REMOVED,

        /** {@link ProcessingInstructionEvent}. */
        TARGET_CHANGED,

        /** {@link ElementNameEvent}. */
        ELEMENT_NAME_CHANGED,

        /** {@link EditEvent}. */
        EDIT_STARTED,
        EDIT_COMPLETED,

        /** {@link PropertyEvent}. */
        PROPERTY_CHANGED,

        /** {@link PITargetEvent}. */
        TARGET_DETECTED;
    }

    /** The object (generally a {@link Node}) which changed. */
    protected Object source;

    /** The type of this event. */
    protected Type type;

    /**
     * Subclasses supply the public constructors used to create the single reused instance.
     */
    protected DocumentEvent() {
    }

    /**
     * Each firing overwrites these fields, because the same event object is reused. A listener
     * that keeps the event sees the values of the next firing.
     */
    protected void initialize(Object source, Type type) {
	this.source = source;
	this.type = type;
    }

    /** Returns the object (generally a {@link Node}) which changed. */
    public Object getSource() {
	return source;
    }

    /**
     * The type tells which subclass this event is: TEXT_* events are TextEvents, ATTRIBUTE_*
     * events are AttributeEvents, and so on.
     */
    public Type getType() {
	return type;
    }
}
