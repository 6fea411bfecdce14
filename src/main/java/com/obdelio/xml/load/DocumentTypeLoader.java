/*
 * Turns schema descriptions into compiled DocumentType or SubDocumentType objects and records the
 * errors and warnings produced on the way. Each public load call first resets the errors and
 * warnings fields, gathers problems into local lists while sub-grammars load, then copies them
 * into those fields, so the getters report on the most recent call only. A sub-grammar is taken
 * from the spec if already compiled, then from the cache reachable through LoadDocument, and
 * otherwise compiled by a DTD, W3C XML Schema or RELAX NG loader created by reflection and then
 * cached. With several grammars, the first is the main one and each other one is bound to a single
 * target namespace.
 */
package com.obdelio.xml.load;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.MultiDocumentType;
import com.obdelio.xml.validate.SingleDocumentType;
import com.obdelio.xml.validate.SubDocumentType;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Document type loader.
 * <p>
 * WARNING: This class is NOT thread-safe.
 */
public final class DocumentTypeLoader
{
    /**
     * Only used when a .rnc URL is turned into a spec; it starts null.
     */
    public void setRNCEncoding(String name)
    {
	rncEncoding = name;
    }

    public String getRNCEncoding()
    {
	return rncEncoding;
    }

    /**
     * Guesses the schema kind from the URL's extension and loads it as the sole grammar of a
     * document type; an unknown or missing extension raises IOException before any loading.
     */
    public DocumentType loadDocumentType(URL url, Console console)
	throws IOException
    {
	SubDocumentTypeSpec wsd = toSubDocumentTypeSpec(url); // may throw
	return loadDocumentType(new DocumentTypeSpec(wsd), console);
    }

    private SubDocumentTypeSpec toSubDocumentTypeSpec(URL url)
	throws IOException
    {
	SubDocumentTypeSpec wsd = null;

	// The extension is lower-cased before matching, so "Book.XSD" yields "xsd" and a W3C XML
	// Schema spec; "xs" and "wxs" count as the same kind.
	String ext = URLUtil.getExtension(url);

	if (ext != null) {
	    ext = ext.toLowerCase();

	    if ("dtd".equals(ext)) {
		wsd = new SubDocumentTypeSpec(null, url);
	    } else if ("xsd".equals(ext) || "xs".equals(ext) || "wxs".equals(ext)) {
		wsd = new SubDocumentTypeSpec(url);
	    } else if ("rng".equals(ext)) {
		wsd = new SubDocumentTypeSpec(url, false, null);
	    } else if ("rnc".equals(ext)) {
		wsd = new SubDocumentTypeSpec(url, true, rncEncoding);
	    }
	}

	if (wsd == null) {
	    throw new IOException(Msg.msg("cannotGuessSchemaKindFromExt", url));
	}

	return wsd;
    }

    /**
     * Returns null when the main grammar or any auxiliary grammar fails to load, with the errors
     * collected so far still published; a spec that carries a ready DocumentType is returned
     * directly and leaves both arrays empty.
     */
    public DocumentType loadDocumentType(DocumentTypeSpec wsd, Console console)
	throws IOException
    {
	// Reset the error & warning arrays.
	errors = LoadErrorImpl.NO_ERRORS;
	warnings = LoadErrorImpl.NO_ERRORS;

	if (wsd.documentType != null) {
	    return wsd.documentType;
	}

	ArrayList<LoadError> errorList = new ArrayList<LoadError>();
	ArrayList<LoadError> warningList = new ArrayList<LoadError>();

	SubDocumentTypeSpec mainWSD = wsd.mainDocumentTypeSpec;
	SubDocumentTypeSpec auxWSD[] = wsd.auxDocumentTypeSpecs;
	Namespace auxNS[] = wsd.auxNamespaces;

	// Having auxiliary grammars is what lets the main grammar allow the default namespace; for a
	// DTD this turns on lenient ANY, while the auxiliaries always load with it off.
	boolean allowDefaultNamespace =
	    (auxWSD != null && auxWSD.length > 0);

	SubDocumentType main =
	    loadSubDocumentType(mainWSD, allowDefaultNamespace, console, 
				errorList, warningList);
	if (main == null) {
	    compileErrors(errorList, warningList);
	    return null;
	}

	SubDocumentType aux[] = null;

	if (allowDefaultNamespace) {
	    aux = new SubDocumentType[auxWSD.length];

	    for (int i = 0; i < auxWSD.length; ++i) {
		aux[i] = 
		    loadSubDocumentType(auxWSD[i], false, console, 
					errorList, warningList);
		if (aux[i] == null) {
		    compileErrors(errorList, warningList);
		    return null;
		}
	    }
	}

	compileErrors(errorList, warningList);

	// A MultiDocumentType is built only when auxiliaries exist; the spec's namespace array is
	// passed through unchanged, index for index.
	if (aux != null) {
	    return new MultiDocumentType(main, aux, auxNS);
	} else {
	    return new SingleDocumentType(main);
	}
    }

