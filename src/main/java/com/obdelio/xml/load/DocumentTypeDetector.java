package com.obdelio.xml.load;

import com.obdelio.xml.doc.Element;

/**
 * Finds out which grammar a document being loaded conforms to.
 *
 * @see LoadDocument#setDocumentTypeDetector
 * @see DocumentTypeDetectorImpl
 */
public interface DocumentTypeDetector
{
    /**
     * Detects the document type of a document being loaded.
     *
     * @param root the root element of the document. Its attributes are
     * known, not its content. The nodes preceding it in its document are
     * known too.
     * @param dtdSpec the DTD of the document. May be <code>null</code>.
     * @return the specification of the document type or <code>null</code>
     * if no grammar is found
     */
    DocumentTypeSpec detectDocumentType(Element root, DTDSpec dtdSpec);
}
