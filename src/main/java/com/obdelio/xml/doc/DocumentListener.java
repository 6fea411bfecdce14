package com.obdelio.xml.doc;

/**
 * A <code>DocumentListener</code> listens for changes (DOM modifications)
 * that occur in a given document.
 *
 */
public interface DocumentListener {
    /**
     * Invoked after a single child node is added, removed or replaced.
     */
    void treeChanged(TreeEvent event, int index);
    
    /**
     * Invoked after an attribute is added, removed or changed.
     */
    void attributeChanged(AttributeEvent event, int index);

    /**
     * Invoked after a processing instruction's target is changed.
     */
    void processingInstructionChanged(
            ProcessingInstructionEvent event, int index);

    /**
     * Invoked after an element's name is changed.
     */
    void elementNameChanged(ElementNameEvent event, int index);

    /**
     * Invoked after text is inserted, replaced or deleted.
     */
    void textChanged(TextEvent event, int index);

    /**
     * Invoked after a set of replacement nodes have replaced a sequence of
     * nodes that was included into a given document.
     *
     * @see InclusionUpdatedEvent
     */
    void inclusionUpdated(InclusionUpdatedEvent event, int index);

    /**
     * Invoked when an edit sequence starts.
     *
     * @see Document#beginEdit
     */
    void editStarted(EditEvent event, int index);

    /**
     * Invoked when an edit sequence completes.
     *
     * @see Document#endEdit
     */
    void editCompleted(EditEvent event, int index);

    /**
     * Catches all events not dealt with by one of the other methods,
     * for example:
     * <ul>
     * <li>{@link PITargetEvent} - fired after a processing instruction's
     * target has been detected
     * <li>{@link PropertyEvent} - fired after a property of some node is
     * modified
     * </ul>
     */
    void eventHappened(DocumentEvent event, int index);
}
