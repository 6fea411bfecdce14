/*
 * Defines NMTOKEN on top of the token type. doParse accepts text only when XMLText.isNmtoken
 * approves it and returns it as a StringValue. NMTOKENSType uses BASE as its item type.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

public class NMTOKENType extends TokenType {
    public static final NMTOKENType BASE = new NMTOKENType();

    protected NMTOKENType() {}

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

		// Rejected text raises InvalidDataException with constraint cvc-datatype-valid.1.2.1 and
		// includes the text in the message.
		if (!XMLText.isNmtoken(value))
          throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                                         Msg.msg("nmtokenSyntax", value));
		return new StringValue(value);
    }

	// DataTypeLabelProvider
	// ------------------------------------------------------------------------

    public String getDataTypeLabel(NamespaceToPrefixes n2p) {
		return "NMTOKEN";
    }
}
