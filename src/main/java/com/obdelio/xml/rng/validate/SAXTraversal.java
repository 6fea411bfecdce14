/*
 * Replays an in-memory element tree as SAX ContentHandler events, and acts both as the XMLReader
 * that sends them and as the Locator that handlers query during the walk. traverse records the
 * starting element, prepares the shared element list and calls doTraverse. doTraverse opens the
 * document, announces every prefix from the document's PrefixPreferences, walks the elements depth
 * first, then closes the mappings in reverse order. Each visited element is appended to the list,
 * and its 1-based position is reported as the "line number", so getElementAt can map a line number
 * from an error back to its element. A finally block resets the per-run state, and null handlers
 * fall back to a DefaultHandler.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX-like traversal of a (part of a) DOM tree.
 * Generates SAX ContentHandler {@link ContentHandler} events.
 */
final class SAXTraversal implements XMLReader, Locator {
    public static final String NAMESPACES_FEATURE =
	"http://xml.org/sax/features/namespaces";
    public static final String NAMESPACE_PREFIX_FEATURE =
	"http://xml.org/sax/features/namespace-prefixes";
    public static final String VALIDATION_FEATURE = 
	"http://xml.org/sax/features/validation";
    public static final String EXTERNAL_GENERAL_ENTITIES_FEATURE =
	"http://xml.org/sax/features/external-general-entities";
    public static final String EXTERNAL_PARAMETER_ENTITIES_FEATURE =
	"http://xml.org/sax/features/external-parameter-entities";
    
    public static final String PARAMETER_ENTITIES_FEATURE =
	"http://xml.org/sax/features/lexical-handler/parameter-entities";
    public static final String LEXICAL_HANDLER_PROPERTY =
	"http://xml.org/sax/properties/lexical-handler";
    public static final String DECLARATION_HANDLER_PROPERTY =
	"http://xml.org/sax/properties/declaration-handler";

    /**
     * Document used by parse; when it is null, parse throws UnsupportedOperationException.
     */
    private Document boundDocument;
    /**
     * List handed to traverse by parse, so a caller who supplied it can still look up elements by
     * line number after the run.
     */
    private List<Element> traversedElements;

    private EntityResolver entityResolver;
    private DTDHandler dtdHandler;
    private ContentHandler contentHandler;
    private ErrorHandler errorHandler;

    /**
     * handleContent and handleError are the handlers that are actually called, and they are never
     * null because the setters substitute this instance. contentHandler and errorHandler keep
     * exactly what was set, and they are what the getters return.
     */
    private DefaultHandler defaultHandler = new DefaultHandler();
    private ContentHandler handleContent = defaultHandler;
    private ErrorHandler handleError = defaultHandler;

    /**
     * Root of the last traversal; it is kept after the run so that getDocument and getSystemId
     * still answer.
     */
    private Element tree;
    /**
     * Prefix map of the current run, read by makeQName; null outside a traversal.
     */
    private PrefixPreferences prefixPreferences;
    /**
     * Elements visited so far, in pre-order; non-null only during a traversal, which is what makes
     * getElementAt return null at other times.
     */
    private List<Element> elements = null;
    /**
     * One instance is reused for every element, so its contents only hold during the startElement
     * call that receives it.
     */
    private AttributesImpl attributes = new AttributesImpl();

    /**
     * Stack of line numbers of the open elements, with the current element on top; it starts with
     * room for 10 and doubles when full.
     */
    private int[] lineNumbers = new int[10];
    private int lineNumberCount = 0;
    
    public SAXTraversal() {
	this(null, null);
    }

    public SAXTraversal(Document boundDocument) {
	this(boundDocument, null);
    }

    public SAXTraversal(Document boundDocument, List<Element> traversedElements) {
	this.boundDocument = boundDocument;
	this.traversedElements = traversedElements;
    }

    public Document getBoundDocument() {
	return boundDocument;
    }

    public List<Element> getTraversedElements() {
	return traversedElements;
    }

    public void traverse(Document doc) throws SAXException {
	traverse(doc, null);
    }

    public void traverse(Document doc, List<Element> traversedElements) 
	throws SAXException {

	Element root = doc.getRootElement();
	traverse(root, traversedElements);
    }

