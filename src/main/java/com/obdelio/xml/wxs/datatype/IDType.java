/*
 * Defines the ID data type as an NCName type that keeps all inherited parsing and checks and
 * changes only the label, with BASE as the shared built-in instance.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.IDDataType;

import java.io.ObjectStreamException;

public class IDType extends NCNameType implements IDDataType {
    public static final IDType BASE = new IDType();

    protected IDType() {}

    /**
     * A deserialized instance with no baseType is swapped for BASE, so only one built-in ID object
     * exists.
     */
    private Object readResolve() throws ObjectStreamException {
        return baseType == null ? BASE : this;
    }

    // DataTypeLabelProvider
    // ------------------------------------------------------------------------

	/**
	 * Returns the string "ID".
	 */
    public String getDataTypeLabel(NamespaceToPrefixes n2p) {
        return "ID";
    }
}
