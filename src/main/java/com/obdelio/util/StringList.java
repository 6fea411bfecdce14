package com.obdelio.util;

/**
 * Helpers for arrays of strings used as small, copy-on-write lists. Each
 * method that changes the list returns a new array and leaves its argument
 * untouched. Strings are compared with <code>equals</code>.
 *
 * @see ArrayUtil
 */
public final class StringList
{
    private StringList()
    {
    }

    /**
     * Returns the index of the first string of <code>list</code> equal to
     * <code>s</code>; -1 if there is none.
     */
    public static int indexOf(String[] list, String s)
    {
        // Lets callers of StringList stay with String[] while ArrayUtil does the search.
        return ArrayUtil.indexOf(list, s);
    }

    public static boolean contains(String[] list, String s)
    {
        return indexOf(list, s) >= 0;
    }

    /**
     * Returns a copy of <code>list</code> with <code>s</code> added at its
     * end.
     */
    public static String[] append(String[] list, String s)
    {
        return ArrayUtil.append(list, s);
    }

    /**
     * Returns a copy of <code>list</code> with <code>s</code> added at its
     * start.
     */
    public static String[] prepend(String[] list, String s)
    {
        return ArrayUtil.prepend(list, s);
    }

    /**
     * Returns a copy of <code>list</code> with <code>s</code> inserted at
     * <code>index</code>, which may be <code>list.length</code>.
     */
    public static String[] insertAt(String[] list, String s, int index)
    {
        // An index equal to list.length adds s at the end, like append.
        return ArrayUtil.insert(list, index, s);
    }

    /**
     * Returns a copy of <code>list</code> without the string at
     * <code>index</code>.
     */
    public static String[] removeAt(String[] list, int index)
    {
        return ArrayUtil.removeAt(list, index);
    }

    /**
     * Returns a copy of <code>list</code> without the first string equal to
     * <code>s</code>; <code>list</code> itself if there is no such string.
     */
    public static String[] remove(String[] list, String s)
    {
        int index = indexOf(list, s);
        // When s is absent the same array is returned, so callers can test with == whether
        // anything was removed.
        return (index < 0) ? list : removeAt(list, index);
    }
}
