/*
 * Holds a parsed list as an array of item values. Equality compares items one by one in order. The
 * text form joins item strings with single spaces, and length reports the item count.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

/**
 * Represents the value of a ListType data type.
 */
public class ListValue extends Value {
    private Value[] items;

    public ListValue(Value[] items) {
        // The array is kept as given, and getItems returns that same array.
        this.items = items;
    }

    /**
     * Returns the {@code Value} items.
     */
    public Value[] getItems() {
        return items;
    }

    /**
     * Returns the {@code String} version of the {@code Value} items.
     */
    public String[] toStringArray() {
        String[] s = new String[items.length];
        for (int i = 0; i < items.length; ++i)
            s[i] = items[i].toString();
        return s;
    }

    // Value
    // ------------------------------------------------------------------------

    public String toString() {
        // Delegates to the prefix-aware form with a null NamespaceToPrefixes.
        return toString(null);
    }

    public String toString(NamespaceToPrefixes n2p) {
        StringBuilder buffer = new StringBuilder();

        // A space goes only between items, so items 1, 2, 3 give "1 2 3" and an empty list gives
        // "".
        for (int i = 0; i < items.length; ++i) {
            if (i > 0)
                buffer.append(' ');
            buffer.append(items[i].toString(n2p));
        }
        return buffer.toString();
    }

    public int hashCode() {
        // XOR ignores order and cancels pairs, so items 1, 1 hash to 0. Equal lists still always
        // hash equally.
        int h = 0;
        for (int i = 0; i < items.length; ++i)
            h ^= items[i].hashCode();
        return h;
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ListValue))
            return false;

        ListValue value = (ListValue) obj;
        // Lengths are checked first so the loop never indexes past the shorter array.
        if (items.length != value.items.length)
            return false;
        for (int i = 0; i < items.length; ++i) {
            if (!items[i].equals(value.items[i]))
                return false;
        }
        return true;
    }

    // LengthProvider
    // ------------------------------------------------------------------------

    public int length() {
        return items.length;
    }
}
