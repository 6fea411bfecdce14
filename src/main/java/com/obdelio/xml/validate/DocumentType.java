package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A document type specifies constraints on the structure and content of
 * documents. A document type is associated with a document via the
 * {@link com.obdelio.xml.doc.Constants#DOCUMENT_TYPE_PROPERTY} property.
**/
public interface DocumentType
{
    /**
     * Get the kind of schema of this document type.
    **/
    public SchemaKind getSchemaKind();

    /**
     * Get the target namespaces of this document type.
    **/
    public Namespace[] getTargetNamespaces();

    /**
     * Get the URLs of the schemas of this document type.
    **/
    public URL[] getSchemaURLs();

    /**
     * Get the namespace prefixes declared by the schema.
    **/
    public PrefixEntry[] getSchemaDeclaredPrefixes();

    /**
     * Check document for conformity to this document type.
     * <p>
     * Called by {@link DiagnosticUtil#checkDocument(Document, boolean)}.
     *
     * @param document The document to check.
    **/
    public Diagnostic[] checkDocument(Document document);

    /**
     * Get root element names.
    **/
    public Name[] getRootElementNames();

    /**
     * Get types for elements named name.
     */
    public ElementType[] getElementType(Name name);

    /**
     * Get the element type matching element.
     */
    public ElementType getElementType(Element element);

    /**
     * Get the value of an attribute of element with the help of this
     * document type.
     *
     * @param element Element whose attribute is to be found.
     * @param attrName The name of the attribute being looked up.
     * @param defaultValue attribute default value to use, if any.
    **/
    public String getElementAttribute(Element element,
        Name attrName, AttributeDefaultValue defaultValue);

    /**
     * Look up the value of an attribute of element with the help of this
     * document type.
    **/
    public String lookupElementAttribute(Element element, 
        Name attrName, AttributeDefaultValue defaultValue);

    /**
     * Find the elements having given ID.
     *
     * @param root element from where to start.
     * @param id ID to find.
     * @param onlyXMLId whether only xml:id is to be considered.
    **/
    public Element[] findElementById(Element root, String id, boolean onlyXMLId);

    /**
     * Collect the IDs found in the element hierarchy rooted at root.
     * 
     * @param root element from where to start.
     * @param ids a Map<String,IdEntry>.
     * @see DocumentTypeUtil#collectIds
    **/
    public void collectIds(Element root, Map<String,IdEntry> ids);

    /**
     * Collect the ID references found in the element hierarchy rooted at
     * root.
     * 
     * @param root element from where to start.
     * @param xidRefs a List<IdRefItem>
     * @see DocumentTypeUtil#getIdRefs
    **/
    public void collectIdRefs(Element root, List<IdRefItem> xidRefs);
}
