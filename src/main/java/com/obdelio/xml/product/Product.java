/*
 * Holds build-time constants for the product: its identity, version parts, and three alternative
 * lists each of configuration names and add-on names to hide when installing from a catalog. The
 * version object and its text form are built lazily on first request, under one shared lock, and
 * cached in static fields. findInstallDirectory works out the installation directory from the JVM
 * class path, from either a jar inside a lib directory or a directory named "class".
 */
package com.obdelio.xml.product;

import com.obdelio.util.StringUtil;
import com.obdelio.util.VersionNumber;

import java.io.File;
import java.io.IOException;

/**
 * Product manifest.
 */
public class Product
{
    /** Name of vendor. */
    public static final String VENDOR = "Examplesoft";

    /** Vendor's URL. */
    public static final String VENDOR_URL =
        "https://www.examplesoft.example/";

    /** Product family. */
    public static final String PRODUCT_FAMILY =
        "Examplesoft Studio";

    /** Product name. */
    public static final String PRODUCT_NAME =
        "Examplesoft Studio";

    /** Product number. */
    public static final int PRODUCT_NUMBER =
        0;

    /** Product edition. */
    public static final String PRODUCT_EDITION =
        "Professional";

    /** Main product's URL. */
    public static final String PRODUCT_URL =
        "https://www.examplesoft.example/studio/";

    /** Product build date in milliseconds. */
    public static final long BUILD_DATE =
        1779701200894L;

    /** Major version number. */
    public static final int VERSION_MAJOR =
        11;

    /** Minor version number. */
    public static final int VERSION_MINOR =
        2;

    /** Micro version number. */
    public static final int VERSION_MICRO =
        0;

    /** Type of pre-release version. */
    public static final VersionNumber.LevelType VERSION_LEVEL_TYPE =
        VersionNumber.LevelType.ALPHA;

    /**
     * Level within a pre-release version sequence.
     */
    public static final int VERSION_LEVEL =
        5;

    /**
     * Configurations which should not be listed when installing
     * configurations from a catalog of available configurations.
     */
    public static final String[][] SKIPPED_CONFIGURATION_NAMES = {
        new String[]{
        },

        new String[]{
            "DITA BookMap",
            "DITA Map",
            "DITA",
            "DITAVAL",
            "Subject Scheme Map",

            "LwDITA Map",
            "LwDITA",

            "XHTML Strict",
            "XHTML Transitional",
            "XHTML 1.1",
            "XHTML 5",

            "Ebook Specification",
            "Ebook Page",

            "TEI Lite",

            "ObdeLio XML Editor Configuration",
            "ObdeLio XML Editor GUI",
            "ObdeLio XML Editor Add-on",
            "Translate ObdeLio XML Editor"
        },

        new String[]{
            "DocBook 4",
            "DocBook 5.0",
            "DocBook Assembly 5.1",
            "DocBook 5.1",
            "DocBook Assembly 5.2",
            "DocBook 5.2",

            "XHTML Strict",
            "XHTML Transitional",
            "XHTML 1.1",
            "XHTML 5",

            "Ebook Specification",
            "Ebook Page",

            "TEI Lite",

            "ObdeLio XML Editor Configuration",
            "ObdeLio XML Editor GUI",
            "ObdeLio XML Editor Add-on",
            "Translate ObdeLio XML Editor"
        }
    };

    /**
     * Add-ons which should not be listed when installing add-ons from a catalog
     * of available add-ons.
     */
    public static final String[][] SKIPPED_ADDON_NAMES = {
        new String[]{
        },

        new String[]{
            "DITA configuration",
            "Lightweight DITA configuration",
            "XHTML configuration",
            "Ebook configuration",
            "ObdeLio XML Editor Configuration Pack",
            "Translate ObdeLio XML Editor",
            "TEI Lite configuration"
        },

        new String[]{
            "DocBook 4 configuration",
            "DocBook 5.0 configuration",
            "DocBook 5.1+ configuration",
            "XHTML configuration",
            "Ebook configuration",
            "ObdeLio XML Editor Configuration Pack",
            "Translate ObdeLio XML Editor",
            "TEI Lite configuration"
        }
    };

    //=======================================================================
    // Internal stuffs.

    protected Product()
    {}