    public LoadError[] getLoadErrors()
    {
	return errors;
    }


    public LoadError[] getLoadWarnings()
    {
	return warnings;
    }

    /**
     * Loads one grammar per URL with the first one as main; zero URLs give null, and a single URL
     * behaves like the one-URL overload.
     */
    public DocumentType loadDocumentType(URL url[], Console console)
	throws IOException
    {
	// Reset the error & warning arrays.
	errors = LoadErrorImpl.NO_ERRORS;
	warnings = LoadErrorImpl.NO_ERRORS;

	int n = url.length;

	switch (n) {
	case 0:
	    return null;
	case 1:
	    return loadDocumentType(url[0], console);
	}

	ArrayList<LoadError> errorList = new ArrayList<LoadError>();
	ArrayList<LoadError> warningList = new ArrayList<LoadError>();

	SubDocumentType subdoc[] = new SubDocumentType[n];

	for (int i = 0; i < n; ++i) {
	    SubDocumentTypeSpec wsd = toSubDocumentTypeSpec(url[i]);
	    // Only the first grammar is loaded with allowDefaultNamespace set, matching the main role
	    // it takes below.
	    subdoc[i] = loadSubDocumentType(wsd, i == 0, console, errorList, warningList);
	    if (subdoc[i] == null) {
		compileErrors(errorList, warningList);
		return null;
	    }
	}

	SubDocumentType main = subdoc[0];
	SubDocumentType aux[] = new SubDocumentType[n - 1];
	Namespace auxNS[] = new Namespace[n - 1];

	for (int i = 1; i < n; ++i) {
	    aux[i - 1] = subdoc[i];
	    Namespace ns[] = subdoc[i].getTargetNamespaces();
	    // Each auxiliary grammar must target exactly one real namespace; otherwise the IOException
	    // names the URL and its quoted namespaces, for example "a", "b" for two, or an empty list
	    // when none are reported.
	    if (ns == null || ns.length != 1 || ns[0] == Namespace.NONE) {
		StringBuilder buffer = new StringBuilder();
		if (ns != null) {
		    for (int j = 0; j < ns.length; ++j) {
			if (j > 0) {
			    buffer.append(", ");
			}
			buffer.append('\"');
			buffer.append(ns[j].uri);
			buffer.append('\"');
		    }
		}
		throw new IOException
		    (Msg.msg("cannotCreateMultiDocumentType", url[i],
			     buffer.toString()));
	    }

	    auxNS[i - 1] = ns[0];
	}

	compileErrors(errorList, warningList);

	return new MultiDocumentType(main, aux, auxNS);
    }

    public SubDocumentType loadSubDocumentType(URL url, Console console)
	throws IOException
    {
	SubDocumentTypeSpec wsd = toSubDocumentTypeSpec(url); // may throw
	return loadSubDocumentType(wsd, console);
    }

