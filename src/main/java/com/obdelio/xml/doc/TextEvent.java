package com.obdelio.xml.doc;

/** <p> Used to notify the registered {@link DocumentListener}s that text
    has been inserted, replaced or deleted in a {@link TextNode} (a text
    node, a comment or a processing instruction).</p>

    <p>getSource() returns the {@link TextNode} whose text has changed.</p>
*/
public final class TextEvent extends DocumentEvent {
    private int offset;
    private String oldText;
    private String newText;

    public TextEvent() {
    }

    /**
     * The old text is null for TEXT_INSERTED and the new text is null for TEXT_DELETED.
     */
    public void initialize(Object source, DocumentEvent.Type type, int offset,
			   String oldText, String newText) {
	// TEXT_REPLACED has both texts. setText reports the whole old text at offset 0.
	super.initialize(source, type);
	this.offset = offset;
	this.oldText = oldText;
	this.newText = newText;
    }

    /** Returns the source of this event as a {@link TextNode}. */
    public TextNode getTextSource() {
	// The source is any TextNode: a text node, a comment or a processing instruction.
	return (TextNode)source;
    }

    /** The offset of the change in the text of the source. */
    public int getOffset() {
	// The offset is counted in the text before the change.
	return offset;
    }

    /** The text which has been deleted or replaced, <code>null</code> for an insertion. */
    public String getOldText() {
	return oldText;
    }

    /** The text which has been inserted or which replaces the old text,
	<code>null</code> for a deletion. */
    public String getNewText() {
	return newText;
    }
}
