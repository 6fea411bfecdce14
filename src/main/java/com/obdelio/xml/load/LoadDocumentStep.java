/*
 * Loads a document in one or two SAX passes, detecting its document type from the root element. On
 * the first pass, rootElement asks the registered detector, or the default one, for a
 * DocumentTypeSpec. If that type is DTD-based and needs an external subset that is not yet loaded,
 * it either saves the user properties and aborts parsing with StopLoadingException (two passes) or
 * drops the detection (one pass). On the next pass, getExternalSubset supplies the detected DTD,
 * and rootElement rebuilds the spec around it and restores the saved properties. During the first
 * pass, resolveEntity may serve the external subset from a DTD accelerator, and endDTD then
 * installs the DTD spec the accelerator handed back.
 */
package com.obdelio.xml.load;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.util.KeyValuePair;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.validate.SchemaKind;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * (INTERNAL) First step (of potentially two) implemented by {@link
 * LoadDocument}.
 */
public class LoadDocumentStep extends DocumentLoader
{
    /**
     * When true, a DTD-based type whose external subset is not yet loaded stops the first pass so
     * that a second pass can load it; when false, that detection is discarded.
     */
    protected boolean twoPasses;
    protected Console console;
    /**
     * True until the first rootElement call; after that it switches rootElement,
     * getExternalSubset, resolveEntity and createDocumentTypeDeclaration to their second-pass
     * behavior.
     */
    protected boolean firstPass;

    /**
     * Result of detection, or null if nothing was detected or the detection was dropped in
     * single-pass mode. The second-pass branch of rootElement and getExternalSubset dereference
     * it, so a second pass needs a non-null value left by the first.
     */
    public DocumentTypeSpec detectedDocTypeSpec;

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------

    public LoadDocumentStep(
	boolean twoPasses, int options, Console console)
    {
	// Only the XML declaration, line/column and declared-prefix bits are carried into
	// this.options; other bits such as ADD_AUTO_DOCUMENT_TYPE are not copied here, e.g. options
	// 0x207 adds just 0x07.
	if ((options & LoadOptions.ADD_XML_DECLARATION) != 0) {
	    this.options |= LoadOptions.ADD_XML_DECLARATION;
	}
	if ((options & LoadOptions.ADD_LINE_COLUMN) != 0) {
	    this.options |= LoadOptions.ADD_LINE_COLUMN;
	}
	if ((options & LoadOptions.ADD_DECLARED_PREFIXES) != 0) {
	    this.options |= LoadOptions.ADD_DECLARED_PREFIXES;
	}

	this.twoPasses = twoPasses;
	this.console = console;
	this.firstPass = true;
	this.detectedDocTypeSpec = null;
    }

    // -----------------------------------------------------------------------
    // Overriden methods
    // -----------------------------------------------------------------------

    // Document type detection
    // ----------------------------------------------------------------------

