/*
 * Keeps the process-wide list of ImageConverterFactory instances and uses it to convert an image
 * to a preferred format. Class initialization reads the trace setting and then has
 * AutoRegisterFactories register the configured factories. register appends to the list, and get
 * reports the factories that support an extension pair, newest first. convertImage goes through
 * the preferred output extensions, collects every matching factory and tries them in order until
 * one produces a file. All access to the list happens under LOCK.
 */
package com.obdelio.w2x.docx.image;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static registry of ImageConverterFactory.
 *
 */
public final class ImageConverterFactories
{
    /**
     * True when the W2X_TRACE system property contains 'image' or 'all' anywhere in its value.
     */
    public static final boolean trace;

    private final static Object LOCK = new Object();
    /**
     * LOCK and factories are declared before the static block, so they are already initialized
     * when registerAll calls back into register during class initialization.
     */
    private static ImageConverterFactory[] factories = new ImageConverterFactory[0];

    static {
        String traceProperty = System.getProperty("W2X_TRACE");
        trace = (traceProperty != null &&
            (traceProperty.indexOf("image") >= 0 ||
             traceProperty.indexOf("all") >= 0));

        AutoRegisterFactories.registerAll(trace);
    }

    private ImageConverterFactories()
    {}

    /**
     * Copy-on-write: a new array one slot longer replaces the old one, so the newest factory is
     * last and is the first one that get and toSpecString visit. Duplicates are kept.
     */
    public static void register(ImageConverterFactory factory)
    {
        synchronized(LOCK) {
            trace("registering ImageConverterFactory \"" + toSpecString(factory) + "\"...");

            int len = factories.length;
            ImageConverterFactory[] a = new ImageConverterFactory[len+1];
            System.arraycopy(factories, 0, a, 0, len);
            a[len] = factory;
            factories = a;
        }
    }

    private static void trace(String msg)
    {
        if (trace) {
            System.err.println("ImageConverterFactories>>> " + msg);
        }
    }

    /**
     * Lists the factories newest first, joined by ';'. For factories added by registerAll this
     * restores the order of their specs. Java factories appear as java: plus the class name,
     * without parameters.
     */
    public static String toSpecString()
    {
        StringBuilder buf = new StringBuilder();
        synchronized(LOCK) {
            // Start with last registered factory.
            for (int i = factories.length-1; i >= 0; --i) {
                ICF_toSpecString(factories[i], buf);
                if (i > 0) {
                    buf.append(';');
                }
            }
        }
        return buf.toString();
    }

    private static String toSpecString(ImageConverterFactory factory)
    {
        StringBuilder buf = new StringBuilder();
        ICF_toSpecString(factory, buf);
        return buf.toString();
    }

    private static void ICF_toSpecString(ImageConverterFactory factory, StringBuilder buf)
    {
        String[] conversions = factory.getImageConversions();
        for (int i = 0; i < conversions.length; i += 2) {
            buf.append('.');
            buf.append(conversions[i]);
            buf.append('.');
            buf.append(conversions[i+1]);
        }

        buf.append(' ');

        if (factory instanceof ExternalImageConverter) {
            buf.append(((ExternalImageConverter) factory).conversionCommand);
        } else {
            buf.append("java:");
            buf.append(factory.getClass().getName());
        }
    }

    /**
     * Appends to matches every registered factory with a pair equal, ignoring case, to the
     * requested extensions, and returns how many were added. A factory listing the same pair twice
     * is added twice, and the caller's list is not cleared.
     */
    public static int get(String inputExtension, String outputExtension,
        List<ImageConverterFactory> matches)
    {
        synchronized(LOCK) {
            int n = 0;

            // Start with last registered factory.
            for (int i = factories.length-1; i >= 0; --i) {
                ImageConverterFactory factory = factories[i];
                String[] conversions = factory.getImageConversions();

                for (int j = 0, len = conversions.length; j < len; j += 2) {
                    String is = conversions[j];
                    String os = conversions[j+1];

                    if (is.equalsIgnoreCase(inputExtension) &&
                        os.equalsIgnoreCase(outputExtension)) {
                        matches.add(factory);
                        ++n;
                    }
                }
            }

            return n;
        }
    }

    private final static String DEFAULT_PREFERRED_EXTENSIONS[] = {
        "svg", "png", "jpeg"
    };

    public static File convertImage(File inputFile, String[] preferredExtensions)
    {
        String inputExtension = FileUtil.getExtension(inputFile);
        if (inputExtension == null || inputExtension.length() == 0) {
            return null;
        }

        // Formats that are usable as they are need no conversion, so null is returned for them,
        // just as for a missing extension.
        if ("gif".equalsIgnoreCase(inputExtension) ||
            "png".equalsIgnoreCase(inputExtension) ||
            "jpg".equalsIgnoreCase(inputExtension) ||
            "jpeg".equalsIgnoreCase(inputExtension) ||
            "svg".equalsIgnoreCase(inputExtension)) {
            // No conversion required
            return null;
        }

        ArrayList<ImageConverterFactory> matches = new ArrayList<>();
        ArrayList<String> outputExtensions = new ArrayList<>();
        File outputFile;

        if (preferredExtensions == null) {
            preferredExtensions = DEFAULT_PREFERRED_EXTENSIONS;
        }

        // matches and outputExtensions stay parallel, with each match paired with the extension it
        // was found for. With the default preferences, two svg factories and one png factory give
        // [svg, svg, png].
        for (String outputExtension : preferredExtensions) {
            int n = ImageConverterFactories.get(inputExtension, outputExtension, matches);
            for (; n > 0; --n) {
                outputExtensions.add(outputExtension);
            }
        }

        // At this point, matches sorted by descending extension preference,
        // then by descending factory preference.

        int n = matches.size();
        if (n == 0) {
            return null;
        }

        for (int i = 0; i < n; ++i) {
            ImageConverterFactory factory = matches.get(i);
            String outputExtension = outputExtensions.get(i);
            // The output is written next to the input, under the same name with the new extension.
            outputFile = FileUtil.setExtension(inputFile, outputExtension);

            trace("converting \"" + inputFile + "\" to \"" + outputFile + "\"...");

            try {
                factory.createImageConverter(inputExtension, outputExtension).
                    convertImage(inputFile, outputFile);
            } catch(Throwable e) {
                trace("cannot convert \"" + inputFile + "\" to \"" + outputFile +
                    "\": " + ThrowableUtil.detailedReason(e));

                // A partial output left by the failed attempt is removed before the next factory
                // tries, which may target the same file name.
                if (outputFile.isFile()) {
                    // Unconditionally delete
                    outputFile.delete();
                }

                continue;
            }

            return outputFile;
        }

        // Reached only when every matching factory failed.
        return null;
    }
}
