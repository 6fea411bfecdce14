/*
 * Boolean datatype: parsing goes through BooleanValue.parseBoolean, and the label is "boolean".
 * BASE is the shared instance.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

public class BooleanType extends NonStringType
{
	/*
	 * Constructors and readResolve()
	 */

	public static final BooleanType BASE = new BooleanType();

	protected BooleanType()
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

	public int getSupportedFacets()
	{
		return 40;
	}

	protected Value doParse(String s, PrefixToNamespace byPrefix,
		UnparsedEntities bySysId)
		throws InvalidDataException
	{
		return BooleanValue.parseBoolean(s);
	}

	/*
	 * 
	 */

	private static final BooleanValue[] VALUES = {
		BooleanValue.FALSE, BooleanValue.TRUE
	};

	public Data[] getEnumeratedValues()
	{
		// With no enumeration set, the whole value space, FALSE and TRUE, is reported. Once an
		// enumeration exists, only its values are returned.
		return ((enumeration == null) ? VALUES : enumeration);
	}

	/*
	 *
	 */

	public String getDataTypeLabel(NamespaceToPrefixes byNamespace)
	{
		return "boolean";
	}
}
