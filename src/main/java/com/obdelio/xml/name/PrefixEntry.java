/*
 * Holds one prefix-to-namespace binding and renders it as an xmlns attribute. Equality, hashing
 * and ordering look only at the prefix, so two entries with the same prefix but different
 * namespaces are equal and compare as 0. The static helpers render an array of entries joined by
 * single spaces.
 */
package com.obdelio.xml.name;

import com.obdelio.util.XMLText;

import java.io.Serializable;

/**
 * A prefix and a namespace.
 * When used in an XML document, this information is written like:
 *
 * <pre>
 * xmlns:prefix="namespaceName"
 * </pre>
 */
public final class PrefixEntry
    implements Serializable, Comparable<PrefixEntry>
{
    /** Empty {@code PrefixEntry[]}. */
    public static final PrefixEntry[] EMPTY_LIST = new PrefixEntry[0];

    //=======================================================================
    /**
     * A prefix.
     * May be empty (&quot;&quot;).
     */
    public final String prefix;

    /** A namespace. */
    public final Namespace namespace;

    //=======================================================================
    /**
     * Constructor.
     */
    public PrefixEntry(String prefix, Namespace ns)
    {
        this.prefix = prefix;
        this.namespace = ns;
    }

    //=======================================================================
    public int hashCode()
    {
        // Hashes only the prefix, which keeps it consistent with equals; a null prefix throws
        // here.
        return prefix.hashCode();
    }

    public boolean equals(Object obj)
    {
        // The namespace is ignored, so (p,A) equals (p,B).
        if (obj != null &&
            obj instanceof PrefixEntry)
            return prefix.equals(((PrefixEntry)obj).prefix);
        else
            return false;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        toString(sb);
        return sb.toString();
    }

    public void toString(StringBuilder sb)
    {
        sb.append("xmlns");

        // An empty prefix gives the default-namespace form with no colon: prefix "x" yields
        // xmlns:x=..., while "" yields xmlns=....
        if (prefix.length() > 0)
        {
            sb.append(':');
            sb.append(prefix);
        }

        sb.append('=');

        // The namespace URI is appended to the same builder through XMLText.quoteXML.
        XMLText.quoteXML(namespace.uri, sb);
    }

    //=======================================================================
    // Comparable
    //=======================================================================

    public int compareTo(PrefixEntry another)
    {
        // Plain lexical String ordering of prefixes, so the empty prefix sorts first.
        return this.prefix.compareTo(another.prefix);
    }

    //=======================================================================

    public static String toString(PrefixEntry[] entries)
    {
        StringBuilder sb = new StringBuilder();
        toString(entries, sb);
        return sb.toString();
    }

    public static void toString(PrefixEntry[] entries, StringBuilder sb)
    {
        for (int i = 0, len = entries.length; i < len; ++i)
        {
            PrefixEntry prefixEntry = entries[i];

            // The separator goes before each entry except the first, so there is no leading or
            // trailing space, and an empty array appends nothing.
            if (i > 0)
                sb.append(' ');

            prefixEntry.toString(sb);
        }
    }
}

// end of PrefixEntry.java
