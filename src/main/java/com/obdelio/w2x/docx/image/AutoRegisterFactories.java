/*
 * Builds the image-conversion specification string and registers one ImageConverterFactory for
 * each valid spec in it. The static block assembles DEFAULT_IMAGE_CONVERSIONS from the converter
 * classes that can be loaded. registerAll merges that string with the W2X_IMAGE_CONVERSIONS system
 * property and parses each semicolon-separated spec of the form '.in.out[.in.out...] handler'. It
 * then passes each resulting factory to ImageConverterFactories.register. Specs are registered
 * last to first, so the first spec in the string gets the highest precedence in
 * ImageConverterFactories.get.
 */
package com.obdelio.w2x.docx.image;

import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;

final class AutoRegisterFactories
{
    public static final String DEFAULT_IMAGE_CONVERSIONS;

    static {
        StringBuilder buf = new StringBuilder();

        // An optional converter adds its spec only if its class can be loaded, so the default
        // string lists only the handlers present on the class path; the tiff-to-png spec is always
        // appended.
        if (hasClass("com.obdelio.w2x_ext.wmf_converter.WMFConverterFactory")) {
            buf.append(".emf.svg.wmf.svg");
            buf.append(" java:com.obdelio.w2x_ext.wmf_converter.WMFConverterFactory" +
                " maxsize 4194304");
        }

        if (SystemUtil.IS_WINDOWS &&
            hasClass("com.obdelio.w2x_ext.emf2png.EMF2PNG")) {
            // Every spec after the first starts with ';'. If the WMF converter is absent, the
            // string therefore starts with ';', which gives an empty spec that registerAll skips.
            buf.append(";.emf.png.wmf.png");
            buf.append(" java:com.obdelio.w2x_ext.emf2png.EMF2PNG resolution -300");
        }

        buf.append(";.tiff.png java:com.obdelio.w2x.docx.image.ImageConverterFactoryImpl");

        DEFAULT_IMAGE_CONVERSIONS = buf.toString();
    }

    private static final boolean hasClass(String className)
    {
        try {
            // Class.forName also initializes the class, and any Throwable, including a missing
            // class or a linkage error, counts as absent.
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static void registerAll(boolean trace)
    {
        String imageConversions =
            System.getProperty("W2X_IMAGE_CONVERSIONS");

        // A missing or blank property selects the defaults, and '-' registers nothing. Otherwise a
        // '+' element inserts the defaults where it stands: at the start ('+;X'), at the end
        // ('X;+') or between two specs ('X;+;Y' becomes 'X;<defaults>;Y'). Only the first of these
        // forms found is expanded.
        if (imageConversions == null ||
            (imageConversions = imageConversions.trim()).length() == 0) {
            imageConversions = DEFAULT_IMAGE_CONVERSIONS;
        } else {
            if ("-".equals(imageConversions)) {
                return;
            }

            if (imageConversions.startsWith("+;")) {
                imageConversions = DEFAULT_IMAGE_CONVERSIONS + ";" +
                    imageConversions.substring(2);
            } else if (imageConversions.endsWith(";+")) {
                imageConversions =
                    imageConversions.substring(0, imageConversions.length()-2) +
                    ";" + DEFAULT_IMAGE_CONVERSIONS;
            } else {
                int semi2 = imageConversions.indexOf(";+;");
                if (semi2 >= 0) {
                    imageConversions = imageConversions.substring(0, semi2) +
                        ";" + DEFAULT_IMAGE_CONVERSIONS + ";" +
                        imageConversions.substring(semi2+3);
                }
            }
        }

        String[] specs = StringUtil.split(imageConversions, ';');
        // Going from the last spec down means the first spec is registered last;
        // ImageConverterFactories.get scans newest first, so earlier specs win.
        for (int i = specs.length-1; i >= 0; --i) {
            String spec = specs[i].trim();
            // Specs not starting with '.' are ignored; decoding happens after this check, so the
            // leading dot must be literal.
            if (spec.length() == 0 || spec.startsWith(".") == false) {
                continue;
            }

            spec = URIComponent.decode(spec, "UTF-8");

            int space = spec.indexOf(' ');
            if (space < 0) {
                continue;
            }

            // For '.emf.svg.wmf.svg handler', the text between the first dot and the space is
            // 'emf.svg.wmf.svg', which splits into [emf, svg, wmf, svg]. These are input/output
            // pairs, so an odd-length or too-short list drops the spec.
            String[] conversions = StringUtil.split(spec.substring(1, space), '.');
            String handler = spec.substring(space+1).trim();
            if (conversions.length < 2 || (conversions.length % 2) != 0 ||
                handler.length() == 0) {
                continue;
            }

            // For java: handlers, the extension pairs above serve only the check just made; the
            // new factory reports its own conversions. Any other handler is a shell command
            // wrapped in ExternalImageConverter.
            if (handler.startsWith("java:")) {
                String className = handler.substring(5);
                String[] params = null;

                space = className.indexOf(' ');
                if (space > 0) {
                    String paramList = className.substring(space+1).trim();
                    className = className.substring(0, space);
                    if (paramList.length() > 0) {
                        params = StringUtil.splitArguments(paramList);
                    }
                }

                try {
                    ImageConverterFactory factory = (ImageConverterFactory)
                        Class.forName(className).getDeclaredConstructor().newInstance();

                    if (params != null) {
                        // Parameters are name/value pairs; rounding the count down to even drops a
                        // trailing name that has no value, so 5 arguments give 2 setParameter
                        // calls.
                        int n = (params.length/2)*2;
                        for (int j = 0; j < n; j += 2) {
                            factory.setParameter(params[j], params[j+1]);
                        }
                    }

                    ImageConverterFactories.register(factory);
                } catch (Throwable e) {
                    if (trace) {
                        System.err.println("AutoRegisterFactories>>> cannot register '" +
                            spec + "': " + ThrowableUtil.reason(e));
                    }
                }
            } else {
                try {
                    ImageConverterFactory factory =
                        new ExternalImageConverter(conversions, handler);
                    ImageConverterFactories.register(factory);
                } catch (Exception e) {
                    if (trace) {
                        System.err.println("AutoRegisterFactories>>> cannot register '" +
                            spec + "': " + ThrowableUtil.reason(e));
                    }
                }
            }
        }
    }

}
