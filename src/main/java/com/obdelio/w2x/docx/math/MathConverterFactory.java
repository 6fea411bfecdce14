package com.obdelio.w2x.docx.math;

import com.obdelio.xml.doc.Element;

/**
 * A pluggable source of math converters, tried newest-registered first.
 */
public interface MathConverterFactory
{
    /**
     * Creates a 'converter' object to be used for converting a given m:oMath
     * element to a mml:math element.
     *
     * Return null if this MathConverterFactory does not support
     * converting the m:oMath element to mml:math. This may seem weird, but
     * this is useful when a more general MathConverterFactory wants to
     * return a converter only for a specific class of math.
     *
     * Called for determining whether a given MathConverterFactory "can
     * handle" a given math. An important consequence of this is that some
     * custom math handling may be written as a MathConverterFactory which
     * plugs "before" the built-in MathConverterFactoryImpl in the list of
     * registered converters. 
     *
     * If this MathConverterFactory object returns null then the
     * MathConverterFactory object which was registered before this one is
     * immediately searched for a similar converter.
     *
     * If a MathConverterFactory object throws an exception then the
     * MathConverterFactory object which was registered before this one is
     * immediately searched for a similar converter.
     */
    public MathConverter createMathConverter(Element m_oMath) throws Exception;

}
