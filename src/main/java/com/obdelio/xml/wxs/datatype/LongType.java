/*
 * Defines the long data type. Text parses through LongValue.parseLong into a 64-bit number, and
 * fractionDigits is fixed at 0. BASE is the shared built-in instance.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

public class LongType extends NonStringType {
    public static final LongType BASE = new LongType();

    protected LongType() {
        // fractionDigits is fixed to 0.
        facets |= 0x800;
        fractionDigits = 0;
        fixedFacets = fixedFacets|0x800;
    }

    /**
     * Deserializing the built-in type yields BASE. Derived instances, which have a baseType, are
     * kept.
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

        // Text beyond the long range, such as "9223372036854775808", raises InvalidDataException
        // inside LongValue.parseLong.
        return LongValue.parseLong(value);
    }

    // DataTypeLabelProvider
    // ------------------------------------------------------------------------

    public String getDataTypeLabel(NamespaceToPrefixes n2p) {
        return "long";
    }
}
