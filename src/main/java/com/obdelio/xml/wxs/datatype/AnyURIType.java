/*
 * anyURI datatype: parsing goes through AnyURIValue.parseAnyURI, so strings that java.net.URI
 * rejects fail, and the label is "anyURI". BASE is the shared instance.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

public class AnyURIType extends NonStringType
{
	/*
	 * Constructors and readResolve()
	 */

	public static final AnyURIType BASE = new AnyURIType();

	protected AnyURIType()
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
		return 63;
	}

	protected Value doParse(String s, PrefixToNamespace byPrefix,
		UnparsedEntities bySysId)
		throws InvalidDataException
	{
		return AnyURIValue.parseAnyURI(s);
	}

	/*
	 *
	 */

	public String getDataTypeLabel(NamespaceToPrefixes byNamespace)
	{
		return "anyURI";
	}
}
