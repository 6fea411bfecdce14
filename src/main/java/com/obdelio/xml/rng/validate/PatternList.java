/*
 * Keeps an append-only array of patterns whose fields are public, so callers read list[0] to
 * list[size - 1] directly, and membership is tested by reference rather than by equals.
 */
package com.obdelio.xml.rng.validate;

/**
 * A list of {@link Pattern}s.
 */
final class PatternList
{
    public int size = 0;
    public Pattern[] list = new Pattern[1];

    public void add(Pattern item)
    {
        // Capacity doubles from 1, so after three adds the array has length 4, and the slots past
        // size stay null.
        if (size == list.length) {
            Pattern[] value = new Pattern[2*list.length];
            if (size > 0) {
                System.arraycopy(list, 0, value, 0, size);
            }
            list = value;
        }
        list[size++] = item;
    }

    /**
     * Patterns are compared by identity.
     */
    public boolean contains(Pattern item)
    {
        for (int i = 0; i < size; ++i) {
            if (list[i] == item) {
                return true;
            }
        }
        return false;
    }
}