    public void traverse(Element elem, List<Element> traversedElements) 
	throws SAXException {
	// Remembered so that getDocument() and getSystemId() can refer to the
	// traversed tree.
	tree = elem;
	
	// A list supplied by the caller is cleared and filled in place, so the caller sees the visited
	// elements afterwards; otherwise a private list is used and dropped at the end.
	if (traversedElements != null) {
	    traversedElements.clear();
	    this.elements = traversedElements;
	} else {
	    this.elements = new ArrayList<Element>();
	}

	try {
	    doTraverse(elem);
	} finally {
	    Object mustBeNull = null;
	    // Reset on both normal and exceptional exit, so a failed run leaves no stale prefix map or
	    // element list, and getElementAt returns null again.
	    prefixPreferences = null;
	    this.elements = null;
	    attributes.clear();

	    // Just in case.
	    popAllLineNumbers();

	    // Being paranoid.
	    handleContent = contentHandler;
	    if (handleContent == null) {
		handleContent = defaultHandler;
	    }
	    handleError = errorHandler;
	    if (handleError == null) {
		handleError = defaultHandler;
	    }
	}
    }
        
    private void doTraverse(Element tree) throws SAXException {
	// The locator is set before startDocument, so a handler can query the position from the first
	// event on.
	handleContent.setDocumentLocator(this);
	handleContent.startDocument();

	// The namespace prefixes are taken from the PrefixPreferences stored
	// in the NAMESPACE_PREFIX_MAP_PROPERTY property of the document
	// of the traversed element.
	PrefixPreferences pp = null;
	PrefixEntry[] prefixEntries = null;

	Document doc = tree.getDocument();
	if (doc != null) {
	    Object prop = doc.getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);

	    if (prop != null) {
		if (prop instanceof PrefixPreferences) {
		    pp = (PrefixPreferences) prop;
		    prefixEntries = pp.getAll();
		}
	    }
	}

	// A missing document, property or PrefixPreferences value is fatal: startDocument has already
	// been sent but endDocument never is, and the error handler sees the exception before it is
	// thrown.
	if (prefixEntries == null) {
	    SAXTraversalException ste = new SAXTraversalException(
		"cannot traverse tree '" + tree.getSourceURL() +
		"': it is not attached to a document or " +
		"its document has no NAMESPACE_PREFIX_MAP_PROPERTY property " +
		"or the value of this property is not a PrefixPreferences)",
		this);
	    handleError.fatalError(ste);
	    throw ste;
	}

	prefixPreferences = pp;

	// Every preferred prefix is declared once around the whole tree, not per element; with entries
	// [a, b] the events are startPrefixMapping a, b, then the tree, then endPrefixMapping b, a.
	int n = prefixEntries.length;
	for (int i = 0; i < n; ++i) {
	    PrefixEntry pe = prefixEntries[i];
	    handleContent.startPrefixMapping(
		pe.prefix, pe.namespace.uri);
	}

	traverse(tree);