    protected void rootElement(Element rootElement)
    {
	if (firstPass) {
	    firstPass = false;

	    // A detector registered on LoadDocument takes precedence over the default implementation.
	    DocumentTypeDetector detector = LoadDocument.getDocumentTypeDetector();
	    if (detector == null) {
		detector = DocumentTypeDetectorImpl.INSTANCE;
	    }

	    detectedDocTypeSpec = detector.detectDocumentType(
		rootElement, getDTDSpec());

	    // If the external DTD subset needs to be loaded, stop parsing
	    // now and let a second pass do the document type detection.
 	    // ----------------------------------------------------------------

	    if (detectedDocTypeSpec != null) {
		SubDocumentTypeSpec docTypeSpec =
		    detectedDocTypeSpec.mainDocumentTypeSpec;

		// A stop is needed only for a DTD-kind main type that names an external subset by system
		// ID but has no DTD spec yet.
		if (docTypeSpec != null &&
                    docTypeSpec.schemaKind == SchemaKind.DTD &&
		    docTypeSpec.dtdSpec == null &&
		    docTypeSpec.dtdSystemId != null) {

		    if (twoPasses) {
			// Keep user-set properties for the second pass.
			// ------------------------------------------------

			saveUserProperties(rootElement);

			// This will immediately stop SAX parsing. 

			throw new StopLoadingException();
		    } else {
			// In single-pass mode the external DTD will not be loaded, so the detection is
			// discarded instead of being kept without its DTD.
			detectedDocTypeSpec = null;
		    }
		}
	    }
	} else {
	    // Save detected "foreign" document types and restore user
	    // properties.
	    // --------------------------------------------------------

	    SubDocumentTypeSpec subDocTypeSpec =
		new SubDocumentTypeSpec(getDTDSpec());

	    // The new main spec takes its DTD from the one parsed in this pass, keeps the
	    // whitespace-preserving elements and inclusion schemes of the first detection, and carries
	    // over the auxiliary specs and namespaces unchanged.
	    SubDocumentTypeSpec mainSubDocTypeSpec = 
		detectedDocTypeSpec.mainDocumentTypeSpec;

	    subDocTypeSpec.preserveSpaceElements = 
		mainSubDocTypeSpec.preserveSpaceElements;
	    subDocTypeSpec.xInclusionSchemes = 
		mainSubDocTypeSpec.xInclusionSchemes;

	    detectedDocTypeSpec = new DocumentTypeSpec(
		subDocTypeSpec, 
		detectedDocTypeSpec.auxDocumentTypeSpecs,
		detectedDocTypeSpec.auxNamespaces);

	    // Puts back on the newly built document the properties saved before StopLoadingException
	    // ended the first pass.
	    restoreUserProperties(rootElement);
	}
    }

    /**
     * Document properties produced by loading itself; they are not carried between passes, and
     * every other document property counts as a user property.
     */
    protected static final Name[] SKIPPED_PROPERTY_NAMES = new Name[] {
	Constants.NAMESPACE_PREFIX_MAP_PROPERTY,
	Constants.SOURCE_URL_PROPERTY,
	Constants.ENTITIES_PROPERTY,
	Constants.XML_DECLARATION_PROPERTY,
    };

    // Alternating keys and values of the user properties saved during the
    // first pass.

    protected ArrayList<Object> userProperties;

    /**
     * Appends each non-skipped property as a key followed by its value, creating the list on first
     * use; a root element without a document saves nothing.
     */
    protected void saveUserProperties(Element rootElement)
    {
	Document doc = rootElement.getDocument();
	if (doc != null) {
	    Iterator iter = doc.getProperties();
	    while (iter.hasNext()) {
		KeyValuePair pair = (KeyValuePair) iter.next();
		Name name = (Name) pair.key;
		if (ArrayUtil.find(SKIPPED_PROPERTY_NAMES, name) < 0) {
		    if (userProperties == null) {
			userProperties = new ArrayList<Object>();
		    }
		    userProperties.add(pair.key);
		    userProperties.add(pair.value);
		}
	    }
	}
    }

    protected void restoreUserProperties(Element rootElement)
    {
	if (userProperties != null) {
	    Document doc = rootElement.getDocument();
	    if (doc != null) {
		int size = userProperties.size();
		// Walks the list two entries at a time: index i holds a Name and i + 1 its value, so [a,
		// 1, b, 2] puts a=1 and then b=2.
		for (int i = 0; i < size; i += 2) {
		    doc.putProperty((Name) userProperties.get(i),
				    userProperties.get(i + 1));
		}
	    }
	}
    }

    protected DocumentTypeDeclaration createDocumentTypeDeclaration()
    {
	// Only the first pass builds a document type declaration; the second pass returns null.
	return (firstPass ? super.createDocumentTypeDeclaration() : null);
    }

    // Second pass: supply the external DTD subset of the detected
    // document type.
    // ----------------------------------------------------------------------

