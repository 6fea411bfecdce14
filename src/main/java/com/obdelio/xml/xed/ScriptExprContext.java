/*
 * Answers XPath lookups for one edited document from that document and from in-memory tables, and
 * passes every other document to the superclass. ID lookups walk the edited document's element
 * tree using the attribute names from getIdAttrNames. document() calls return the in-memory edited
 * document when the URL matches its source URL. Key lookups read a table that callers fill through
 * updateKey and deleteKey. Questions about allowed child elements and text are answered from the
 * edited document's document type and cached per parent name.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.IdEntry;
import com.obdelio.xml.xpath.ArrayNodeIterator;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NullNodeIterator;
import com.obdelio.xml.xpath.SingleNodeIterator;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class ScriptExprContext extends ExprContextImpl
    implements ScriptingSupport
{
    public final Document editedDocument;

    // Name -> HashMap(String -> XNode[]).
    protected final IdentityLinearHashtable<Name,Map<String,XNode[]>> keys;

    /**
     * Filled lazily by getChildNames and not cleared anywhere in this class, so each parent name
     * is computed from the document type once.
     */
    protected final IdentityHashMap<Name,Name[]> parentToChildNames;
    
    /**
     * Marker stored among a parent's child names to record that text is allowed there;
     * mayContainText answers by searching for it.
     */
    protected static final Name TEXT_PSEUDO_ELEM =
        Name.get(Namespace.get("urn:x-mlmind:namespace:private"), "text");

    public ScriptExprContext(Document editedDocument)
    {
        // Each context gets its own DocumentCache, so documents loaded through document() are held
        // per context instance.
        super(new DocumentCache());

        this.editedDocument = editedDocument;

        this.keys = new IdentityLinearHashtable<Name,Map<String,XNode[]>>();

        this.parentToChildNames = new IdentityHashMap<Name,Name[]>();
    }

    /**
     * The edited-document path is taken only when a subclass supplies ID attribute names;
     * otherwise, including the default null from getIdAttrNames, the superclass handles the
     * lookup.
     */
    public XNode findElementWithId(XNode context, String idValue) 
        throws EvalException
    {
        final Name[] idAttrNames = getIdAttrNames();

        if (context.document() == editedDocument && idAttrNames != null) {
            return findId(editedDocument.getRootElement(), idAttrNames,
                          idValue);
        } else {
            return super.findElementWithId(context, idValue);
        }
    }
        
    // Subclasses may override this to return the names of the ID
    // attributes of the edited document.
    //
    protected Name[] getIdAttrNames()
    {
        return null;
    }
        
    /**
     * Calls on the edited document go to doGetIdMap with that document; calls on any other
     * document use the superclass map.
     */
    protected Map<String,IdEntry> getIdMap(XNode ctx)
    {
        if (ctx.document() != editedDocument) {
            return super.getIdMap(ctx);
        } else {
            return doGetIdMap(editedDocument);
        }
    }
    
    /**
     * Depth-first preorder search: an element is tested against each ID attribute name before its
     * children are visited, and children are visited in document order. If the root and a
     * descendant both carry id "a", the root is returned. Non-element children are skipped,
     * recursion depth equals tree depth, and idValue must not be null because equals is called on
     * it.
     */
    protected static final Element findId(Element elem, Name[] idAttrNames, 
                                          String idValue)
    {
        for (Name attrName : idAttrNames) {
            if (idValue.equals(elem.getAttribute(attrName))) {
                return elem;
            }
        }
        
        for (Node node = elem.getFirstChild();
             node != null; node = node.getNextSibling()) {
            if (node.getType() == Node.Type.ELEMENT) {
                Element foundElem = findId((Element) node, idAttrNames, idValue);
                if (foundElem != null) {
                    return foundElem;
                }
            }
        }
        
        return null;
    }

    /**
     * For the edited document, only the node's own attributes are tested: the result is true as
     * soon as any listed ID attribute holds idValue.
     */
    public boolean isElementWithId(XNode node, String idValue)
        throws EvalException
    {
        final Name[] idAttrNames = getIdAttrNames();

        if (node.document() == editedDocument && idAttrNames != null) {
            for (Name attrName : idAttrNames) {
                if (idValue.equals(node.attributeValue(attrName))) {
                    return true;
                }
            }
            
            return false;
        } else {
            return super.isElementWithId(node, idValue);
        }
    }
	
    /**
     * Resolves the URI, separates any fragment, and returns the edited document itself when the
     * URL matches its source URL, so unsaved edits are visible. Other URLs are loaded through
     * documentManager, and an IOException becomes an EvalException. A null document yields an
     * empty iterator, and a fragment that matches no node is an error.
     */
    public NodeIterator getDocument(String uri, URL baseURL)
        throws EvalException
    {
        URL documentURL = resolveDocumentURL(uri, baseURL);

        final String fragment = URLUtil.getFragment(documentURL);
        if (fragment != null) {
            // The fragment is removed so that both the comparison with the source URL and the load
            // use the bare document URL.
            documentURL = URLUtil.setFragment(documentURL, null);
        }

        Document document = null;

        if (documentURL.equals(editedDocument.getSourceURL())) {
            document = editedDocument;
        } else {
            try {
                document = documentManager.getDocument(documentURL);
            } catch (IOException e) {
                throw new EvalException("cannot load document '" + 
                    documentURL + "': " + ThrowableUtil.reason(e));
            }
        }

        if (document == null) {
            return NullNodeIterator.INSTANCE;
        } else if (fragment == null) {
            return new SingleNodeIterator(document);
        } else {
            XNode node = findNodeByFragment(document, fragment);
            if (node == null) {
                throw new EvalException("node specified by fragment '" +
                    fragment + "' is not found in '" + documentURL + "'");
            } else {
                return new SingleNodeIterator(node);
            }
        }
    }

    /**
     * Appends node to the list for (keyName, keyValue), creating the map and the list on first
     * use. For example, calling updateKey(k, "x", n1) then updateKey(k, "x", n2) gives [n1, n2].
     * Adding the same node twice lists it twice.
     */
    public void updateKey(Name keyName, String keyValue, XNode node)
    {
        Map<String,XNode[]> nodeMap;
        nodeMap = keys.get(keyName);
        if (nodeMap == null) {
            nodeMap = new HashMap<String,XNode[]>();
            keys.put(keyName, nodeMap);
        }

        XNode[] nodeArray = nodeMap.get(keyValue);
        if (nodeArray == null) {
            nodeArray = new XNode[] { node };
        } else {
            nodeArray = ArrayUtil.append(nodeArray, node);
        }
        // The array is stored back because append may return a different array than the one held
        // in the map.
        nodeMap.put(keyValue, nodeArray);
    }
    
    /**
     * A null keyValue drops every value for keyName; any other value removes only that entry.
     */
    public void deleteKey(Name keyName, String keyValue)
    {
        if (keyValue == null) {
            keys.remove(keyName);
        } else {
            final Map<String,XNode[]> nodeMap = keys.get(keyName);
            if (nodeMap != null) {
                nodeMap.remove(keyValue);
            }
        }
    }

    /**
     * For the edited document, only the key table is consulted and the superclass is never asked.
     * Nodes come back in the order they were added by updateKey.
     */
    public NodeIterator getKeyedNodes(Name keyName, String keyValue,
                                      XNode context)
        throws EvalException
    {
        if (context.document() != editedDocument) {
            return super.getKeyedNodes(keyName, keyValue, context);
        }
        
        final Map<String,XNode[]> nodeMap = keys.get(keyName);
        if (nodeMap == null) {
            return NullNodeIterator.INSTANCE;
        }

        final XNode[] nodeArray = nodeMap.get(keyValue);

        if (nodeArray == null || nodeArray.length == 0) {
            return NullNodeIterator.INSTANCE;
        } else {
            return new ArrayNodeIterator(nodeArray);
        }
    }

    /**
     * Uses the cached child-name list, which also holds TEXT_PSEUDO_ELEM when text is allowed.
     */
    public boolean isChildElement(Name parentElementName,
                                  Name childElementName)
    {
        return (ArrayUtil.find(getChildNames(parentElementName), 
                               childElementName) >= 0);
    }

    // Returns the names of the child elements allowed in the parent
    // element, plus TEXT_PSEUDO_ELEM if text is allowed. Cached.
    //
    private Name[] getChildNames(Name parentElementName)
    {
        Name[] childNames = parentToChildNames.get(parentElementName);
        if (childNames == null) {
            IdentityHashMap<Name,Name> childNameSet = null;

            // Consider all element types having this name.
            //
            boolean textNode = false;
            
            // With no actual document type, or with no element type of this name, childNameSet
            // stays null and the empty list is cached.
            DocumentType docType = DocumentTypeUtil.getDocumentType(editedDocument);

            if (docType != null && DocumentTypeUtil.isActualDocumentType(docType)) {
                ElementType[] elemTypes = docType.getElementType(parentElementName);
                if (elemTypes != null) {
                    childNameSet = new IdentityHashMap<Name,Name>();

                    // Child names are the union over every element type that shares this name; the
                    // identity map drops duplicates.
                    for (ElementType elemType : elemTypes) {
                        for (Field field : elemType.getChildElementFields()) {
                            Name childName = field.getFieldName();
                            if (childName != null) {
                                childNameSet.put(childName, childName);
                            }
                        }

                        // Any content type other than EMPTY or ELEMENT_ONLY counts as allowing
                        // text.
                        switch (elemType.getElementContentType()) {
                        case EMPTY:
                        case ELEMENT_ONLY:
                            break;

                        default:
                            textNode = true;
                        }
                    }
                }
            }

            // textNode can be set only inside the block that created childNameSet, so childNameSet
            // is not null here.
            if (textNode) {
                childNameSet.put(TEXT_PSEUDO_ELEM, TEXT_PSEUDO_ELEM);
            }
                
            if (childNameSet == null) {
                childNames = Name.EMPTY_LIST;
            } else {
                // The order of the array follows the identity map's iteration and is unspecified.
                childNames = 
                    childNameSet.keySet().toArray(Name.EMPTY_LIST);
            }
            
            // Empty results are cached as well, so the document type is consulted once per parent
            // name.
            parentToChildNames.put(parentElementName, childNames);
        }

        return childNames;
    }

    /**
     * True only if the cached child names for this element include the TEXT_PSEUDO_ELEM marker.
     */
    public boolean mayContainText(Name parentElementName)
    {
        final Name[] childNames = getChildNames(parentElementName);

        return (ArrayUtil.find(childNames, TEXT_PSEUDO_ELEM) >= 0);
    }
}
