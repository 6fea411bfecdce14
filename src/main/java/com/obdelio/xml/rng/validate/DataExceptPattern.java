/*
 * Matches text that the datatype parses and that the except pattern does not match. Equality
 * combines datatype equality with the identity of the except pattern. samePatternAs compares the
 * except pattern structurally. hashCode combines the same two parts that equals checks.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.UnparsedEntities;

final class DataExceptPattern extends AnyDataPattern
{
	public DataExceptPattern(DataType dataType, Pattern pattern)
	{
		this.dataType = dataType;
		this.pattern = pattern;
	}
	
	public DataExceptPattern()
	{}
	
	public boolean samePatternAs(Pattern p, PatternStack todo)
	{
		if (p != null && p instanceof DataExceptPattern) {
			DataExceptPattern dp = (DataExceptPattern) p;
			// Doing the inexpensive test first...
			return this.dataType.equals(dp.dataType) &&
					samePattern(this.pattern, dp.pattern, todo);
		} else {
			return false;
		}
	}
	
	public void toString(int indentStep, NamespaceToPrefixes ntp,
			StringBuilder buf)
	{
		buf.append('(');
		buf.append(dataType.getDataTypeLabel(ntp));
		buf.append(" - ");
		
		// In indented mode the except pattern starts on a new line, one level deeper than the
		// datatype label.
		if (indentStep >= 0) {
			buf.append('\n');
			indent(indentStep + 1, buf);
		}
		
		pattern.toString(indentStep >= 0 ? indentStep + 1 : -1, ntp, buf);
		buf.append(')');
	}
	
	public int hashCode()
	{
		return dataType.hashCode() ^ System.identityHashCode(pattern);
	}
	
	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof DataExceptPattern) {
			DataExceptPattern dp = (DataExceptPattern) obj;
			return this.dataType.equals(dp.dataType) &&
					this.pattern == dp.pattern;
		} else {
			return false;
		}
	}
	
	public Pattern textDeriv(String text, PrefixToNamespace ptn,
			UnparsedEntities ue, Builder builder)
	{
		boolean parsed;
		
		// A parse failure yields NotAllowedPattern without consulting the except pattern; the
		// parsed value itself is not kept.
		try {
			dataType.parseData(text, ptn, ue); // ignoring result
			parsed = true;
		} catch (DataFormatException ex) {
			parsed = false;
		}
		
		if (!parsed) {
			return NotAllowedPattern.INSTANCE;
		}
		
		// A nullable derivative means the except pattern accepts the text, so the text is
		// excluded. For example, with a token type and except value "foo", "foo" gives NotAllowed
		// and "bar" gives Empty.
		Pattern st = pattern.textDeriv(text, ptn, ue, builder);
		if (!st.nullable) {
			return EmptyPattern.INSTANCE;
		} else {
			return NotAllowedPattern.INSTANCE;
		}
	}
	
	//--------------------------------------------------------------------
	
	public DataType dataType;
	public Pattern pattern;
}
