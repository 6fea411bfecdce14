/*
 * byte datatype: parsing goes through ByteValue.parseByte, and the label is "byte". BASE is the
 * shared instance.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

public class ByteType extends NonStringType 
{
	/*
	 * Constructors and readResolve()
	 */

	public static final ByteType BASE = new ByteType();

	protected ByteType()
	{
		// Fraction digits fixed to 0
		facets |= 0x800;
		fractionDigits = 0;
		// The 0x800 bit is set in fixedFacets as well as facets, so every instance, BASE included,
		// starts with fractionDigits recorded as fixed.
		fixedFacets |= 0x800;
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

	public int getSupportedFacets()
	{
		return 4088;
	}

	protected Value doParse(String s, PrefixToNamespace byPrefix,
		UnparsedEntities bySysId)
		throws InvalidDataException
	{
		return ByteValue.parseByte(s);
	}

	/*
	 *
	 */

	public String getDataTypeLabel(NamespaceToPrefixes byNamespace)
	{
		return "byte";
	}
}
