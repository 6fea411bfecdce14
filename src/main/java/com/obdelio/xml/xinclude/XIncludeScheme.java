/*
 * Implements the XInclude simple inclusion scheme in both directions. It recognizes xi:include
 * elements as inclusions. It also turns a contiguous run of sibling nodes, in a document that has
 * a source URL, into a new XInclude whose xpointer addresses those nodes. createSimpleInclusion
 * first checks the range, then computeXPointer builds either an element() pointer or an xpointer()
 * expression from an element-to-ID map of the document. The attributes copied onto created
 * inclusions are per-instance state, and the options map chooses between the two arrays.
 * listIncludables offers ID-bearing elements and the root as targets.
 */
package com.obdelio.xml.xinclude;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.load.Includable;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.SimpleInclusionScheme;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.IdEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public final class XIncludeScheme implements SimpleInclusionScheme
{
    /**
     * Keys read from the options map of createSimpleInclusion. Each takes effect only when mapped
     * to Boolean.TRUE, compared by reference, so the value must be Boolean.TRUE or an autoboxed
     * true.
     */
    public enum Option
    {
        /**
         * Permits ranges other than a single element, and non-root elements without a usable ID.
         */
        ALLOW_ADVANCED_XPOINTER, 

        /**
         * Selects copiedAttributesWhenMultipleInstances instead of copiedAttributes for the
         * XInclude being created.
         */
        SUPPORT_MULTIPLE_INSTANCES; 
    }

    /**
     * Shared instance whose copied-attribute setters are mutable, so setting them affects every
     * user of INSTANCE and AS_LIST.
     */
    public static final XIncludeScheme INSTANCE = new XIncludeScheme();

    public static final SimpleInclusionScheme[] AS_LIST = { INSTANCE };

    /**
     * Attributes passed to a new XInclude when SUPPORT_MULTIPLE_INSTANCES is set. Null means none,
     * because the setter stores an empty array as null.
     */
    private Attribute[] copiedAttributesWhenMultipleInstances;

    /**
     * Attributes passed when SUPPORT_MULTIPLE_INSTANCES is not set, with the same null convention.
     */
    private Attribute[] copiedAttributes;

    public XIncludeScheme()
    {
    }

    /**
     * If an attribute name cannot be parsed, the IllegalArgumentException is thrown before the
     * setter runs, so the previous setting stays unchanged.
     */
    public void setCopiedAttributesWhenMultipleInstances(String s)
        throws IllegalArgumentException
    {
        setCopiedAttributesWhenMultipleInstances(parseAttributes(s));
    }

    public void setCopiedAttributesWhenMultipleInstances(Attribute[] attributes)
    {
        // Storing an empty array as null gives getters and createSimpleInclusion a single value
        // meaning no attributes.
        if (attributes != null && attributes.length == 0) {
            attributes = null;
        }

        this.copiedAttributesWhenMultipleInstances = attributes;
    }

    public void setCopiedAttributes(String s)
        throws IllegalArgumentException
    {
        setCopiedAttributes(parseAttributes(s));
    }

    public void setCopiedAttributes(Attribute[] attributes)
    {
        if (attributes != null && attributes.length == 0) {
            attributes = null;
        }

        this.copiedAttributes = attributes;
    }

    private static Attribute[] parseAttributes(String s)
        throws IllegalArgumentException
    {
        // Builds unparented Attributes from the name/value array returned by
        // parsePseudoAttributes, pairing entries 2i and 2i+1. For example, a="1" b="2" yields
        // attributes a and b. A null string, a null parse result or zero pairs all yield null.
        Attribute[] attributes = null;

        if (s != null) {
            String[] nameValuePairs = ProcessingInstruction.
                                      parsePseudoAttributes(s);
            if (nameValuePairs != null) {
                // Integer division ignores a trailing unpaired entry if the array has odd length.
                int n = nameValuePairs.length/2;

                if (n > 0) {
                    attributes = new Attribute[n];

                    for (int i = 0; i < n; ++i) {
                        String name = nameValuePairs[2*i];
                        String value = nameValuePairs[2*i + 1];

                        Name attributeName = Name.fromString(name);
                        if (attributeName == null) {
                            // One unparsable name aborts the whole parse, so no partial array is
                            // ever returned.
                            throw new IllegalArgumentException(
                                        "cannot parse '" + name + 
                                        "' as an attribute name");
                        }

                        attributes[i] = new Attribute(null, attributeName, 
                                                      value);
                    }
                }
            }
        }

        return attributes;
    }

    public Attribute[] getCopiedAttributesWhenMultipleInstances()
    {
        return copiedAttributesWhenMultipleInstances;
    }

    public Attribute[] getCopiedAttributes()
    {
        return copiedAttributes;
    }

    public String getSchemeName()
    {
        return "XInclude";
    }

    public boolean detectXInclusion(Node[] nodes, boolean activate, 
                                    XInclusion[] inclusionHolder)
        throws InclusionException
    {
        // Matches only when activate is true. nodes[0] is cast to Element without a check, so
        // callers must put an element first. When a holder is given, the parsed XInclude goes into
        // slot 0, and an InclusionException from parsing propagates to the caller.
        if (activate && 
            ((Element) nodes[0]).getName() == Name.XI_INCLUDE) {
            if (inclusionHolder != null) {
                Element element = (Element) nodes[0];
                inclusionHolder[0] = XInclude.fromElement(element);
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean createSimpleInclusion(Node start, Node end, 
                                         boolean includeBaseUri, 
                                         String baseUri, 
                                         Map<Object, Object> options, 
                                         SimpleInclusion[] inclusionHolder)
    {
        // A null inclusionHolder makes this a feasibility test only, returning before any XPointer
        // is built. Every rejection returns false rather than throwing, including an
        // InclusionException raised by the XInclude constructor.
        Document document = start.getDocument();
        // The new XInclude is based on the document's source URL, so a document without one cannot
        // be pointed back to.
        if (document == null ||
            document.getSourceURL() == null) {
            return false;
        }

        Element parent = start.getParentElement();
        Element root = document.getRootElement();

        // Without a parent element, only the lone root element is accepted. A run of top-level
        // nodes, such as comments beside the root, gets no pointer.
        if (parent == null && 
            ! (start == end && start == root)) {
            // A range of top-level nodes.
            return false;
        }

        {
            // Walking forward along siblings from start, reaching end proves that both share a
            // parent and that start comes first. Meeting an element in the XI namespace on the way
            // rejects the range at once. Running off the last sibling without meeting end also
            // rejects it.
            boolean inScope = false;

            Node node = start;
            while (node != null) {
                if (node.getType() == Node.Type.ELEMENT && 
                    ((Element) node).getNamespace() == Namespace.XI) {
                    // Ranges containing XInclude elements are not supported.
                    return false;
                }

                if (node == end) {
                    inScope = true;
                    break;
                }
                node = node.getNextSibling();
            }

            if (! inScope) {
                // start/end are not siblings.
                return false;
            }
        }

        // In the default mode, only one element is accepted: the root, or an element with a
        // declared ID attribute whose value is present and is an XML Name.
        if (! allowAdvancedXPointer(options)) {
            // Only a single element, being the root or having a valid ID,
            // may be pointed to.
            if (start == end && 
                start.getType() == Node.Type.ELEMENT) {
                Element element = (Element) start;
                if (element != root) {
                    Name idAttributeName =
                        DocumentTypeUtil.getIdAttributeName(element);
                    if (idAttributeName == null) {
                        return false;
                    } else {
                        String id = element.getAttribute(idAttributeName);

                        if (id == null || !XMLText.isName(id)) {
                            return false;
                        }
                    }
                }                
            } else {
                return false;
            }
        }

        if (inclusionHolder == null) {
            return true;
        }

        String xpointer = computeXPointer(root, parent, start, end);

        URL base = document.getSourceURL();
        String xincludeBase = null;
        // With includeBaseUri set, an explicit baseUri takes precedence over the document URL's
        // external form. Otherwise xincludeBase stays null.
        if (includeBaseUri) {
            if (baseUri != null) {
                xincludeBase = baseUri;
            } else {
                xincludeBase = base.toExternalForm();
            }            
        } 

        try {
            // The SUPPORT_MULTIPLE_INSTANCES option decides which configured attribute array is
            // handed to the new XInclude.
            inclusionHolder[0] = new XInclude(
                base, xincludeBase, xpointer, null, false,
                null,
                supportMultipleInstances(options) ? 
                    copiedAttributesWhenMultipleInstances : copiedAttributes,
                null);

            return true;
        } catch (InclusionException ex) {
            return false;
        }
    }

    private static boolean allowAdvancedXPointer(Map<Object, Object> options)
    {
        // A null map, a missing key or Boolean.FALSE all mean the option is off.
        return (options != null &&
                options.get(Option.ALLOW_ADVANCED_XPOINTER) == Boolean.TRUE);
    }

    private static boolean supportMultipleInstances(Map<Object, Object> options)
    {
        return (options != null && 
                options.get(Option.SUPPORT_MULTIPLE_INSTANCES) == Boolean.TRUE);
    }

    public static String computeXPointer(Node start, Node end)
    {
        // Builds a pointer without the checks of createSimpleInclusion. It returns null for a node
        // outside a document or for a range of top-level nodes. Contiguity is not verified here,
        // so callers must pass start and end as siblings with start first.
        Document document = start.getDocument();
        if (document == null) {
            return null;
        }
        Element root = document.getRootElement();

        Element parent = start.getParentElement();
        if (parent == null && 
            ! (start == end && start == root)) {
            // A range of top-level nodes.
            return null;
        }

        return computeXPointer(root, parent, start, end);
    }

    // parent == null only if start and end are both the root element.
    // Assumption: start...end are all contiguous siblings.
    private static String computeXPointer(Element root, Element parent, 
                                          Node start, Node end)
    {
        // A single element yields an element() pointer. Any other range yields an xpointer()
        // expression: the parent's path, then a node test, then an optional position predicate.
        String xpointer;

        if (start == end && 
            start.getType() == Node.Type.ELEMENT) {
            Element element = (Element) start;

            // The root always becomes element(/1) without building the ID map.
            if (element == root) {
                xpointer = "element(/1)";
            } else {
                IdentityHashMap<Element, String> elementToId = 
                    elementToIdMap(root);

                StringBuilder buf = new StringBuilder();
                // Only a child sequence is wrapped in element(...). A bare ID is returned as is.
                // Example with no IDs: the third child element of the root gives /1/3, wrapped as
                // element(/1/3). An element whose ID is sec2 gives just sec2.
                if (elementXPointer(element, elementToId, buf)) {
                    buf.insert(0, "element(");
                    buf.append(')');
                }
                xpointer = buf.toString();
            }
        } else {
            IdentityHashMap<Element, String> elementToId = 
                elementToIdMap(root);

            StringBuilder buf = new StringBuilder();

            xpointerXPointer(parent, elementToId, buf);
            buf.insert(0, "xpointer(");

            // When the range covers every child of the parent, /node() selects them all without a
            // predicate.
            if (start.getPreviousSibling() == null && 
                end.getNextSibling() == null) {
                buf.append("/node()");
            } else if (start == end) {
                switch (start.getType()) {                
                case TEXT:
                    buf.append("/text()[");
                    break;
                case COMMENT:
                    buf.append("/comment()[");
                    break;
                case PROCESSING_INSTRUCTION:
                    buf.append("/processing-instruction()[");
                    break;
                default:
                    buf.append("/*[");
                    break;
                }

                int index = indexOfNode(start, start.getType());
                buf.append(index);
                buf.append(']');
            } else if (isElementRange(start, end)) {
                buf.append("/*[position() >= ");

                int index1 = indexOfNode(start, Node.Type.ELEMENT);
                buf.append(index1);
                buf.append(" and position() <= ");

                int index2 = indexOfNode(end, Node.Type.ELEMENT);
                String pos;
                if (index2 == parent.getChildElementCount()) {
                    pos = "last()";
                } else {
                    pos = Integer.toString(index2);
                }
                buf.append(pos);
                buf.append(']');
            } else {
                buf.append("/node()[position() >= ");

                int index1 = indexOfNode(start, null);
                buf.append(index1);
                buf.append(" and position() <= ");

                int index2 = indexOfNode(end, null);
                String pos;
                if (index2 == parent.getChildCount()) {
                    pos = "last()";
                } else {
                    pos = Integer.toString(index2);
                }
                buf.append(pos);
                buf.append(']');
            }

            buf.append(')');
            xpointer = buf.toString();
        }

        return xpointer;
    }

    private static IdentityHashMap<Element, String> elementToIdMap(Element root)
    {
        // Inverts the document's ID table so each element maps to an ID. For each ID, only
        // elements[0] is recorded. If one element appears under two IDs, the entry met later in
        // HashMap iteration wins.
        DocumentType dtd = DocumentTypeUtil.getDocumentType(root);

        HashMap<String, IdEntry> idMap = new HashMap<String, IdEntry>();
        DocumentTypeUtil.collectIds(dtd, root, idMap);

        IdentityHashMap<Element, String> elementToId = 
            new IdentityHashMap<Element, String>();
        for (IdEntry idEntry : idMap.values()) {
            elementToId.put(idEntry.elements[0], idEntry.id);
        }

        return elementToId;
    }

    // See the element() scheme in 
    // <http://www.w3.org/TR/xptr#predefined-schemes>.
    public static boolean elementXPointer(
        Element elem, Map<Element, String> elementToId, StringBuilder buf)
    {
        // Builds the pointer right to left by inserting at the front of buf. Each step without a
        // usable ID prepends /n, where n is the 1-based element index. The walk stops at the first
        // ancestor-or-self whose ID is an XML Name, prepending that ID, or at the root, prepending
        // /1. The result is true when at least one /n step was written, meaning a child sequence
        // rather than a bare ID.
        boolean isChildSequence = false;

        while (true) {
            Element parent = elem.getParentElement();
            if (parent == null) {
                buf.insert(0, "/1");
                break;
            } else {
                String id = elementToId.get(elem);
                if (id != null && XMLText.isName(id)) {                
                    buf.insert(0, id);
                    break;
                } else {
                    int index = indexOfNode(elem, Node.Type.ELEMENT);
                    buf.insert(0, index);
                    buf.insert(0, '/');

                    elem = parent;
                    isChildSequence = true;
                }
            }
        }

        return isChildSequence;
    }

    // Returns 1 + index in parent, counting only nodes of nodeType
    // (all nodes if nodeType is null).
    private static int indexOfNode(Node node, Node.Type nodeType)
    {
        // Requires node.getParent() to be non-null. Example: for children text, A, comment, B,
        // element B gives 2 when counting elements and 4 when counting all nodes.
        int index = 1;
        for (Node n = node.getParent().getFirstChild(); 
             n != null;
             n = n.getNextSibling()) {
            if (nodeType == null || n.getType() == nodeType) {
                if (n == node) {
                    return index;
                } else {
                    ++index;
                }
            }
        }

        // Not found.
        return -1;
    }

    // See FullXPtr in <http://www.w3.org/TR/xptr#full-xpointer>.
    private static void xpointerXPointer(
        Element elem, IdentityHashMap<Element, String> elementToId, 
        StringBuilder buf)
    {
        while (true) {
            Element parent = elem.getParentElement();
            if (parent == null) {
                buf.insert(0, "/*");
                break;
            } else {
                String id = elementToId.get(elem);
                if (id != null) {                
                    buf.insert(0, "')");
                    buf.insert(0, id);
                    buf.insert(0, "id('");
                    break;
                } else {
                    int index = indexOfNode(elem, Node.Type.ELEMENT);
                    buf.insert(0, ']');
                    buf.insert(0, index);
                    buf.insert(0, "/*[");

                    elem = parent;
                }
            }
        }
    }

    private static boolean isElementRange(Node start, Node end)
    {
        // Returns false at the first non-element node. If end is never reached, it still returns
        // true after the last sibling, so it relies on a range already known to be contiguous.
        Node node = start;
        while (node != null) {
            if (node.getType() != Node.Type.ELEMENT) {
                return false;
            }
            if (node == end) {
                break;
            }
            node = node.getNextSibling();
        }
        return true;
    }

    public Includable[] listIncludables(Document document)
    {
        // Without a stored document type, AnyDocumentType lets collectIds run anyway.
        DocumentType documentType = (DocumentType)
            document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
        if (documentType == null) {
            documentType = AnyDocumentType.INSTANCE;
        }

        Element root = document.getRootElement();

        HashMap<String, IdEntry> idMap = new HashMap<String, IdEntry>();
        DocumentTypeUtil.collectIds(documentType, root, idMap);

        ArrayList<Includable> includable = new ArrayList<Includable>();

        // Each ID entry contributes elements[0] if its ID is an XML Name and lookupInclusion()
        // returns null for it. The root is added under "-" unless it already appeared by ID or
        // root.getInclusion() is non-null. Entries follow HashMap iteration order.
        boolean includeRoot = true;

        if (idMap.size() > 0) {
            for (IdEntry idEntry : idMap.values()) {
                Element element = idEntry.elements[0];
                if (element.lookupInclusion() == null && 
                    XMLText.isName(idEntry.id)) {
                    boolean isRoot = (element == root);
                    if (isRoot) {
                        includeRoot = false;
                    }

                    includable.
                        add(new Includable(element, element, idEntry.id,
                                           elementLabel(element, isRoot)));
                }
            }
        }

        if (includeRoot) {
            if (root.getInclusion() == null) {
                includable.add(new Includable(root, root, "-",
                                              elementLabel(root, true)));
            }
        }

        Includable[] m = new Includable[includable.size()];
        includable.toArray(m);
        return m;
    }

    // Returns a label made of the element's tag followed by either the
    // root pseudo-label or a short description of the element.
    private static final String elementLabel(Element elem, boolean isRoot)
    {
        StringBuilder buf = new StringBuilder();

        buf.append('<');
        buf.append(elem.getName().format(false, elem));
        buf.append('>');

        if (isRoot) {
            buf.append(' ');
            buf.append(Includable.ROOT_ELEMENT_PSEUDO_LABEL);
        } else {
            // getDescription(20) is appended after a space only when it is non-null, so the label
            // may be just the tag.
            String description = elem.getDescription(20);
            if (description != null) {
                buf.append(' ');
                buf.append(description);
            }
        }

        return buf.toString();
    }
}
