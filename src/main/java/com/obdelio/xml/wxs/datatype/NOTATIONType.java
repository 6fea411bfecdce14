/*
 * Defines NOTATION as a QName type with its own label and an added facet check. The check raises
 * InvalidTypeException with constraint enumeration-required-notation.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

public class NOTATIONType extends QNameType {
    public static final NOTATIONType BASE = new NOTATIONType();

    protected NOTATIONType() {}

    /**
     * Deserializing the built-in type yields BASE. Derived instances, which have a baseType, are
     * kept.
     */
    private Object readResolve() throws ObjectStreamException {
        return baseType == null ? BASE : this;
    }

    // DataType
    // ------------------------------------------------------------------------

    // A NOTATION type must define an enumeration facet.
    public void checkFacets() throws InvalidTypeException {
        if ((facets & 0x10) == 0)
            throw new InvalidTypeException("enumeration-required-notation",
                                           Msg.msg("mandatoryEnumeration"));
    }

    // DataTypeLabelProvider
	// ------------------------------------------------------------------------

    public String getDataTypeLabel(NamespaceToPrefixes n2p) {
		return "NOTATION";
    }
}
