package com.obdelio.util;

/**
 * A key and its value, as returned by the <code>entries</code> iterators
 * of {@link LinearHashtable} and {@link IdentityLinearHashtable}.
 */
public final class KeyValuePair<K, V>
{
    /**
     * Assigning key or value changes only this pair, not the table it came from.
     */
    public K key;
    public V value;

    public KeyValuePair(K key, V value)
    {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString()
    {
        return key + "=" + value;
    }
}
