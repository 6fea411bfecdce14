/*
 * Supplies one shared SubDocumentType that validates RELAX NG grammars against the bundled
 * relaxng.rng, built lazily on first use. Its checkDocument first runs that structural validation
 * and, only if it passes, compiles the checked document itself as a schema with a fresh
 * RNGLoaderImpl, turning that load's errors and warnings into diagnostics on the document's
 * elements.
 */
package com.obdelio.xml.rng.validate;

import com.thaiopensource.validate.Schema;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.validate.SubDocumentType;

import java.net.URL;

public final class
RNGSchemaForRNGSchema extends SubDocumentTypeImpl
{
    /**
     * The array serves as both lock and loaded flag; it is set before loading, so a failed load is
     * never retried and getInstance keeps returning null.
     */
    private static final boolean[] INSTANCE_LOADED    = {false};
    private static       SubDocumentType  INSTANCE    = null;

    private RNGSchemaForRNGSchema(Schema schema, URL url)
        throws TranslatorException
    {
        super(schema, url);
    }

    public static SubDocumentType
    getInstance()
    {
        synchronized (INSTANCE_LOADED) {
            if (!INSTANCE_LOADED[0]) {
                INSTANCE_LOADED[0] = true;
                INSTANCE = doGetInstance();
            }

            return INSTANCE;
        }
    }

    /**
     * Uses an anonymous loader whose hook builds this class; any failure is printed to standard
     * error and null is returned, so no exception escapes.
     */
    public static SubDocumentType
    doGetInstance()
    {
        SubDocumentType instance = null;

        try {
            URL relaxngRngURL = RNGSchemaForRNGSchema.class.getResource("relaxng.rng");
            if (relaxngRngURL == null)
                throw new RuntimeException("'relaxng.rng' not found");

            RNGLoaderImpl loader = new RNGLoaderImpl() {
                protected SubDocumentTypeImpl
                createSubDocumentType(Schema schema, URL url)
                    throws TranslatorException
                {
                    return new RNGSchemaForRNGSchema(schema, url);
                }
            };

            instance = loader.loadSubDocumentType(relaxngRngURL);
            if (instance == null) {
                String message = "'relaxng.rng' has errors";
                LoadError[] errors = loader.getLoadErrors();
                // The first load error, when there is one, replaces the generic message.
                if (errors != null && errors.length > 0)
                    message = LoadErrorImpl.format(errors[0], false);
                throw new RuntimeException(message);
            }

        } catch (Exception e) {
            System.err.println("Internal error: cannot load 'relaxng.rng':\n"+
                ThrowableUtil.detailedReason(e));
        }

        return instance;
    }

    // ---

    public Diagnostic[]
    checkDocument(Element element)
    {
        // Structural errors from relaxng.rng take priority; the semantic compile runs only when
        // there are none.
        Diagnostic[] diagnostics = super.checkDocument(element);
        if (diagnostics != null && diagnostics.length > 0)
            return diagnostics;

        Document doc = element.getDocument();
        // Only a root element is compiled as a grammar; any other element gets no semantic
        // diagnostics.
        if (doc.getRootElement() != element)
            return DiagnosticImpl.NO_DIAGNOSTICS;

        RNGLoaderImpl loader = new RNGLoaderImpl();
        // The returned type is not needed; only the collected errors and warnings are.
        loader.loadSubDocumentType(doc);

        LoadError[] errors = loader.getLoadErrors();
        LoadError[] warnings = loader.getLoadWarnings();

        if (errors.length == 0 && warnings.length == 0)
            return DiagnosticImpl.NO_DIAGNOSTICS;

        // Sized for every report, but reports tied to another document or to no element are
        // skipped.
        DiagnosticImpl[] newDiagnostics =
            new DiagnosticImpl[errors.length+warnings.length];

        int nn = 0;

        for (int i = 0; i < errors.length; ++i) {
            LoadError error = errors[i];
            Node nodeInError = error.getNodeInError();

            if (nodeInError != null && nodeInError.getDocument() == doc) {
                Element elementInError = null;

                // A report on a non-element node is attached to its parent element.
                if (nodeInError.getType() == Node.Type.ELEMENT)
                    elementInError = (Element) nodeInError;
                else
                    elementInError = nodeInError.getParentElement();

                if (elementInError != null) {
                    newDiagnostics[nn++] = new DiagnosticImpl(elementInError,
                        error.getErrorMessage(), Diagnostic.Severity.SEMANTIC_ERROR);
                }
            }
        }

        for (int i = 0; i < warnings.length; ++i) {
            LoadError warning = warnings[i];
            Node nodeInError = warning.getNodeInError();

            if (nodeInError != null && nodeInError.getDocument() == doc) {
                Element elementInError = null;

                if (nodeInError.getType() == Node.Type.ELEMENT)
                    elementInError = (Element) nodeInError;
                else
                    elementInError = nodeInError.getParentElement();

                if (elementInError != null) {
                    newDiagnostics[nn++] = new DiagnosticImpl(elementInError,
                        warning.getErrorMessage(), Diagnostic.Severity.SEMANTIC_WARNING);
                }
            }
        }

        // For example, three errors with one from an included file give nn 2, so the array is cut
        // to two entries.
        if (nn != newDiagnostics.length) {
            // Some load errors could not be attached to an element of this document.
            DiagnosticImpl[] tmp = new DiagnosticImpl[nn];
            System.arraycopy(newDiagnostics, 0, tmp, 0, nn);
            newDiagnostics = tmp;
        }

        return newDiagnostics;
    }
}
