package com.obdelio.xml.doc;

import java.util.Arrays;

/**
 * A node containing text: a {@link Text}, a {@link Comment} or a
 * {@link ProcessingInstruction} (whose text is its data).
 *
 * <p>Text changes made while the node belongs to a document are notified
 * to the document listeners as {@link TextEvent}s.</p>
 */
public abstract class TextNode extends Node {
    /**
     * The characters of the text, exactly sized. This array is never modified in place: each
     * change replaces it, so an array returned by getTextChars stays as it was.
     */
    protected char[] chars;

    protected TextNode(String text) {
	chars = text.toCharArray();
    }

    protected TextNode(char[] chars, int offset, int length) {
	// Throws if the range lies outside the given array.
	this.chars = Arrays.copyOfRange(chars, offset, offset + length);
    }

    //--------------------------------------------------------------

    public String getText() {
	return new String(chars);
    }

    /**
     * Returns the characters of the text. The returned array must not be modified.
     */
    public char[] getTextChars() {
	// No copy is made. Writing into the array would change the text without firing any event.
	return chars;
    }

    public int getTextLength() {
	return chars.length;
    }

    public char getTextChar(int index) {
	return chars[index];
    }

    /**
     * Replaces all the text of this node. Fires a TEXT_REPLACED event at offset 0.
     */
    public void setText(String text) {
	// The old text must be read before the array is replaced, or the event could not carry it.
	String oldText = getText();
	chars = text.toCharArray();

	// The event fires even when the new text equals the old one.
	fireTextChanged(DocumentEvent.Type.TEXT_REPLACED, 0, oldText, text);
    }

    /**
     * Notifies the document of this node, if any, of a text change.
     */
    protected final void fireTextChanged(DocumentEvent.Type type, int offset,
					 String oldText, String newText) {
	// A node outside any document changes without firing events.
	Document doc = getDocument();
	if (doc != null) {
	    doc.fireTextChanged(this, type, offset, oldText, newText);
	}
    }

    //--------------------------------------------------------------

    // XNode

    @Override
    public String data() {
	return getText();
    }
}
