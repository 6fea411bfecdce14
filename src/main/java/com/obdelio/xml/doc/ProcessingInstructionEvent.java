package com.obdelio.xml.doc;

/** <p> Used to notify the registered {@link DocumentListener}s that the
    target of a {@link ProcessingInstruction} has changed.</p>

    <p>getSource() returns the {@link ProcessingInstruction} whose target
    has changed.</p>
*/
public final class ProcessingInstructionEvent extends DocumentEvent {
    private String oldTarget;

    public ProcessingInstructionEvent() {
    }

    /**
     * The type is chosen by the caller. The source must be a ProcessingInstruction for the cast in
     * getProcessingInstructionSource. The new target is read from the source.
     */
    public void initialize(Object source, DocumentEvent.Type type,
			   String oldTarget) {
	super.initialize(source, type);
	this.oldTarget = oldTarget;
    }

    /** Returns the source of this event as a {@link ProcessingInstruction}. */
    public ProcessingInstruction getProcessingInstructionSource() {
	return (ProcessingInstruction)source;
    }

    /** The target that was set before the change. */
    public String getOldTarget() {
	return oldTarget;
    }
}
