package com.obdelio.xml.name;

/**
 * Interface for converting a {@link Namespace} into matching prefixes.
 */
public interface NamespaceToPrefixes
{
    /**
     * Convert specified {@code namespace} into matching prefixes.
     *
     * @return the prefixes bound to {@code namespace}, the empty prefix
     * (&quot;&quot;) standing for the default namespace. <b>null</b> when
     * {@code namespace} has no prefix.
     */
    public String[] namespaceToPrefixes(Namespace namespace);
}

// end of NamespaceToPrefixes.java
