package com.obdelio.xml.load;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.Attributes2;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.ext.Locator2;

/**
 * Parses an XML document with SAX and builds the corresponding {@link
 * Document} tree: elements, attributes, text, comments, processing
 * instructions and the document type declaration.
 *
 * <p>This is a raw parse: no document type is attached, no inclusion is
 * processed and no white space is stripped (see {@link LoadDocument} for
 * that). The declarations of the DTD, if any, are recorded in a {@link
 * DTDSpec} (see {@link #getDTDSpec}) and in an {@link Entities} document
 * property. Entity references are replaced by their replacement text;
 * external entities are resolved through the XML catalogs.
 *
 * <p>The options are those of {@link LoadOptions} which concern parsing:
 * ADD_DECLARED_PREFIXES, ADD_LINE_COLUMN and ADD_XML_DECLARATION.
 */
public class DocumentLoader extends DefaultHandler2
{
    protected int options;
    protected DTDSpec dtdSpec;

    // State of the document being loaded.

    private Locator locator;
    private Document document;
    private URL sourceURL;
    private Entities entities;

    private boolean inDTD;
    // Above 0 while parsing the external subset or a parameter entity.
    private int dtdEntityDepth;
    private StringBuilder internalSubset;

    // Elements being parsed (the root first) and the children parsed so far
    // for each of them: those of openElements[i] start at childMarks[i] in
    // children.
    private ArrayList<Element> openElements = new ArrayList<Element>();
    /**
     * The nesting depth at which childMarks must grow; it starts with room for 16 levels and is
     * doubled in startElement.
     */
    private int[] childMarks = new int[16];
    private ArrayList<Node> children = new ArrayList<Node>();

    private StringBuilder text = new StringBuilder();
    private ArrayList<PrefixEntry> declaredPrefixes;

    // -----------------------------------------------------------------------

    public DocumentLoader()
    {
    }

    /**
     * Sets the options (ORed {@link LoadOptions} flags) used by the next
     * loads.
     */
    public void setOptions(int options)
    {
	this.options = options;
    }

    /**
     * Returns the DTD of the last loaded document, or <code>null</code> if
     * this document has no DTD.
     */
    public DTDSpec getDTDSpec()
    {
	return dtdSpec;
    }

    // -----------------------------------------------------------------------
    // Load
    // -----------------------------------------------------------------------

    public Document load(File file)
	throws IOException, SAXException
    {
	return load(FileUtil.fileToURL(file));
    }

    public Document load(URL url)
	throws IOException, SAXException
    {
	// The stream is closed in the finally block even when parsing throws. Only the underlying
	// stream is closed, because the buffered wrapper holds no other resource.
	InputStream in = URLUtil.openStreamNoCache(url);
	try {
	    InputSource input = new InputSource(new BufferedInputStream(in));
	    // The system ID lets the parser resolve relative references in the DTD, and
	    // load(InputSource) turns it into the source URL.
	    input.setSystemId(url.toExternalForm());

	    return load(input);
	} finally {
	    in.close();
	}
    }

    public Document load(InputSource input)
	throws IOException, SAXException
    {
	XMLReader reader;
	try {
	    // Asks for the Xerces factory by class name. The null class loader means the thread
	    // context class loader, so Xerces must be reachable from it or this call fails.
	    SAXParserFactory factory = SAXParserFactory.newInstance(
		"org.apache.xerces.jaxp.SAXParserFactoryImpl", null);
	    // Namespace awareness is what gives startElement a URI and a local name. Without it,
	    // Name.get would receive empty local names.
	    factory.setNamespaceAware(true);
	    factory.setValidating(false);

	    reader = factory.newSAXParser().getXMLReader();
	} catch (ParserConfigurationException e) {
	    throw new SAXException(e);
	}

	// Keep the system IDs as written, so that the declarations of the
	// internal subset are saved back unchanged.
	reader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", 
			  false);
	// Without the lexical handler there would be no comment, startDTD or startEntity events, so
	// comments would be lost and the DTD would not be tracked. Without the declaration handler, no
	// element, attribute or entity declarations would be recorded.
	reader.setProperty("http://xml.org/sax/properties/lexical-handler",
			   this);
	reader.setProperty("http://xml.org/sax/properties/declaration-handler",
			   this);
	reader.setContentHandler(this);
	reader.setDTDHandler(this);
	reader.setEntityResolver(this);
	reader.setErrorHandler(this);

	// All per-document state lives in fields and is reset here. A loader can be reused for
	// successive loads, but it handles only one load at a time.
	document = new Document();
	dtdSpec = null;
	entities = null;
	locator = null;
	inDTD = false;
	dtdEntityDepth = 0;
	internalSubset = null;
	openElements.clear();
	children.clear();
	text.setLength(0);
	declaredPrefixes = null;

