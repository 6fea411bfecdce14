package com.obdelio.xml.validate;

/**
 * Used during {@link Structure structure} definition.
 * Represents a comment.
 */
public final class CommentItem implements Item {
    /**
     * A <code>CommentItem</code>.
     */
    public static final CommentItem INSTANCE = new CommentItem();
}

// end of CommentItem.java
