package com.obdelio.xml.xpath;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.load.DocumentManager;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.IdEntry;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The default evaluation context: IDs found with the help of the document
 * type of each document, documents loaded by <code>document()</code>
 * through a {@link DocumentManager}, and global variables.
 * <p>
 * The IDs of a document are collected the first time they are needed;
 * later changes to the document are not seen.
 */
public class ExprContextImpl extends OutermostExprContext
{
    /**
     * Never null after construction: a null argument is replaced by the global cache.
     */
    protected DocumentManager documentManager;

    private HashMap<Name,Variant> globalVariables =
        new HashMap<Name,Variant>();

    /**
     * Keyed by identity, so two equal documents keep separate maps. Entries are never removed
     * while this context exists.
     */
    private IdentityHashMap<Document,Map<String,IdEntry>> idMaps =
        new IdentityHashMap<Document,Map<String,IdEntry>>();

    /**
     * Loads documents through the global {@link DocumentCache}.
     */
    public ExprContextImpl()
    {
        this(null);
    }

    /**
     * @param documentManager loads the documents of <code>document()</code>;
     * <code>null</code> means the global {@link DocumentCache}
     */
    public ExprContextImpl(DocumentManager documentManager)
    {
        if (documentManager == null) {
            documentManager = DocumentCache.getCache();
        }
        this.documentManager = documentManager;
    }

    // -----------------------------------------------------------------------
    // Variables
    // -----------------------------------------------------------------------

    /**
     * Binds a global variable; a <code>null</code> value unbinds it.
     *
     * @return the previous value, <code>null</code> if none
     */
    public Variant setGlobalVariable(Name name, Variant value)
    {
        if (value == null) {
            // Removal also returns the previous value, so both branches return the same thing.
            return globalVariables.remove(name);
        } else {
            return globalVariables.put(name, value);
        }
    }

    /**
     * @return <code>null</code> if the variable is not defined
     */
    public Variant getGlobalVariable(Name name, XNode node)
        throws EvalException
    {
        // The node is not used here.
        return globalVariables.get(name);
    }

    /**
     * Only global variables exist in this context, and an undefined name gives null.
     */
    public Variant getVariableValue(Name name, XNode node)
        throws EvalException
    {
        return getGlobalVariable(name, node);
    }

    // -----------------------------------------------------------------------
    // IDs
    // -----------------------------------------------------------------------

    public XNode findElementWithId(XNode node, String id)
        throws EvalException
    {
        IdEntry entry = getIdMap(node).get(id);
        // Only the first element of the entry is used, even when several share the ID.
        return (entry == null) ? null : entry.elements[0];
    }

    public boolean isElementWithId(XNode node, String id)
        throws EvalException
    {
        IdEntry entry = getIdMap(node).get(id);
        // Compared by identity, so only the element findElementWithId would return counts.
        return (entry != null && entry.elements[0] == node);
    }

    /**
     * Returns the IDs of the document of specified node. The map is
     * computed once per document.
     */
    protected Map<String,IdEntry> getIdMap(XNode node)
    {
        Document doc = (Document) node.document();
        if (doc == null) {
            // A node outside any document has no IDs; a new empty map is returned and not cached.
            return new HashMap<String,IdEntry>();
        }

        Map<String,IdEntry> idMap = idMaps.get(doc);
        if (idMap == null) {
            idMap = doGetIdMap(doc);
            idMaps.put(doc, idMap);
        }
        return idMap;
    }

    /**
     * Collects the IDs of specified document, using its document type if
     * it has one (otherwise only <code>xml:id</code> attributes are IDs).
     */
    protected static Map<String,IdEntry> doGetIdMap(Document doc)
    {
        HashMap<String,IdEntry> idMap = new HashMap<String,IdEntry>();

        // A document without a root element gets an empty map.
        if (doc.getRootElement() != null) {
            DocumentTypeUtil.collectIds(DocumentTypeUtil.getDocumentType(doc),
                                        doc.getRootElement(), idMap);
        }
        return idMap;
    }

    // -----------------------------------------------------------------------
    // Documents
    // -----------------------------------------------------------------------

    /**
     * Loads the document having specified URI through the document
     * manager. If the URI has a fragment, returns the node it specifies.
     * A document which cannot be found gives an empty node-set.
     */
    public NodeIterator getDocument(String uri, URL base)
        throws EvalException
    {
        URL url = resolveDocumentURL(uri, base);

        // The fragment is removed before loading, so all fragments of one URL load the same
        // document.
        String fragment = URLUtil.getFragment(url);
        if (fragment != null) {
            url = URLUtil.setFragment(url, null);
        }

        Document doc;
        try {
            // An I/O failure is an evaluation error, while a null document gives an empty
            // node-set.
            doc = documentManager.getDocument(url);
        } catch (IOException e) {
            throw new EvalException("cannot load document '" + url +
                                    "': " + ThrowableUtil.reason(e));
        }

        if (doc == null) {
            // Not found is not an error here: the result is an empty node-set.
            return NullNodeIterator.INSTANCE;
        }
        if (fragment == null) {
            return new SingleNodeIterator(doc);
        }

        XNode node = findNodeByFragment(doc, fragment);
        if (node == null) {
            // A missing fragment target is an error, unlike a missing document.
            throw new EvalException("node specified by fragment '" +
                                    fragment + "' is not found in '" +
                                    url + "'");
        }
        return new SingleNodeIterator(node);
    }

    /**
     * Resolves a URI, using the XML catalogs, against a base URL.
     */
    protected URL resolveDocumentURL(String uri, URL base)
        throws EvalException
    {
        URL url = null;
        try {
            // A malformed URI and a null result both lead to the same error below.
            url = XMLCatalogs.resolveURI(uri, base);
        } catch (MalformedURLException e) {
            // Below.
        }

        if (url == null) {
            throw new EvalException("'" + uri + "' is not a valid URL");
        }
        return url;
    }

    /**
     * Returns the node specified by a fragment: a shorthand pointer, that
     * is, the ID of an element. Returns <code>null</code> if not found.
     */
    protected XNode findNodeByFragment(Document doc, String fragment)
    {
        IdEntry entry = getIdMap(doc).get(fragment);
        // Every fragment is looked up as an element ID, and null means not found.
        return (entry == null) ? null : entry.elements[0];
    }
}
