/*
 * Holds an anyURI value as a java.net.URI. parseAnyURI builds it and turns URI syntax errors into
 * an InvalidDataException with code cvc-datatype-valid.1.2.1.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.util.ThrowableUtil;

import java.net.URI;
import java.net.URISyntaxException;

public class AnyURIValue extends Value
{
	/*
	 * Static methods
	 */

	public static AnyURIValue parseAnyURI(String lexValue)
		throws InvalidDataException
	{
		try {
			// The URI constructor throws URISyntaxException for strings it rejects, for example "a
			// b" with its space.
			return new AnyURIValue(new URI(lexValue));
		} catch (URISyntaxException e) {
			String msg = Msg.msg("anyURISyntax", lexValue,
				ThrowableUtil.reason(e));
			throw new InvalidDataException("cvc-datatype-valid.1.2.1", msg);
		}
	}

	/*
	 * Fields
	 */

	private URI uri;

	/*
	 * Methods of AnyURIValue
	 */

	public AnyURIValue(URI uri)
	{
		this.uri = uri;
	}

	public URI getURI()
	{
		return uri;
	}

	/*
	 * Methods of Object
	 */

	public String toString()
	{
		// Uses the ASCII form, so non-ASCII characters are percent-encoded: "é" becomes "%C3%A9".
		return uri.toASCIIString();
	}

	public int hashCode()
	{
		return uri.hashCode();
	}

	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof AnyURIValue))
			return false;

		AnyURIValue other = (AnyURIValue) obj;
		// Equality follows URI.equals on the wrapped URIs.
		return uri.equals(other.uri);
	}

	/*
	 * Method of Value
	 */

	public int length()
	{
		// Counts the ASCII form, so "é" alone gives a length of 6.
		return uri.toASCIIString().length();
	}
}
