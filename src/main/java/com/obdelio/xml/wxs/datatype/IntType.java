/*
 * Defines the int data type. Text parses through IntValue.parseInt into a 32-bit number, and the
 * constructor fixes fractionDigits at 0, also recording it in fixedFacets. BASE is the shared
 * built-in instance.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

public class IntType extends NonStringType {
    public static final IntType BASE = new IntType();

    protected IntType() {
        // fractionDigits is fixed to 0.
        facets |= 0x800;
        fractionDigits = 0;
        fixedFacets = fixedFacets|0x800;
    }

    /**
     * Deserializing the built-in type returns BASE instead of a second copy. Instances that have a
     * baseType, being derived types, are kept as read.
     */
    private Object readResolve() throws ObjectStreamException {
        return baseType == null ? BASE : this;
    }

    // DataType
    // ------------------------------------------------------------------------

    public int getSupportedFacets() {
        return 4088;
    }

    protected Value doParse(String value,
                            PrefixToNamespace p2n, UnparsedEntities unparsedEntities)
        throws InvalidDataException {

        // Bad syntax and overflow past the int range, such as "2147483648", both reach the caller
        // as InvalidDataException from IntValue.parseInt.
        return IntValue.parseInt(value);
    }

    // DataTypeLabelProvider
    // ------------------------------------------------------------------------

    public String getDataTypeLabel(NamespaceToPrefixes n2p) {
        return "int";
    }
}
