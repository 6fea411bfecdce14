/*
 * base64Binary datatype: inherits HexBinaryType's behaviour but parses through
 * Base64BinaryValue.parseBase64Binary and reports the label "base64Binary".
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

public class Base64BinaryType extends HexBinaryType
{
	/*
	 * Constructors and readResolve()
	 */

	public static final Base64BinaryType BASE = new Base64BinaryType();

	protected Base64BinaryType()
	{
	}
	
	private Object readResolve()
		throws ObjectStreamException
	{
		// A deserialized object with no base type is replaced by BASE; derived types are returned
		// as they are.
		return (baseType == null ? (Object) BASE : (Object) this);
	}

	/*
	 *
	 */

	protected Value doParse(String s, PrefixToNamespace byPrefix,
		UnparsedEntities bySysId)
		throws InvalidDataException
	{
		return Base64BinaryValue.parseBase64Binary(s);
	}

	/*
	 *
	 */

	public String getDataTypeLabel(NamespaceToPrefixes byNamespace)
	{
		return "base64Binary";
	}
}
