/*
 * Loads an XML document from a file, URL or SAX InputSource, then post-processes it.
 * Post-processing attaches a document type, expands XInclusions and handles whitespace, each step
 * governed by bits of an options int. Process-wide settings live in static holders, each guarded
 * by synchronizing on the holder itself. These settings are the DTD accelerator, the sub document
 * type cache, the detector, the default options, the step class name and the built-in types per
 * namespace. Every load overload funnels into load(InputSource, URL, ...). That method builds a
 * LoadDocumentStep, parses, may reopen the URL and parse again, then calls process and finally
 * step.documentLoaded.
 */
package com.obdelio.xml.load;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.AutoDocumentType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.SingleDocumentType;
import com.obdelio.xml.validate.SubDocumentType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Utility class for loading an XML document.
 */
public final class LoadDocument implements LoadOptions {
    private LoadDocument() {
    }

    // DTD accelerator ---------------------------------------------------

    private static final DTDAccelerator[] dtdAcceleratorHolder =
            new DTDAccelerator[1];

    /**
     * Single-element arrays serve as both storage and lock. Because the setter and getter
     * synchronize on the same array, a value set by one thread is seen by the others.
     */
    public static void setDTDAccelerator(DTDAccelerator accelerator) {
        synchronized(dtdAcceleratorHolder) {
            dtdAcceleratorHolder[0] = accelerator;
        }
    }

    /**
     * Returns null until a setter call stores an accelerator.
     */
    public static DTDAccelerator getDTDAccelerator() {
        DTDAccelerator accelerator;

        synchronized(dtdAcceleratorHolder) {
            accelerator = dtdAcceleratorHolder[0];
        }

        return accelerator;
    }

    // Sub document type cache -------------------------------------------

    private static final SubDocumentTypeCache[] subDocumentTypeCacheHolder =
            new SubDocumentTypeCache[1];

    public static void setSubDocumentTypeCache(SubDocumentTypeCache cache) {
        synchronized(subDocumentTypeCacheHolder) {
            subDocumentTypeCacheHolder[0] = cache;
        }
    }

    public static SubDocumentTypeCache getSubDocumentTypeCache() {
        SubDocumentTypeCache cache;

        synchronized(subDocumentTypeCacheHolder) {
            cache = subDocumentTypeCacheHolder[0];
        }

        return cache;
    }

    // Built-in document types ------------------------------------------------

    private static final IdentityLinearHashtable<Namespace, BuiltInSubDocumentType> builtInSubDocumentTypeMap =
            new IdentityLinearHashtable<Namespace, BuiltInSubDocumentType>();

    /**
     * Types whose target namespace is null or Namespace.NONE are silently not registered.
     * Registering again for the same namespace replaces the earlier entry.
     */
    public static void addBuiltInSubDocumentType(BuiltInSubDocumentType x) {
        synchronized(builtInSubDocumentTypeMap) {
            Namespace ns = x.getTargetNamespace();

            if (ns != null && ns != Namespace.NONE) {
                builtInSubDocumentTypeMap.put(ns, x);
            }
        }
    }

    // returns null if not found.
    public static SubDocumentType getBuiltInSubDocumentType(Namespace ns) {
        SubDocumentType type;

        synchronized(builtInSubDocumentTypeMap) {
            // Returns null when no type is registered for ns.
            BuiltInSubDocumentType x = builtInSubDocumentTypeMap.get(ns);
            type = (x == null) ? null : x.getSubDocumentType();
        }

        return type;
    }

    // Document type detector -------------------------------------------------

    private static final DocumentTypeDetector[] documentTypeDetectorHolder =
            new DocumentTypeDetector[] { DocumentTypeDetectorImpl.INSTANCE };

    /**
     * Starts as DocumentTypeDetectorImpl.INSTANCE until replaced.
     */
    public static void setDocumentTypeDetector(
            DocumentTypeDetector detector) {
        synchronized(documentTypeDetectorHolder) {
            documentTypeDetectorHolder[0] = detector;
        }
    }

    public static DocumentTypeDetector getDocumentTypeDetector() {
        DocumentTypeDetector detector;

        synchronized(documentTypeDetectorHolder) {
            detector = documentTypeDetectorHolder[0];
        }

        return detector;
    }

