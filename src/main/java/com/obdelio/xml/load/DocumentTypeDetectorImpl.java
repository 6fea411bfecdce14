/*
 * Picks the grammar for a parsed document and returns null when none is found. A DTD that is a
 * grammar wins outright. Otherwise the root's xsi schema-location attributes are tried, and
 * xml-model processing instructions are read only when both attributes are absent. Whichever path
 * succeeds yields one SubDocumentTypeSpec, which becomes the main spec of a DocumentTypeSpec with
 * no auxiliary grammars. The shared INSTANCE holds no state.
 */
package com.obdelio.xml.load;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DocumentTypeDetectorImpl implements DocumentTypeDetector {
    public static DocumentTypeDetectorImpl INSTANCE =
	new DocumentTypeDetectorImpl();

    // -----------------------------------------------------------------------
    // DocumentTypeDetector
    // -----------------------------------------------------------------------

    @Override
    public DocumentTypeSpec detectDocumentType(Element root, DTDSpec dtd) {
	SubDocumentTypeSpec main = null;

	if (dtd != null && dtd.isGrammar()) {
	    main = new SubDocumentTypeSpec(dtd);
	} else {
	    // A malformed schema URL from either helper is swallowed and leaves main null, so the
	    // method returns null; a throw from useWXSLocation also means xml-model is never tried.
	    try {
		main = useWXSLocation(root);
		if (main == null) {
		    main = useXMLModel(root);
		}
	    } catch (MalformedURLException ignored) {
	    }
	}

	if (main == null) {
	    // No grammar found.
	    return null;
	}

	// No auxiliary grammars registered.

	return new DocumentTypeSpec(main);
    }

    // -----------------------------------------------------------------------
    // W3C XML Schema
    // -----------------------------------------------------------------------

    protected static final SubDocumentTypeSpec useWXSLocation(Element root)
	throws MalformedURLException {
	// Builds one W3C XML Schema spec covering every pair from xsi:schemaLocation plus the
	// no-namespace location, if present, with each location resolved against the root's source URL
	// through the XML catalogs.
	String schemaLocation =
	    root.getAttribute(Name.XSI_SCHEMA_LOCATION);
	String noNamespaceSchemaLocation =
	    root.getAttribute(Name.XSI_NO_NAMESPACE_SCHEMA_LOCATION);

	if (schemaLocation == null && noNamespaceSchemaLocation == null) {
	    return null;
	}

	URL base = root.getSourceURL();
	ArrayList<NamespaceURLPair> pairs = new ArrayList<NamespaceURLPair>();

	if (schemaLocation != null) {
	    String tokens[] = XMLText.splitList(schemaLocation);
	    // The list alternates namespace URI and location, so the token count is rounded down to
	    // even and a trailing unpaired token is dropped: 5 tokens give n = 4 and two pairs.
	    int n = 2 * (tokens.length/2);

	    for (int i = 0; i < n; i += 2) {
		// NS URI.
		String nsURI = tokens[i];
		// A url that would probably better be called "schema URI",
		// but let's follow W3C's naming scheme.
		String url = tokens[i + 1];

		boolean alreadySet = false;

		// The first mapping of a namespace wins.
		Namespace namespace = Namespace.get(nsURI);
		// Namespaces are compared by reference, so an earlier pair for the same Namespace object
		// suppresses this one and its location is never resolved.
		for (int j = pairs.size() - 1; j >= 0; --j) {
		    NamespaceURLPair pair = pairs.get(j);
		    if (pair.namespace == namespace) {
			alreadySet = true;
			break;
		    }
		}

		if (!alreadySet) {
		    URL url2 = XMLCatalogs.resolveURI(url, base); // may throw
		    pairs.add(new NamespaceURLPair(namespace, url2));
		}
	    }
	}

	// The no-namespace pair is appended after all namespaced pairs, and its value is trimmed
	// because it is a single URL rather than a list.
	if (noNamespaceSchemaLocation != null) {
	    URL url = XMLCatalogs.resolveURI
		(noNamespaceSchemaLocation.trim(), base); // may throw
	    pairs.add(new NamespaceURLPair(Namespace.NONE, url));
	}

	NamespaceURLPair wsd[] = new NamespaceURLPair[pairs.size()];
	pairs.toArray(wsd);

	return new SubDocumentTypeSpec(wsd);
    }

    // -----------------------------------------------------------------------
    // Use XML Model
    // -----------------------------------------------------------------------

    protected static final SubDocumentTypeSpec useXMLModel(Element root)
	throws MalformedURLException {
	// Reads xml-model instructions from the owning document, and a parse failure is treated like
	// having none. Recognised models fill RELAX NG, XML Schema and DTD slots, and the result
	// prefers RELAX NG, then XML Schema, then DTD.
	Document document = root.getDocument();
	if (document == null) {
	    return null;
	}

	XMLModel[] models = null;
	try {
	    models = XMLModel.parse(document);
	} catch (XMLModel.ParseException ignored) {
	}

	if (models == null || models.length == 0) {
	    return null;
	}

	SubDocumentTypeSpec rngWSD = null;
	SubDocumentTypeSpec xsdWSD = null;
	SubDocumentTypeSpec dtdWSD = null;

	// A later model of the same kind overwrites the slot an earlier one filled, so the last such
	// model of each kind is kept.
	for (XMLModel model : models) {
	    if (model.group != null) {
		// 'group' not supported.
		continue;
	    }

	    boolean isCompactSyntax =
		"application/relax-ng-compact-syntax".equals(model.type);

	    // The compact-syntax media type alone selects RELAX NG, and the model's charset is passed
	    // along for reading the compact text.
	    if (isCompactSyntax || model.schematypens == Namespace.RNG) {
		rngWSD = new SubDocumentTypeSpec(model.url,
		    isCompactSyntax, model.charset);
	    } else if (model.schematypens == Namespace.XSD) {
		xsdWSD = new SubDocumentTypeSpec(model.url);
	    } else if ("application/xml-dtd".equals(model.type)) {
		dtdWSD = new SubDocumentTypeSpec(null, model.url);
	    }

	    // The extension fallback runs only while all three slots are still empty, so once any
	    // model is recognised, later file names are not inspected; untyped models a.xsd then b.rng
	    // give only the XML Schema spec.
	    if (rngWSD == null && xsdWSD == null && dtdWSD == null) {
		// Inference based on file name.
		String href = model.href;

		if (href.endsWith(".rnc")) {
		    rngWSD = new SubDocumentTypeSpec(model.url, true,
			model.charset);
		} else if (href.endsWith(".rng")) {
		    // The .rng form is read as XML syntax, so no charset is passed, unlike the .rnc form
		    // above.
		    rngWSD = new SubDocumentTypeSpec(model.url, false, null);
		} else if (href.endsWith(".xsd")) {
		    xsdWSD = new SubDocumentTypeSpec(model.url);
		} else if (href.endsWith(".dtd")) {
		    dtdWSD = new SubDocumentTypeSpec(null, model.url);
		}
	    }
	}

	if (rngWSD != null) {
	    return rngWSD;
	} else if (xsdWSD != null) {
	    return xsdWSD;
	} else if (dtdWSD != null) {
	    return dtdWSD;
	} else {
	    // No other document types supported.
	    return null;
	}
    }
}
