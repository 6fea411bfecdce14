/*
 * Describes what a document is validated against, in one of two modes. One mode holds a main
 * sub-grammar spec and optional auxiliary specs that are still to be loaded. The other holds an
 * already compiled DocumentType together with its own preserve-space matcher and XInclude schemes.
 * Fields of the unused mode stay null, and the accessors test documentType to tell the modes
 * apart.
 */
package com.obdelio.xml.load;

import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.validate.DocumentType;

public final class DocumentTypeSpec {
    public final SubDocumentTypeSpec mainDocumentTypeSpec;
    public final SubDocumentTypeSpec auxDocumentTypeSpecs[];
    // Match namespaces of auxDocumentTypeSpecs[].
    public final Namespace auxNamespaces[];

    public final DocumentType documentType;
    public final ElementMatcher preserveSpaceElements;
    public final XInclusionScheme xInclusionSchemes[];

    public DocumentTypeSpec(SubDocumentTypeSpec mainDocumentTypeSpec) {
	this.mainDocumentTypeSpec = mainDocumentTypeSpec;
	auxDocumentTypeSpecs = null;
	auxNamespaces = null;
	documentType = null;
	preserveSpaceElements = null;
	xInclusionSchemes = null;
    }

    public DocumentTypeSpec(SubDocumentTypeSpec mainDocumentTypeSpec,
	SubDocumentTypeSpec auxDocumentTypeSpecs[],
	Namespace auxNamespaces[])
    {
	this.mainDocumentTypeSpec = mainDocumentTypeSpec;

	this.auxDocumentTypeSpecs = auxDocumentTypeSpecs;

	this.auxNamespaces = auxNamespaces;

	documentType = null;
	preserveSpaceElements = null;
	xInclusionSchemes = null;
    }

    public DocumentTypeSpec(DocumentType documentType,
	ElementMatcher preserveSpaceElements,
	XInclusionScheme xInclusionSchemes[])
    {
	this.documentType = documentType;
	this.preserveSpaceElements = preserveSpaceElements;
	// An empty scheme array is stored as null, so callers need only test for null.
	if (xInclusionSchemes != null && xInclusionSchemes.length == 0) {
	    xInclusionSchemes = null;
	}
	this.xInclusionSchemes = xInclusionSchemes;

	mainDocumentTypeSpec = null;
	auxDocumentTypeSpecs = null;
	auxNamespaces = null;
    }

    /**
     * In spec mode, gathers preserve-space matchers from the main spec and each auxiliary spec;
     * none or exactly one is returned as is, and several are merged into a new matcher holding
     * their XPaths in main-then-auxiliary order.
     */
    public ElementMatcher getPreserveSpaceElements() {
	if (documentType != null) {
	    return preserveSpaceElements;
	}

	ElementMatcher result = null;
	int count = 0;
	// n totals the XPaths of all matchers so the merged array is sized once; a main matcher with 2
	// and one auxiliary with 3 give an array of 5.
	int n = 0;

	ElementMatcher tmp = mainDocumentTypeSpec.preserveSpaceElements;
	if (tmp != null) {
	    result = tmp;
	    ++count;
	    n += tmp.xpaths.length;
	}

	if (auxDocumentTypeSpecs != null) {
	    for (int i = 0; i < auxDocumentTypeSpecs.length; ++i) {
		ElementMatcher tmp2 = auxDocumentTypeSpecs[i].preserveSpaceElements;
		if (tmp2 != null) {
		    result = tmp2;
		    ++count;
		    n += tmp2.xpaths.length;
		}
	    }
	}

	if (count <= 1) {
	    return result;
	}

	XPath xpaths[] = new XPath[n];
	n = 0;

	tmp = mainDocumentTypeSpec.preserveSpaceElements;
	if (tmp != null) {
	    System.arraycopy(tmp.xpaths, 0, xpaths, n, tmp.xpaths.length);
	    n += tmp.xpaths.length;
	}

	if (auxDocumentTypeSpecs != null) {
	    for (int i = 0; i < auxDocumentTypeSpecs.length; ++i) {
		ElementMatcher tmp2 = auxDocumentTypeSpecs[i].preserveSpaceElements;
		if (tmp2 != null) {
		    System.arraycopy(tmp2.xpaths, 0, xpaths, n, tmp2.xpaths.length);
		    n += tmp2.xpaths.length;
		}
	    }
	}

	return new ElementMatcher(xpaths);
    }

    /**
     * In spec mode, only the main spec's XInclude schemes are returned, and those of auxiliary
     * specs are ignored.
     */
    public XInclusionScheme[] getXInclusionSchemes() {
	if (documentType != null) {
	    return xInclusionSchemes;
	}

	return mainDocumentTypeSpec.xInclusionSchemes;
    }
}
