/*
 * Parses and checks xs:language values. doParse requires the whole string to be letter groups
 * joined by hyphens, then wraps it in a StringValue, so length facets count characters.
 * readResolve keeps the root type a single shared instance across serialization.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * The xs:language data type: <code>[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*</code>.
 */
public class LanguageType extends TokenType {
    public static final LanguageType BASE = new LanguageType();

    private static final java.util.regex.Pattern SYNTAX =
        java.util.regex.Pattern.compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");

    protected LanguageType() {}

    private Object readResolve() throws ObjectStreamException {
        // Mapping a deserialized root back to BASE matters because DataType.sameRootType compares
        // root types by identity, so a second root instance would not equal BASE.
        return baseType == null ? BASE : this;
    }

    // DataType
    // ------------------------------------------------------------------------

    protected Value doParse(String value,
                            PrefixToNamespace p2n, UnparsedEntities unparsedEntities)
        throws InvalidDataException {

        // matches() tests the entire string, so "en_US" fails and "abcdefghi" fails too, since
        // nine letters exceed the first group's limit of eight.
        if (!SYNTAX.matcher(value).matches())
            throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                                           Msg.msg("languageSyntax", value));
        return new StringValue(value);
    }

    // DataTypeLabelProvider
    // ------------------------------------------------------------------------

    public String getDataTypeLabel(NamespaceToPrefixes n2p) {
        return "language";
    }
}
