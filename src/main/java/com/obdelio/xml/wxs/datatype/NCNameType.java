/*
 * Defines the NCName data type. doParse accepts text only when XMLText.isNCName approves it, then
 * wraps it unchanged in a StringValue. BASE is the shared instance.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

public class NCNameType extends NameType {
    public static final NCNameType BASE = new NCNameType();

    protected NCNameType() {}

    /**
     * Deserializing the built-in type yields BASE. Derived instances, which have a baseType, are
     * kept.
     */
    private Object readResolve() throws ObjectStreamException {
        return baseType == null ? BASE : this;
    }

    // DataType
    // ------------------------------------------------------------------------

    protected Value doParse(String value,
                            PrefixToNamespace p2n, UnparsedEntities unparsedEntities)
        throws InvalidDataException {

		// A rejected value raises InvalidDataException with constraint cvc-datatype-valid.1.2.1
		// and puts the rejected text in the message.
		if (!XMLText.isNCName(value))
          throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                                         Msg.msg("ncnameSyntax", value));
		return new StringValue(value);
    }

    // DataTypeLabelProvider
	// ------------------------------------------------------------------------

    public String getDataTypeLabel(NamespaceToPrefixes n2p) {
		return "NCName";
    }
}
