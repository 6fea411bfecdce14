/*
 * Matches any text that its datatype can parse. The text derivative is EmptyPattern when parsing
 * succeeds and NotAllowedPattern on DataFormatException. Equality and hashing depend only on the
 * datatype.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.UnparsedEntities;

final class DataPattern extends AnyDataPattern
{
	public DataPattern(DataType dataType)
	{
		this.dataType = dataType;
	}
	
	public DataPattern()
	{}
	
	public boolean samePatternAs(Pattern p, PatternStack todo)
	{
		return equals(p);
	}
	
	public int hashCode()
	{
		return dataType.hashCode();
	}
	
	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof DataPattern) {
			DataPattern dp = (DataPattern) obj;
			return this.dataType.equals(dp.dataType);
		} else {
			return false;
		}
	}
	
	public void toString(int indentStep, NamespaceToPrefixes ntp,
			StringBuilder buf)
	{
		buf.append(dataType.getDataTypeLabel(ntp));
	}
	
	public Pattern textDeriv(String text, PrefixToNamespace ptn,
			UnparsedEntities ue, Builder builder)
	{
		try {
			// Only success or failure matters; the parsed Data value is discarded.
			dataType.parseData(text, ptn, ue); // ignoring result
			return EmptyPattern.INSTANCE;
		} catch (DataFormatException ex) {
			return NotAllowedPattern.INSTANCE;
		}
	}
	
	//--------------------------------------------------------------------
	
	public DataType dataType;
}