    /**
     * Loads one grammar with lenient mode off and publishes its errors and warnings; returns null
     * if loading failed.
     */
    public SubDocumentType loadSubDocumentType(SubDocumentTypeSpec wsd,
	Console console)
	throws IOException
    {
	// Reset the error & warning arrays.
	errors = LoadErrorImpl.NO_ERRORS;
	warnings = LoadErrorImpl.NO_ERRORS;

	ArrayList<LoadError> errorList = new ArrayList<LoadError>();
	ArrayList<LoadError> warningList = new ArrayList<LoadError>();

	SubDocumentType subdoc =
	    loadSubDocumentType(wsd, false, console, errorList, warningList);
	compileErrors(errorList, warningList);

	return subdoc;
    }

    private SubDocumentType loadSubDocumentType(SubDocumentTypeSpec wsd,
	boolean allowDefaultNamespace,
	Console console,
	ArrayList<LoadError> errors,
	ArrayList<LoadError> warnings)
	throws IOException
    {
	// A grammar already compiled into the spec is reused without touching the cache or adding
	// errors.
	if (wsd.subDocumentType != null) {
	    return wsd.subDocumentType;
	}

	URL cacheURL[] = null;
	SubDocumentType subdoc = null;

	SubDocumentTypeCache subdocCache = 
	    LoadDocument.getSubDocumentTypeCache();

	if (subdocCache != null) {
	    // The cache key is the list of schema URLs; when no key can be formed, the grammar is
	    // still compiled but never cached.
	    switch (wsd.schemaKind) {
	    case DTD:
		{
		    URL dtdURL = null;

		    if (wsd.dtdSpec != null) {
			// A parsed DTD spec is keyed by its external subset URL only when the internal-subset
			// flag is 0 and it is a grammar; a bare system id is used as given.
			if (wsd.dtdSpec.getInternalSubsetFlag() == 0) {
			    if (wsd.dtdSpec.isGrammar()) {
				dtdURL = wsd.dtdSpec.getExternalSubsetURL();
			    }
			}
		    } else if (wsd.dtdSystemId != null) {
			dtdURL = wsd.dtdSystemId;
		    }

		    if (dtdURL != null) {
			// The fragment keeps lenient and strict compilations of the same DTD apart in the
			// cache, e.g. x.dtd and x.dtd#lenient_ANY.
			if (allowDefaultNamespace) {
			    // Distinct cache key for the lenient ANY variant.

			    dtdURL = URLUtil.setFragment(dtdURL,
				"lenient_ANY");
			}

			cacheURL = new URL[] { dtdURL };
		    }
		}
		break;
	    case WXS:
		if (wsd.wxsURL != null) {
		    cacheURL = new URL[] { wsd.wxsURL };
		} else if (wsd.wxsURLs != null) {
		    cacheURL = new URL[ wsd.wxsURLs.length ];
		    for (int i = 0; i < wsd.wxsURLs.length; ++i) {
			cacheURL[i] = wsd.wxsURLs[i].url;
		    }
		}
		break;
	    case RNG:
		if (wsd.rngURL != null) {
		    cacheURL = new URL[ 1 ];
		    cacheURL[0] = wsd.rngURL;
		}
		break;
	    }

	    if (cacheURL != null) {
		subdoc = subdocCache.fetchSubDocumentType(cacheURL, console);
	    }
	}

	if (subdoc == null) {
	    SubDocumentTypeLoader subdocLoader = null;

	    if (console != null) {
		if (wsd.dtdSpec != null) {
		    console.showMessage(Msg.msg("compilingDTD", wsd), Console.MessageType.INFO);
		} else {
		    console.showMessage(Msg.msg("loadSubDocumentType", wsd), Console.MessageType.INFO);
		}
	    }

	    switch (wsd.schemaKind) {
	    case DTD:
		{
		    DTDLoader loader = createDTDLoader();
		    loader.setLenientAny(allowDefaultNamespace);
		    subdocLoader = loader;

		    if (wsd.dtdSpec != null) {
			subdoc = loader.loadSubDocumentType(wsd.dtdSpec);
		    } else if (wsd.dtdSystemId != null) {
			subdoc = loader.loadSubDocumentType(wsd.dtdSystemId);
		    }
		}
		break;
	    case WXS:
		{
		    WXSLoader loader = createWXSLoader();
		    subdocLoader = loader;

		    if (wsd.wxsURL != null) {
			subdoc = loader.loadSubDocumentType(wsd.wxsURL);
		    } else if (wsd.wxsURLs != null) {
			subdoc = loader.loadSubDocumentType(wsd.wxsURLs);
		    }
		}
		break;
	    case RNG:
		{
		    RNGLoader loader = createRNGLoader();
		    subdocLoader = loader;

		    if (wsd.rngURL != null) {
			subdoc = loader.loadSubDocumentType(wsd.rngURL,
			    wsd.isCompactSyntax,
			    wsd.compactSyntaxEncoding);
		    }
		}
		break;
	    }

	    // Loader errors and warnings are appended even when a grammar was produced, so warnings
	    // from a successful load still reach the caller.
	    if (subdocLoader != null) {
		LoadError errors2[] = subdocLoader.getLoadErrors();
		if (errors2.length > 0) {
		    Collections.addAll(errors, errors2);
		}
		LoadError warnings2[] = subdocLoader.getLoadWarnings();
		if (warnings2.length > 0) {
		    Collections.addAll(warnings, warnings2);
		}
	    }

	    // A failed load is never cached, so a later call with the same URLs compiles again.
	    if (subdoc == null) {
		// Make sure nothing is cached.

		cacheURL = null;
	    }

	    if (cacheURL != null) {
		subdocCache.cacheSubDocumentType(cacheURL, subdoc, console);
	    }
	}

	return subdoc;
    }

