/*
 * Compiles RELAX NG schemas into SubDocumentType objects, either from a URL in XML or compact
 * syntax, or from an already parsed Document that a SAXTraversal replays as SAX events. The two
 * property maps share one datatype library factory and register this object as error handler. They
 * differ only in how XML readers are made: props1 always builds a fresh catalog-resolving parser,
 * while props2 asks createXMLReader, which hands out the traversal once. Each load runs
 * initLoading, reads the schema, then finishLoading freezes the collected errors and warnings for
 * getLoadErrors and getLoadWarnings, so one instance must not run two loads at once.
 */
package com.obdelio.xml.rng.validate;

import com.thaiopensource.relaxng.impl.CompactSchemaReader;
import com.thaiopensource.relaxng.impl.RngProperty;
import com.thaiopensource.relaxng.impl.SAXSchemaReader;
import com.thaiopensource.util.PropertyMap;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.IncorrectSchemaException;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.SchemaReader;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.xml.sax.XMLReaderCreator;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.load.RNGLoader;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.rng.datatype.LibraryFactoryImpl;
import com.obdelio.xml.validate.SubDocumentType;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class
RNGLoaderImpl implements RNGLoader, ErrorHandler, XMLReaderCreator
{
    /**
     * Used for URL loads, where every document the schema reader opens is parsed from a
     * catalog-resolved URI.
     */
    private PropertyMap props1;
    /**
     * Used for Document loads, where this object is the reader creator, so the first reader
     * requested is the SAXTraversal.
     */
    private PropertyMap props2;

    /**
     * Looks each system ID up in the XML catalogs, falls back to the unchanged system ID, and
     * percent-encodes the result before returning it as the input's system ID; the public ID is
     * not used.
     */
    private final static class
    EntityResolverImpl implements EntityResolver
    {
        public InputSource
        resolveEntity(String publicId, String systemId)
        {
            String uri = XMLCatalogs.resolveURI(systemId);

            if (uri == null)
                uri = systemId;

            String encoded = URIComponent.encode(uri);
            return new InputSource(encoded);
        }
    }

    private final static EntityResolverImpl RESOLVER_INSTANCE = new
        EntityResolverImpl();

    /**
     * Builds a new SAX parser for every call with the catalog resolver attached;
     * ParserConfigurationException is wrapped because the interface can only throw SAXException.
     */
    private final static class
    XMLReaderCreatorImpl implements XMLReaderCreator
    {
        public XMLReader
        createXMLReader()
            throws SAXException
        {
            try {
                XMLReader reader = XMLUtil.newSAXParser().getXMLReader();
                reader.setEntityResolver(RESOLVER_INSTANCE);
                return reader;
            } catch (ParserConfigurationException e) {
                throw new SAXException(e);
            }
        }
    }

    private final static XMLReaderCreatorImpl READER_CREATOR_INSTANCE =
        new XMLReaderCreatorImpl();

    public
    RNGLoaderImpl()
    {
        // Both property maps share this factory and both turn on ID/IDREF checking.
        LibraryFactoryImpl factory = new LibraryFactoryImpl();

        PropertyMapBuilder pmb1 = new PropertyMapBuilder();
            RngProperty.DATATYPE_LIBRARY_FACTORY.put(pmb1, factory);
            ValidateProperty.ERROR_HANDLER.put(pmb1, this);
            ValidateProperty.XML_READER_CREATOR.put(pmb1, 
                READER_CREATOR_INSTANCE);
            RngProperty.CHECK_ID_IDREF.add(pmb1);
        props1 = pmb1.toPropertyMap();

        PropertyMapBuilder pmb2 = new PropertyMapBuilder();
            RngProperty.DATATYPE_LIBRARY_FACTORY.put(pmb2, factory);
            ValidateProperty.ERROR_HANDLER.put(pmb2, this);
            // Routes reader requests to createXMLReader below, which returns the traversal first.
            ValidateProperty.XML_READER_CREATOR.put(pmb2, this);
            RngProperty.CHECK_ID_IDREF.add(pmb2);
        props2 = pmb2.toPropertyMap();
    }

    public SubDocumentType
    loadSubDocumentType(URL schemaURL)
        throws IOException
    {
        // The extension is compared case-insensitively, so "grammar.RNC" is read as compact
        // syntax, while "grammar.rng" or a URL with no extension is read as XML syntax.
        String ext = URLUtil.getExtension(schemaURL);
        if (ext == null)
            ext = "";

        return loadSubDocumentType(schemaURL, "rnc".equalsIgnoreCase(ext), null);
    }

    /**
     * Returns null on failure, leaving the reasons in getLoadErrors; the encoding is applied only
     * to compact syntax.
     */
    public SubDocumentType
    loadSubDocumentType(URL schemaURL, boolean compact,
        String encoding)
        throws IOException
    {
        // Sets no traversal, and makes the schema URL the file blamed for errors whose system ID
        // cannot be parsed.
        initLoading(null, false, schemaURL, null);

        SchemaReader schemaReader;
        if (compact)
            schemaReader = CompactSchemaReader.getInstance();
        else
            schemaReader = SAXSchemaReader.getInstance();

        InputSource in = new InputSource(schemaURL.toExternalForm());
        if (compact && encoding != null)
            in.setEncoding(encoding);

        try {
            // Errors reported through props1's error handler reach errorList via addError, so the
            // SAXException and IncorrectSchemaException handlers below add nothing themselves.
            Schema schema = schemaReader.createSchema(in, props1);
            SubDocumentType docType = createSubDocumentType(schema, schemaURL);
            finishLoading();
            return docType;

        } catch (SAXException e) {
            // Ignore.
            ;
        } catch (IncorrectSchemaException e) {
            // Ignore.
            ;
        } catch (DTDCompatibilityException e) {
            DTDCompatibilityException.Error[] errors = e.getErrors();
            for (int i = 0; i < errors.length; ++i) {
                DTDCompatibilityException.Error ei = errors[i];
                // Each DTD compatibility error keeps its own file, line and column.
                errorList.add(createLoadError(ei.systemId, ei.lineNumber,
                        ei.columnNumber, ei.message));
            }
        } catch (TranslatorException e) {
            // A translator failure has no position, so it is reported against the schema URL with
            // line and column -1.
            errorList.add(new LoadErrorImpl(LoadError.Type.DOCUMENT_TYPE,
                    schemaURL, -1, -1, e.getMessage()));
        }

        // Reached only on failure. Errors are frozen into arrays for getLoadErrors() and the
        // per-load state is reset. A successful load returns before this point, after freezing
        // its lists in the same way.
        finishLoading();
        return null;
    }

    /**
     * Non-null only during a Document load; its presence switches error reporting from file
     * positions to elements.
     */
    private SAXTraversal saxTraversal;
    /**
     * One-shot flag read by createXMLReader.
     */
    private boolean passSAXTraversal;
    private URL traversedGrammarFile; // may be null
    private Document traversedGrammarDoc; // may be null

    /**
     * Collect reports during one load; errors and warnings hold the frozen result of the last
     * finished load.
     */
    private ArrayList<LoadErrorImpl> errorList = new ArrayList<LoadErrorImpl>();
    private ArrayList<LoadErrorImpl> warningList = new ArrayList<LoadErrorImpl>();
    private LoadErrorImpl[] errors;
    private LoadErrorImpl[] warnings;

    private void
    initLoading(SAXTraversal saxTraversal, boolean passSAXTraversal,
        URL traversedGrammarFile, Document traversedGrammarDoc)
    {
         // Resets all per-load state; the arrays show no errors until the load finishes.
         this.saxTraversal           = saxTraversal;
         this.passSAXTraversal       = passSAXTraversal;
         this.traversedGrammarFile   = traversedGrammarFile;
         this.traversedGrammarDoc    = traversedGrammarDoc;

         errorList.clear();
         warningList.clear();
         errors    = LoadErrorImpl.NO_ERRORS;
         warnings  = LoadErrorImpl.NO_ERRORS;
    }

    private void
    finishLoading()
    {
        // Arrays are taken before the lists are cleared, so the results outlive the next
        // initLoading.
        errors = errorList.toArray(LoadErrorImpl.NO_ERRORS);
        warnings = warningList.toArray(LoadErrorImpl.NO_ERRORS);

        errorList.clear();
        warningList.clear();

        // Clearing the traversal returns error mapping to file-position mode for the next load.
        saxTraversal          = null;
        passSAXTraversal      = false;

        traversedGrammarFile  = null;
        traversedGrammarDoc   = null;
    }

    /**
     * Hook used only by the URL load, overridden to build a subclass; the Document load constructs
     * SubDocumentTypeImpl directly.
     */
    protected SubDocumentTypeImpl
    createSubDocumentType(Schema schema, URL url)
        throws TranslatorException
    {
        return new SubDocumentTypeImpl(schema, url);
    }

    /**
     * Reports the last finished load; before the first load this is null.
     */
    public LoadError[]
    getLoadErrors()
    {
        return errors;
    }

    public LoadError[]
    getLoadWarnings()
    {
        return warnings;
    }

    /**
     * Reads the schema from an empty InputSource: the content comes from the traversal, which
     * props2 supplies as the first XML reader the schema reader asks for.
     */
    public SubDocumentType
    loadSubDocumentType(Document schemaDoc)
    {
        SAXTraversal saxTraversal = new SAXTraversal(schemaDoc,
            new ArrayList());
        saxTraversal.setEntityResolver(new EntityResolverImpl());

        // Arms the flag so exactly one createXMLReader call returns the traversal.
        initLoading(saxTraversal, true, null, schemaDoc);

        try {
            SAXSchemaReader reader = SAXSchemaReader.getInstance();
            Schema schema = reader.createSchema(new InputSource(), props2);
            SubDocumentType docType =
                new SubDocumentTypeImpl(schema, schemaDoc.getSourceURL());
            finishLoading();
            return docType;

        } catch (IOException e) {
            errorList.add(new LoadErrorImpl(LoadError.Type.DOCUMENT_TYPE,
                    schemaDoc.getRootElement(), ThrowableUtil.reason(e)));

        } catch (SAXTraversalException e) {
            // The error is recorded only if its position maps back to an element of schemaDoc.
            Element elementInError = getElementInError(e.getSystemId(), 
                e.getLineNumber());
            if (elementInError != null) {
                errorList.add(new LoadErrorImpl(LoadError.Type.DOCUMENT_TYPE,
                        elementInError, e.getMessage()));
            }

        } catch (SAXException e) {
            // Ignore.
            ;
        } catch (IncorrectSchemaException e) {
            // Ignore.
            ;
        } catch (DTDCompatibilityException e) {
            // Each DTD compatibility error is kept only if its system ID and line map to an
            // element.
            DTDCompatibilityException.Error[] errors2 = e.getErrors();
            for (int i = 0; i < errors2.length; ++i) {
                DTDCompatibilityException.Error ei = errors2[i];
                Element elementInError = getElementInError(ei.systemId, 
                    ei.lineNumber);
                if (elementInError != null) {
                    errorList.add(new LoadErrorImpl(LoadError.Type.DOCUMENT_TYPE,
                            elementInError, ei.message));
                }
            }
        } catch (TranslatorException e) {
            errorList.add(new LoadErrorImpl(LoadError.Type.DOCUMENT_TYPE,
                    schemaDoc.getRootElement(), e.getMessage()));
        }

        finishLoading();
        return null;
    }

    /**
     * @implements XMLReaderCreator.createXMLReader
     */
    public XMLReader
    createXMLReader()
        throws SAXException
    {
        // One-shot: the first call returns the traversal and clears the flag, and any later call,
        // for example for a referenced file, gets a fresh parser.
        if (passSAXTraversal) {
            passSAXTraversal = false;
            return saxTraversal;
        }

        return READER_CREATOR_INSTANCE.createXMLReader();
    }

    /**
     * @implements ErrorHandler.warning
     */
    public void
    warning(SAXParseException exception)
        throws SAXException
    {
        addError(exception, true);
    }

    public void
    error(SAXParseException exception)
        throws SAXException
    {
        addError(exception, false);
    }

    /**
     * Records the error, then rethrows so parsing stops; loadSubDocumentType catches it as a
     * SAXException.
     */
    public void
    fatalError(SAXParseException exception)
        throws SAXException
    {
        addError(exception, false);
        throw exception;
    }

    /**
     * In URL mode the report keeps file, line and column; in traversal mode it is tied to an
     * element, and is dropped if no element matches.
     */
    private
    void addError(SAXParseException exception, boolean isWarning)
    {
        String systemID = exception.getSystemId();
        int line = exception.getLineNumber();
        String message = exception.getMessage();

        LoadErrorImpl loadError = null;

        if (saxTraversal == null) {
            loadError = createLoadError(systemID, line,
                    exception.getColumnNumber(), message);

        } else { // SAX traversal
            Element elementInError = getElementInError(systemID, line);
            if (elementInError != null) {
                loadError = new LoadErrorImpl(LoadError.Type.DOCUMENT_TYPE,
                    elementInError, message);
            }
        }

        if (loadError != null) {
            if (isWarning)
                warningList.add(loadError);
            else
                errorList.add(loadError);
        }
    }

    private
    LoadErrorImpl createLoadError(String systemID, int line, int column,
        String message)
    {
        if (saxTraversal != null) {
            // Ignore.
            return null;
        }

        URL fileError = null;
        if (systemID != null) {
            try {
                fileError = URLUtil.newURL(systemID);
            } catch (MalformedURLException e) {
                // Ignore
            }
        }

        // When the system ID is missing or not a valid URL, the report falls back to the grammar
        // file with no position, since the line would refer to an unknown file.
        if (fileError == null) {
            fileError = traversedGrammarFile; // may be null
            line = -1;
            column = -1;
        }

        return new LoadErrorImpl(LoadError.Type.DOCUMENT_TYPE, fileError,
            line, column, message);
    }

    /**
     * A null system ID maps to the root element, the document's own source URL maps by line to a
     * traversed element, and any other file yields null.
     */
    private
    Element getElementInError(String systemID, int line)
    {
        if (saxTraversal == null)
            return null;

        Element elementInError = null;

        if (systemID == null) {
            elementInError = traversedGrammarDoc.getRootElement();

        } else if (systemID.equals(traversedGrammarDoc.getSourceURL().toExternalForm())) {
            List traversedElements = saxTraversal.getTraversedElements();
            if (traversedElements != null) {
                elementInError = SAXTraversal.getElementAt(traversedElements, line);
            }
        }

        return elementInError;
    }
}
