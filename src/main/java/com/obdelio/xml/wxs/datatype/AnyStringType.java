/*
 * String datatype that accepts any lexical value unchanged, wrapping it in a StringValue, and
 * labels itself "string". BASE is the shared instance.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

public class AnyStringType extends DataType
{
	/*
	 * Constructors and readResolve()
	 */

	public static final AnyStringType BASE = new AnyStringType();

	protected AnyStringType()
	{
	}
	
	private Object readResolve()
		throws ObjectStreamException
	{
		// A deserialized object with no base type is replaced by BASE, so only one such instance
		// exists; derived types keep their own object.
		return (baseType == null ? (Object) BASE : (Object) this);
	}

	/*
	 *
	 */

	public int getSupportedFacets()
	{
		return 63;
	}

	protected Value doParse(String s, PrefixToNamespace byPrefix,
		UnparsedEntities bySysId)
		throws InvalidDataException
	{
		return new StringValue(s);
	}

	/*
	 *
	 */

	public String getDataTypeLabel(NamespaceToPrefixes byNamespace)
	{
		return "string";
	}
}
