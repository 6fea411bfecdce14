package com.obdelio.xml.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;

/**
 * A piece of data parsed by a {@link DataType}.
 *
 * @see DataType#parseData
 */
public interface Data {
    /**
     * Returns the lexical representation of this data.
     *
     * @param mapping converts a namespace URI to a prefix.
     */    
    String formatData(NamespaceToPrefixes mapping);
}

// end of Data.java
