/*
 * Holds a growable last-in-first-out array of patterns, also used two at a time: push(p1, p2)
 * leaves p2 on top, and pop2 drops both. Popped slots are set to null so that the array holds no
 * reference to patterns it no longer contains.
 */
package com.obdelio.xml.rng.validate;

/**
 * A stack of {@link Pattern}s: the enclosing patterns during a scan, or the pairs of patterns
 * being compared.
 */
final class PatternStack
{
    public int size = 0;
    public Pattern[] list = new Pattern[4];

    public void push(Pattern pattern)
    {
        if (size == list.length) {
            Pattern[] value = new Pattern[2*list.length];
            System.arraycopy(list, 0, value, 0, size);
            list = value;
        }
        list[size++] = pattern;
    }

    public void push(Pattern pattern1, Pattern pattern2)
    {
        push(pattern1);
        push(pattern2);
    }

    /**
     * There is no bounds check, so popping an empty stack, or calling pop2 with fewer than two
     * entries, throws ArrayIndexOutOfBoundsException.
     */
    public Pattern pop()
    {
        Pattern pattern = list[--size];
        list[size] = null;
        return pattern;
    }

    public void pop2()
    {
        list[--size] = null;
        list[--size] = null;
    }

    public void clear()
    {
        for (int i = 0; i < size; ++i) {
            list[i] = null;
        }
        size = 0;
    }
}
