/*
 * Comment node whose text storage and properties come from TextNode; only its type tag and its
 * copy differ.
 */
package com.obdelio.xml.doc;

/**
 * A comment node.
 */
public final class Comment extends TextNode {
    public Comment() {
        this("");
    }
    
    public Comment(String text) {
        super(text);
    }
    
    public Comment(char[] chars, int offset, int length) {
        super(chars, offset, length);
    }

    /**
     * Copies the whole character array from offset 0, then carries the node properties over to the
     * replica.
     */
    public Node copy() {
        Comment replica = new Comment(this.chars, 0, this.chars.length);
        copyProperties(replica);
        return replica;
    }
    
    public Node.Type getType() {
        return Node.Type.COMMENT;
    }
}
