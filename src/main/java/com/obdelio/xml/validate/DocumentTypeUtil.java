package com.obdelio.xml.validate;

import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Static utilities relying on DocumentType.
**/
public final class DocumentTypeUtil
{
    private DocumentTypeUtil() {}

    /**
     * @return null if node is not associated with a Document or the 
     *                       Document doesn't have any DocumentType.
    **/
    public static DocumentType getDocumentType(Node node)
    {
        Document doc = node.getDocument();

        if (doc != null) {
            return getDocumentType(doc);
        } else {
            return null;
        }
    }

    /**
     * @return null if the Document doesn't have any DocumentType.
    **/
    public static DocumentType getDocumentType(Document document)
    {
        return (DocumentType)document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
    }

    /**
     * Tells if given DocumentType is an <i>actual document type</i>.
     *
     * @return <code>false</code> if documentType is null
     * or an AnyDocumentType.
    **/
    public static boolean isActualDocumentType(DocumentType documentType)
    {
        return (documentType != null && !(documentType instanceof AnyDocumentType));
    }

    /**
     * Get the value of an attribute of element, with the help of the
     * document type of element, if any.
     * 
     * @param attrName The name of the attribute being looked up.
     * @param defaultValue Default value for the attribute, if any.
     * @return The value of attrName on element.
    **/
    public static String getElementAttribute(Element element, 
        Name attrName, AttributeDefaultValue defaultValue)
    {
        DocumentType dt = getDocumentType(element);

        if (dt == null) {
            return AttributeUtil.getAttribute(element, attrName, defaultValue);
        } else {
            return dt.getElementAttribute(element, attrName, defaultValue);
        }
    }

    /**
     * Look up the value of an attribute of element, with the help of the
     * document type of element, if any.
    **/
    public static String lookupElementAttribute(Element element, 
        Name attrName, AttributeDefaultValue defaultValue)
    {
        DocumentType dt = getDocumentType(element);

        if (dt == null) {
            return AttributeUtil.lookupAttribute(element, attrName, defaultValue);
        } else {
            return dt.lookupElementAttribute(element, attrName, defaultValue);
        }
    }
    
    /**
     * Get the value of the xml:space attribute of element.
    **/
    public static String getElementSpaceAttribute(Element element)
    {
        return getElementAttribute(element, 
            Name.XML_SPACE, PreserveSpaceDefaultValue.INSTANCE);
    }

    public static boolean hasPreserveSpace(Element element)
    {
        String value = lookupElementAttribute(element, 
                            Name.XML_SPACE, PreserveSpaceDefaultValue.INSTANCE);
        if (value == null) {
            return false;
        } else {
            return value.trim().equals("preserve");
        }
    }

    /**
     * @return null if element doesn't have a document type.
    **/
    public static ElementType getElementType(Element element)
    {
        DocumentType dt = getDocumentType(element);

        if (dt == null) {
            return null;
        } else {
            return dt.getElementType(element);
        }
    }

    /**
     * The fieldList and structure scratch buffers are shared static fields, so getAttributeType
     * and getIdAttributeName are not safe to call from several threads at once.
     */
    private static ArrayList<Field> fieldList = new ArrayList<Field>();

    private static Structure structure = new Structure();

    public static final int DEFAULT_CREATE_INSTANCE_OPTIONS = 29;

    public static AttributeType getAttributeType(Element element, Name attrName) {
        return getAttributeType(element, attrName, null);
    }

    /**
     * @param element
     * @param attrName
     * @param required optional result boolean[1]
     * @return null if not found
    **/
    public static AttributeType getAttributeType(Element element, 
        Name attrName, boolean[] required)
    {
        ElementType est = getElementType(element);
        if (est == null) {
            return null;
        }

        Field field;
        Name[] attrNames;
        Field[] fields;
        int attrFieldCount;

        // getAttributeFields is expected to refill fieldList with the candidate fields that can
        // declare attrName.
        est.getAttributeFields(attrName, fieldList);
        // No candidate means the attribute is unknown. A single candidate needs no look at the
        // element's actual attributes.
        switch (fieldList.size()) {
        case 0:
            return null;

        case 1:
            field = fieldList.get(0);
            return attributeType(est, field, attrName, required);
        }

        // Several candidate fields: use the attribute structure of element.
        if (!est.getAttributeStructure(element, false, structure)) {
            return null;
        }

        attrFieldCount = structure.attributeFieldCount;
        attrNames = structure.attributeNames;
        fields = structure.attributeFields;
        for (int i = 0; i < attrFieldCount; ++i) {
            if (attrNames[i].equals(attrName)) {
                field = fields[i];
                return attributeType(est, field, attrName, required);
            }
        }

        // Not found in the structure: try each candidate field.
        Field[] fields2 = new Field[attrFieldCount+1];
        if (attrFieldCount > 0) {
            System.arraycopy(fields, 0, fields2, 0, attrFieldCount);
        }
        int size = fieldList.size();
        for (int i = 0; i < size; ++i) {
            field = fieldList.get(i);
            fields2[attrFieldCount] = field;
            if (est.checkAttributeStructure(fields2, attrFieldCount+1,
                                    structure.childNodeItems, structure.childNodeItemCount)) {
                return attributeType(est, field, attrName, required);
            }
        }

        return null;
    }

