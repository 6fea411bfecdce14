/*
 * Pairs a numbering id with its abstract numbering id and the XML element that defines it; after
 * construction only element can be replaced.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.xml.doc.Element;

final class NumberingEntry {
    public final String numId;

    public final String abstractNumId;

    public Element element;
    // w:num or w:abstractNum.

    // ---------------------------------------------------------------------

    public NumberingEntry(String numId, String abstractNumId,
                          Element element) {
        this.numId = numId;
        this.abstractNumId = abstractNumId;
        this.element = element;
    }
}
