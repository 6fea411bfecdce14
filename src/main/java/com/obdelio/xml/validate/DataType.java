package com.obdelio.xml.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

/**
 * The type of a piece of {@link Data}.
 */
public interface DataType {
    /**
     * Returns the white-space normalized form of the specified
     * string representation of a piece of data.
     *
     * @param data data as a string.
     */
    String normalizeWhiteSpace(String data);

    /**
     * Parses the specified string representation of a piece of data.
     *
     * @param data the string to be parsed.
     * @param mapping converts a prefix to a namespace URI.
     * @param unparsedEntities the unparsed entities of the document.
     * @return the parsed data.
     * @exception DataFormatException if <code>data</code> has an invalid
     * representation.
     */
    Data parseData(
	String data, PrefixToNamespace mapping, UnparsedEntities unparsedEntities)
	throws DataFormatException;

    /**
     * Returns <code>true</code> if this DataType is context dependent.
     */
    boolean isContextDependentDataType();

    /**
     * Returns the possible values for this DataType, if any.
     */
    Data[] getEnumeratedValues();

    /**
     * Returns a textual representation of this DataType.
     *
     * @param mapping converts a namespace URI to a prefix.
     */
    String getDataTypeLabel(NamespaceToPrefixes mapping);
}

// end of DataType.java
