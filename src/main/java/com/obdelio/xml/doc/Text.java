package com.obdelio.xml.doc;

/**
 * A text node.
 */
public final class Text extends TextNode {
    public Text() {
	this("");
    }

    public Text(String text) {
	super(text);
    }

    /**
     * The range is copied by TextNode, so the replica does not share the caller's array.
     */
    private Text(char[] chars, int offset, int length) {
	super(chars, offset, length);
    }

    public Node copy() {
	// The replica gets its own array holding the same characters.
	Text replica = new Text(this.chars, 0, this.chars.length);
	copyProperties(replica);
	return replica;
    }

    public Node.Type getType() {
	return Node.Type.TEXT;
    }

    //--------------------------------------------------------------

    /**
     * Appends text at the end of this node. Fires a TEXT_INSERTED event.
     */
    public void appendText(String text) {
	// Text is inserted at the old length. For example, "ab" plus "cd" fires TEXT_INSERTED at
	// offset 2 with old text null and new text "cd".
	int offset = chars.length;
	int length = text.length();

	// An empty string still builds a new array and fires an event.
	char[] newChars = new char[offset + length];
	System.arraycopy(chars, 0, newChars, 0, offset);
	text.getChars(0, length, newChars, offset);
	chars = newChars;

	fireTextChanged(DocumentEvent.Type.TEXT_INSERTED, offset, null, text);
    }

    /**
     * Deletes <code>length</code> characters starting at <code>offset</code>. Fires a
     * TEXT_DELETED event.
     *
     * @exception IndexOutOfBoundsException if the range is not inside the text.
     */
    public void deleteText(int offset, int length) {
	replaceText(offset, length, null);
    }

    /**
     * Replaces <code>length</code> characters starting at <code>offset</code> by the specified
     * text. Fires a TEXT_REPLACED event (TEXT_DELETED when <code>text</code> is null).
     *
     * @exception IndexOutOfBoundsException if the range is not inside the text.
     */
    public void replaceText(int offset, int length, String text) {
	int oldLength = chars.length;
	// Throws IndexOutOfBoundsException before anything is changed.
	String oldText = new String(chars, offset, length);
	int insertedLength = (text == null) ? 0 : text.length();

	// For example, "hello" with replaceText(1, 3, "EY") has old text "ell" and new length 5 - 3 +
	// 2 = 4, giving "hEYo".
	char[] newChars = new char[oldLength - length + insertedLength];
	System.arraycopy(chars, 0, newChars, 0, offset);
	if (text != null) {
	    text.getChars(0, insertedLength, newChars, offset);
	}
	// Copies the tail that follows the replaced range to just after the inserted text.
	System.arraycopy(chars, offset + length, newChars, offset + insertedLength,
			 oldLength - offset - length);
	// The array is replaced, not edited, so arrays already returned by getTextChars keep the old
	// text.
	chars = newChars;

	// Null text fires TEXT_DELETED. An empty string fires TEXT_REPLACED with "" as new text.
	fireTextChanged((text == null) ? DocumentEvent.Type.TEXT_DELETED
			               : DocumentEvent.Type.TEXT_REPLACED,
			offset, oldText, text);
    }

    /**
     * Returns <code>true</code> if all the characters of this node (none for an empty node) are
     * XML white space: space, tab, carriage return or line feed.
     */
    public boolean isXMLSpace() {
	// An empty node has no characters to test, so it returns true.
	for (char c : chars) {
	    switch (c) {
	    case ' ':
	    case '\t':
	    case '\r':
	    case '\n':
		break;
	    default:
		return false;
	    }
	}

	return true;
    }
}