    /** Parsed version number. */
    public static final VersionNumber getVersionNumber()
    {
        // LOCK guards both cache fields. getVersionString calls this method while already holding
        // LOCK, which works because Java monitors are reentrant.
        synchronized (LOCK)
        {
            if (versionNumber == null)
            {
                // Built once from the constants, here 11, 2, 0, ALPHA and 5; how they are
                // formatted is left to VersionNumber.
                versionNumber = new VersionNumber(VERSION_MAJOR,
                                                  VERSION_MINOR,
                                                  VERSION_MICRO,
                                                  VERSION_LEVEL_TYPE,
                                                  VERSION_LEVEL);
            }

            // Every caller receives the same cached instance.
            return versionNumber;
        }
    }

    /** Formatted version number e.g. &quot;1.5.8&quot;. */
    public static final String getVersionString()
    {
        synchronized (LOCK)
        {
            // The cached text is whatever VersionNumber.toString produces, computed only once.
            if (versionString == null)
                versionString = getVersionNumber().toString();

            return versionString;
        }
    }

    /**
     * Finds the installation directory by looking in the class path for
     * a file ending with {@code klassName} (lib/klassName) or
     * for a {@code class} directory.
     *
     * @return installation directory. {@code null} when not found.
     */
    public static final File findInstallDirectory(String klassName)
    {
        File installDir = null;

        String cp = System.getProperty("java.class.path");
        // Without a class path property there is nothing to search, so null is returned.
        if (cp == null)
            return installDir;

        // Splits on the platform path separator, ';' on Windows and ':' elsewhere.
        String[] parts = StringUtil.split(cp, File.pathSeparatorChar);
        for (String part : parts)
        {
            // Trimming and skipping blank parts tolerates stray spaces and empty segments such as
            // "a.jar::b.jar".
            part = part.trim();
            if (part.length() == 0)
                continue;

            // The name must be a whole last path component. For klassName "app.jar",
            // "/opt/x/lib/app.jar" matches, but "/opt/x/myapp.jar" does not, because the character
            // before the name is not a separator.
            if (part.endsWith(klassName) &&
                classpathPartMatches(part, klassName))
            {
                File file = new File(part);
                // A part that matches but is not an existing regular file is passed over, and the
                // loop moves on to the next part.
                if (file.isFile())
                {
                    try
                    {
                        // Canonicalizing first resolves relative entries and symbolic links, so
                        // the parent steps below climb real directories.
                        file = file.getCanonicalFile();
                    }
                    catch (IOException ignored)
                    {
                        // Failing to canonicalize ends the whole search, and null is returned.
                        break;
                    }

                    installDir = file.getParentFile(); // lib
                    // A jar with no parent directory also ends the search with null.
                    if (installDir == null)
                        break;

                    // Two levels up from the jar: "/opt/x/lib/app.jar" gives "/opt/x". For
                    // "/app.jar" the parent is "/" and its parent is null, so the result is null.
                    installDir = installDir.getParentFile(); // installDir
                    break;
                }
            }
            else if (part.endsWith("class") &&
                     classpathPartMatches(part, "class"))
            {
                // The development layout: "/opt/x/class", when it is an existing directory, gives
                // "/opt/x".
                File file = new File(part);
                if (file.isDirectory())
                {
                    try
                    {
                        file = file.getCanonicalFile();
                    }
                    catch (IOException ignored)
                    {
                        break;
                    }

                    installDir = file.getParentFile(); // installDir
                    break;
                }
            }
        }

        // Every branch that resolves a file breaks out, so the first part that both matches and
        // exists decides the result; null means none did or resolution failed.
        return installDir;
    }

    private static final boolean classpathPartMatches(
        String classPathPart, String klassName)
    {
        // True when the part is exactly the name, or when the name follows a separator.
        if (classPathPart.equals(klassName))
            return true;

        if (classPathPart.endsWith(File.separatorChar + klassName))
            return true;

        // Where the separator is not '/', forward slashes are accepted too, so "C:/x/lib/app.jar"
        // still matches on Windows.
        if (File.separatorChar != '/')
        {
            if (classPathPart.endsWith("/" + klassName))
                return true;
        }

        return false;
    }

    //=======================================================================

    protected static final Object LOCK = new Object();

    /**
     * Both caches stay null until first requested and are read and written only while holding
     * LOCK.
     */
    protected static VersionNumber versionNumber;
    protected static String versionString;
}

// end of Product.java
