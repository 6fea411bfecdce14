/*
 * Defines normalizedString as a string type whose whiteSpace is REPLACE. The constructor also sets
 * the matching facet bit. BASE is the shared built-in instance.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

public class NormalizedStringType extends StringType {
    public static final NormalizedStringType BASE = new NormalizedStringType();

    protected NormalizedStringType() {
        facets |= 0x20;
        whiteSpace = DataType.WhiteSpace.REPLACE;
	}

    /**
     * Deserializing the built-in type yields BASE. Derived instances, which have a baseType, are
     * kept.
     */
    private Object readResolve() throws ObjectStreamException {
        return baseType == null ? BASE : this;
    }

    // DataTypeLabelProvider
	// ------------------------------------------------------------------------

    public String getDataTypeLabel(NamespaceToPrefixes n2p) {
		return "normalizedString";
    }
}
