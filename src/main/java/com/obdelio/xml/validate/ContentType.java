package com.obdelio.xml.validate;

/**
 * <p>
 * The type of (acceptable) content of an element.
 * </p>
 */
public enum ContentType 
{
    /**
     * No text or element can occur as child.
     */
    EMPTY,

    /**
     * Only text can occur as child.
     */
    DATA,

    /**
     * Only elements can occur as children.
     */
    ELEMENT_ONLY,

    /**
     * Text and elements can occur as children.
     */
    MIXED1,

    /**
     * Another kind of mixed content.
     */
    MIXED2,

    /**
     * None of the above.
     */
    OTHER
}

// end of ContentType.java
