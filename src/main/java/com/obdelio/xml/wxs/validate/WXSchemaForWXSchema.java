/*
 * Supplies the schema for schema documents as a lazily loaded singleton read from a serialized
 * resource next to this class. Checking a root element hands its whole document to a WXS loader
 * created by reflection. The loader's errors and warnings about elements of that document become
 * diagnostics. Non-root elements, or a loader that cannot be created, fall back to the superclass
 * check.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.load.WXSLoader;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public final class WXSchemaForWXSchema extends WXSchema {
    private static final boolean[] INSTANCE_LOADED = new boolean[1];
    private static WXSchemaForWXSchema INSTANCE = null;

    public static WXSchemaForWXSchema getInstance() {
	// The flag is set before loading, so a failed load leaves INSTANCE null and is never retried;
	// every later call returns that null.
	synchronized (INSTANCE_LOADED) {
	    if (!INSTANCE_LOADED[0]) {
		INSTANCE_LOADED[0] = true;
		INSTANCE = doGetInstance();
	    }

	    return INSTANCE;
	}
    }

    /**
     * Returns null when the resource is missing or cannot be read or cast, after printing the
     * reason to standard error; once opened, the stream is closed in every case.
     */
    public static WXSchemaForWXSchema doGetInstance() {
	WXSchemaForWXSchema instance = null;

	InputStream in = WXSchemaForWXSchema.class.getResourceAsStream(
	    "WXSchemaForWXSchema.ser");

	if (in != null) {
	    try {
		ObjectInputStream oos = new ObjectInputStream(in);
		instance = (WXSchemaForWXSchema) oos.readObject();
	    } catch (Exception e) {
		System.err.println("Internal error: cannot load " +
		    "'WXSchemaForWXSchema.ser':\n" + ThrowableUtil.detailedReason(e));
	    } finally {
		try {
		    in.close();
		} catch (IOException ee) {
                    // Ignored.
		}
	    }
	}

	return instance;
    }

    public WXSchemaForWXSchema() {
	super(Namespace.XSD);
    }

    @Override
    public Diagnostic[] checkDocument(Element element) {
	Document doc = element.getDocument();
	if (doc.getRootElement() != element) {
            return super.checkDocument(element);
	}

	WXSLoader loader = null;

	try {
	    // Any Throwable from lookup or construction is printed and leaves loader null.
	    Class<?> clazz = Class.forName("com.obdelio.xml.wxs.load.WXSLoaderImpl");
	    loader = (WXSLoader) clazz.getDeclaredConstructor().newInstance();
	} catch (Throwable e) {
	    e.printStackTrace();
	}

        if (loader == null) {
            return super.checkDocument(element);
        }

	loader.loadSubDocumentType(doc);

        LoadError[] errors = loader.getLoadErrors();
	LoadError[] warnings = loader.getLoadWarnings();

	if (errors.length == 0 && warnings.length == 0) {
	    return DiagnosticImpl.NO_DIAGNOSTICS;
	}

	DiagnosticImpl[] diagnostics = 
	    new DiagnosticImpl[errors.length + warnings.length];

	int count = 0;

	// Only keep errors and warnings coming from this document
	// ("element").

	for (int i = 0; i < errors.length; ++i) {
	    LoadError loadError = errors[i];
	    Element wrongElement = LoadErrorImpl.getElementInError(loadError);

	    if (wrongElement != null && wrongElement.getDocument() == doc) {
		diagnostics[count++] =
		    new DiagnosticImpl(wrongElement, 
			loadError.getErrorMessage(), Diagnostic.Severity.SEMANTIC_ERROR);
	    }
	}

	for (int i = 0; i < warnings.length; ++i) {
	    LoadError loadWarning = warnings[i];
	    Element wrongElement = LoadErrorImpl.getElementInError(loadWarning);

	    if (wrongElement != null && wrongElement.getDocument() == doc) {
		diagnostics[count++] =
		    new DiagnosticImpl(wrongElement, 
			loadWarning.getErrorMessage(),
			Diagnostic.Severity.SEMANTIC_WARNING);
	    }
	}

	// Trimming keeps unused null slots out of the result.
	if (count != diagnostics.length) {
	    DiagnosticImpl[] tmp = new DiagnosticImpl[count];
	    System.arraycopy(diagnostics, 0, tmp, 0, count);
	    diagnostics = tmp;
	}

	return diagnostics;
    }
}