    public InputSource getExternalSubset(String baseURI, String systemId)
	throws SAXException, IOException
    {
	// During the first pass no substitute external subset is supplied.
	if (firstPass) {
	    return null;
	}

	// The first pass stopped only when the main spec had a dtdSystemId, so the second pass can use
	// that URL as the system ID of the supplied subset, together with its public ID.
	SubDocumentTypeSpec docTypeSpec =
	    detectedDocTypeSpec.mainDocumentTypeSpec;
	InputSource src = new InputSource(
	    docTypeSpec.dtdSystemId.toExternalForm());

	src.setPublicId(docTypeSpec.dtdPublicId);
	return src;
    }

    // Memory-ize external DTD subset.
    // ---------------------------------------------------------------------

    protected DTDSpec[] actualDTDSpec;

    /**
     * In the first pass, when an accelerator is registered, the entity is the external DTD subset
     * ("[dtd]" in SAX2) and a DTD spec exists, the subset is taken from the accelerator if
     * possible; every other case falls back to the superclass.
     */
    public InputSource resolveEntity(
	String entityName, String publicId, String baseURI, String systemId)
	throws SAXException, IOException
    {
	if (firstPass) {
	    DTDAccelerator accelerator = LoadDocument.getDTDAccelerator();
	    if (accelerator != null) {
		if ("[dtd]".equals(entityName) &&
		    dtdSpec != null) {
		    // i.e. parsing the external DTD subset.

		    if (dtdSpec.getInternalSubsetFlag() != 0) {
			// A DTD spec with a nonzero internal-subset flag is resolved normally and bypasses the
			// accelerator.
			return super.resolveEntity(
			    entityName, publicId, baseURI, systemId);
		    }

		    // Resolve the URL of the external DTD subset: XML catalogs
		    // first, then systemId, possibly relative to baseURI.
		    // ------------------------------------------------------

		    URL url = null;

		    // A catalog mapping wins; otherwise systemId is tried as an absolute URL and then
		    // resolved against baseURI. Malformed URLs are ignored, which leaves url null so the
		    // normal resolver handles the entity.
		    String id = XMLCatalogs.getResolvedEntity(
			publicId, systemId);
		    if (id != null) {
			try {
			    url = URLUtil.newURL(id);
			} catch (MalformedURLException ex) {
			}
		    } else {
			try {
			    url = URLUtil.newURL(systemId);
			} catch (MalformedURLException ex) {
			}

			if (url == null && baseURI != null) {
			    URL baseURL = null;
			    try {
				baseURL = URLUtil.newURL(baseURI);
			    } catch (MalformedURLException ex) {
			    }

			    if (baseURL != null) {
				try {
				    url = URLUtil.newURL(baseURL, systemId);
				} catch (MalformedURLException ex) {
				}
			    }
			}
		    }

		    if (url != null) {
			// The accelerator receives a one-element holder containing the current DTD spec, and
			// endDTD installs whatever spec the holder then contains.
			actualDTDSpec = new DTDSpec[1];
			actualDTDSpec[0] = dtdSpec;
			InputSource src =
			    accelerator.get(url, actualDTDSpec, console);
			if (src != null) {
			    return src;
			}

			// Without a source from the accelerator, the holder is cleared so that endDTD leaves
			// dtdSpec unchanged.
			actualDTDSpec = null;
		    }
		}
	    }
	}

	return super.resolveEntity(entityName, publicId, baseURI, systemId);
    }

    public void endDTD() throws SAXException
    {
	super.endDTD();

	// After the superclass finishes the DTD, a spec returned through the accelerator holder
	// replaces dtdSpec; clearing the holder keeps a later DTD unaffected.
	if (actualDTDSpec != null) {
	    assert actualDTDSpec[0] != null;
	    dtdSpec = actualDTDSpec[0];
	    actualDTDSpec = null;
	}
    }

    // LoadListener
    // ----------------------------------------------------------------------

    public void documentLoaded(Document doc)
    {}
}
