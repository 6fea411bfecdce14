package com.obdelio.xml.name;

/**
 * Interface for converting a prefix into a matching {@link Namespace}.
 */
public interface PrefixToNamespace
{
    /**
     * Convert specified {@code prefix} into a matching namespace.
     *
     * @return {@code prefix}'s namespace. <b>null</b> when
     * {@code prefix} cannot be converted.
     */
    public Namespace prefixToNamespace(String prefix);
}

// end of PrefixToNamespace.java