    /**
     * Each loader class is named by a string and created reflectively, so any failure, including a
     * class absent from the classpath, surfaces as an IOException carrying the cause's reason.
     */
    private static final DTDLoader createDTDLoader()
	throws IOException
    {
	try {
	    return (DTDLoader)
		Class.forName("com.obdelio.xml.dtd.DTDLoaderImpl").
		getDeclaredConstructor().
		newInstance();
	} catch (Throwable t) {
	    throw new IOException(ThrowableUtil.reason(t));
	}
    }

    private static final WXSLoader createWXSLoader()
	throws IOException
    {
	try {
	    return (WXSLoader)
		Class.forName("com.obdelio.xml.wxs.load.WXSLoaderImpl").
		getDeclaredConstructor().
		newInstance();
	} catch (Throwable t) {
	    throw new IOException(ThrowableUtil.reason(t));
	}
    }

    private static final RNGLoader createRNGLoader()
	throws IOException
    {
	try {
	    return (RNGLoader)
		Class.forName("com.obdelio.xml.rng.validate.RNGLoaderImpl").
		getDeclaredConstructor().
		newInstance();
	} catch (Throwable t) {
	    throw new IOException(ThrowableUtil.reason(t));
	}
    }

    /**
     * Reuses the shared empty array when a list is empty, so the getters never return null.
     */
    private void compileErrors(
	ArrayList<LoadError> errorList, 
	ArrayList<LoadError> warningList)
    {
	int n = errorList.size();

	if (n == 0) {
	    errors = LoadErrorImpl.NO_ERRORS;
	} else {
	    errors = new LoadError[n];
	    errorList.toArray(errors);
	}

	n = warningList.size();

	if (n == 0) {
	    warnings = LoadErrorImpl.NO_ERRORS;
	} else {
	    warnings = new LoadError[n];
	    warningList.toArray(warnings);
	}
    }

    private String rncEncoding = null;

    /**
     * Results of the most recent public load call.
     */
    private LoadError errors[] = LoadErrorImpl.NO_ERRORS;
    private LoadError warnings[] = LoadErrorImpl.NO_ERRORS;
}
