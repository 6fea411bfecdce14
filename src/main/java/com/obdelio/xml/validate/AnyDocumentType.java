/*
 * Lets any XML document through with only light checking, and only xml:id attributes count as IDs.
 * checkDocument and collectIds share one pre-order walk that groups elements by their
 * whitespace-collapsed xml:id value; checkDocument turns those groups into diagnostics, and
 * findElementById does its own walk for a single value. Attribute reads go to the element first
 * and fall back to an AttributeDefaultValue, and lookups climb the parent chain until they reach a
 * node that is not an element.
 */
package com.obdelio.xml.validate;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Permissive implementation of a DocumentType. Accepts any XML document.<p>
 *
 * Only xml:id attributes are considered as IDs.
 */
public class AnyDocumentType implements DocumentType
{
    /**
     * The single instance of this class.
     */
    public static final AnyDocumentType INSTANCE = new AnyDocumentType();

    /**
     * Equality is by type only, so every AnyDocumentType instance, including one of a subclass,
     * equals every other.
     */
    public boolean equals(Object object)
    {
        return (object != null && object instanceof AnyDocumentType);
    }

    /**
     * Always returns NONE.
     */
    public SchemaKind getSchemaKind()
    {
        return SchemaKind.NONE;
    }

    /**
     * Always null.
     */
    public Namespace[] getTargetNamespaces()
    {
        return null;
    }

    /**
     * Always null.
     */
    public URL[] getSchemaURLs()
    {
        return null;
    }

    /**
     * Always null.
     */
    public PrefixEntry[] getSchemaDeclaredPrefixes()
    {
        return null;
    }

    /**
     * Only minimum checking!<p>
     *
     * For instance check duplicate and invalid identifiers.
     */
    public Diagnostic[] checkDocument(Document doc)
    {
        // Do some consistency checking of xml:id values.

        HashMap<String, IdEntry> ids = new HashMap<String, IdEntry>();
        // The map is keyed by the collapsed xml:id value, and each entry lists its elements in
        // document order.
        doCollectIds(doc.getRootElement(), ids);

        ArrayList<DiagnosticImpl> diagnostics = new ArrayList<DiagnosticImpl>();

        // Diagnostics follow the HashMap's iteration order, not document order. An invalid name
        // yields exactly one diagnostic, on the first element, even if the value is also repeated.
        for (IdEntry entry : ids.values()) {
            if (!XMLText.isNCName(entry.id)) {
                diagnostics.add(new DiagnosticImpl(
                                    entry.elements[0],
                                    Msg.msg("ADT.notAnID", entry.id),
                                    Diagnostic.Severity.INVALID_DATA));
            } else if (entry.elements.length > 1) {
                // The first element keeps the ID, and each later one is reported. For example, id
                // "a" on three elements gives two DUPLICATE_ID diagnostics, for the second and
                // third.
                Element[] elements = entry.elements;
                for (int i = 1; i < elements.length; ++i) {
                    diagnostics.add(new DiagnosticImpl(
                                        elements[i],
                                        Msg.msg("ADT.multiplyDefinedID", entry.id),
                                        Diagnostic.Severity.INVALID_REFERENCE,
                                        "DUPLICATE_ID", entry.id));
                }
            }
        }

        // If nothing is wrong, the result is an empty array, not null.
        DiagnosticImpl[] dd = new DiagnosticImpl[diagnostics.size()];
        diagnostics.toArray(dd);

        return dd;
    }

    /**
     * Always returns Name.EMPTY_LIST.
     */
    public Name[] getRootElementNames()
    {
        return Name.EMPTY_LIST;
    }

    /**
     * Always null.
     */
    public ElementType[] getElementType(Name elementName)
    {
        return null;
    }

    /**
     * Always null.
     */
    public ElementType getElementType(Element element)
    {
        return null;
    }

    public String getElementAttribute(Element element, Name attrName,
                                      AttributeDefaultValue arg)
    {
        return getAttribute(element, attrName, arg);
    }

    /**
     * Returns an element attribute, or its default value given by
     * arg if the attribute is not specified.
     *
     * @see #getElementAttribute
     */
    protected static final String getAttribute(Element element, Name attrName,
                                               AttributeDefaultValue arg)
    {
        // A specified value always wins, and the default provider is asked only when the attribute
        // is absent and a provider was given.
        String value = element.getAttribute(attrName);
        if (value == null && arg != null) {
            value = arg.getAttributeDefaultValue(element, attrName);
        }

        return value;
    }

    public String lookupElementAttribute(Element startElement, Name attrName,
                                         AttributeDefaultValue arg)
    {
        return lookupAttribute(startElement, attrName, arg);
    }

    /**
     * Returns the value of the specified attribute, specified or defaulted,
     * on the closest ancestor (possibly startElement) which has it.
     *
     * @see #lookupElementAttribute
     */
    protected static final String lookupAttribute(Element startElement,
                                                  Name attrName,
                                                  AttributeDefaultValue arg)
    {
        // The climb stops at the first non-element parent, such as the document node. Defaults
        // apply at every level, so a default on a nearer element hides a value specified on a
        // farther ancestor.
        for (Tree tree = startElement;
                    tree.getType() == Node.Type.ELEMENT;
                        tree = tree.getParent()) {
            String value = getAttribute((Element) tree, attrName, arg);
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    public Element[] findElementById(Element doc, String id,
                                     boolean ignoreCase)
    {
        ArrayList<Element> matches = new ArrayList<Element>();
        doFindElementById(doc, id, matches);

        int count = matches.size();
        // No match gives null rather than an empty array. Several matches are all returned, in
        // document order.
        if (count == 0) {
            return null;
        }

        Element[] elements = new Element[count];
        matches.toArray(elements);

        return elements;
    }

    private static final void doFindElementById(Element node, String id,
                                                ArrayList<Element> matches)
    {
        String value = node.getAttribute(Name.XML_ID);
        if (value != null) {
            // Only the stored value is collapsed; the id argument is compared exactly as given.
            value = XMLText.collapseWhiteSpace(value);
            if (value.equals(id)) {
                matches.add(node);
            }
        }

        // Recursion depth equals the element nesting depth.
        for (Node p = node.getFirstChild(); p != null; p = p.getNextSibling()) {
            if (p.getType() == Node.Type.ELEMENT) {
                doFindElementById((Element) p, id, matches);
            }
        }
    }

    public void collectIds(Element doc, Map<String, IdEntry> ids)
    {
        // Clearing first means the map holds only IDs from this tree, never leftovers from an
        // earlier call.
        if (!ids.isEmpty()) {
            ids.clear();
        }

        doCollectIds(doc, ids);
    }

    private static final void doCollectIds(Element node,
                                           Map<String, IdEntry> ids)
    {
        String value = node.getAttribute(Name.XML_ID);
        if (value != null) {
            value = XMLText.collapseWhiteSpace(value);
            IdEntry entry = ids.get(value);
            if (entry == null) {
                ids.put(value, new IdEntry(value, node));
            } else {
                entry.addElement(node);
            }
        }

        for (Node p = node.getFirstChild(); p != null; p = p.getNextSibling()) {
            if (p.getType() == Node.Type.ELEMENT) {
                doCollectIds((Element) p, ids);
            }
        }
    }

    public void collectIdRefs(Element doc, List<IdRefItem> idRefs)
    {
        // The list is always left empty, so callers see no IDREF items from this type.
        if (!idRefs.isEmpty()) {
            idRefs.clear();
        }

        // This DocumentType doesn't know how to collect IDREF(S) values.
    }
}
