package com.obdelio.xml.save;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

// Computes qualified names and the xmlns declarations needed by each frame
// of a document being written.

public final class QNameHelper
{
    /**
     * Pairs a namespace with its prefix. Equality and hash use only the namespace's identity, so a
     * probe holding just a namespace finds the entry whatever its prefix.
     */
    private static final class NamespaceEntry
    {
        public Namespace namespace;
        public String prefix;

        public NamespaceEntry(Namespace namespace, String prefix)
        {
            this.namespace = namespace;
            this.prefix = prefix;
        }

        public boolean equals(Object other)
        {
            if (other != null && other instanceof NamespaceEntry) {
                return (namespace == ((NamespaceEntry) other).namespace);
            } else {
                return false;
            }
        }

        public int hashCode()
        {
            return System.identityHashCode(namespace);
        }
    }

    private boolean predeclarePrefixPrefs;
    private boolean favorInteroperability;

    // Privately managed.
    private PrefixEntry prefixPreferences[];

    /**
     * Prefix chosen for each namespace, kept for the whole document so a namespace declared again
     * in another subtree gets the same prefix.
     */
    private HashMap<NamespaceEntry,NamespaceEntry> namespacePrefixes;
    /**
     * Every prefix already handed out, so that no two namespaces ever share one.
     */
    private HashMap<String,Namespace> prefixesInUse;

    // Privately managed.
    private Namespace defaultNS;

    // Stack for default namespace
    private Namespace emptyPrefixNSStack[];
    private int emptyPrefixNSStackSize;

    // Stack for namespace prefixes.
    // Top is marked by a 'null' NamespaceEntry. 
    private NamespaceEntry inScopeStack[];
    /**
     * Entries pushed after the last null belong to the innermost frame. inScopeSet holds the
     * non-null entries of this stack plus the xml entry.
     */
    private int inScopeStackSize;
    private HashMap<NamespaceEntry,NamespaceEntry> inScopeSet;

    /**
     * Lookup key mutated before each get, so one instance must not serve several threads at once.
     */
    private NamespaceEntry probe;

    private ArrayList<String> xmlnsDeclList;
    
    public QNameHelper()
    {
	predeclarePrefixPrefs = false;
	favorInteroperability = false;

	prefixPreferences = null;

	namespacePrefixes = new HashMap<NamespaceEntry,NamespaceEntry>();
	prefixesInUse = new HashMap<String,Namespace>();
	defaultNS = Namespace.NONE;

	// Stack for default namespace.
	emptyPrefixNSStack = new Namespace[10];
	emptyPrefixNSStackSize = 0;

	// It's really impossible to compute inScopeStack's initial size.
	inScopeStack = new NamespaceEntry[10];
	inScopeStackSize = 0;
	
	inScopeSet = new HashMap<NamespaceEntry,NamespaceEntry>();
	probe = new NamespaceEntry(null, null);

	// Contains the 'xml' NS entry. do not use reset() here.
	NamespaceEntry entry = new NamespaceEntry(Namespace.XML, "xml");
	// The xml namespace is always in scope with prefix "xml" but never on the stack, so it is
	// never listed as a declaration.
	inScopeSet.put(entry, entry);

	xmlnsDeclList = new ArrayList<String>();
    }

    // ------------------------------------------------------------------
    // Setting properties
    // ------------------------------------------------------------------

    public void setPredeclarePrefixPreferences(boolean flag)
    {
	predeclarePrefixPrefs = flag;
    }

    public boolean getPredeclarePrefixPreferences()
    {
	return predeclarePrefixPrefs;
    }

    // ---

    public void setPrefixPreferences(PrefixEntry prefixPrefs[])
    {
	// Stays null unless an entry with an empty prefix is kept; the last such entry wins.
	defaultNS = null;

	if (prefixPrefs != null) {
	    HashMap<PrefixEntry,PrefixEntry> hash =
		new HashMap<PrefixEntry,PrefixEntry>();

	    for (PrefixEntry entry : prefixPrefs) {
		if (entry.namespace == Namespace.NONE ||
		    entry.namespace == Namespace.XML) {
		    // Discard these.
		    continue;
		}

		int prefixLen = entry.prefix.length();
		if (prefixLen > 0) {
		    // regionMatches with ignoreCase drops any prefix starting with "xml" in any case, e.g.
		    // "XmlFoo".
		    if (!XMLText.isNCName(entry.prefix) ||
			entry.prefix.regionMatches(true, 0, "xml", 0, 3)) {
			// Discard entries with illegal prefixes (including
			// the "xml" prefix).
			continue;
		    }
		} else {
		    // Becomes the default namespace; not kept as a prefix.
		    defaultNS = entry.namespace;
		    continue;
		}

		hash.put(entry, entry);
	    }

	    // Holds only the kept entries and may be empty.
	    prefixPrefs = new PrefixEntry[hash.size()];
	    hash.values().toArray(prefixPrefs);

	    if (prefixPrefs.length > 1) {
		Arrays.sort(prefixPrefs);
	    }
	}

	if (defaultNS == null) {
	    defaultNS = Namespace.NONE;
	}

	prefixPreferences = prefixPrefs;
    }

