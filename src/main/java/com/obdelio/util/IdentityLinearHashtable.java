package com.obdelio.util;

/**
 * A {@link LinearHashtable} whose keys are compared with <code>==</code>
 * instead of <code>equals</code>. It suits interned keys such as names and
 * namespaces. Keys are still hashed with their <code>hashCode</code>, so
 * that the order of iteration is the same from one run to the other.
 */
public class IdentityLinearHashtable<K, V> extends LinearHashtable<K, V>
{
    private static final long serialVersionUID = 1L;

    public IdentityLinearHashtable()
    {
        super();
    }

    /**
     * @param capacity the number of entries the table can hold before it
     * needs to grow
     */
    public IdentityLinearHashtable(int capacity)
    {
        super(capacity);
    }

    /**
     * Always false: only the very same object (already tested by the
     * caller) matches a key.
     */
    @Override
    protected boolean sameKey(Object storedKey, Object key)
    {
        // findEntry tests k == key before calling this, so returning false leaves identity as the
        // only match.
        return false;
    }
}