    // Called by getAttributeType above.
    private static AttributeType attributeType(ElementType est, Field fld,
                                              Name attrName, boolean[] required) 
    {
        AttributeType at = est.getAttributeType(fld, attrName);
        if (required != null) {
            required[0] = est.isRequiredAttribute(fld);
        }
        return at;
    }

    /**
     * Get the name of the attribute of element which has an
     * {@link IDDataType} type, if any.
    **/
    public static Name getIdAttributeName(Element element)
    {
        // An element with no attributes cannot have an ID attribute, so the structure analysis is
        // skipped.
        if (element.getAttributeCount() == 0) {
            return null;
        }

        ElementType est = getElementType(element);
        if (est == null) {
            // Without a document type, AnyElementType is used so that ID-typed attributes such as
            // xml:id can still be found.
            est = AnyElementType.INSTANCE;
        }

        if (!est.getAttributeStructure(element, false, structure)) {
            return null;
        }

        int attrFieldCount = structure.attributeFieldCount;
        Name[] attrNames = structure.attributeNames;
        Field[] fields = structure.attributeFields;
        for (int i = 0; i < attrFieldCount; ++i) {
            AttributeType at = est.getAttributeType(fields[i], attrNames[i]);

            if (at != null 
                 && at.getAttributeDataType() instanceof IDDataType) {
                return attrNames[i];
            }
        }

        return null;
    }

    public static Element createInstance(Element element) 
    {
        return createInstance(element, DEFAULT_CREATE_INSTANCE_OPTIONS);
    }

    public static Element createInstance(Element element, int options) 
    {
        Element child = doCreateInstance(element, options);

        // createInstance never returns null; when no element type is available, the result is a
        // bare element with the same name.
        if (child == null) {
            // Fallback: an empty element having the same name.
            child = new Element(element.getName());
        }

        return child;
    }

    // Returns null if element doesn't have an element type.
    public static Element doCreateInstance(Element element, int options)
    {
        ElementType est = getElementType(element);

        if (est == null) {
            return null;
        }

        return est.createInstance(element.getName(), options);
    }

    private static int uniqueId = 0;

    public static String generateUniqueId()
    {
        StringBuilder id = new StringBuilder();
        // Example: "___" + base-36 milliseconds + "." + base-36 counter, giving something like
        // "___lq2abc.0". The counter is not synchronized.
        id.append("___");

        id.append(Long.toString(System.currentTimeMillis(), 36));
        id.append(".");

        id.append(Integer.toString(uniqueId++, 36));

        return id.toString();
    }

    // Data type of attribute name of element or, if name is null,
    // data type of element.
    public static DataType getDataType(Element element, Name name) {
        return (name != null) 
                ? getAttributeDataType(element, name)
                : getElementDataType(element);
    }

    /**
     * @return null if element doesn't have an element type.
    **/
    public static DataType getElementDataType(Element element)
    {
        ElementType est = getElementType(element);

        return (est == null) ? null : est.getElementDataType();
    }

    /**
     * @return null if no attribute type is found.
    **/
    public static DataType getAttributeDataType(Element element, Name attrName)
    {
        AttributeType attrType = getAttributeType(element, attrName);

        if (attrType == null) {
            return null;
        } else {
            return attrType.getAttributeDataType();
        }
    }

    public static String getDefaultValue(Element element, Name name) {
        return (name != null) 
                ? getAttributeDefaultValue(element, name)
                : getElementDefaultValue(element);
    }

    /**
     * @return null if element doesn't have an element type or a default
     *         value.
    **/
    public static String getElementDefaultValue(Element element) 
    {
        ElementType elementType = getElementType(element);

        if (elementType == null) {
            return null;
        } else if (elementType.getElementContentType() 
                                == ContentType.DATA) {
            Data data = (Data)elementType.getElementDefaultValue();
            // For DATA content the default value is stored as Data and is formatted relative to
            // the element; for any other content type it is already a String.
            return (data == null) ? null : data.formatData(element);
        } else {
            return (String)elementType.getElementDefaultValue();
        }
    }

