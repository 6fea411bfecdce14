package com.obdelio.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A compact hash table using open addressing with linear probing. Keys and
 * values are stored side by side in a single array. Keys are compared with
 * <code>equals</code>; they may not be null. Values may be null.
 * <p>Not thread-safe. The iterators do not support <code>remove</code>.
 *
 * @see IdentityLinearHashtable
 */
public class LinearHashtable<K, V> implements Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Even slots hold the keys, odd slots the matching values; an empty
     * entry has a null key. The number of entries is a power of 2.
     */
    private transient Object[] table;
    private transient int size;

    public LinearHashtable()
    {
        this(8);
    }

    /**
     * @param capacity the number of entries the table can hold before it
     * needs to grow
     */
    public LinearHashtable(int capacity)
    {
        // Capacity counts entries, and each entry takes two slots. The default capacity 8 gives 16
        // entries and 32 slots.
        table = new Object[2 * tableLength(capacity)];
    }

    /**
     * Returns the number of entries (a power of 2) needed to hold
     * <code>count</code> keys with a load factor of at most 3/4.
     */
    private static int tableLength(int count)
    {
        int length = 2;
        // Stops at the first power of 2 where count + 1 keys fill at most 3/4 of the entries.
        // Count 5 gives 8, count 6 gives 16. At least one entry always stays empty, which
        // findEntry needs to stop.
        while (length * 3 < count * 4 + 4) {
            length <<= 1;
        }
        return length;
    }

    // -----------------------------------------------------------------------

    /**
     * Returns the hash code of a key.
     */
    protected int hash(Object key)
    {
        return key.hashCode();
    }

    /**
     * Tests whether a stored key matches a looked-up key.
     */
    protected boolean sameKey(Object storedKey, Object key)
    {
        return storedKey.equals(key);
    }

    private int homeEntry(Object key, int mask)
    {
        int h = hash(key);
        // Folds the high bits into the low ones, since the mask keeps only the low bits.
        return (h ^ (h >>> 16)) & mask;
    }

    /**
     * Returns the entry which contains <code>key</code>, or the empty entry
     * where it would be added.
     */
    private int findEntry(Object key)
    {
        Object[] t = table;
        int mask = t.length / 2 - 1;
        int i = homeEntry(key, mask);
        // Ends because the load factor keeps at least one entry empty.
        while (true) {
            Object k = t[2 * i];
            // The == test is cheaper than equals, and it is the only match IdentityLinearHashtable
            // allows.
            if (k == null || k == key || sameKey(k, key)) {
                return i;
            }
            i = (i + 1) & mask;
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Returns the number of keys in this table.
     */
    public int size()
    {
        return size;
    }

    /**
     * Returns the value of <code>key</code>; null if there is none.
     */
    public V get(Object key)
    {
        // A missing key lands on an empty entry whose value slot is null. null therefore means
        // either no key or a null value; containsKey tells them apart.
        @SuppressWarnings("unchecked")
        V value = (V) table[2 * findEntry(key) + 1];
        return value;
    }

    public boolean containsKey(Object key)
    {
        return table[2 * findEntry(key)] != null;
    }

    /**
     * Maps <code>key</code> to <code>value</code>.
     *
     * @return the previous value of the key; null if there was none
     */
    public V put(K key, V value)
    {
        int i = findEntry(key);
        if (table[2 * i] == null) {
            // Grows before an insert would go past 3/4 full. With 8 entries, the 7th key grows the
            // table to 16.
            if ((size + 1) * 4 > (table.length / 2) * 3) {
                rehash(tableLength(size + 1));
                // The index found in the old table no longer applies after the rehash.
                i = findEntry(key);
            }
            table[2 * i] = key;
            table[2 * i + 1] = value;
            ++size;
            return null;
        }

        @SuppressWarnings("unchecked")
        V old = (V) table[2 * i + 1];
        table[2 * i + 1] = value;
        return old;
    }

    private void rehash(int length)
    {
        Object[] old = table;
        table = new Object[2 * length];
        // Keys are distinct, so findEntry in the new table always returns an empty entry.
        for (int j = 0; j < old.length; j += 2) {
            if (old[j] != null) {
                int i = findEntry(old[j]);
                table[2 * i] = old[j];
                table[2 * i + 1] = old[j + 1];
            }
        }
    }

    /**
     * Removes <code>key</code> and its value.
     *
     * @return the value of the key; null if there was none
     */
    public V remove(Object key)
    {
        Object[] t = table;
        int i = findEntry(key);
        if (t[2 * i] == null) {
            return null;
        }

        @SuppressWarnings("unchecked")
        V old = (V) t[2 * i + 1];
        // Just emptying this entry would cut the probe chains that pass through it. The loop below
        // repairs them without leaving markers.
        t[2 * i] = t[2 * i + 1] = null;
        --size;

        // Move back the following entries of the same cluster which can no
        // longer be reached from their home entry.
        int mask = t.length / 2 - 1;
        int j = i;
        while (true) {
            j = (j + 1) & mask;
            Object k = t[2 * j];
            if (k == null) {
                break;
            }
            int home = homeEntry(k, mask);
            // The key at j can stay only if its home lies cyclically in (i, j]. Otherwise probing
            // from its home would stop at the hole at i. The second form handles wrap-around: with
            // mask 7, i=6 and j=1, homes 7, 0 and 1 stay and home 6 moves.
            boolean reachable = (i <= j) ? (i < home && home <= j)
                                         : (i < home || home <= j);
            if (!reachable) {
                t[2 * i] = k;
                t[2 * i + 1] = t[2 * j + 1];
                t[2 * j] = t[2 * j + 1] = null;
                // The moved entry leaves a new hole at j. The following entries are now checked
                // against that hole.
                i = j;
            }
        }

        return old;
    }

    /**
     * Removes all keys.
     */
    public void clear()
    {
        // Keeps the current length; the table never shrinks.
        java.util.Arrays.fill(table, null);
        size = 0;
    }

    /**
     * Returns the internal table: keys at even indexes, each followed by its
     * value; an empty entry has a null key. Do not modify it.
     */
    public Object[] getKeyValueTable()
    {
        // A put that grows the table replaces this array. A reference kept across a put may
        // therefore no longer be the table.
        return table;
    }

    /**
     * Copies the keys into <code>array</code>, starting at index 0.
     * The array must have at least {@link #size} items.
     */
    public void copyKeysInto(Object[] array)
    {
        copyInto(array, 0);
    }

    /**
     * Copies the values into <code>array</code>, starting at index 0.
     * The array must have at least {@link #size} items.
     */
    public void copyElementsInto(Object[] array)
    {
        copyInto(array, 1);
    }

    private void copyInto(Object[] array, int offset)
    {
        Object[] t = table;
        int n = 0;
        for (int j = 0; j < t.length; j += 2) {
            if (t[j] != null) {
                // The order follows the table, the same as the iterators.
                array[n++] = t[j + offset];
            }
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Iterates over the keys.
     */
    public Iterator<K> keys()
    {
        return new TableIterator<K>(0);
    }

    /**
     * Iterates over the values.
     */
    public Iterator<V> elements()
    {
        return new TableIterator<V>(1);
    }

    /**
     * Iterates over the entries, each returned as a new KeyValuePair.
     */
    public Iterator<KeyValuePair<K, V>> entries()
    {
        return new TableIterator<KeyValuePair<K, V>>(2);
    }

    private final class TableIterator<T> implements Iterator<T>
    {
        /**
         * Walks the array that was current at creation. Changes made during iteration are not
         * checked for.
         */
        private final Object[] t = table;
        private final int what; // 0: keys, 1: values, 2: pairs
        private int next;

        TableIterator(int what)
        {
            this.what = what;
            // next is always the slot of a key, or t.length when done.
            next = skipEmpty(0);
        }

        private int skipEmpty(int j)
        {
            while (j < t.length && t[j] == null) {
                j += 2;
            }
            return j;
        }

        @Override
        public boolean hasNext()
        {
            return next < t.length;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T next()
        {
            if (next >= t.length) {
                throw new NoSuchElementException();
            }
            int j = next;
            next = skipEmpty(j + 2);

            switch (what) {
            case 0:
                return (T) t[j];
            case 1:
                return (T) t[j + 1];
            default:
                return (T) new KeyValuePair<K, V>((K) t[j], (V) t[j + 1]);
            }
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Returns a shallow copy of this table: the keys and values themselves
     * are not copied.
     */
    @Override
    public Object clone()
    {
        try {
            @SuppressWarnings("unchecked")
            LinearHashtable<K, V> copy = (LinearHashtable<K, V>) super.clone();
            // The array is copied, so puts and removes on the copy leave this table alone.
            // super.clone alone would share it.
            copy.table = table.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append('{');
        for (int j = 0; j < table.length; j += 2) {
            if (table[j] != null) {
                if (buf.length() > 1) {
                    buf.append(", ");
                }
                buf.append(table[j]).append('=').append(table[j + 1]);
            }
        }
        buf.append('}');
        return buf.toString();
    }

    // The hash codes of the keys may differ from one run to the other, so
    // the table is rebuilt when read back.

    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        out.defaultWriteObject();
        out.writeInt(size);
        for (int j = 0; j < table.length; j += 2) {
            if (table[j] != null) {
                out.writeObject(table[j]);
                out.writeObject(table[j + 1]);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        int count = in.readInt();
        // Sized once for count keys, so the puts below never rehash.
        table = new Object[2 * tableLength(count)];
        for (int i = 0; i < count; ++i) {
            K key = (K) in.readObject();
            V value = (V) in.readObject();
            // put places each key again, using the hash codes of this run.
            put(key, value);
        }
    }
}
