/*
 * Turns a schema document into a SchemaInfo, starting from a File, a URL or an already parsed
 * Document. The document is first validated against the schema-for-schemas instance when one
 * exists, and any violations end the load. Otherwise a new SchemaInfo is initialised from the root
 * xsd:schema element. The warnings and errors collected are kept in fields that getWarnings and
 * getErrors read after the call, so each load overwrites the results of the one before.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.validate.ValidationError;
import com.obdelio.xml.wxs.validate.WXSchemaForWXSchema;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.xml.sax.SAXException;

/**
 * @exclude
 */
final class InfoLoader {
    /**
     * Results of the latest doLoad; both are reset to NO_ERRORS when it starts.
     */
    private SchemaError[] warningList;
    private SchemaError[] errorList;

    public InfoLoader() {
    }

    public SchemaInfo load(File file, Namespace expectedNamespace,
                           LoadContext context)
        throws IOException, SAXException
    {
        return load(FileUtil.fileToURL(file), expectedNamespace, context);
    }

    public SchemaInfo load(URL schemaLocation, Namespace expectedNamespace,
                           LoadContext context)
        throws IOException, SAXException
    {
        DocumentLoader loader = createDocumentLoader();
        Document document = loader.load(schemaLocation);
        return load(document, expectedNamespace, context);
    }

    public static DocumentLoader createDocumentLoader() {
        DocumentLoader loader = new DocumentLoader();
        loader.setOptions(3);
        return loader;
    }

    public SchemaInfo load(Document document, Namespace expectedNamespace,
                           LoadContext context) {
        // A document with no source URL pushes nothing, and the matching pop below is skipped so
        // the stack stays balanced.
        URL schemaLocation = document.getSourceURL();
        if (schemaLocation != null) {
            context.pushSchemaBeingLoaded(schemaLocation);
        }
        try {
            return doLoad(document, expectedNamespace, context);
        } finally {
            if (schemaLocation != null) {
                context.popSchemaBeingLoaded();
            }
        }
    }

    private SchemaInfo doLoad(Document document, Namespace expectedNamespace,
                              LoadContext context) {
        warningList = SchemaErrors.NO_ERRORS;
        errorList = SchemaErrors.NO_ERRORS;

        // Prepass: XML Schema 4 XML Schema.

        WXSchemaForWXSchema wxsw4wxs = WXSchemaForWXSchema.getInstance();
        if (wxsw4wxs != null) {
            ValidationError[] errors;

            // The validator is a shared singleton, so its validate call is made while holding its
            // lock.
            synchronized (wxsw4wxs) {
                errors = wxsw4wxs.validate(document);
            }

            int nerrors = errors.length;
            // Each ValidationError becomes one SchemaError, in the same order; warnings stay empty
            // and no SchemaInfo is returned.
            if (nerrors > 0) {
                errorList = new SchemaError[nerrors];
                for (int i = 0; i < nerrors; ++i) {
                    ValidationError error = errors[i];
                    errorList[i] = new SchemaError(error.element,
                                                   error.constraint,
                                                   error.message);
                }
                return null;
            }
        }

        // Actual.

        SchemaErrors warnings = new SchemaErrors();
        SchemaErrors errors = new SchemaErrors();

        // This SchemaInfo is not directly built from the document's root
        // element (xsd:schema). This is why it's namespace isn't readily
        // available.

        Namespace targetNamespace =
            (expectedNamespace != null) ? expectedNamespace : Namespace.NONE;
        SchemaInfo schemaInfo = new SchemaInfo(targetNamespace);

        Element root = document.getRootElement();
        // Names are compared by reference against XSD_SCHEMA; any other root element gives a
        // single notASchemaElement error.
        if (root.getName() == Info.XSD_SCHEMA) {
            schemaInfo.init(root, schemaInfo, context, warnings, errors);
        } else {
            errors.append(new SchemaError(root, null,
                                          Msg.msg("notASchemaElement")));
        }

        warningList = warnings.toArray();
        errorList = errors.toArray();
        // Any error discards the SchemaInfo, even if it was partly built; callers must read
        // getErrors to learn why.
        return (errorList.length > 0) ? null : schemaInfo;
    }

    public SchemaError[] getWarnings() {
        return warningList;
    }

    public SchemaError[] getErrors() {
        return errorList;
    }
}
