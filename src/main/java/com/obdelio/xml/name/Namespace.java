package com.obdelio.xml.name;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A namespace, identified by its URI.
 *
 * <p>Namespaces are <em>interned</em>: there is only one instance per URI,
 * so namespaces are compared using {@code ==}. Use {@link #get} to obtain
 * them.
 */
public final class Namespace implements Serializable, Comparable<Namespace>
{
    // URI => Namespace. Declared before the constants which are added to it.
    private static final ConcurrentHashMap<String,Namespace> table =
        new ConcurrentHashMap<>();

    //=======================================================================
    /** No namespace. Its URI is the empty string. */
    public static final Namespace NONE = get("");

    /** The namespace of xml:lang, xml:space, xml:base and xml:id. */
    public static final Namespace XML =
        get("http://www.w3.org/XML/1998/namespace");

    public static final Namespace XHTML = get("http://www.w3.org/1999/xhtml");

    /** W3C XML Schema. */
    public static final Namespace XSD = get("http://www.w3.org/2001/XMLSchema");

    /** W3C XML Schema instance (xsi:type, xsi:nil, etc). */
    public static final Namespace XSI =
        get("http://www.w3.org/2001/XMLSchema-instance");

    /** RELAX NG. */
    public static final Namespace RNG = get("http://relaxng.org/ns/structure/1.0");

    public static final Namespace MATHML = get("http://www.w3.org/1998/Math/MathML");

    public static final Namespace SVG = get("http://www.w3.org/2000/svg");

    /** XInclude. */
    public static final Namespace XI = get("http://www.w3.org/2001/XInclude");

    /** The namespace of XInclude 1.1 local attributes. */
    public static final Namespace XI_LOCAL_ATTRIBUTES =
        get("http://www.w3.org/2001/XInclude/local-attributes");

    /** DocBook transclusion. */
    public static final Namespace DOCBOOK_TRANSCLUSION =
        get("http://docbook.org/ns/transclusion");

    /**
     * Stands for any namespace (a wildcard). Its URI cannot be the URI of
     * a real namespace.
     */
    public static final Namespace ANY_NAMESPACE = get("##any");

    //=======================================================================
    /** The URI of this namespace. */
    public final String uri;

    // localPart => Name. The names of this namespace.
    private transient ConcurrentHashMap<String,Name> names =
        new ConcurrentHashMap<>();

    //=======================================================================
    private Namespace(String uri)
    {
        this.uri = uri;
    }

    /**
     * Returns the unique namespace having specified URI.
     */
    public static Namespace get(String uri)
    {
        // The lock-free lookup serves the usual case where the URI is already interned.
        // computeIfAbsent makes only one instance per URI even when threads race, which is what
        // makes comparing with == valid.
        Namespace ns = table.get(uri);
        if (ns == null)
            ns = table.computeIfAbsent(uri, Namespace::new);
        return ns;
    }

    // Interns the names of this namespace. See Name.get.
    Name getName(String localPart)
    {
        // Same two-step interning as get: a plain lookup first, then computeIfAbsent, so each
        // local part maps to exactly one Name.
        Name name = names.get(localPart);
        if (name == null)
            name = names.computeIfAbsent(localPart, (s) -> new Name(this, s));
        return name;
    }

    /**
     * Deserialization builds a new instance, which would break == comparisons. Returning the
     * interned one replaces it. The replaced copy has a null names map, because field initializers
     * of transient fields do not run on deserialization, and it is never used.
     */
    private Object readResolve()
        throws ObjectStreamException
    {
        return get(uri);
    }

    //=======================================================================
    /**
     * Returns the prefix commonly used for this namespace, for example
     * "xs" for {@link #XSD}, or {@code null} if there is none.
     */
    public String getUsualPrefix()
    {
        // Identity tests are enough because every namespace is interned. Any other URI, including
        // NONE and ANY_NAMESPACE, has no usual prefix.
        if (this == XML)
            return "xml";
        if (this == XHTML)
            return "html";
        if (this == XSD)
            return "xs";
        if (this == XSI)
            return "xsi";
        if (this == RNG)
            return "rng";
        if (this == MATHML)
            return "mml";
        if (this == SVG)
            return "svg";
        if (this == XI)
            return "xi";
        if (this == XI_LOCAL_ATTRIBUTES)
            return "xila";
        if (this == DOCBOOK_TRANSCLUSION)
            return "trans";
        return null;
    }

    //=======================================================================
    public int compareTo(Namespace other)
    {
        // Orders by URI string, so NONE, whose URI is "", comes first. Since there is one instance
        // per URI, 0 is returned only for the same instance.
        return uri.compareTo(other.uri);
    }

    /** Returns the URI of this namespace. */
    public String toString()
    {
        return uri;
    }
}

// end of Namespace.java
