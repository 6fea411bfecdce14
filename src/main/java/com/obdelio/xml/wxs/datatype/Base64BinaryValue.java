/*
 * Binary value decoded from base64 text. The bytes are kept by BinaryValue, and toString encodes
 * them back to base64.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.util.Base64;

public class Base64BinaryValue extends BinaryValue
{
	/*
	 * Static methods
	 */

	public static Base64BinaryValue parseBase64Binary(String lexValue)
		throws InvalidDataException
	{
		byte[] dec = Base64.decode(lexValue);
		// Base64.decode reports bad input by returning null, which is turned into an
		// InvalidDataException here.
		if (dec == null) {
			String msg = Msg.msg("base64BinarySyntax", lexValue);
			throw new InvalidDataException("cvc-datatype-valid.1.2.1", msg);
		}

		return new Base64BinaryValue(dec);
	}

	/*
	 * Methods of Base64BinaryValue
	 */

	public Base64BinaryValue(byte[] bytes)
	{
		super(bytes);
	}

	/*
	 * Methods of Object
	 */

	public String toString()
	{
		return Base64.encode(bytes);
	}

	public boolean equals(Object obj)
	{
		// Only another Base64BinaryValue can be equal; the byte comparison is left to sameBytes.
		if (obj == null || !(obj instanceof Base64BinaryValue))
			return false;

		return sameBytes((Base64BinaryValue) obj);
	}
}
