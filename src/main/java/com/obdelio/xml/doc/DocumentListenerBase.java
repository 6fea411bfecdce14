package com.obdelio.xml.doc;

/** Empty implementation of {@link DocumentListener}.

    <p>An application class can extend this abstract class and redefine
    the methods of interest.
*/
public abstract class DocumentListenerBase implements DocumentListener {
    /**
     * Every callback is a no-op, so a subclass overrides only the events it cares about and stays
     * source compatible if listener methods are added here.
     */
    public void editStarted(EditEvent e, int depth) {
    }

    public void editCompleted(EditEvent e, int depth) {
    }

    public void inclusionUpdated(InclusionUpdatedEvent e, int depth) {
    }

    public void treeChanged(TreeEvent e, int depth) {
    }

    public void attributeChanged(AttributeEvent e, int depth) {
    }

    public void elementNameChanged(ElementNameEvent e, int depth) {
    }

    public void processingInstructionChanged(ProcessingInstructionEvent e,
					     int depth) {
    }

    public void textChanged(TextEvent e, int depth) {
    }

    /**
     * Called for events that have no dedicated callback above; the default ignores them.
     */
    public void eventHappened(DocumentEvent e, int depth) {
    }
}
