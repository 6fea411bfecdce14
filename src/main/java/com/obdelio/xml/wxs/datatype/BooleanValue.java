/*
 * Boolean value with shared FALSE and TRUE constants. parseBoolean maps the four accepted lexical
 * forms onto them.
 */
package com.obdelio.xml.wxs.datatype;

public class BooleanValue extends Value
{
	/*
	 * Static methods
	 */

	public static final BooleanValue FALSE = new BooleanValue(false);
	public static final BooleanValue TRUE = new BooleanValue(true);

	public static BooleanValue parseBoolean(String lexValue)
		throws InvalidDataException
	{
		// Matching is exact and case-sensitive, so "TRUE" or " true" is rejected with an
		// InvalidDataException.
		if (lexValue.equals("1") || lexValue.equals("true"))
			return TRUE;
		else if (lexValue.equals("0") || lexValue.equals("false"))
			return FALSE;
		else {
			String msg = Msg.msg("booleanSyntax", lexValue);
			throw new InvalidDataException("cvc-datatype-valid.1.2.1", msg);
		}
	}

	/*
	 * Fields
	 */

	private boolean bool;

	/*
	 * Methods of BooleanValue
	 */

	public BooleanValue(boolean value)
	{
		// The constructor is public, so instances other than FALSE and TRUE can exist; equals
		// therefore compares the flag, not identity.
		this.bool = value;
	}
	
	public boolean getBoolean()
	{
		return bool;
	}

	/*
	 * Methods of Object
	 */

	public String toString()
	{
		return (bool ? "true" : "false");
	}

	public int hashCode()
	{
		// The hash is 1 or 0, which stays consistent with equals comparing only the flag.
		return (bool ? 1 : 0);
	}

	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof BooleanValue))
			return false;

		BooleanValue other = (BooleanValue) obj;
		return (bool == other.bool);
	}
}
