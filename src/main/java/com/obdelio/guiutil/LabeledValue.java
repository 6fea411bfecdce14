package com.obdelio.guiutil;

import java.util.Comparator;

/** An (immutable) pair (label, value). The value may be either a boolean
 * (<code>new LabeledValue(label, boolean)</code>), a char
 * (<code>new LabeledValue(label, char)</code>), an int
 * (<code>new LabeledValue(label, int)</code>), a long
 * (<code>new LabeledValue(label, long)</code>), a double
 * (<code>new LabeledValue(label, double)</code>), a String
 * (<code>new LabeledValue(string, string)</code> or just a toString()-able
 * value (<code>new LabeledValue(object)</code>).
 */
public final class LabeledValue {
    /**
     * Orders entries by label only, ignoring value; a null label on either side makes compareTo
     * throw a NullPointerException.
     */
    public static final class CompareByLabel
	implements Comparator<LabeledValue> {

	@Override
	public int compare(LabeledValue a, LabeledValue b) {
	    return a.label.compareTo(b.label);
	}
    }

    public static final CompareByLabel compareByLabel = new CompareByLabel();

    public final String label;

    /** Any non-primitive value or null. */
    public final Object value;
    
    public LabeledValue(String label, boolean value) {
	this(label, Boolean.valueOf(value));
    }

    public LabeledValue(String label, char value) {
	this(label, Character.valueOf(value));
    }
    
    public LabeledValue(String label, int value) {
	this(label, Integer.valueOf(value));
    }

    public LabeledValue(String label, long value) {
	this(label, Long.valueOf(value));
    }

    public LabeledValue(String label, double value) {
	this(label, Double.valueOf(value));
    }

    /**
     * The label is o.toString(), so o must not be null.
     */
    public LabeledValue(Object o) {
	this(o.toString(), o);
    }

    public LabeledValue(String label, Object value) {
	this.label = label;
	this.value = value;
    }

    /**
     * Each typed accessor casts value and throws ClassCastException if it holds another type, or
     * NullPointerException if it is null.
     */
    public boolean booleanValue() {
	return ((Boolean) value).booleanValue();
    }

    public char charValue() {
	return ((Character) value).charValue();
    }
    
    public int intValue() {
	return ((Integer) value).intValue();
    }

    public long longValue() {
	return ((Long) value).longValue();
    }
    
    public double doubleValue() {
	return ((Double) value).doubleValue();
    }
    
    public String stringValue() {
	return (String) value;
    }

    public String toString() {
	return label;
    }

    /**
     * Equality and hash use only value, so two entries with different labels but equal values are
     * equal.
     */
    public int hashCode() {
	return value == null ? 0 : value.hashCode();
    }

    public boolean equals(Object o) {
	if (o != null && o instanceof LabeledValue) {
	    LabeledValue other = (LabeledValue) o;

	    return 
		(value == null && other.value == null) ||
		(value != null && value.equals(other.value));
	}

	return false;
    }

    /** Returns the index of given <code>value</code> in given array of
     * LabeledValue. Searching is performed by linear search.
     */
    public static int indexOfValue(LabeledValue a[], boolean value) {
	return indexOfValue(a, Boolean.valueOf(value));
    }

    /** Returns the index of given <code>value</code> in given array of
     * LabeledValue. Searching is performed by linear search.
     */
    public static int indexOfValue(LabeledValue a[], char value) {
	return indexOfValue(a, Character.valueOf(value));
    }

    /** Returns the index of given <code>value</code> in given array of
     * LabeledValue. Searching is performed by linear search.
     */
    public static int indexOfValue(LabeledValue a[], int value) {
	return indexOfValue(a, Integer.valueOf(value));
    }

    /** Returns the index of given <code>value</code> in given array of
     * LabeledValue. Searching is performed by linear search.
     */
    public static int indexOfValue(LabeledValue a[], long value) {
	return indexOfValue(a, Long.valueOf(value));
    }
    
    /** Returns the index of given <code>value</code> in given array of
     * LabeledValue. Searching is performed by linear search.
     */
    public static int indexOfValue(LabeledValue a[], double value) {
	return indexOfValue(a, Double.valueOf(value));
    }

    /** Returns the index of given <code>value</code> in given array of
     * LabeledValue. Searching is performed by linear search.
     */
    public static int indexOfValue(LabeledValue a[], Object value) {
	// Returns the first match, or -1 if none. Every element must be non-null. Boxed types must
	// match: searching for int 1 does not find a Long 1L.
	for (int i = 0, n = a.length; i < n; ++i) {
	    Object v = a[i].value;

	    if ((value == null && v == null) || 
		(value != null && value.equals(v))) {
		return i;
	    }
	}

	return -1;
    }
}