    /**
     * @return null if element doesn't have an element type or attrName
     *         doesn't have a default value.
    **/
    public static String getAttributeDefaultValue(Element element,
        Name attrName)
    {
        ElementType elementType = getElementType(element);
        if (elementType == null) {
            return null;
        }

        Data data = elementType.getAttributeDefaultValue(attrName);
        return (data == null) ? null : data.formatData(element);
    }

    /**
     * Find the elements having given ID. Elements not coming from an
     * inclusion are sorted first.
     *
     * @param root element from where to start.
     * @return null if not found.
     */
    public static Element[] findElementById(DocumentType dt,
        Element root, String id, boolean onlyXMLId)
    {
        if (dt == null) {
            dt = AnyDocumentType.INSTANCE;
        }

        Element[] elems = dt.findElementById(root, id, onlyXMLId);
        if (elems == null) {
            return null;
        }

        if (elems.length > 1) {
            Arrays.sort(elems, sortByInclusion);
        }

        return elems;
    }

    public static final class SortByInclusion implements Comparator<Element>
    {
        public int compare(Element e0, Element e1) {
            // Elements not coming from an inclusion come first.
            int i0 = (e0.lookupInclusion() == null) ? 0 : 1;
            int i1 = (e1.lookupInclusion() == null) ? 0 : 1;
            return i0 - i1;
        }
    }

    public static final SortByInclusion sortByInclusion = new SortByInclusion();

    public static void collectIds(DocumentType dt,
        Element root, Map<String,IdEntry> ids)
    {
        if (dt == null) {
            dt = AnyDocumentType.INSTANCE;
        }

        dt.collectIds(root, ids);

        for (IdEntry idEntry : ids.values()) {
            if (idEntry.elements.length > 1) {
                // These arrays are sorted in place, so the caller's IdEntry objects see elements
                // that do not come from an inclusion first.
                Arrays.sort(idEntry.elements, sortByInclusion);
            }
        }
    }

    /**
     * @return the IDs found in document; possibly an empty array.
    **/
    public static String[] getIds(Document document) {
        return getIds(document.getRootElement());
    }

    public static String[] getIds(Element root) 
    {
        return getIds(root, getDocumentType(root));
    }

    /**
     * Same as {@link #getIds(Document)} but with an explicit document type.
    **/
    public static String[] getIds(Document document, DocumentType dt) {
        return getIds(document.getRootElement(), dt);
    }

    public static String[] getIds(Element root, DocumentType dt)
    {
        if (dt == null) {
            dt = AnyDocumentType.INSTANCE;
        }

        HashMap<String,IdEntry> idEntries = new HashMap<String,IdEntry>();
        dt.collectIds(root, idEntries);
        // The ids are returned in the HashMap's iteration order, which is unspecified.
        String[] ids = new String[idEntries.size()];

        int i = 0;
        for (IdEntry idEntry : idEntries.values()) {
            ids[i++] = idEntry.id;
        }

        return ids;
    }

    private static final Element[] NO_ID_REFS = new Element[0];

    /**
     * Get the elements referencing given ID.
    **/
    public static Element[] getIdRefs(Document document, String id)
    {
       return getIdRefs(document.getRootElement(), id);
    }

    public static Element[] getIdRefs(Element root, String id)
    {
        return getIdRefs(root, id, getDocumentType(root));
    }

    /**
     * Same as {@link #getIdRefs(Document,String)} but with an explicit
     * document type.
    **/
    public static Element[] getIdRefs(Document document, String id, DocumentType dt)
    {
       return getIdRefs(document.getRootElement(), id, dt);
    }

    public static Element[] getIdRefs(Element root, String id, DocumentType dt)
    {
        // Unlike getIds, a null or AnyDocumentType does not fall back to AnyDocumentType here; it
        // simply yields an empty array.
        if (!DocumentTypeUtil.isActualDocumentType(dt)) {
            return NO_ID_REFS;
        }

        ArrayList<IdRefItem> idRefsList = new ArrayList<IdRefItem>();
        dt.collectIdRefs(root, idRefsList);

        ArrayList<Element> list = new ArrayList<Element>();
        int ni = idRefsList.size();
        for (int i = 0; i < ni; ++i) {
            IdRefItem item = idRefsList.get(i);
            if (StringList.contains(item.idRefs, id)) {
                list.add(item.element);
            }
        }

        Element[] idRefs = new Element[list.size()];
        list.toArray(idRefs);

        return idRefs;
    }
}