    public PrefixEntry[] getPrefixPreferences()
    {
	return prefixPreferences;
    }

    public void setFavorInteroperability(boolean flag)
    {
	favorInteroperability = flag;
    }

    public boolean getFavorInteroperability()
    {
	return favorInteroperability;
    }

    /**
     * Prefix preferences and favorInteroperability survive a reset; predeclaration is turned off
     * again.
     */
    public void reset()
    {
	predeclarePrefixPrefs = false;

	namespacePrefixes.clear();
	prefixesInUse.clear();

	emptyPrefixNSStackSize = 0;

	inScopeStackSize = 0;
	inScopeSet.clear();
	
	// Contains the 'xml' NS entry. So do not call clear() after (see the
	// constructor above).
	NamespaceEntry entry = new NamespaceEntry(Namespace.XML, "xml");
	inScopeSet.put(entry, entry);

	xmlnsDeclList.clear();
    }

    // ------------------------------------------------------------------
    // Write
    // ------------------------------------------------------------------

    public void pushFrame()
    {
	// Each frame starts with the enclosing frame's default namespace, so listFrame emits no xmlns
	// unless toQName changes it.
	dupEmptyPrefixNS();
	// Marker for the end of this frame.
	pushNamespace(null);

	// A size of 1 means only this frame's marker is on the stack, so preferences are applied at
	// the root frame only.
	if (inScopeStackSize == 1 && prefixPreferences != null) {
	    // Predeclared preferences are pushed into the root frame and listed there; otherwise they
	    // only reserve prefixes for declarePrefix.
	    if (predeclarePrefixPrefs) {
		usePrefixPreferences(true);
		setEmptyPrefixNS(defaultNS);
	    } else {
		usePrefixPreferences(false);
	    }
	}		
    }

    /**
     * Call after pushFrame and before listFrame for the same element, since any new declaration is
     * pushed into the current frame.
     */
    public String toQName(Name name, boolean forAttribute)
    {
	Namespace namespace = name.namespace;
	String localPart = name.localPart;
	NamespaceEntry inScope = null;

	// Attributes in a namespace always get a prefix: an unprefixed attribute is in no namespace,
	// whatever the default namespace.
	if (forAttribute) {
	    if (namespace == Namespace.NONE) {
		// 'localPart' could not contain ':'.
		return localPart;
	    }

	    probe.namespace = namespace;
	    inScope = inScopeSet.get(probe);

	    if (inScope == null) {
		inScope = declarePrefix(namespace);
		pushNamespace(inScope);
	    }

	    return qName(inScope.prefix, localPart);
	} else {
	    // Makes this frame emit an xmlns declaration when an enclosing frame set a default
	    // namespace.
	    if (namespace == Namespace.NONE) {
		setEmptyPrefixNS(Namespace.NONE);

		// 'localPart' could not contain ':'.
		return localPart;
	    }
	    
	    if (namespace == defaultNS) {
		// Can't use an empty prefix here cause something like:
		// <a xmlns:b="http://example.org" xmlns:f="http://foo.example">
		//    <f:a xmlns:b="" b:b="1">
		//       <b />
		//    </f:a>
		// </a>
		// cannot be written as
		// <a xmlns:b="http://example.org" xmlns="http://foo.example">
		//    <a xmlns:b="" b:b"1">
		//       <b />
		//    </a>
		// </a>
		//
		// In the former, <f:a> is qualified by prefix 'f', <b> is
		// qualified by prefix 'b'  and <a xmlns:b="">  is *not
		// qualified*. 

		setEmptyPrefixNS(defaultNS);

		// 'localPart' could not contain ':'.
		return localPart;
	    }

	    // MathML and SVG elements are written unprefixed, with their namespace as the default.
	    if (favorInteroperability) {
		if (namespace == Namespace.MATHML) {
		    setEmptyPrefixNS(Namespace.MATHML);

		    // 'localPart' could not contain ':'.
		    return localPart;

		} else if (namespace == Namespace.SVG) {
		    setEmptyPrefixNS(Namespace.SVG);

		    // 'localPart' could not contain ':'.
		    return localPart;
		}
	    }

	    // A namespace already declared by this or an enclosing frame reuses that prefix with no
	    // new declaration.
	    probe.namespace = namespace;
	    inScope = inScopeSet.get(probe);

	    if (inScope == null) {
		inScope = declarePrefix(namespace);
		pushNamespace(inScope);
	    }

	    return qName(inScope.prefix, localPart);
	}
    }

    // Returns a list of pairs made up of an xmlns attribute name ("xmlns"
    // or "xmlns:prefix") and a namespace URI.