	sourceURL = null;
	String systemId = input.getSystemId();
	if (systemId != null) {
	    try {
		// A malformed system ID is ignored. sourceURL then stays null, the document gets no
		// SOURCE_URL property, and getOrigin reports "-".
		sourceURL = URLUtil.newURL(systemId);
	    } catch (MalformedURLException ignored) {}
	}
	if (sourceURL != null) {
	    document.putProperty(Constants.SOURCE_URL_PROPERTY, sourceURL);
	}

	reader.parse(input);

	Document doc = document;
	// Drops the references so that the loader does not keep the finished document alive.
	document = null;
	locator = null;

	if ((options & LoadOptions.ADD_DECLARED_PREFIXES) != 0) {
	    PrefixPreferences prefixes = new PrefixPreferences();
	    Document.collectPrefixPreferences(doc.getRootElement(), 
					      true, false, prefixes);
	    doc.putProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY, prefixes);
	}

	return doc;
    }

    /**
     * Invoked when the start tag of the root element has been parsed, after
     * the root element has been added to its document. Does nothing by
     * default.
     * 
     * @throws StopLoadingException to stop loading the document
     */
    protected void rootElement(Element rootElement)
    {
    }

    /**
     * Creates the node representing the DOCTYPE of the document being
     * loaded, at the end of its DTD. May return <code>null</code>, in which
     * case the document gets no such node.
     */
    protected DocumentTypeDeclaration createDocumentTypeDeclaration()
    {
	if (dtdSpec == null) {
	    return null;
	}

	String subset = null;
	// An internal subset that declares nothing is passed as null, not as an empty string.
	if (internalSubset != null && internalSubset.length() > 0) {
	    subset = internalSubset.toString();
	}

	return new DocumentTypeDeclaration(dtdSpec.documentTypeName,
					   dtdSpec.publicId, dtdSpec.systemId,
					   subset);
    }

    /**
     * Formats a parse error as <i>systemId</i>:<i>line</i>:<i>column</i>:
     * <i>message</i>. Unknown parts are left empty.
     */
    public static String format(SAXParseException e)
    {
	StringBuilder buf = new StringBuilder();

	String systemId = e.getSystemId();
	if (systemId != null) {
	    buf.append(systemId);
	}

	buf.append(':');
	int line = e.getLineNumber();
	if (line > 0) {
	    buf.append(line);
	}

	buf.append(':');
	int column = e.getColumnNumber();
	if (column > 0) {
	    buf.append(column);
	}

	// Example: "file:/a.xml:12:5: msg". With an unknown line it becomes "file:/a.xml::5: msg".
	buf.append(": ");
	buf.append(e.getMessage());

	return buf.toString();
    }

    // -----------------------------------------------------------------------
    // EntityResolver2
    // -----------------------------------------------------------------------

    /**
     * Returns the entity mapped by the XML catalogs, if any, otherwise
     * <code>null</code>, which lets the parser resolve the system ID against
     * the base URI.
     */
    public InputSource resolveEntity(String name, String publicId, 
				     String baseURI, String systemId)
	throws SAXException, IOException
    {
	String resolved = XMLCatalogs.getResolvedEntity(publicId, systemId);
	if (resolved == null) {
	    return null;
	}

	// The catalog result is used as the system ID of the entity. The public ID is copied so that
	// it still reaches the parser.
	InputSource input = new InputSource(resolved);
	input.setPublicId(publicId);
	return input;
    }

    // -----------------------------------------------------------------------
    // ContentHandler
    // -----------------------------------------------------------------------

    public void setDocumentLocator(Locator locator)
    {
	this.locator = locator;
    }

    public void startPrefixMapping(String prefix, String uri)
    {
	// Prefix mappings are reported before the startElement of the element that declares them. They
	// are collected here and attached to that element.
	if (declaredPrefixes == null) {
	    declaredPrefixes = new ArrayList<PrefixEntry>();
	}
	declaredPrefixes.add(new PrefixEntry(prefix, toNamespace(uri)));
    }

    public void startElement(String uri, String localName, String qName,
			     Attributes atts)
	throws SAXException
    {
	flushText();

	Element element = new Element(Name.get(toNamespace(uri), localName));

	for (int i = 0, count = atts.getLength(); i < count; ++i) {
	    // Attributes defaulted by the DTD are left to the document type.
	    if (atts instanceof Attributes2 && 
		!((Attributes2) atts).isSpecified(i)) {
		continue;
	    }

	    element.putAttribute(Name.get(toNamespace(atts.getURI(i)),
					  atts.getLocalName(i)),
				 atts.getValue(i));
	}

	if (declaredPrefixes != null) {
	    if ((options & LoadOptions.ADD_DECLARED_PREFIXES) != 0) {
		PrefixEntry[] prefixes = 
		    new PrefixEntry[declaredPrefixes.size()];
		declaredPrefixes.toArray(prefixes);
		element.putProperty(Constants.DECLARED_PREFIXES_PROPERTY, 
				    prefixes);
	    }
	    // Cleared even when the option is off, so that the mappings never carry over to the next
	    // element.
	    declaredPrefixes = null;
	}

	// SAX locators usually point just past the start tag, so this records where the start tag
	// ends, not where it begins.
	if ((options & LoadOptions.ADD_LINE_COLUMN) != 0 && locator != null) {
	    element.putProperty(Constants.LINE_COLUMN_PROPERTY, 
				new int[] { locator.getLineNumber(), 
					    locator.getColumnNumber() });
	}

	boolean isRoot = openElements.isEmpty();
	if (isRoot) {
	    if ((options & LoadOptions.ADD_XML_DECLARATION) != 0) {
		addXMLDeclaration();
	    }
	}

	// The element is added to its parent's pending children, or to the document, before it becomes
	// the open element. It must not end up among its own children.
	addNode(element);

	int level = openElements.size();
	// Example: when a 17th level opens, level is 16, so the array grows from 16 to 32 entries.
	if (level == childMarks.length) {
	    int[] marks = new int[2 * level];
	    System.arraycopy(childMarks, 0, marks, 0, level);
	    childMarks = marks;
	}
	// The children of this element are the entries of children from this index to the end when
	// endElement runs.
	childMarks[level] = children.size();
	openElements.add(element);

	if (isRoot) {
	    // Called with the element already open but before any child is parsed. A
	    // StopLoadingException thrown here propagates out of the parse.
	    rootElement(element);
	}
    }

    public void endElement(String uri, String localName, String qName)
    {
	flushText();

	// The element closing is always the last one opened, because SAX reports well-nested start and
	// end events.
	int level = openElements.size() - 1;
	Element element = openElements.remove(level);
	int mark = childMarks[level];

	// Inserting before the first child takes constant time, unlike
	// appending.
	for (int i = children.size() - 1; i >= mark; --i) {
	    // Taking children from the end and inserting each one first keeps document order. For
	    // pending [a, b, c] the list becomes c, then b c, then a b c.
	    element.insertChild(element.getFirstChild(), children.remove(i));
	}
    }

    public void characters(char[] ch, int start, int length)
    {
	// Characters outside the root element are dropped. In the prolog and epilog they can only be
	// white space.
	if (!openElements.isEmpty()) {
	    text.append(ch, start, length);
	}
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
    {
	// Kept as ordinary text: this raw parse strips no white space.
	characters(ch, start, length);
    }

    public void processingInstruction(String target, String data)
    {
	if (inDTD) {
	    // Only instructions and comments written directly in the internal subset are copied. Those
	    // coming from the external subset or from parameter entities are not.
	    if (dtdEntityDepth == 0) {
		internalSubset.append("<?").append(target);
		// Empty data yields "<?target?>" with no trailing space.
		if (data.length() > 0) {
		    internalSubset.append(' ').append(data);
		}
		internalSubset.append("?>\n");
	    }
	    return;
	}

	flushText();
	addNode(new ProcessingInstruction(target, data));
    }

    // -----------------------------------------------------------------------
    // LexicalHandler
    // -----------------------------------------------------------------------

    public void comment(char[] ch, int start, int length)
    {
	if (inDTD) {
	    if (dtdEntityDepth == 0) {
		internalSubset.append("<!--").append(ch, start, length)
		    .append("-->\n");
	    }
	    return;
	}

	flushText();
	addNode(new Comment(new String(ch, start, length)));
    }

    public void startDTD(String name, String publicId, String systemId)
    {
	inDTD = true;
	dtdEntityDepth = 0;
	internalSubset = new StringBuilder();

	dtdSpec = new DTDSpec(name, publicId, systemId, sourceURL);
	// Becomes 1 as soon as the internal subset declares something.
	dtdSpec.setInternalSubsetFlag(0);

	entities = new Entities();
	// The entities property is set as soon as a DTD starts, even if the DTD declares no entity.
	document.putProperty(Constants.ENTITIES_PROPERTY, entities);
    }

    public void endDTD()
	throws SAXException
    {
	inDTD = false;

	DocumentTypeDeclaration declaration = createDocumentTypeDeclaration();
	if (declaration != null) {
	    // endDTD runs before the root start tag, so the declaration precedes the root element
	    // among the document's children.
	    document.appendChild(declaration);
	}
	internalSubset = null;
    }

    public void startEntity(String name)
    {
	if (inDTD) {
	    // "[dtd]" is the external subset, "%name" a parameter entity.
	    if (dtdEntityDepth == 0 && name.startsWith("%")) {
		internalSubset.append(name).append(";\n");
		dtdSpec.setInternalSubsetFlag(1);
	    }
	    // Incremented for every entity seen inside the DTD and balanced by endEntity, so the depth
	    // is 0 exactly in the internal subset itself.
	    ++dtdEntityDepth;
	}
	// General entities are expanded in content.
    }

    public void endEntity(String name)
    {
	if (inDTD) {
	    --dtdEntityDepth;
	}
    }

    // -----------------------------------------------------------------------
    // DeclHandler and DTDHandler
    // -----------------------------------------------------------------------

    public void elementDecl(String name, String model)
    {
	// A depth above 0 marks the declaration as coming from the external subset or a parameter
	// entity.
	addDecl(dtdSpec.elementDecl(name, model, dtdEntityDepth > 0));
    }

    public void attributeDecl(String eName, String aName, String type,
			      String mode, String value)
    {
	addDecl(dtdSpec.attributeDecl(eName, aName, type, mode, value,
				      dtdEntityDepth > 0));
    }

    public void notationDecl(String name, String publicId, String systemId)
    {
	addDecl(dtdSpec.notationDecl(name, publicId, systemId, 
				     getEntityURL(), dtdEntityDepth > 0));
    }

    public void internalEntityDecl(String name, String value)
    {
	addDecl(entities.internalEntityDecl(name, value, getOrigin()));
    }

    public void externalEntityDecl(String name, String publicId,
				   String systemId)
    {
	addDecl(entities.externalEntityDecl(name, publicId, systemId,
					    getEntityURL(), getOrigin()));
    }

    public void unparsedEntityDecl(String name, String publicId,
				   String systemId, String notationName)
    {
	addDecl(entities.unparsedEntityDecl(name, publicId, systemId,
					    getEntityURL(), notationName,
					    getOrigin()));
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private static Namespace toNamespace(String uri)
    {
	// Both null and "" mean no namespace.
	return (uri == null || uri.length() == 0) ? 
	    Namespace.NONE : Namespace.get(uri);
    }

    private void addNode(Node node)
    {
	// Before the root start tag and after the root end tag, nodes go straight to the document.
	if (openElements.isEmpty()) {
	    document.appendChild(node);
	} else {
	    children.add(node);
	}
    }

    private void flushText()
    {
	// Consecutive characters calls are merged, so adjacent text becomes a single Text node.
	if (text.length() > 0) {
	    Text node = new Text(text.toString());
	    text.setLength(0);
	    addNode(node);
	}
    }

    private void addXMLDeclaration()
    {
	// Without Locator2 the version and encoding are unknown, and no XML declaration property is
	// set. A null encoding is simply omitted.
	if (locator instanceof Locator2) {
	    Locator2 locator2 = (Locator2) locator;
	    String version = locator2.getXMLVersion();
	    String encoding = locator2.getEncoding();

	    String[] pseudoAttributes;
	    if (encoding == null) {
		pseudoAttributes = new String[] { "version", version };
	    } else {
		pseudoAttributes = new String[] { "version", version,
						  "encoding", encoding };
	    }

	    document.putProperty(Constants.XML_DECLARATION_PROPERTY,
		ProcessingInstruction.formatPseudoAttributes(pseudoAttributes));
	}
    }

    // Writes declarations of the internal subset back to its text.
    private void addDecl(Decl decl)
    {
	// Only declarations read directly in the internal subset are written back. Outside a DTD
	// internalSubset is null, so nothing is appended.
	if (dtdEntityDepth == 0 && internalSubset != null) {
	    decl.toString(internalSubset);
	    internalSubset.append('\n');
	    dtdSpec.setInternalSubsetFlag(1);
	}
    }

    // The URL of the entity being parsed.
    private URL getEntityURL()
    {
	// The locator's system ID is that of the entity currently being parsed. The document URL is
	// the fallback when it is absent or malformed.
	String systemId = (locator == null) ? null : locator.getSystemId();
	if (systemId != null) {
	    try {
		return URLUtil.newURL(systemId);
	    } catch (MalformedURLException ignored) {}
	}
	return sourceURL;
    }

    // Where a declaration is found: the system ID of the entity being parsed.
    private String getOrigin()
    {
	String systemId = (locator == null) ? null : locator.getSystemId();
	if (systemId == null) {
	    // "-" stands for an origin whose location is unknown.
	    systemId = (sourceURL == null) ? "-" : sourceURL.toExternalForm();
	}
	return systemId;
    }
}
