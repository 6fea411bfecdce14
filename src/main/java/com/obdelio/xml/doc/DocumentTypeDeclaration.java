package com.obdelio.xml.doc;

/** Contains a document type declaration.
*/
public final class DocumentTypeDeclaration extends Node {
    /** The first identifier after the DOCTYPE keyword. */
    public final String rootElementName;

    /** The public id of the document type or <code>null</code>. */
    public final String publicId;

    /** The system id of the document type or <code>null</code>. */
    public final String systemId;

    /** The text of the internal DTD or <code>null</code>. */
    public final String internalSubset;

    //--------------------------------------------------------------

    public DocumentTypeDeclaration(String rootElementName, String publicId,
				   String systemId, String internalSubset) {
	// Only rootElementName is expected to be non-null; the other three fields may each be null
	// when the declaration omits them.
	this.rootElementName = rootElementName;
	this.publicId = publicId;
	this.systemId = systemId;
	this.internalSubset = internalSubset;
    }

    //--------------------------------------------------------------

    public Node copy() {
	// All four fields are immutable strings, so the copy shares them; properties are copied
	// separately because the constructor does not carry them.
	DocumentTypeDeclaration copy =
	    new DocumentTypeDeclaration(rootElementName, publicId, systemId,
					internalSubset);
	// Copies the node properties so the duplicate keeps the same annotations as this declaration.
	copyProperties(copy);

	return copy;
    }

    //--------------------------------------------------------------

    public Type getType() {
	return Type.DOCUMENT_TYPE_DECLARATION;
    }
}
