package com.obdelio.xml.doc;

/** <p> Used to notify the registered {@link DocumentListener}s that the
    target of a {@link ProcessingInstruction} has been detected. Delivered
    to {@link DocumentListener#eventHappened}.</p>

    <p>getSource() returns the {@link ProcessingInstruction}.</p>
*/
public final class PITargetEvent extends DocumentEvent {
    public PITargetEvent() {
    }

    /**
     * Taking a ProcessingInstruction makes the cast in getProcessingInstructionSource always hold.
     * The type is always TARGET_DETECTED.
     */
    public void initialize(ProcessingInstruction source) {
	super.initialize(source, DocumentEvent.Type.TARGET_DETECTED);
    }

    /** Returns the source of this event as a {@link ProcessingInstruction}. */
    public ProcessingInstruction getProcessingInstructionSource() {
	return (ProcessingInstruction)source;
    }
}
