/*
 * Signed 8-bit numeric value. parseByte turns text into one, compareTo orders it against other
 * NumericValues, and totalDigits and fractionDigits report its digit counts.
 */
package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;

public class ByteValue extends NumericValue
{
	/*
	 * Static methods
	 */

	public static ByteValue parseByte(String lexValue)
		throws InvalidDataException
	{
		// A leading '+' is stripped first, so "+12" gives 12, while "+" alone becomes "" and
		// fails.
		if (lexValue.length() > 0 && lexValue.charAt(0) == '+')
			lexValue = lexValue.substring(1);

		byte result;
		try {
			result = Byte.parseByte(lexValue);
		} catch (Exception e) {
			String msg = Msg.msg("byteSyntax", lexValue);
			throw new InvalidDataException("cvc-datatype-valid.1.2.1", msg);
		}

		return new ByteValue(result);
	}

	/*
	 * Fields
	 */

	private final byte number;

	/*
	 * Methods of ByteValue
	 */

	public ByteValue(byte value)
	{
		this.number = value;
	}
	
	public byte getByte()
	{
		return number;
	}

	/*
	 * Methods of Object
	 */

	public String toString()
	{
		return Byte.toString(number);
	}

	public int hashCode()
	{
		// The hash is the number itself, in the range -128 to 127.
		return (int) number;
	}

	/*
	 * Methods of Value
	 */

	public int compareTo(Value other)
	{
		// -2: not comparable
		if (other == null || !(other instanceof NumericValue))
			return -2;

		// Two ByteValues compare directly. Other numeric kinds go through BigDecimal, whose
		// compareTo ignores scale, so 5 and 5.0 give 0.
		if (other instanceof ByteValue) {
			byte otherNumber = ((ByteValue) other).number;

			return (number < otherNumber ? -1 : (number > otherNumber ? 1 : 0));
		}

		return toBigDecimal().compareTo(((NumericValue) other).toBigDecimal());
	}

	/*
	 * Methods of NumericValue
	 */

	public BigDecimal toBigDecimal()
	{
		return new BigDecimal(Byte.toString(number));
	}

	/**
		Number of decimal digits in the number, sign excluded.
	*/
	public int totalDigits()
	{
		// The number is widened to int before Math.abs, so -128 gives "128", which has 3 digits; 0
		// gives 1.
		return Integer.toString(Math.abs((int) number)).length();
	}

	public int fractionDigits()
	{
		return 0;
	}
}
