package com.obdelio.xml.load;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.validate.SubDocumentType;

import java.io.IOException;

/**
 * Interface for objects capable to load W3C XML Schemas.
*/
public interface WXSLoader extends SubDocumentTypeLoader
{
    /**
     * Loads one or more W3C XML Schemas.
     * @param namespaceURLs NamespaceURLPairs indicating
     * in which namespace each schema should be handled.
    */
    public SubDocumentType loadSubDocumentType(NamespaceURLPair[] namespaceURLs)
        throws IOException;

    /**
     * Loads a W3C XML Schema from the specified document.
    */
    public SubDocumentType loadSubDocumentType(Document context);
}
