/*
 * Represents a DTD as a Schema, so DTD validation runs through the same entry points as other
 * schema kinds. Both validate(Document) and checkDocument(Element) collect problems in one
 * ValidationErrors. Each first compares the DOCTYPE's declared root name with the actual root
 * element, then hands the element tree to the inherited validate(Element, errs). Declaration
 * lookups go by element name alone and ignore the context element. The set of target namespaces is
 * worked out on first request and cached.
 */
package com.obdelio.xml.dtd;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.AttributeDefaultValue;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.Schema;
import com.obdelio.xml.wxs.validate.Type;
import com.obdelio.xml.wxs.validate.ValidationError;
import com.obdelio.xml.wxs.validate.ValidationErrors;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A Document Type Definition.
 */
public final class DTD extends Schema
{
    public final String publicId;
    
    public final String systemId;
    
    public final URL baseURL;

    /**
     * Namespaces of the elements declared in this DTD.
     */
    private Namespace[] targetNamespaces;

    //--

    public DTD(String publicId, String systemId, URL baseURL)
    {
        this.publicId = publicId;
        this.systemId = systemId;
        this.baseURL = baseURL;

        // Null means the cache has not been filled yet; once getTargetNamespaces builds the array,
        // it returns that same array on every later call.
        targetNamespaces = null; // Compute lazily.
    }

    //
    // Schema
    //

    @Override
    public ValidationError[] validate(Document doc)
    {
        ValidationErrors errs = new ValidationErrors();

        // The DOCTYPE and the root element must have the same name.
        checkDocumentRoot(doc, errs);

        // The root-name check runs before this call, so a root-name mismatch is reported before
        // any content errors.
        validate(doc.getRootElement(), errs);

        return errs.toArray();
    }

    /**
     * Only runs when the document has a DOCTYPE. The root's formatted name is compared as a
     * string, so a DOCTYPE naming "book" over a root "chapter" adds exactly one error.
     */
    private static void checkDocumentRoot(Document doc, ValidationErrors errs)
    {
        DocumentTypeDeclaration dtd = doc.getDocumentTypeDeclaration();

        if (dtd != null) {
            Element root = doc.getRootElement(); 
            String nm = root.getName().format(false, root);

            if (!nm.equals(dtd.rootElementName)) {
                errs.append(root, null,
                            Msg.msg("rootNameMismatch", nm, dtd.rootElementName));
            }
        }
    }

    @Override
    protected boolean checkIdentityConstraints(Element e, Element context,
                                               ValidationErrors errs)
    {
        return true; // Not a feature of a DTD.
    }

    @Override
    public Type findElementType(Element e, Element context)
    {
        // The context argument is unused: an element resolves to the same declaration wherever it
        // appears.
        ElementDeclaration elem = getElementDeclaration(e.getName());
        return (elem == null) ? null : elem.type;
    }

    @Override
    public ElementDeclaration findElementDeclaration(Element e,
                                                     Element context)
    {
        return getElementDeclaration(e.getName());
    }

    @Override
    public AttributeDeclaration findAttributeDeclaration(Element e,
                                                         Element context,
                                                         Name attrNm)
    {
        ElementDeclaration elem = getElementDeclaration(e.getName());
        if (elem == null) {
            return null;
        }

        // The cast relies on every element declaration in this DTD carrying a ComplexType; any
        // other type would throw ClassCastException here.
        ComplexType cplx = (ComplexType) elem.type;
        return cplx.getAttributeDeclaration(attrNm);
    }

    @Override
    public Type getElementLocalType(Element e)
    {
        return null; // A DTD has no local types.
    }

    @Override
    public SchemaKind getSchemaKind()
    {
        return SchemaKind.DTD;
    }

    @Override
    public Diagnostic[] checkDocument(Element docElem)
    {
        ValidationErrors errs = new ValidationErrors();

        Document doc = docElem.getDocument();
        // Only the document's own root gets the DOCTYPE name check; an inner element, or one whose
        // getDocument returns null, is validated without it.
        if (doc != null && docElem == doc.getRootElement()) {
            checkDocumentRoot(doc, errs);
        }

        validate(docElem, errs);
        return errs.toArray();
    }

    @Override
    public Namespace[] getTargetNamespaces()
    {
        if (targetNamespaces == null) {
            // The list keeps namespaces in first-seen order and skips repeats by equals. For
            // example, declarations in namespaces A, B, A give [A, B].
            ArrayList l = new ArrayList();
            Iterator i = getElementDeclarations();
            while (i.hasNext()) {
                ElementDeclaration elem = (ElementDeclaration) i.next();
                Namespace ns = elem.name.namespace;
                if (!l.contains(ns)) {
                    l.add(ns);
                }
            }

            targetNamespaces = new Namespace[l.size()];
            l.toArray(targetNamespaces);
        }

        return targetNamespaces;
    }

    @Override
    public String lookupElementAttribute(Element e, Element context,
                                         Name attrNm,
                                         AttributeDefaultValue def)
    {
        String nm;
        
        // Walks from e up through its ancestors, checking context too before stopping. If context
        // is null or not an ancestor, the walk goes on to the top of the tree. The first non-null
        // value found wins.
        while (e != null) {
            nm = getElementAttribute(e, context, attrNm, def);
            if (nm != null) {
                return nm;
            }

            if (e == context) {
                // Do not search above the context element.
                break;
            }

            e = e.getParentElement();
        }

        return null;
    }
}
