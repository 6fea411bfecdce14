/*
 * Answers prefix-to-namespace and namespace-to-prefix lookups by scanning a fixed array of
 * PrefixEntry pairs in order. When no entry matches, it falls back to the built-in bindings for
 * "xml" and the empty prefix. The array reference is kept as given, so later changes to its
 * elements change the lookups.
 */
package com.obdelio.xml.name;

import com.obdelio.util.StringList;

/**
 * Prefixes and namespaces ({@link PrefixEntry}) with a "map" interface.
 */
public final class PrefixEntries implements NamespacePrefixMap
{
    //=======================================================================
    public final PrefixEntry[] entries;

    //=======================================================================
    /**
     * Constructor.
     */
    public PrefixEntries(String prefix, Namespace ns)
    {
        // Wraps the single pair in a one-element array.
        this(new PrefixEntry[]{new PrefixEntry(prefix, ns)});
    }

    /**
     * Constructor.
     */
    public PrefixEntries(PrefixEntry[] entries)
    {
        this.entries = entries;
    }

    //=======================================================================
    public Namespace prefixToNamespace(String prefix)
    {
        // The first matching entry wins, so an explicit entry for "xml" or "" overrides the
        // fallbacks below; a null prefix matches nothing and ends at the final null.
        for (PrefixEntry e : entries)
            if (e.prefix.equals(prefix))
                return e.namespace;

        if ("xml".equals(prefix))
            return Namespace.XML;

        // As defined by the Namespaces in XML recommendation.
        if ("".equals(prefix))
            return Namespace.NONE;

        // "xmlns"
        return null;
    }

    /**
     * Namespaces are compared by identity (==), not equals, and matches keep array order.
     */
    public String[] namespaceToPrefixes(Namespace namespace)
    {
        String[] prefixes = null;

        for (PrefixEntry e : entries)
        {
            if (namespace == e.namespace)
            {
                // Example: entries (a,N), (b,M), (c,N) give {"a","c"} for N.
                if (prefixes == null)
                    prefixes = new String[]{e.prefix};
                else
                    prefixes = StringList.append(prefixes, e.prefix);
            }
        }

        // The fallbacks apply only when no entry matched.
        if (prefixes != null)
            return prefixes;

        if (namespace == Namespace.XML)
            return XML_PREFIXES;

        if (namespace == Namespace.NONE)
            return EMPTY_PREFIXES;

        // An unknown namespace yields null, not an empty array.
        return null;
    }

    //=======================================================================
    public String toString()
    {
        // Renders the entries as space-separated xmlns attributes.
        return PrefixEntry.toString(entries);
    }
}

// end of PrefixEntries.java
