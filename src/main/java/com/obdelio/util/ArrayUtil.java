package com.obdelio.util;

import java.util.Arrays;

/**
 * Helpers for arrays used as small, copy-on-write lists. Each method that
 * changes the list returns a new array and leaves its argument untouched.
 */
public final class ArrayUtil
{
    private ArrayUtil()
    {
    }

    /**
     * Returns a copy of <code>array</code> with <code>item</code> added at
     * its end.
     */
    public static <T> T[] append(T[] array, T item)
    {
        // item may be null. An empty array gives a one-item array.
        T[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = item;
        return result;
    }

    /**
     * Returns a copy of <code>array</code> with <code>item</code> added at
     * its start.
     */
    public static <T> T[] prepend(T[] array, T item)
    {
        return insert(array, 0, item);
    }

    /**
     * Returns a copy of <code>array</code> with <code>item</code> inserted
     * at <code>index</code>, which may be <code>array.length</code>.
     */
    public static <T> T[] insert(T[] array, int index, T item)
    {
        T[] result = Arrays.copyOf(array, array.length + 1);
        // Shifts the tail right by one; for example, [a,b,c] at index 1 with x gives [a,x,b,c]. An
        // index outside 0..length throws IndexOutOfBoundsException.
        System.arraycopy(array, index, result, index + 1, array.length - index);
        result[index] = item;
        return result;
    }

    /**
     * Returns a copy of <code>array</code> with all the <code>items</code>
     * inserted at <code>index</code>, which may be <code>array.length</code>.
     */
    public static <T> T[] insert(T[] array, int index, T[] items)
    {
        // For example, [a,b] at index 1 with [x,y] gives [a,x,y,b]. Empty items still return a
        // copy.
        T[] result = Arrays.copyOf(array, array.length + items.length);
        System.arraycopy(array, index, result, index + items.length,
                         array.length - index);
        System.arraycopy(items, 0, result, index, items.length);
        return result;
    }

    /**
     * Returns a copy of <code>array</code> without the item at
     * <code>index</code>.
     */
    public static <T> T[] removeAt(T[] array, int index)
    {
        // For example, [a,b,c] at index 1 gives [a,c]. An empty array throws
        // NegativeArraySizeException.
        T[] result = Arrays.copyOf(array, array.length - 1);
        System.arraycopy(array, index + 1, result, index,
                         array.length - 1 - index);
        return result;
    }

    /**
     * Returns <code>array</code> itself if it has exactly <code>size</code>
     * items; otherwise a copy of its first <code>size</code> items.
     */
    public static <T> T[] trimToSize(T[] array, int size)
    {
        // The argument itself may be returned, so callers must not change the result as if it were
        // a copy. A size above the length pads with nulls.
        return (array.length == size) ? array : Arrays.copyOf(array, size);
    }

    /**
     * Returns the index of the first item of <code>array</code> which is
     * the same object as <code>item</code> (compared with <code>==</code>);
     * -1 if there is none.
     */
    public static <T> int find(T[] array, T item)
    {
        for (int i = 0; i < array.length; ++i) {
            // Identity only: an equal but distinct object gives -1. Use indexOf for equals.
            if (array[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first item of <code>array</code> which is
     * equal to <code>item</code> (compared with <code>equals</code>);
     * -1 if there is none.
     */
    public static <T> int indexOf(T[] array, T item)
    {
        for (int i = 0; i < array.length; ++i) {
            if (ObjectUtil.equals(array[i], item)) {
                return i;
            }
        }
        return -1;
    }
}
