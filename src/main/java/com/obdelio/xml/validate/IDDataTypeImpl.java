/*
 * Shared singleton data type for ID values. Parsing collapses the whitespace, requires an NCName,
 * and wraps the text in AnyData; it has no enumeration and is labelled ID.
 */
package com.obdelio.xml.validate;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

public final class IDDataTypeImpl implements IDDataType
{
    public static final IDDataTypeImpl INSTANCE = new IDDataTypeImpl();

    /*-------------------------------------------------------------------
     | DataType
     +------------------------------------------------------------------*/

    public String normalizeWhiteSpace(String value)
    {
	return XMLText.collapseWhiteSpace(value);
    }

    public Data parseData(
	String text, PrefixToNamespace p2n, UnparsedEntities ue)
	throws DataFormatException
    {
	// Whitespace is collapsed before the check, so " a1 " becomes "a1" and passes, while "a:b"
	// fails because an NCName has no colon.
	text = normalizeWhiteSpace(text);
	if (!XMLText.isNCName(text)) {
	    throw new DataFormatException(Msg.msg("notAnNCName", text));
	}
	return new AnyData(text);
    }

    public boolean isContextDependentDataType() 
    {
	return false;
    }

    public Data[] getEnumeratedValues()
    {
	return null;
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
	return "ID";
    }
}
