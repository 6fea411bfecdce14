package com.obdelio.xml.name;

import com.obdelio.util.XMLText;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Prefix preferences used to generate <em>&quot;pretty&quot;</em> XML
 * documents.
 */
public final class PrefixPreferences implements NamespacePrefixMap
{
    /** Shared prefix preferences. */
    public static final PrefixPreferences INSTANCE = new PrefixPreferences();

    //=======================================================================
    // prefix => namespace
    private HashMap<String,Namespace> prefixTONS = new HashMap<>();

    // namespace => prefix
    private IdentityHashMap<Namespace,String> nsToPrefix =
        new IdentityHashMap<>();

    /**
     * Either null or a namespace also held in nsToPrefix. setDefaultNamespace checks this, and
     * both remove methods clear it when its namespace goes.
     */
    private Namespace defaultNamespace = null; // See setDefaultNamespace()

    //=======================================================================
    /**
     * Constructor.
     */
    public PrefixPreferences()
    {
        this(null, false);
    }

    /**
     * Constructor.
     *
     * @param preferences list of &lt;xmlns:prefix="namespace"&gt;
     * @param setDefaultNamespace &lt;xmlns="namespace"&gt;
     */
    public PrefixPreferences(PrefixEntry[] preferences,
                             boolean setDefaultNamespace)
    {
        if (preferences != null)
            add(preferences, setDefaultNamespace);
    }

    /** Copy <b>this</b> preferences. */
    public PrefixPreferences copy()
    {
        PrefixPreferences pp = new PrefixPreferences();

        // The maps are cloned so that edits to the copy leave this instance alone. Namespace
        // objects are shared.
        pp.prefixTONS = (HashMap<String,Namespace>) prefixTONS.clone();
        pp.nsToPrefix = (IdentityHashMap<Namespace,String>) nsToPrefix.clone();
        pp.defaultNamespace = defaultNamespace;

        return pp;
    }

    //=======================================================================
    /**
     * Add prefix preferences from an array of PrefixEntry's.
     *
     * @param setDefaultNamespace &lt;xmlns="namespace"&gt;
     */
    public void add(PrefixEntry[] preferences,
                    boolean setDefaultNamespace)
    {
        // Non-empty prefixes have precedence.
        for (PrefixEntry pe : preferences)
        {
            // This runs first so that non-empty prefixes claim their names before an empty-prefix
            // entry gets a generated prefix that could take one of them.
            if (pe.prefix.length() > 0)
                add(pe.namespace, pe.prefix);
        }

        // Empty prefix.
        for (PrefixEntry pe : preferences)
        {
            // An empty prefix is passed as null, so the namespace gets its usual prefix or "ns".
            // Because add also returns an existing prefix, an already bound namespace can still
            // become the default. The first qualifying entry wins.
            if (pe.prefix.length() == 0 &&
                add(pe.namespace, null) != null)
            {
                if (setDefaultNamespace &&
                    defaultNamespace == null)
                    defaultNamespace = pe.namespace;
            }
        }
    }

    /**
     * Add a prefix preference.
     * Namespaces {@link Namespace#NONE}, {@link Namespace#XML} and
     * {@link Namespace#ANY_NAMESPACE} have no associated prefix.
     *
     * <p>When namespace already exists: <b>this</b> prefix is unchanged, and
     * its existing <em>non-empty prefix</em> is returned. When prefix
     * already exists for another namespace, {@code prefix} is adjusted,
     * {@code &lt;prefix&gt;<em>n</em>}.</p>
     *
     * @return prefix actually added.
     */
    public String add(Namespace namespace, String prefix)
    {
        // A namespace keeps its first prefix, and a different requested one is ignored.
        String oldPrefix = nsToPrefix.get(namespace);
        if (oldPrefix != null)
        {
            // namespace already exists.
            return oldPrefix;
        }

        if (namespace == Namespace.NONE ||
            namespace == Namespace.XML ||
            namespace == Namespace.ANY_NAMESPACE)
            return null;

        if (prefix == null)
        {
            prefix = namespace.getUsualPrefix();

            if (prefix == null)
                prefix = "ns";
        }
        else if (!XMLText.isNCName(prefix) ||
                 prefix.regionMatches(true, 0, "xml", 0, 3))
        {
            return null;
        }

        String actualPrefix;

        // On a clash, the suffix is one more than the largest integer suffix among prefixes
        // starting with prefix, and at least 2. For example, "ns" alone gives "ns2", and with
        // "ns2" and "ns5" present it gives "ns6". Non-numeric suffixes are ignored.
        if (prefixTONS.get(prefix) == null)
        {
            actualPrefix = prefix;
        }
        else
        {
            int prefixLen = prefix.length();
            int lastIndex = -1;

            for (String p : nsToPrefix.values())
            {
                if (p.indexOf(prefix) == 0 &&
                    p.length() != prefixLen)
                {
                    int i = -1;

                    try
                    {
                        i = Integer.parseInt(p.substring(prefixLen));
                    }
                    catch (NumberFormatException ignored) {}

                    if (i > lastIndex)
                        lastIndex = i;
                }
            }

            if (lastIndex < 1)
                lastIndex = 1;

            actualPrefix = prefix + Integer.toString(lastIndex + 1);
        }

        nsToPrefix.put(namespace, actualPrefix);
        prefixTONS.put(actualPrefix, namespace);

        return actualPrefix;
    }

