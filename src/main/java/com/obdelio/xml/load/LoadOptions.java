package com.obdelio.xml.load;

/** Options for methods of {@link LoadDocument}. */
public interface LoadOptions
{
    /** Add the namespace prefixes declared in the document (the
     * {@link com.obdelio.xml.doc.Constants#NAMESPACE_PREFIX_MAP_PROPERTY}
     * document property) to the document being loaded. */
    final int ADD_DECLARED_PREFIXES = 0x01;

    /** Add line/column information to each element of the 
     * document being loaded, using
     * the {@link com.obdelio.xml.doc.Constants#LINE_COLUMN_PROPERTY}
     * property. */
    final int ADD_LINE_COLUMN = 0x02;

    /** Add XML declaration information to the document being loaded. */
    final int ADD_XML_DECLARATION = 0x04;

    /** Try to detect any {@link DocumentTypeSpec}. */
    final int ADD_ANY_DOCUMENT_TYPE = 0x100;

    /** Automatically detect the {@link DocumentTypeSpec}. */
    final int ADD_AUTO_DOCUMENT_TYPE = 0x200;

    /** Don't perform whitespace stripping on the document
     * being loaded. */
    final int DONT_STRIP_WHITESPACE = 0x400;

    /** Guess which whitespace is ignorable by examining the
     * input document. */
    final int GUESS_IGNORABLE_WHITESPACE = 0x800;

    /** Don't perform any inclusion on the document 
     * being loaded. */
    final int DONT_INCLUDE = 0x1000;

    /** Use XInclude to include documents. */
    final int XINCLUDE = 0x2000;
}
