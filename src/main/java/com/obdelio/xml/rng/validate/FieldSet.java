/*
 * Keeps one field per class of structurally equivalent fields. Entries hash by the field's name
 * class and compare through samePatternAs, so add returns an existing equivalent field or stores
 * the new one. One probe entry and one pattern stack are reused for every lookup, so concurrent
 * use of one set would interfere.
 */
package com.obdelio.xml.rng.validate;

import java.util.HashMap;

final class FieldSet
{
    // ---------------------------------------------------------------------
    // Private classes
    // ---------------------------------------------------------------------

    private final class Entry
    {
        public FieldBase field;

        public Entry(FieldBase field)
        {
            this.field = field;
        }

        public int hashCode()
        {
            return field.nameClass.hashCode();
        }

        public boolean equals(Object other)
        {
            // The stack is cleared before each comparison so that state left by an earlier
            // samePatternAs call cannot affect this one.
            stack.clear();
            return field.samePatternAs(((Entry) other).field, stack);
        }
    }

    // ---------------------------------------------------------------------
    // Variables
    // ---------------------------------------------------------------------

    private HashMap<Entry, Entry> entries = new HashMap<Entry, Entry>();
    private Entry probe = new Entry(null);
    private PatternStack stack = new PatternStack();

    // ---------------------------------------------------------------------
    // public
    // ---------------------------------------------------------------------

    // Adds item. If an equivalent item already exists, discards item 
    // and returns the equivalent item. Otherwise, adds item and returns it.
    public FieldBase add(FieldBase item)
    {
        // The reused probe avoids creating an Entry when an equivalent field is already stored,
        // and only a miss creates a new one.
        probe.field = item;

        Entry entry = entries.get(probe);
        if (entry == null) {
            entry = new Entry(item);
            entries.put(entry, entry);
        }

        return entry.field;
    }
}