    public List<String> listFrame()
    {
	// The returned list is this shared one, overwritten by the next call and by reset.
	xmlnsDeclList.clear();

	Namespace next;
	if (emptyPrefixNSStackSize >= 2) {
	    next = emptyPrefixNSStack[emptyPrefixNSStackSize - 2];
	} else {
	    // No enclosing frame.
	    next = Namespace.NONE;
	}

	// Requires at least one pushed frame.
	Namespace current = emptyPrefixNSStack[emptyPrefixNSStackSize - 1];
	if (current !=  next) {

	    xmlnsDeclList.add("xmlns");
	    xmlnsDeclList.add(current.uri);
	}

	int stackTop = inScopeStackSize - 1;
	NamespaceEntry inScope;

	// Walks down to this frame's marker, so declarations come out in reverse order of pushing.
	while ((inScope = inScopeStack[stackTop]) != null) {

	    xmlnsDeclList.add("xmlns:" + inScope.prefix);
	    xmlnsDeclList.add(inScope.namespace.uri);

	    --stackTop;
	}
	
	return xmlnsDeclList;
    }

    /**
     * Must match a pushFrame. Removes this frame's declarations from scope, so later siblings
     * declare them again.
     */
    public void popFrame()
    {
	--emptyPrefixNSStackSize;

	int stackTop = inScopeStackSize - 1;
	NamespaceEntry inScope;

	while ((inScope = inScopeStack[stackTop]) != null) {
		inScopeSet.remove(inScope);

	    --stackTop;
	}

	// stackTop now indexes the marker, so this drops the marker too.
	inScopeStackSize = stackTop;
    } 

    // ------------------------------- ----------------------------------
    // Internals
    // ------------------------------------------------------------------

    private void dupEmptyPrefixNS()
    {
	// Grows by doubling, to at least 10 slots.
	if (emptyPrefixNSStackSize >= emptyPrefixNSStack.length) {
	    // Grow the stack.
	    Namespace tmp[] = new Namespace[
		Math.max(10, 2* emptyPrefixNSStack.length)];
	    System.arraycopy(emptyPrefixNSStack, 0, 
		tmp, 0, emptyPrefixNSStack.length);
	    emptyPrefixNSStack = tmp;
	}

	Namespace copy;
	if (emptyPrefixNSStackSize > 0) {
	    copy = emptyPrefixNSStack[emptyPrefixNSStackSize - 1];
	} else {
	    // First frame.
	    copy = Namespace.NONE;
	}

	emptyPrefixNSStack[emptyPrefixNSStackSize++] = copy;
    }

    private void pushNamespace(NamespaceEntry ns)
    {
	if (inScopeStackSize >= inScopeStack.length) {
	    // Grow the stack.
	    NamespaceEntry tmp[] = new NamespaceEntry[
		Math.max(10, 2* inScopeStack.length)];
	    System.arraycopy(inScopeStack, 0, 
		tmp, 0, inScopeStack.length);
	    inScopeStack = tmp;
	}

	inScopeStack[inScopeStackSize++] = ns;
	// Can set this object with a null ns.
	if (ns != null) {
	    inScopeSet.put(ns, ns);
	}
    }

    private void usePrefixPreferences(boolean inScope)
    {
	for (PrefixEntry entry : prefixPreferences) {
	    prefixesInUse.put(entry.prefix, entry.namespace);

	    NamespaceEntry namespaceEntry =
		new NamespaceEntry(entry.namespace, entry.prefix);
	    namespacePrefixes.put(namespaceEntry, namespaceEntry);

	    if (inScope) {
		pushNamespace(namespaceEntry);
	    }
	}
    }

    private void setEmptyPrefixNS(Namespace namespace)
    {
	emptyPrefixNSStack[emptyPrefixNSStackSize - 1] = namespace;
    }

    /**
     * Returns the document-wide entry for the namespace, creating it on first use. Does not put it
     * in scope.
     */
    private NamespaceEntry declarePrefix(Namespace namespace)
    {
	probe.namespace = namespace;
	NamespaceEntry namespaceEntry = 
	    namespacePrefixes.get(probe);

	if (namespaceEntry == null) {
	    String prefix = namespace.getUsualPrefix();
	    if (prefix == null) {
		prefix = "ns";
	    }

	    // A collision skips plain "ns" and tries "ns2", "ns3", and so on; with "ns2" already taken
	    // the result is "ns3".
	    if (prefixesInUse.containsKey(prefix)) {
		int n = 2;

		do {
		    prefix = "ns" + n++;
		} while (prefixesInUse.containsKey(prefix));
	    }

	    prefixesInUse.put(prefix, namespace);

	    namespaceEntry = new NamespaceEntry(namespace, prefix);
	    namespacePrefixes.put(namespaceEntry, namespaceEntry);
	}

	return namespaceEntry;
    }

    /**
     * Prefix "p" and local name "a" give "p:a".
     */
    static private final String qName(String prefix, String localName)
    {
	StringBuilder buffer = new StringBuilder(prefix);

	buffer.append(':');
	buffer.append(localName);

	return buffer.toString();
    }
}
