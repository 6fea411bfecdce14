package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.xml.doc.Element;

import java.io.IOException;

/**
 * Turns a source element into an XHTML img element; reading may fail.
 */
interface ImgTranslator
{
    /**
     * Translates the specified element to an "img" element.
     */
    Element translateToImg(Element elem)
        throws IOException;
}
