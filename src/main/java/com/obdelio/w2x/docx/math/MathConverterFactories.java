/*
 * Holds a global, ordered registry of math converter factories and converts an m:oMath element
 * with the first one that produces a converter. The static blocks first read the trace flag and
 * then register the built-in MathConverterFactoryImpl through AutoRegisterFactories. Lookup runs
 * from the newest registration to the oldest; factories that return null or throw are traced and
 * skipped. convertMath never propagates a conversion failure: it returns null instead.
 */
package com.obdelio.w2x.docx.math;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Element;

public final class MathConverterFactories
{
    private static final boolean trace;

    static {
        String tt = System.getProperty("W2X_TRACE");
        // Tracing is on when the property contains "math" or "all" anywhere, e.g. "xslt,math".
        trace = (tt != null &&
                 (tt.indexOf("math") >= 0 || 
                  tt.indexOf("all") >= 0)); 
    }

    private static final Object LOCK = new Object();

    private static MathConverterFactory[] factories = new MathConverterFactory[0];

    private MathConverterFactories()
    {}

    public static void register(MathConverterFactory factory)
    {
        synchronized (LOCK) {
            trace("registering MathConverterFactory \"" +
                  factory.getClass().getName() + "\"...");

            // The array is replaced by a copy one element longer, with the new factory last, so it
            // is never modified in place.
            int len = factories.length;
            MathConverterFactory[] new_factories =
                new MathConverterFactory[len + 1];

            System.arraycopy(factories, 0, new_factories, 0, len);
            new_factories[len] = factory;

            factories = new_factories;
        }
    }

    static {
        // Runs after trace, LOCK and factories are initialized above, because static initializers
        // run in textual order and register depends on all three.
        AutoRegisterFactories.registerAll();
    }

    private static void trace(String message)
    {
        if (trace) {
            System.err.println("MathConverterFactories>>> " + message);
        }
    }

    public static MathConverter createMathConverter(Element m_oMath)
    {
        synchronized (LOCK) {
            // Scanning from the end lets later registrations override earlier ones.
            for (int i = factories.length - 1; i >= 0; --i) {
                MathConverterFactory factory = factories[i];

                MathConverter converter = null;

                try {
                    converter = factory.createMathConverter(m_oMath);
                } catch (Exception e) {
                    trace("could not create math converter using \"" +
                          factory.getClass().getName() + "\": " +
                          ThrowableUtil.reason(e));
                }

                if (converter != null) {
                    return converter;
                }
            }

            return null;
        }
    }

    /**
     * Returns null when no factory yields a converter or when the conversion throws.
     */
    public static Element convertMath(Element m_oMath)
    {
        Element mml_math = null;

        MathConverter converter = createMathConverter(m_oMath);
        if (converter != null) {
            trace("converting " + m_oMath.getName().format(false, m_oMath) +
                  " to mml:math using " + converter + "...");

            try {
                mml_math = converter.convertMath(m_oMath);
            } catch (Exception e) {
                trace("could not convert math using " + converter + ": " +
                      ThrowableUtil.reason(e));
            }
        }

        return mml_math;
    }
}