	for (int i = n-1; i >= 0; --i) {
	    handleContent.endPrefixMapping(prefixEntries[i].prefix);
	}
	handleContent.endDocument();
    }

    private void traverse(Element elem) throws SAXException {
	// Adding before pushing makes the line number equal to the list size after the add: the root
	// gets 1, its first child element 2, and so on in pre-order.
	elements.add(elem);
	
	// The "line number" of an element is its 1-based index in elements.
	pushLineNumber(elements.size());

	Name qn = elem.getName();
	Namespace ns = qn.namespace;

	String namespaceURI = ns.uri;
	String localName = qn.localPart;
	String qName = makeQName(ns, localName);

	// Cleared for each element; reusing it for nested elements is fine because children are only
	// visited after startElement returns.
	attributes.clear();
	Iterator e = elem.getAttributes();
	while (e.hasNext()) {
	    Attribute att = (Attribute) e.next();
	    
	    Namespace aNs = att.name.namespace;
	    
	    String anamespaceURI = aNs.uri;
	    String alocalName = att.name.localPart;
	    String aqName = makeQName(aNs, alocalName);

	    // Every attribute is reported with type "CDATA".
	    attributes.addAttribute(anamespaceURI, alocalName, aqName, "CDATA",
		att.value);
	}

	handleContent.startElement(namespaceURI, localName, qName, attributes);

	Node child = elem.getFirstChild();
	while (child != null) {
	    switch (child.getType()) {
	    case TEXT:
		Text text = (Text) child;
		// The whole text node goes out in a single characters call starting at offset 0.
		handleContent.characters(text.getTextChars(), 
		    0, text.getTextLength());
		break;
	    case PROCESSING_INSTRUCTION:
		ProcessingInstruction pi = (ProcessingInstruction) child;
		handleContent.processingInstruction(pi.getTarget(), pi.getText());
		break;
	    case ELEMENT:
		traverse((Element) child);
		break;
	    default:
		// skip other node types such as comments
		break;
	    }

	    child = child.getNextSibling();
	}
		    
	handleContent.endElement(namespaceURI, localName, qName);

	// Popped only after endElement, so that handler still sees this element's line number; if an
	// exception skips this pop, popAllLineNumbers in traverse empties the stack.
	popLineNumber();
    }

    private String makeQName(Namespace ns, String localName)
	throws SAXException {

	String qName;
	// With no namespace the qualified name is the bare local name; otherwise it is prefix, colon
	// and local name, e.g. prefix "a" with "item" gives "a:item".
	if (ns == Namespace.NONE) {
	    qName = localName;
	} else if (ns == Namespace.XML) {
	    // The xml prefix is bound to this namespace by definition.
	    qName = "xml:" + localName;
	} else {
	    // prefixPreferences is set in doTraverse before any element is visited; a namespace it has
	    // no prefix for is fatal.
	    String prefix = prefixPreferences.get(ns);
	    if (prefix == null) {
		SAXTraversalException ste = new SAXTraversalException(
		    "don't find a prefix for namespace '" + ns + "'", this);
		handleError.fatalError(ste);
		throw ste;
	    } else {
		StringBuilder buf = new StringBuilder();
		buf.append(prefix);
		buf.append(':');
		buf.append(localName);
		qName = buf.toString();
	    }
	}

	return qName;
    }

    //-------------------------------------------------------------------------
    // Line Number.
    //-------------------------------------------------------------------------

    private void pushLineNumber(int lineNumber) {
	// Growth is by doubling (10, 20, 40, ...), so nesting depth is bounded only by memory.
	if (lineNumberCount == lineNumbers.length) {
	    int[] tmp = new int[2*lineNumberCount];
	    System.arraycopy(lineNumbers, 0, tmp, 0, lineNumberCount);
	    lineNumbers = tmp;
	}
	
	lineNumbers[lineNumberCount++] = lineNumber;
    }

    private void popLineNumber() {
	// Each pop is paired with the push at the start of the same traverse call.
	--lineNumberCount;
    }

    private void popAllLineNumbers() {
	lineNumberCount = 0;
    }
    
    //-------------------------------------------------------------------------
    // Element lookup
    //-------------------------------------------------------------------------

    /**
     * Returns the document of the last traversed tree or {@code null} if
     * no tree has been traversed yet.
     */
    public Document getDocument() {
	return (tree == null) ? null : tree.getDocument();
    }

    public Element getElementAt(int lineNumber) {
	// Outside a traversal there is no list, so any line number gives null.
	if (elements == null) {
	    // No traversal is taking place.
	    return null;
	} else {
	    return getElementAt(elements, lineNumber);
	}
    }

    public static Element getElementAt(List<Element> elements, int lineNumber) {
	Element elem;
	// 'elements' List is ordered (insertion order) and we have: the first
	// element has line number 1.
	if (lineNumber > 0 && lineNumber <= elements.size()) {
	    elem = elements.get(lineNumber-1);
	} else {
	    elem = null;
	}

	return elem;
    }

    
    //-------------------------------------------------------------------------
    // XMLReader methods
    //-------------------------------------------------------------------------

    public boolean getFeature(String name) 
	throws SAXNotRecognizedException, SAXNotSupportedException {
	
	// Fixed answers: namespaces on, everything else off; unknown names throw
	// SAXNotRecognizedException.
	if (NAMESPACES_FEATURE.equals(name)) {
	    return true;
	} else if (NAMESPACE_PREFIX_FEATURE.equals(name)) {
	    return false;
	} else if (VALIDATION_FEATURE.equals(name)) {
	    return false;
	} else if (EXTERNAL_GENERAL_ENTITIES_FEATURE.equals(name)) {
	    return false;
	} else if (EXTERNAL_PARAMETER_ENTITIES_FEATURE.equals(name)) {
	    return false;
	} else if (PARAMETER_ENTITIES_FEATURE.equals(name)) {
	    return false;
	} else {
	    throw new SAXNotRecognizedException("unknown feature " + name);
	}
    }

    public void setFeature(String name, boolean value)
	throws SAXNotRecognizedException, SAXNotSupportedException {
	
	// Only the values that getFeature reports are accepted, so setting a feature to its current
	// value does nothing, and any other value throws SAXNotSupportedException.
	if (NAMESPACES_FEATURE.equals(name)) {
	    if (value == false) {
		throw new SAXNotSupportedException(
		    "unsupported value for feature " + name);
	    }
	} else if (NAMESPACE_PREFIX_FEATURE.equals(name)) {
	    if (value == true) {
		throw new SAXNotSupportedException(
		    "unsupported value for feature " + name);
	    }
	} else if (VALIDATION_FEATURE.equals(name)) {
	    if (value == true) {
		throw new SAXNotSupportedException(
		    "unsupported value for feature " + name);
	    }
	} else if (EXTERNAL_GENERAL_ENTITIES_FEATURE.equals(name)) {
	    if (value == true) {
		throw new SAXNotSupportedException(
		    "unsupported value for feature " + name);
	    }
	} else if (EXTERNAL_PARAMETER_ENTITIES_FEATURE.equals(name)) {
	    if (value == true) {
		throw new SAXNotSupportedException(name);
	    }
	} else if (PARAMETER_ENTITIES_FEATURE.equals(name)) {
	    if (value == true) {
		throw new SAXNotSupportedException(
		    "unsupported value for feature " + name);
	    }
	} else {
	    throw new SAXNotRecognizedException("unknown feature " + name);
	}
    }

    public Object getProperty(String name) 
	throws SAXNotRecognizedException, SAXNotSupportedException {
	
	// Both properties are always null, and setProperty accepts only null for them.
	if (LEXICAL_HANDLER_PROPERTY.equals(name)) {
	    return null;
	} else if (DECLARATION_HANDLER_PROPERTY.equals(name)) {
	    return null;
	} else {
	    throw new SAXNotRecognizedException("unknown property " + name);
	}
    }

    public void setProperty(String name, Object value) 
	throws SAXNotRecognizedException, SAXNotSupportedException {
	
	if (LEXICAL_HANDLER_PROPERTY.equals(name)) {
	    if (value != null) {
		throw new SAXNotSupportedException(
		    "unsupported value for property " + name);
	    }
	} else if (DECLARATION_HANDLER_PROPERTY.equals(name)) {
	    if (value != null) {
		throw new SAXNotSupportedException(
		    "unsupported value for property " + name);
	    }
	} else {
	    throw new SAXNotRecognizedException("unknown property " + name);
	}
    }

    /**
     * The resolver and DTD handler are only stored and returned; the traversal does not call them.
     */
    public void setEntityResolver(EntityResolver resolver) {
	entityResolver = resolver;
    }

    public EntityResolver getEntityResolver() {
	return entityResolver;
    }

    public void setDTDHandler(DTDHandler handler) {
	dtdHandler = handler;
    }

    public DTDHandler getDTDHandler() {
	return dtdHandler;
    }

    public void setContentHandler(ContentHandler handler) {
	// A null handler is kept as given for the getter, while events go to defaultHandler, which
	// ignores them.
	handleContent = handler;
	contentHandler = handleContent;
	if (handleContent == null) {
	    handleContent = defaultHandler;
	}
    }

    public ContentHandler getContentHandler() {
	return contentHandler;
    }

    public void setErrorHandler(ErrorHandler handler) {
	// With no error handler set, fatal errors go to defaultHandler, whose fatalError rethrows the
	// exception.
	handleError = handler;
	errorHandler = handleError;
	if (handleError == null) {
	    handleError = defaultHandler;
	}
    }

    public ErrorHandler getErrorHandler() {
	return errorHandler;
    }

    public void parse(String systemId) throws IOException, SAXException {
	// The system ID is ignored: the bound document is traversed.
	parse((InputSource) null);
    }
    
    public void parse(InputSource input) throws IOException, SAXException {
	// Both parse overloads ignore their argument and traverse the bound document into
	// traversedElements.
	if (boundDocument == null) {
	    throw new UnsupportedOperationException(
		"no bound document, please directly use traverse(Document)");
	}
	traverse(boundDocument, traversedElements);
    }

    //-------------------------------------------------------------------------
    // Locator methods
    //-------------------------------------------------------------------------

    public String getPublicId() {
	return null;
    }

    public String getSystemId() {
	URL url;
	// Source URL of the last traversed root, or null when there is no tree or it has no URL.
	return (tree != null && ((url = tree.getSourceURL()) != null)) ? 
	    url.toExternalForm() : null;
    }

    public int getLineNumber() {
	// -1 when no element is open, for example during startDocument, the prefix-mapping events and
	// endDocument.
	return (lineNumberCount > 0) ? lineNumbers[lineNumberCount-1] : -1;
    }

    public int getColumnNumber() {
	// Columns are not tracked, so -1 (unknown) is always returned.
	return -1;
    }
}
