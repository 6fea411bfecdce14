package com.obdelio.xml.name;

import com.obdelio.util.XMLText;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * A qualified name: a {@link Namespace} and a local part.
 *
 * <p>Names are <em>interned</em>: there is only one instance per namespace
 * and local part, so names are compared using {@code ==}. Use {@link #get}
 * to obtain them.
 */
public final class Name implements Comparable<Name>, Serializable
{
    /** Empty {@code Name[]}. */
    public static final Name[] EMPTY_LIST = new Name[0];

    /**
     * These constants are interned like any other name, so == against them is valid.
     */
    public static final Name HTML = get(Namespace.XHTML, "html");
    public static final Name SCRIPT = get(Namespace.XHTML, "script");
    public static final Name STYLE = get(Namespace.XHTML, "style");

    public static final Name MATH = get(Namespace.MATHML, "math");

    /**
     * Unlike XML_ID and XML_LANG, these are in no namespace.
     */
    public static final Name ID = get("id");
    public static final Name LANG = get("lang");

    public static final Name XI_INCLUDE = get(Namespace.XI, "include");
    public static final Name XI_FALLBACK = get(Namespace.XI, "fallback");

    public static final Name XML_BASE = get(Namespace.XML, "base");
    public static final Name XML_ID = get(Namespace.XML, "id");
    public static final Name XML_LANG = get(Namespace.XML, "lang");
    public static final Name XML_SPACE = get(Namespace.XML, "space");

    public static final Name XSI_TYPE = get(Namespace.XSI, "type");
    public static final Name XSI_NIL = get(Namespace.XSI, "nil");
    public static final Name XSI_SCHEMA_LOCATION =
        get(Namespace.XSI, "schemaLocation");
    public static final Name XSI_NO_NAMESPACE_SCHEMA_LOCATION =
        get(Namespace.XSI, "noNamespaceSchemaLocation");

    //=======================================================================
    /** The namespace of this name. {@link Namespace#NONE} if none. */
    public final Namespace namespace;

    /** The local part of this name. */
    public final String localPart;

    //=======================================================================
    // Only called by Namespace.getName.
    Name(Namespace namespace, String localPart)
    {
        this.namespace = namespace;
        this.localPart = localPart;
    }

    /**
     * Returns the unique name having specified namespace and local part.
     */
    public static Name get(Namespace namespace, String localPart)
    {
        return namespace.getName(localPart);
    }

    /**
     * Returns the unique name having specified local part and no namespace.
     */
    public static Name get(String localPart)
    {
        return Namespace.NONE.getName(localPart);
    }

    /**
     * Returns the unique name having specified namespace URI and local part.
     */
    public static Name get(String uri, String localPart)
    {
        return Namespace.get(uri).getName(localPart);
    }

    /**
     * Replaces a deserialized copy with the interned instance, so == comparisons still hold after
     * deserialization.
     */
    private Object readResolve()
        throws ObjectStreamException
    {
        return get(namespace, localPart);
    }

    //=======================================================================
    /**
     * Parses a qualified name such as "prefix:local" or "local".
     *
     * @param qname the qualified name to be parsed.
     * @param attrLike if {@code true}, an unprefixed name is in no
     * namespace (as for attributes and in XPath); if {@code false}, it is
     * in the default namespace, that is, the namespace of the empty prefix.
     * @param prefixToNamespace converts prefixes to namespaces.
     * May be {@code null}, in which case only the "xml" prefix is known.
     * @return the name or {@code null} if {@code qname} is not a qualified
     * name or if its prefix cannot be converted.
     */
    public static Name parse(String qname, boolean attrLike,
                             PrefixToNamespace prefixToNamespace)
    {
        int colon = qname.indexOf(':');

        if (colon < 0)
        {
            if (!XMLText.isNCName(qname))
                return null;

            // Only element-like names take the default namespace. Example: with "" mapped to X,
            // "p" gives {X}p when attrLike is false and plain p when it is true.
            Namespace ns = null;
            if (!attrLike && prefixToNamespace != null)
                ns = prefixToNamespace.prefixToNamespace("");

            return get((ns == null)? Namespace.NONE : ns, qname);
        }

        // The split is at the first colon. "a:b:c" gives the local part "b:c", which is not an
        // NCName, so the result is null.
        String prefix = qname.substring(0, colon);
        String localPart = qname.substring(colon + 1);
        if (!XMLText.isNCName(prefix) || !XMLText.isNCName(localPart))
            return null;

        Namespace ns = null;
        if (prefixToNamespace != null)
            ns = prefixToNamespace.prefixToNamespace(prefix);
        // "xml" is bound even without a converter. A converter that maps "xml" elsewhere takes
        // precedence.
        if (ns == null)
        {
            if (!"xml".equals(prefix))
                return null;
            ns = Namespace.XML;
        }

        return get(ns, localPart);
    }

    /**
     * Formats this name as a qualified name.
     *
     * @param attrLike if {@code true}, the default namespace (empty prefix)
     * is never used, as for attributes and in XPath.
     * @param namespaceToPrefixes converts namespaces to prefixes.
     * May be {@code null}.
     * @return "prefix:local" or "local". When no prefix is found for the
     * namespace, the {@linkplain #toString() "{uri}local"} form.
     */
    public String format(boolean attrLike,
                         NamespaceToPrefixes namespaceToPrefixes)
    {
        if (namespace == Namespace.NONE)
            return localPart;

        String[] prefixes = null;
        if (namespaceToPrefixes != null)
            prefixes = namespaceToPrefixes.namespaceToPrefixes(namespace);

        if (prefixes != null)
        {
            // The first usable prefix wins.
            for (String prefix : prefixes)
            {
                if (prefix.length() > 0)
                    return prefix + ":" + localPart;
                if (!attrLike)
                    return localPart;
            }
        }

        // The XML namespace never needs a declaration, so it gets its fixed prefix when no mapping
        // applies.
        if (namespace == Namespace.XML)
            return "xml:" + localPart;

        // This "{uri}local" fallback is not a valid qualified name, so Name.parse cannot read it
        // back.
        return toString();
    }

    /**
     * Inverse of {@link #toString()}: parses "{uri}local" or "local".
     *
     * @return the name or {@code null} if {@code s} cannot be parsed.
     */
    public static Name fromString(String s)
    {
        String uri = "";
        String localPart = s;

        if (s.startsWith("{"))
        {
            // Example: "{urn:x}a" gives the URI "urn:x" and the local part "a". An opening brace
            // without a closing one yields null.
            int end = s.indexOf('}');
            if (end < 0)
                return null;
            uri = s.substring(1, end);
            localPart = s.substring(end + 1);
        }

        // Only the local part is validated; any text between the braces is accepted as the URI.
        if (!XMLText.isNCName(localPart))
            return null;

        return get(uri, localPart);
    }

    //=======================================================================
    /**
     * Returns "{uri}local", or just "local" when this name has no namespace.
     */
    public String toString()
    {
        if (namespace == Namespace.NONE)
            return localPart;

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        sb.append(namespace.uri);
        sb.append('}');
        sb.append(localPart);
        return sb.toString();
    }

    //=======================================================================
    // Comparable
    //=======================================================================

    /**
     * Orders names by namespace URI, then by local part.
     */
    public int compareTo(Name other)
    {
        // Interning makes identity enough to detect equal namespaces. Within the same namespace,
        // local parts are ordered by String.compareTo, that is, by UTF-16 code unit.
        if (namespace != other.namespace)
            return namespace.compareTo(other.namespace);
        return localPart.compareTo(other.localPart);
    }
}

// end of Name.java
