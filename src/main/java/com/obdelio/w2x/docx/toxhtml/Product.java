/*
 * Defines fixed name, edition and version strings and computes IS_MANGLED once, when the class is
 * loaded.
 */
package com.obdelio.w2x.docx.toxhtml;

import java.lang.reflect.Field;

public final class Product {
    private Product() {
    }

    public final static String NAME = "ObdeLio Word To XML";

    public final static String EDITION = "Evaluation";

    public final static String VERSION = "1.14.1";

    public final static String LONG_NAME =
        NAME + " " + EDITION + " Edition";

    public final static String FULL_NAME =
        LONG_NAME + " " + VERSION;

    public static String getFullName() {
        return FULL_NAME;
    }

    public final static int BUILD_YEAR = 2026;

    // ---------------------------------------------------------------------

    private static final boolean checkMangled() {
        boolean mangled;

        // An edition containing "XXE" reads a boolean field from another class by reflection; any
        // failure there becomes a RuntimeException.
        int xxe = EDITION.indexOf("XXE");
        if (xxe >= 0) {
            // ObdeLio XML Editor's EDITION will be used here.
            // Let's query this class.

            try {
                Class<?> clazz = Class.forName(
                    "com.obdelio.xmleditapp.edition.Edition");

                Field f = clazz.getField("IS_RESTRICTED_EDITION");
                mangled = f.getBoolean(null);
            } catch (Throwable t) {
                throw new RuntimeException(
                    "Sorry but this edition of ObdeLio Word To XML" +
                    " cannot run outside the context of" +
                    " ObdeLio XML Editor.");
            }
        } else {
            // Standalone Evaluation edition?
            mangled = EDITION.equals("Evaluation");
        }

        return mangled;
    }

    public final static boolean IS_MANGLED;

    public static boolean isMangled() {
        return IS_MANGLED;
    }

    static {
        // An exception thrown here makes Product fail to initialize, so any use of the class
        // fails.
        IS_MANGLED = checkMangled();
    }
}