    // Load options -----------------------------------------------------------

    private static final int[] defaultOptionsHolder = new int[1];

    /**
     * Before any call to this setter, the defaults are 0, so no option bit is set.
     */
    public static void setDefaultOptions(int options) {
        synchronized(defaultOptionsHolder) {
            defaultOptionsHolder[0] = options;
        }
    }

    public static int getDefaultOptions() {
        int options;

        synchronized(defaultOptionsHolder) {
            options = defaultOptionsHolder[0];
        }

        return options;
    }

    // XInclude scheme --------------------------------------------------------

    private static XInclusionScheme[] xIncludeSchemeHolder =
            new XInclusionScheme[1];

    /**
     * Loads the XInclude scheme class by reflection on first use and caches the instance. If
     * loading fails, the stack trace is printed and the holder stays empty, so the next call tries
     * again. On success, the shared holder array itself is returned as the array of schemes.
     */
    private static XInclusionScheme[] getXIncludeScheme() {
        synchronized(xIncludeSchemeHolder) {
            if (xIncludeSchemeHolder[0] == null) {
                try {
                    Class<?> xincludeClass = Class.forName(
                            "com.obdelio.xml.xinclude.XIncludeScheme");
                    XInclusionScheme xInclude =
                            (XInclusionScheme) xincludeClass.
                                    getDeclaredConstructor().
                                    newInstance();

                    xIncludeSchemeHolder[0] = xInclude;
                } catch(Throwable t) { // including NoClassDefFoundError
                    t.printStackTrace();
                }
            }

            // Returns the holder array itself, or null if loading failed.
            return (xIncludeSchemeHolder[0] == null) ? null : xIncludeSchemeHolder;
        }
    }

    // -----------------------------------------------------------------------

    private static final String[] loadDocumentStepClassName = new String[1];

    public static void setLoadDocumentStepClassName(String className) {
        synchronized(loadDocumentStepClassName) {
            loadDocumentStepClassName[0] = className;
        }
    }

    public static String getLoadDocumentStepClassName() {
        String className;

        synchronized(loadDocumentStepClassName) {
            className = loadDocumentStepClassName[0];
        }

        return className;
    }

