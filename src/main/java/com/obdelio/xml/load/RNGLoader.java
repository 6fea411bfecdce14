package com.obdelio.xml.load;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.validate.SubDocumentType;

import java.io.IOException;
import java.net.URL;

/**
 * RELAX NG loader instances are responsible for producing
 * {@link SubDocumentType} objects from RELAX NG compact or XML documents.
 */
public interface RNGLoader
    extends SubDocumentTypeLoader
{
    /**
     * Loads a RELAX NG schema.
     *
     * @param url
     * an URL pointing to a RELAX NG schema
     * 
     * @param isCompact
     * true when the schema pointed by <code>url</code> is a RELAX NG compact
     * schema, false when it uses the XML syntax
     * 
     * @param xmlencoding
     * character encoding of the RELAX NG compact schema pointed by
     * <code>url</code>; may be null
     *
     * @return
     * a SubDocumentType object or null if such an object cannot be produced
     *
     * @throws IOException
     * If an I/O exception occurs while the RELAX NG schema is being loaded
     */
    SubDocumentType loadSubDocumentType(
	URL url, boolean isCompact, String xmlencoding)
	throws IOException;

    /**
     * Loads a RELAX NG schema from a document.
     *
     * @param doc
     * a Document
     *
     * @return
     * a SubDocumentType object or null if such an object cannot be produced
     */
    SubDocumentType loadSubDocumentType(Document doc);
}