    //=======================================================================
    /** Remove the prefix preference having {@code prefix}. */
    public Namespace remove(String prefix)
    {
        Namespace ns = prefixTONS.remove(prefix);

        if (ns != null)
        {
            nsToPrefix.remove(ns);

            if (ns == defaultNamespace)
                defaultNamespace = null;
        }

        return ns;
    }

    /** Remove the prefix preference having {@code namespace}. */
    public String remove(Namespace ns)
    {
        String prefix = nsToPrefix.remove(ns);

        if (prefix != null)
        {
            prefixTONS.remove(prefix);

            if (ns == defaultNamespace)
                defaultNamespace = null;
        }

        return prefix;
    }

    public void clear()
    {
        prefixTONS.clear();
        nsToPrefix.clear();
        defaultNamespace = null;
    }

    public Namespace get(String prefix)
    {
        return prefixTONS.get(prefix);
    }

    public String get(Namespace ns)
    {
        return nsToPrefix.get(ns);
    }

    public int size()
    {
        return nsToPrefix.size();
    }

    //=======================================================================
    /**
     * Retrieve currently defined prefix preferences.
     * Preferences having an empty prefix are not included.
     * Use {@link #getDefaultNamespace} to retrieve the {@code namespace}
     * bound to the empty prefix by {@code this}.
     *
     * @return a newly created list of currently defined prefix
     * preferences with no default namespace.
     */
    public PrefixEntry[] getAll()
    {
        // Empty-prefix entries are stored under a generated prefix, so the default namespace
        // appears here under that prefix. The order is unspecified.
        PrefixEntry[] entries = new PrefixEntry[nsToPrefix.size()];
        int i = 0;

        for (Map.Entry<Namespace,String> e : nsToPrefix.entrySet())
            entries[i++] = new PrefixEntry(e.getValue(), e.getKey());

        return entries;
    }

    //=======================================================================
    /**
     * Bind specified {@code namespace} to the empty prefix.
     * Bindings like {@code &lt;xmlns:prefix="<em>namespace</em>"&gt;} come
     * in addition to this one.
     *
     * @return {@code false} when {@code namespace} is not {@code null}
     * and is not a namespace previously added by
     * {@link #add(Namespace,String)}.
     */
    public boolean setDefaultNamespace(Namespace namespace)
    {
        // Null is accepted and clears the default.
        if (namespace != null &&
            // nsToPrefix does not contain the "special" namespaces.
            nsToPrefix.get(namespace) == null)
            return false;

        this.defaultNamespace = namespace;

        return true;
    }

    /**
     * Default namespace previously set by {@link #setDefaultNamespace}
     * or by {@link #add(PrefixEntry[],boolean)}.
     */
    public Namespace getDefaultNamespace()
    {
        return defaultNamespace;
    }

    //=======================================================================
    /**
     * Textual representation of <b>this</b> prefix preferences.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        Namespace ns = getDefaultNamespace();

        if (ns != null)
        {
            sb.append("xmlns=");
            XMLText.quoteXML(ns.uri, sb);
            sb.append('\n');
        }

        PrefixEntry[] entries = getAll();

        if (entries.length > 1)
            Arrays.sort(entries);

        for (PrefixEntry pe : entries)
        {
            sb.append("xmlns:");
            sb.append(pe.prefix);
            sb.append('=');
            XMLText.quoteXML(pe.namespace.uri, sb);
            sb.append('\n');
        }

        return sb.toString();
    }

    //=======================================================================
    // NamespacePrefixMap
    //=======================================================================

    /**
     * Convert {@code prefix} to a matching namespace, if one exists.
     *
     * @param prefix must not be {@code null}.
     * @return a namespace, or {@code null} when {@code prefix}
     * cannot be converted.
     */
    public Namespace prefixToNamespace(String prefix)
    {
        // The empty prefix gives the default namespace only when one is set. NONE is never
        // returned, unlike in PrefixEntries.
        if (prefix.length() == 0 && defaultNamespace != null)
            return defaultNamespace;

        Namespace ns = prefixTONS.get(prefix);

        if (ns == null && "xml".equals(prefix))
            return Namespace.XML;

        return ns;
    }

    /**
     * Convert {@code namespace} to an array of matching prefixes, if any.
     *
     * @param namespace must not be {@code null}.
     */
    public String[] namespaceToPrefixes(Namespace namespace)
    {
        String p = nsToPrefix.get(namespace);

        if (p == null)
            return namespace == Namespace.XML? XML_PREFIXES : null;

        // For the default namespace, the empty prefix is listed first.
        if (namespace == defaultNamespace)
            return new String[]{"", p};
        else
            return new String[]{p};
    }

    //=======================================================================

    // Merge two lists of prefix preferences.
    // Precedence is to a.
    public static PrefixEntry[] merge(PrefixEntry[] a, PrefixEntry[] b)
    {
        if (a == null || a.length == 0)
            return b;

        if (b == null || b.length == 0)
            return a;

        // Entries of a go in first and keep their prefixes. An entry of b whose namespace is
        // already bound is dropped, and one whose prefix is taken gets a numeric suffix. If either
        // input is null or empty, the other is returned as is.
        PrefixPreferences pp = new PrefixPreferences();

        for (PrefixEntry pe : a)
            pp.add(pe.namespace, pe.prefix);

        for (PrefixEntry pe : b)
            pp.add(pe.namespace, pe.prefix);

        return pp.getAll();
    }
}

// end of PrefixPreferences.java
