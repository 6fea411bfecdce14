/*
 * Accepts text only when it parses to one fixed typed value. The pattern holds a value and the
 * data type that produced it. Text derivation parses the incoming text with that type and compares
 * the result to the stored value. Equality and hashing both combine value and type.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.UnparsedEntities;

final class ValuePattern extends AnyDataPattern
{
    public Data value;
    public DataType dataType;

    public ValuePattern(Data value, DataType dataType)
    {
        this.value = value;
        this.dataType = dataType;
    }

    /**
     * Leaves both fields null, so they must be assigned before equals, hashCode, toString or
     * textDeriv run.
     */
    public ValuePattern()
    {
    }

    @Override
    public boolean samePatternAs(Pattern other, PatternStack expandedRefs)
    {
        // Two value patterns are the same exactly when value and type are equal, so no reference
        // tracking is needed.
        return this.equals(other);
    }

    @Override
    public void toString(int indent, NamespaceToPrefixes ntp, StringBuilder buffer)
    {
        buffer.append(dataType.getDataTypeLabel(ntp));
        buffer.append(" \"");
        buffer.append(value.formatData(ntp));
        buffer.append('"');
    }

    @Override
    public int hashCode()
    {
        return (value.hashCode() ^ dataType.hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || (obj instanceof ValuePattern) == false)
            return false;

        ValuePattern other = (ValuePattern) obj;
        return (this.value.equals(other.value) &&
                this.dataType.equals(other.dataType));
    }

    @Override
    public Pattern textDeriv(String text, PrefixToNamespace ptn,
                             UnparsedEntities unparsedEntities, Builder builder)
    {
        try {
            // A format error falls through to the not-allowed result, just like a parsed value
            // that differs from the stored one.
            Data data = dataType.parseData(text, ptn, unparsedEntities);

            if (value.equals(data)) {
                return EmptyPattern.INSTANCE;
            }
        }
        catch (DataFormatException e) {
        }

        return NotAllowedPattern.INSTANCE;
    }
}
