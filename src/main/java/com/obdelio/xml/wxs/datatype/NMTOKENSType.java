/*
 * Defines NMTOKENS as a list type whose items are parsed by the shared NMTOKEN type. Its minLength
 * of 1 is what getListMinLength reports instead of 0.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

public class NMTOKENSType extends ListType {
    public static final NMTOKENSType BASE = new NMTOKENSType();

    protected NMTOKENSType() {
        super(NMTOKENType.BASE);
        facets |= 2;
		minLength = 1;
    }

    /**
     * Deserializing the built-in type yields BASE. Derived instances are kept.
     */
    private Object readResolve() throws ObjectStreamException {
        return baseType == null ? BASE : this;
    }

	// DataTypeLabelProvider
	// ------------------------------------------------------------------------

    public String getDataTypeLabel(NamespaceToPrefixes n2p) {
		return "NMTOKENS";
    }
}
