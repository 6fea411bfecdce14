package com.obdelio.xml.name;

/**
 * Converts prefixes to namespaces and namespaces to prefixes.
 */
public interface NamespacePrefixMap extends PrefixToNamespace, NamespaceToPrefixes
{
    /** The prefixes of {@link Namespace#XML}. */
    public static final String[] XML_PREFIXES = {"xml"};

    /** The prefixes of {@link Namespace#NONE}: the empty prefix. */
    public static final String[] EMPTY_PREFIXES = {""};
}

// end of NamespacePrefixMap.java
