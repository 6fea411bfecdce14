package com.obdelio.w2x.docx.math;

import com.obdelio.xml.doc.Element;

/**
 * Converts one math element into MathML.
 */
public interface MathConverter
{
    /**
     * Convert DOCX math (m:oMath element) to MathML (mml:math element).
     */
    public Element convertMath(Element m_oMath) throws Exception;
}