    /**
     * When a class name has been set, it is instantiated through a public (boolean, int, Console)
     * constructor. Any exception, such as a missing class or constructor, is swallowed, and the
     * default LoadDocumentStep is used instead. The lock makes reading the name and constructing
     * happen atomically with respect to setLoadDocumentStepClassName.
     */
    public static LoadDocumentStep createLoadDocumentStep(boolean fromURL,
            int options, Console console) {
        synchronized(loadDocumentStepClassName) {
            if (loadDocumentStepClassName[0] != null) {
                try {
                    Class<?> cls =
                            Class.forName(loadDocumentStepClassName[0]);
                    java.lang.reflect.Constructor<?> ctor =
                            cls.getConstructor(new Class[] {
                                   Boolean.TYPE, Integer.TYPE, Console.class}
                            );
                    return (LoadDocumentStep) ctor.newInstance(new Object[] {
                            Boolean.valueOf(fromURL), Integer.valueOf(options),
                            console});
                } catch(final Exception ignored) {
                }
            }

            return new LoadDocumentStep(fromURL, options, console);
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Equivalent to
     * <code>load(file, getDefaultOptions(), null, null, null)</code> except
     * that <code>IOException</code> is thrown in case of trouble.
     */
    public static Document load(File file) throws IOException {
        // SAXParseException is caught before SAXException because it is a subclass, so that its
        // location details are formatted into the message.
        try {
            return load(file, getDefaultOptions(), null, null, null);
        } catch(SAXParseException e) {
            throw new IOException(DocumentLoader.format(e));
        } catch(SAXException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }
    }

    /**
     * Loads the specified file and creates the corresponding Document.
     * Then attaches a document type to it, processes XInclusions and
     * strips whitespace, depending on <code>options</code>.
     *
     * @param file a local file.
     * @param options options ORed together.
     * @param console {@link com.obdelio.util.Console Console} used for
     * reporting messages. May be null.
     * @param errors this list is helped with errors encountered during
     * schema loading. May be null.
     * @param warnings this list is helped with warnings encountered during
     * schema loading. May be null.
     *
     * @return the new Document. This Document may have these properties
     * (see {@link com.obdelio.xml.doc.Document Document}):
     * <dl>
     * <dt>{@link com.obdelio.xml.doc.Constants#PRESERVE_SPACE_ELEMENTS_PROPERTY PRESERVE_SPACE_ELEMENTS_PROPERTY}
     * <dd>ElementMatcher object
     * <dt>{@link com.obdelio.xml.doc.Constants#DOCUMENT_TYPE_PROPERTY DOCUMENT_TYPE_PROPERTY}
     * <dd>DocumentType object
     * <dt>{@link com.obdelio.xml.doc.Constants#XINCLUSION_SCHEMES_PROPERTY XINCLUSION_SCHEMES_PROPERTY}
     * <dd>Array of XInclusionScheme objects
     * </dl>
     *
     * @throws SAXException
     * @throws IOException
     */
    public static Document load(File file, int options, Console console,
            List<LoadError> errors, List<LoadError> warnings)
                throws SAXException, IOException {
        // Converting the file to a URL lets file loads share the URL path, including the possible
        // reload.
        return load(FileUtil.fileToURL(file), options, console, errors,
                warnings);
    }

    /**
     * Equivalent to
     * <code>load(url, getDefaultOptions(), null, null, null)</code> except
     * that <code>IOException</code> is thrown in case of trouble.
     */
    public static Document load(URL url) throws IOException {
        try {
            return load(url, getDefaultOptions(), null, null, null);
        } catch(SAXParseException e) {
            throw new IOException(DocumentLoader.format(e));
        } catch(SAXException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }
    }

    /**
     * Creates {@link org.xml.sax.InputSource InputSource} on the specified URL
     * then calls {@link #load(InputSource,URL,int,Console,List,List) load} and
     * returns the result.
     */
    public static Document load(URL url, int options, Console console,
            List<LoadError> errors, List<LoadError> warnings)
                throws SAXException, IOException {
        // The stream is buffered with 65535 bytes. The system id is set so that the parser can
        // resolve relative references in the document against url.
        InputStream in = URLUtil.openStreamNoCache(url);
        BufferedInputStream buffered_in =
                new BufferedInputStream(in, 65535);
        InputSource is = new InputSource(buffered_in);
        is.setSystemId(url.toExternalForm());

        try {
            return load(is, url, options, console, errors, warnings);
        } finally {
            // This closes whatever byte stream isrc holds at the end. After a reload, that is the
            // reopened stream; the first one was already closed in the catch below.
            is.getByteStream().close();
        }
    }

    /**
     * Equivalent to <code>load(isrc, null, options, console, errors,
     * warnings)</code>.
     */
    public static Document load(InputSource isrc, int options,
            Console console, List<LoadError> errors, List<LoadError> warnings)
                throws SAXException, IOException {
        return load(isrc, null, options, console, errors, warnings);
    }

    public static Document load(InputSource isrc, URL url, int options,
            Console console, List<LoadError> errors, List<LoadError> warnings)
                throws SAXException, IOException {
        Document document;
        InputStream url_in = null;
        // The URL path is taken only when a URL is given and isrc has a byte stream; the
        // assignment also captures that stream in url_in. An InputSource with only a character
        // stream, or a null url, is parsed once with no reload.
        boolean fromURL = url != null && (url_in = isrc.getByteStream()) != null;

        LoadDocumentStep step = createLoadDocumentStep(fromURL, options,
                console);

        if (fromURL) {
            long start_time = System.currentTimeMillis();

            try {
                // The step may throw StopLoadingException to abandon the first parse. The document
                // is then reopened from url and parsed again by the same step object.
                document = step.load(isrc);
            } catch(StopLoadingException e) {
                try {
                    // A failure to close the first stream is ignored so that the reload still
                    // happens.
                    url_in.close();
                } catch(IOException i) {
                    // Proceed anyway;
                }

                // Reopen the document and reload it.

                url_in = URLUtil.openStreamNoCache(url);
                BufferedInputStream buffered_in =
                        new BufferedInputStream(url_in, 65535);
                // The byte stream in isrc is replaced, so the caller's finally block closes this
                // new stream.
                isrc.setByteStream(buffered_in);

                reportVerbose(console,
                        Msg.msg("reloadingDocumentWithDTD", url,
                        System.currentTimeMillis() - start_time));

                document = step.load(isrc);
            }

            // The reported time runs from start_time, so it covers both passes when a reload
            // happened.
            reportVerbose(console,
                    Msg.msg("loadedDocument", url,
                    System.currentTimeMillis() - start_time));
        } else {
            document = step.load(isrc);
        }

        // The document type spec detected during parsing drives process. documentLoaded runs only
        // after processing has finished.
        process(document, step.detectedDocTypeSpec, options, console, errors,
                warnings);
        step.documentLoaded(document);

        return document;
    }

    /**
     * The order is fixed: the document type first, then XInclusions, then whitespace.
     * addDocumentType may store schemes from the spec in XINCLUSION_SCHEMES_PROPERTY, so that
     * property must be read after it.
     */
    public static void process(Document document, DocumentTypeSpec docTypeSpec,
            int options, Console console, List<LoadError> errors,
            List<LoadError> warnings) throws IOException {
        DocumentType documentType = addDocumentType(document, docTypeSpec, options,
                console, errors, warnings);

        XInclusionScheme[] schemes = (XInclusionScheme[])
                document.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);

        // With bit 0x2000 set and no schemes already present, the reflectively loaded default
        // scheme is used and stored on the document. If loading fails, schemes stay null.
        if ((options & 0x2000) != 0 && schemes == null) {
            schemes = getXIncludeScheme();
            if (schemes != null) {
                document.putProperty(Constants.XINCLUSION_SCHEMES_PROPERTY,
                    schemes);
            }
        }

        // Unless bit 0x1000 is set, any schemes found lead to XInclusion processing. This happens
        // before whitespace handling, so included content is processed too.
        if ((options & 0x1000) == 0 && schemes != null) {
            reportInfo(console,
                    Msg.msg("processingXInclusions", document.getSourceURL()));
            new XIncluder(schemes).process(document, null, console, errors,
                    warnings);
        }

        // Unless bit 0x400 is set, whitespace is handled. A document type other than
        // AnyDocumentType selects SpaceNormalizer; otherwise bit 0x800 selects SpaceTrimmer. For
        // example, options 0x800 with no document type trims, while options 0 with AnyDocumentType
        // does nothing.
        if ((options & 0x400) == 0) {
            SpaceProcessor spaceProcessor = null;

            if (documentType != null && !(documentType instanceof AnyDocumentType)) {
                spaceProcessor = new SpaceNormalizer(documentType);
            } else if ((options & 0x800) != 0) {
                spaceProcessor = new SpaceTrimmer();
            }

            if (spaceProcessor != null) {
                reportInfo(console,
                        Msg.msg("strippingWhitespace", document.getSourceURL()));
                spaceProcessor.processSpace(document);
            }
        }
    }

    /**
     * With a spec, the type is loaded through DocumentTypeLoader, and the spec's preserve-space
     * and XInclusion settings are copied onto the document. Without a spec, the fallbacks are
     * tried in order: a built-in type for the root namespace, then AutoDocumentType if bit 0x200
     * is set, then AnyDocumentType if bit 0x100 is set. Bit 0x200 wins when both bits are set.
     * Null is returned when nothing applies, and in that case no property is stored.
     */
    private static DocumentType addDocumentType(Document document,
            DocumentTypeSpec docTypeSpec, int options, Console console,
            List<LoadError> errors, List<LoadError> warnings) throws IOException {
        DocumentType documentType = null;

        if (docTypeSpec != null) {
            ElementMatcher preserveSpacePolicy =
                    docTypeSpec.getPreserveSpaceElements();
            if (preserveSpacePolicy != null) {
                document.putProperty(
                        Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY,
                        preserveSpacePolicy);
            }

            XInclusionScheme[] xIncludeSchemes =
                docTypeSpec.getXInclusionSchemes();
            if (xIncludeSchemes != null) {
                document.putProperty(Constants.XINCLUSION_SCHEMES_PROPERTY,
                    xIncludeSchemes);
            }

            DocumentTypeLoader validationHelper = new DocumentTypeLoader();
            documentType = validationHelper.loadDocumentType(docTypeSpec,
                    console);

            // Errors and warnings from schema loading are appended only when the caller supplied a
            // list.
            if (errors != null) {
                LoadError[] x = validationHelper.getLoadErrors();
                if (x.length > 0) {
                    errors.addAll(Arrays.asList(x));
                }
            }

            if (warnings != null) {
                LoadError[] x = validationHelper.getLoadWarnings();
                if (x.length > 0) {
                    warnings.addAll(Arrays.asList(x));
                }
            }

            if (documentType != null) {
                addPrefixes(documentType, document);
            }
        } else {
            // Prefixes are merged only for a loaded or built-in type, never for AutoDocumentType
            // or AnyDocumentType.
            documentType = getBuiltInDocumentType(document, console);
            if (documentType != null) {
                addPrefixes(documentType, document);
            } else if ((options & 0x200) != 0) {
                documentType = new AutoDocumentType(document);
            } else if ((options & 0x100) != 0) {
                documentType = AnyDocumentType.INSTANCE;
            }
        }

        if (documentType != null) {
            document.putProperty(Constants.DOCUMENT_TYPE_PROPERTY, documentType);
        }

        return documentType;
    }

    /**
     * Does nothing unless the document carries a PrefixPreferences object. For a DTD, the schema
     * prefixes are placed ahead of the existing ones. For other schema kinds, they are simply
     * added. For WXS, the xsi prefix is also added.
     */
    private static void addPrefixes(DocumentType documentType,
            Document document) {
        Object x = document.getProperty(
                Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
        if (x == null || !(x instanceof PrefixPreferences)) {
            return;
        }

        PrefixPreferences prefixMap = (PrefixPreferences) x;
        SchemaKind schemaKind = documentType.getSchemaKind();
        PrefixEntry[] schemaPrefixes = documentType.getSchemaDeclaredPrefixes();

        if (schemaPrefixes != null && schemaPrefixes.length > 0) {
            if (schemaKind == SchemaKind.DTD) {
                // Schema prefixes first, then the previously existing ones.
                PrefixEntry[] preserved = getAll(prefixMap);

                // The map is cleared and refilled so that the schema prefixes come first. The
                // preserved entries, including the default namespace, are then added back after
                // them.
                prefixMap.clear();

                prefixMap.add(schemaPrefixes, true);

                if (preserved != null && preserved.length > 0) {
                    prefixMap.add(preserved, true);
                }
            } else {
                prefixMap.add(schemaPrefixes, true);
            }
        }

        if (schemaKind == SchemaKind.WXS) {
            prefixMap.add(Namespace.XSI, "xsi");
        }
    }

    /**
     * The default namespace is appended as an entry with the empty prefix. For example, two
     * entries plus a default namespace give a three-element array whose last element is ("",
     * default).
     */
    private static PrefixEntry[] getAll(PrefixPreferences prefixMap) {
        PrefixEntry[] prefixes = prefixMap.getAll();
        Namespace defaultNamespace = prefixMap.getDefaultNamespace();

        if (defaultNamespace != null) {
            PrefixEntry[] y = new PrefixEntry[prefixes.length + 1];
            System.arraycopy(prefixes, 0, y, 0, prefixes.length);
            y[prefixes.length] = new PrefixEntry("", defaultNamespace);
            prefixes = y;
        }

        return prefixes;
    }

    private static DocumentType getBuiltInDocumentType(Document document,
            Console console) {
        // Built-in types are looked up by the namespace of the root element. A match is wrapped as
        // a SingleDocumentType.
        Namespace ns = document.getRootElement().getNamespace();
        SubDocumentType subDocumentType = getBuiltInSubDocumentType(ns);
        if (subDocumentType == null) {
            return null;
        }

        reportInfo(console, Msg.msg("usingBuiltInSchema", ns.uri));

        return new SingleDocumentType(subDocumentType);
    }

    // util -------------------------------------------------------------------

    private static void reportInfo(Console console, String message) {
        // A null console is allowed, and the message is then dropped.
        if (console != null) {
            console.showMessage(message, Console.MessageType.INFO);
        }
    }

    private static void reportVerbose(Console console, String message) {
        if (console != null) {
            console.showMessage(message, Console.MessageType.VERBOSE);
        }
    }
}
