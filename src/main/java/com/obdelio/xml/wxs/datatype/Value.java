package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.Data;

import java.io.Serializable;

/**
 * Model information item representing a <em>value</em> of an XML Schema
 * data type.
 */
public abstract class Value
    implements Data, Serializable
{
    public abstract String toString();

    public String toString(NamespaceToPrefixes nsToPrefix)
    {
	return toString();
    }

    public abstract int hashCode();

    public abstract boolean equals(Object value);

    /**
     * Compares this value with the specified value.
     *
     * @return <code>-1</code>, <code>0</code> or <code>1</code> as this
     * value is less than, equal to, or greater than the specified value;
     * <code>-2</code> if the two values are not comparable.
     *
     * @param value value to compare.
     */
    public int compareTo(Value value)
    {
	// By default only equality is known: unequal values report -2, so isLT, isLE, isGT and isGE
	// are false for them.
	return equals(value) ? 0 : -2;
    }

    public final boolean isLT(Value value)
    {
	return compareTo(value) == -1;
    }

    public final boolean isLE(Value value)
    {
	int c = compareTo(value);
	// -2 counts as neither less nor equal, so isLE and isGT can both be false.
	return c == -1 || c == 0;
    }

    public final boolean isGT(Value value)
    {
	return compareTo(value) == 1;
    }

    public final boolean isGE(Value value)
    {
	int c = compareTo(value);
	return c == 1 || c == 0;
    }

    /**
     * length, totalDigits and fractionDigits return -1 unless a subclass overrides them.
     */
    public int length()
    {
	return -1;
    }

    public int totalDigits()
    {
	return -1;
    }

    public int fractionDigits()
    {
	return -1;
    }

    //--

    /*
     * Implementation of interface Data.
     */

    public String formatData(NamespaceToPrefixes nsToPrefix)
    {
	return toString(nsToPrefix);
    }
}
