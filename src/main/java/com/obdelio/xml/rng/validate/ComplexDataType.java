/*
 * Wraps a pattern as a DataType: a text is valid when the pattern's text derivative over the whole
 * text is nullable, and the parsed value is a StringValue holding the raw text. Equality and
 * hashing use the identity of the wrapped pattern. The label is the pattern's printed form with
 * whitespace collapsed. Whether the type is context dependent is worked out on first request and
 * then cached.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.wxs.datatype.StringValue;

// A DataType whose values are the strings matched by a Relax NG pattern.

final class ComplexDataType implements DataType
{
	public ComplexDataType(Pattern pattern, Builder builder)
	{
		this.pattern = pattern;
		this.builder = builder;
		// -1 means context dependence has not been computed yet; isContextDependentDataType fills
		// it in on first use.
		this.contextDependent = -1;
	}
	
	public int hashCode()
	{
		// Hashes the pattern by identity, which matches equals comparing patterns by reference.
		return System.identityHashCode(pattern);
	}
	
	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof ComplexDataType) {
			ComplexDataType dt = (ComplexDataType) obj;
			return this.pattern == dt.pattern;
		} else {
			return false;
		}
	}
	
	public String toString()
	{
		return getDataTypeLabel(null);
	}
	
	//--------------------------------------------------------------------
	
	public String normalizeWhiteSpace(String text)
	{
		// Text is returned unchanged; any whitespace handling is left to the wrapped pattern.
		return text;
	}
	
	public Data parseData(String text, PrefixToNamespace ptn,
			UnparsedEntities ue)
		throws DataFormatException
	{
		// A nullable derivative means the pattern accepts the entire text; anything else raises
		// DataFormatException with the type's label.
		Pattern pattern2 = pattern.textDeriv(text, ptn, ue, builder);
		if (!pattern2.nullable) {
			throw new DataFormatException("'" + text + "' does not match " +
					getDataTypeLabel(null));
		}
		
		return new StringValue(text);
	}
	
	//--------------------------------------------------------------------
	
	public boolean isContextDependentDataType()
	{
		if (contextDependent < 0)
		{
			// Each handler returns TRUE when the datatype of a data, value or data-except pattern
			// is context dependent; any non-null traversal result is recorded as dependent.
			Object r = PatternTraversal.traverse(pattern, new PatternTraversal.HandlerBase()
			{
				public Object dataPattern(DataPattern p)
				{
					if (p.dataType.isContextDependentDataType()) {
						return Boolean.TRUE;
					} else {
						return null;
					}
				}
				
				public Object valuePattern(ValuePattern p)
				{
					if (p.dataType.isContextDependentDataType()) {
						return Boolean.TRUE;
					} else {
						return null;
					}
				}
				
				public Object dataExceptPattern(DataExceptPattern p)
				{
					if (p.dataType.isContextDependentDataType()) {
						return Boolean.TRUE;
					} else {
						return null;
					}
				}
			});
			
			contextDependent = (byte) (r != null ? 1 : 0);
		}
		
		return contextDependent == 1;
	}
	
	public Data[] getEnumeratedValues()
	{
		// Returns null: no enumerated values are offered for this type.
		return null;
	}
	
	public String getDataTypeLabel(NamespaceToPrefixes ntp)
	{
		return XMLText.collapseWhiteSpace(pattern.toString(ntp));
	}
	
	//--------------------------------------------------------------------
	
	private Pattern pattern;
	private Builder builder;
	
	// -1=unknown, 0=not context dependent, 1=context dependent
	private byte contextDependent;
}
