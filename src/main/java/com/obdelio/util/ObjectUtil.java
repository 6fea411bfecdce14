package com.obdelio.util;

/**
 * Helpers for plain objects.
 */
public final class ObjectUtil
{
    private ObjectUtil()
    {
    }

    /**
     * A shared empty array.
     */
    public static final Object[] NO_OBJECTS = new Object[0];

    /**
     * Returns true if both objects are null or if <code>o1.equals(o2)</code>.
     */
    public static boolean equals(Object o1, Object o2)
    {
        // equals(null, null) is true. equals(null, x) is false without calling anything on x.
        return (o1 == null) ? (o2 == null) : o1.equals(o2);
    }
}
