package com.obdelio.xml.validate;

/**
 * Marker type. Field extends it, and the structure checks take arrays of Item.
 */
public interface Item
{
    /* That's right, nothing inside. */
}
