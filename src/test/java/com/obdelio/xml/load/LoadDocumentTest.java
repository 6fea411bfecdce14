/*
 * Tests cover loading XML into the document tree through the static LoadDocument.load entry point,
 * the reusable DocumentLoader and its overridable hooks, white-space processing, DocumentCache and
 * xml-model parsing. Each test either writes its input into the per-test temporary directory with
 * write or feeds it from a string, then loads it with a chosen set of LoadOptions bits. It then
 * walks the resulting Document with assertions. The shared DOC sample holds a prolog comment, a
 * processing instruction, a DOCTYPE with entity declarations, two namespaces, character references
 * and entity references, so several load paths are checked against one input.
 */
package com.obdelio.xml.load;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.util.FileUtil;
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
import com.obdelio.xml.validate.AutoDocumentType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class LoadDocumentTest
{
    /**
     * JUnit fills this with a fresh temporary directory for each test, so files written by one
     * test never reach another.
     */
    @TempDir
    File dir;

    /**
     * The tests compare these constants against parsed names with assertSame, so they rely on
     * Namespace.get returning one instance per URI.
     */
    private static final Namespace A = Namespace.get("urn:a");
    private static final Namespace B = Namespace.get("urn:b");

    /**
     * eacute is declared as a character reference and who as plain text, and the body also uses
     * &#x41;, so each kind of replacement is exercised. The root makes urn:a the default namespace
     * and binds b to urn:b, matching A and B.
     */
    private static final String DOC =
	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
	"<!-- head -->\n" +
	"<?app some data?>\n" +
	"<!DOCTYPE doc [\n" +
	"<!ENTITY eacute \"&#233;\">\n" +
	"<!ENTITY who \"World\">\n" +
	"]>\n" +
	"<doc xmlns=\"urn:a\" xmlns:b=\"urn:b\" b:att=\"v\" plain=\"p\">\n" +
	"<b:child>caf&eacute; &#x41;</b:child><!-- c --><?target data?>" +
	"<e>Hello &who;!</e>\n" +
	"</doc>\n";

    /**
     * The content is encoded as UTF-8 to match the encoding in DOC's declaration. An existing file
     * of the same name is overwritten, which documentCacheReloadsChangedFile relies on.
     */
    private File write(String name, String content) throws IOException
    {
	File file = new File(dir, name);
	Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	return file;
    }

    @Test
    public void loadDocumentBuildsTree() throws Exception
    {
	File file = write("doc.xml", DOC);
	List<LoadError> errors = new ArrayList<LoadError>();
	// The options are bit flags combined with |. Non-fatal problems go into errors, and the two
	// null arguments are left unset by this test.
	Document doc = LoadDocument.load(file, 
	    LoadOptions.ADD_DECLARED_PREFIXES | LoadOptions.ADD_LINE_COLUMN,
	    null, errors, null);

	assertTrue(errors.isEmpty());
	assertEquals(FileUtil.fileToURL(file), doc.getSourceURL());

	// Prolog: comment, PI, DOCTYPE with its internal subset.
	Node first = doc.getFirstChild();
	assertEquals(" head ", ((Comment) first).getText());
	ProcessingInstruction pi = (ProcessingInstruction) first.getNextSibling();
	assertEquals("app", pi.getTarget());
	assertEquals("some data", pi.getText());
	DocumentTypeDeclaration dtd = doc.getDocumentTypeDeclaration();
	assertEquals("doc", dtd.rootElementName);
	// The DOCTYPE has only an internal subset, so no system identifier is recorded.
	assertNull(dtd.systemId);
	// The internal subset is kept as source text, so the declaration still shows the unexpanded
	// &#233;.
	assertTrue(dtd.internalSubset.contains("<!ENTITY eacute \"&#233;\">"));

	// Names are interned, attributes and declared prefixes are kept.
	Element root = doc.getRootElement();
	// assertSame passes only because Name.get hands back the same interned instance that the
	// loader used.
	assertSame(Name.get(A, "doc"), root.getName());
	assertEquals("v", root.getAttribute(Name.get(B, "att")));
	assertEquals("p", root.getAttribute(Name.get("plain")));
	// The count is 2 because the two xmlns declarations are not attributes; only b:att and plain
	// are.
	assertEquals(2, root.getAttributeCount());
	PrefixEntry[] declared = (PrefixEntry[])
	    root.getProperty(Constants.DECLARED_PREFIXES_PROPERTY);
	// ADD_DECLARED_PREFIXES stores one PrefixEntry per namespace declaration on the root: the
	// default one and b.
	assertEquals(2, declared.length);
	PrefixPreferences prefixes = (PrefixPreferences) 
	    doc.getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
	// The document-level map built from the declarations resolves b to B and reports A as the
	// default namespace.
	assertSame(B, prefixes.prefixToNamespace("b"));
	assertSame(A, prefixes.getDefaultNamespace());

	// Content: char refs and char entity refs are replaced.
	Element child = root.getFirstChildElement();
	assertSame(Name.get(B, "child"), child.getName());
	// eacute expands to U+00E9 and &#x41; is hex 41, the letter A, so "caf&eacute; &#x41;" becomes
	// "café A".
	assertEquals("caf\u00e9 A", child.getText());
	assertArrayEquals(new int[] { 9, 10 }, (int[])
	    child.getProperty(Constants.LINE_COLUMN_PROPERTY));
	assertEquals(" c ", ((Comment) child.getNextSibling()).getText());
	assertEquals("target", ((ProcessingInstruction) 
	    child.getNextSibling().getNextSibling()).getTarget());

	// Other entities are expanded.
	assertEquals("Hello World!", root.getLastChildElement().getText());
	// The entity declarations stay available on the document under ENTITIES_PROPERTY.
	assertNotNull(doc.getProperty(Constants.ENTITIES_PROPERTY));
    }

    @Test
    public void documentLoaderParsesRawDocument() throws Exception
    {
	// Bytes rather than characters are passed, so the parser decodes them using the declared
	// UTF-8.
	InputSource input = new InputSource(new ByteArrayInputStream(
	    DOC.getBytes(StandardCharsets.UTF_8)));
	// The system id set here becomes the document's source URL, which is checked below.
	input.setSystemId("file:/tmp/doc.xml");

	DocumentLoader loader = new DocumentLoader();
	// Only ADD_XML_DECLARATION is set, so the declaration's pseudo-attributes are kept as one
	// string, while prefixes and positions are not recorded.
	loader.setOptions(LoadOptions.ADD_XML_DECLARATION);
	Document doc = loader.load(input);

	assertEquals("doc", loader.getDTDSpec().documentTypeName);
	assertEquals("version=\"1.0\" encoding=\"UTF-8\"", 
		     doc.getProperty(Constants.XML_DECLARATION_PROPERTY));
	assertEquals(new URL("file:/tmp/doc.xml"), doc.getSourceURL());

	Element root = doc.getRootElement();
	assertSame(Name.get(A, "doc"), root.getName());
	// Without the options, neither prefixes nor positions are recorded.
	assertNull(root.getProperty(Constants.DECLARED_PREFIXES_PROPERTY));
	assertNull(doc.getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY));
	assertNull(root.getFirstChildElement().getProperty(
	    Constants.LINE_COLUMN_PROPERTY));
	// The white space around the child elements is kept.
	assertEquals("\n", ((Text) root.getFirstChild()).getText());
	// The six children are the leading "\n" text, b:child, the comment, the processing
	// instruction, e and the trailing "\n" text.
	assertEquals(6, root.getChildCount());
	assertSame(root, root.getFirstChildElement().getParent());
	assertSame(doc, root.getLastChildElement().getDocument());

	// The same loader can be reused.
	Document doc2 = loader.load(new InputSource(new StringReader("<x/>")));
	assertSame(Name.get("x"), doc2.getRootElement().getName());
	assertNull(loader.getDTDSpec());
    }

    @Test
    public void malformedDocumentReportsLocation() throws Exception
    {
	File file = write("bad.xml", "<doc>\n  <a>\n</doc>\n");

	SAXParseException e = assertThrows(SAXParseException.class, 
	    () -> new DocumentLoader().load(file));
	String message = DocumentLoader.format(e);
	assertTrue(message.startsWith(FileUtil.fileToURL(file) + ":3:3: "),
		   message);

	// LoadDocument.load turns the same parse failure into an IOException whose message still
	// carries the file name and the position.
	IOException e2 = assertThrows(IOException.class, 
	    () -> LoadDocument.load(file));
	assertTrue(e2.getMessage().contains("bad.xml:3:3: "), e2.getMessage());
    }

    @Test
    public void subclassesDriveTheLoad() throws Exception
    {
	String xml = "<?m x?><doc a='1'><child/></doc>";
	// A one-element array lets the anonymous subclass hand the root back, because a captured local
	// variable cannot be reassigned.
	Element[] seen = new Element[1];

	// Stop as soon as the root element is known.
	DocumentLoader stopping = new DocumentLoader() {
	    // The hook runs once the root start tag is known. The root already has its attributes and
	    // the document already holds the preceding processing instruction, but the root has no
	    // children yet, as the asserts after the load confirm.
	    protected void rootElement(Element root) {
		seen[0] = root;
		assertNotNull(root.getDocument().getFirstChild());
		// Throwing StopLoadingException ends the load; it propagates out of load to the caller.
		throw new StopLoadingException();
	    }
	};
	assertThrows(StopLoadingException.class, () -> stopping.load(
	    new InputSource(new StringReader(xml))));
	assertEquals("1", seen[0].getAttribute(Name.get("a")));
	assertNull(seen[0].getFirstChild());

	// A DTD without DOCTYPE node.
	DocumentLoader noDoctype = new DocumentLoader() {
	    // Returning null suppresses the DocumentTypeDeclaration node, while the DTD is still
	    // parsed and stays reachable through getDTDSpec.
	    protected DocumentTypeDeclaration createDocumentTypeDeclaration() {
		return null;
	    }
	};
	Document doc = noDoctype.load(new InputSource(new StringReader(
	    "<!DOCTYPE doc [<!ELEMENT doc ANY>]><doc/>")));
	assertNull(doc.getDocumentTypeDeclaration());
	assertTrue(noDoctype.getDTDSpec().isGrammar());
    }

    @Test
    public void internalSubsetIsKept() throws Exception
    {
	// The subset covers an element declaration, an ATTLIST with two attributes, a notation, a
	// parameter entity and its reference, an unparsed entity and a comment.
	String subset = 
	    "<!ELEMENT doc (#PCDATA)>\n" +
	    "<!ATTLIST doc kind (a|b) \"a\" id ID #IMPLIED>\n" +
	    "<!NOTATION gif SYSTEM \"image/gif\">\n" +
	    "<!ENTITY % pe \"<!ENTITY inpe 'x'>\">\n" +
	    "%pe;\n" +
	    "<!ENTITY logo SYSTEM \"logo.gif\" NDATA gif>\n" +
	    "<!-- note -->\n";
	String xml = "<!DOCTYPE doc [\n" + subset + "]><doc>&inpe;</doc>";

	DocumentLoader loader = new DocumentLoader();
	Document doc = loader.load(new InputSource(new StringReader(xml)));

	// Declarations are written back, the parameter entity by reference.
	String saved = doc.getDocumentTypeDeclaration().internalSubset;
	// The two-attribute ATTLIST comes back as one ATTLIST per attribute, and %pe; stays a
	// reference. Its declaration appears once, with no expanded copy of inpe.
	assertEquals(
	    "<!ELEMENT doc (#PCDATA)>\n" +
	    "<!ATTLIST doc kind (a|b) \"a\">\n" +
	    "<!ATTLIST doc id ID #IMPLIED>\n" +
	    "<!NOTATION gif SYSTEM \"image/gif\">\n" +
	    "<!ENTITY % pe \"<!ENTITY inpe 'x'>\">\n" +
	    "%pe;\n" +
	    "<!ENTITY logo SYSTEM \"logo.gif\" NDATA gif>\n" +
	    "<!-- note -->\n", saved);

	// Defaulted attributes are left to the document type.
	assertEquals(0, doc.getRootElement().getAttributeCount());

	DTDSpec dtd = loader.getDTDSpec();
	assertTrue(dtd.internalSubsetIsGrammar());
	assertEquals(1, dtd.getInternalSubsetFlag());
	Entities entities = (Entities) 
	    doc.getProperty(Constants.ENTITIES_PROPERTY);
	// inpe is declared only inside pe's replacement text, yet it is found here, so the parameter
	// entity was expanded while the DTD was read.
	assertEquals("x", ((InternalEntityDecl) entities.get("inpe")).value);
	assertEquals("gif", 
		     ((UnparsedEntityDecl) entities.get("logo")).notationName);
    }

    @Test
    public void whiteSpaceIsStripped() throws Exception
    {
	String xml = 
	    "<r>\n  <a>  x \n  y </a>\n" +
	    "  <p xml:space=\"preserve\">  k  </p>\n</r>\n";
	File file = write("space.xml", xml);

	// Not stripped by default.
	Document doc = LoadDocument.load(file, 0, null, null, null);
	// The five children are the white space before <a>, a, the white space between a and p, p, and
	// the trailing white space.
	assertEquals(5, doc.getRootElement().getChildCount());

	// Trimmed.
	doc = LoadDocument.load(file, LoadOptions.GUESS_IGNORABLE_WHITESPACE,
				null, null, null);
	Element r = doc.getRootElement();
	assertEquals(2, r.getChildCount());
	assertEquals(" x y ", r.getFirstChildElement().getText());
	assertEquals("  k  ", r.getLastChildElement().getText());

	// Normalized according to a document type.
	doc = new DocumentLoader().load(file);
	// AutoDocumentType builds a document type from the document itself, and SpaceNormalizer uses
	// it to decide where white space may be dropped.
	new SpaceNormalizer(new AutoDocumentType(doc)).processSpace(doc);
	r = doc.getRootElement();
	assertEquals(2, r.getChildCount());
	assertEquals("  k  ", r.getLastChildElement().getText());

	// SpaceTrimmer on a subtree.
	doc = new DocumentLoader().load(file);
	Element a = doc.getRootElement().getFirstChildElement();
	// SpaceTrimmer applied to a alone changes only a's text; the root keeps its five children.
	new SpaceTrimmer().processSpace(a);
	assertEquals(" x y ", a.getText());
	assertEquals(5, doc.getRootElement().getChildCount());
    }

    @Test
    public void documentCacheReloadsChangedFile() throws Exception
    {
	File file = write("cached.xml", "<v>1</v>");
	URL url = FileUtil.fileToURL(file);
	DocumentCache cache = new DocumentCache();

	Document doc = cache.get(url);
	assertEquals("1", doc.getRootElement().getText());
	// While the file is unchanged, get and getDocument both return the instance already cached.
	assertSame(doc, cache.get(url));
	assertSame(doc, cache.getDocument(url));

	write("cached.xml", "<v>22</v>");
	// Moving the modification time 2000 ms ahead makes it differ from the one seen at the first
	// load, even if the rewrite landed within the same timestamp tick.
	file.setLastModified(file.lastModified() + 2000);

	Document doc2 = cache.get(url);
	assertNotSame(doc, doc2);
	assertEquals("22", doc2.getRootElement().getText());
	assertSame(doc2, cache.get(url));
    }

    @Test
    public void xmlModelIsParsed() throws Exception
    {
	// The first model carries href, type and charset; the second carries href and schematypens
	// only.
	String xml = 
	    "<?xml-model href=\"s.rnc\" type=\"application/relax-ng-compact-syntax\" charset=\"UTF-8\"?>\n" +
	    "<?xml-model href=\"s.xsd\" schematypens=\"http://www.w3.org/2001/XMLSchema\"?>\n" +
	    "<doc/>";
	InputSource input = new InputSource(new StringReader(xml));
	input.setSystemId("file:/tmp/dir/doc.xml");
	Document doc = new DocumentLoader().load(input);

	XMLModel[] models = XMLModel.parse(doc);
	assertEquals(2, models.length);
	assertEquals("application/relax-ng-compact-syntax", models[0].type);
	assertEquals("UTF-8", models[0].charset);
	// href is resolved against the system id: s.rnc next to file:/tmp/dir/doc.xml gives
	// file:/tmp/dir/s.rnc.
	assertEquals(new URL("file:/tmp/dir/s.rnc"), models[0].url);
	// The schematypens URI comes back as the interned Namespace.XSD instance.
	assertSame(Namespace.XSD, models[1].schematypens);
	assertNull(models[1].group);

	// This xml-model instruction has no href, and parse rejects it with ParseException.
	input = new InputSource(new StringReader("<?xml-model type='x'?><doc/>"));
	Document bad = new DocumentLoader().load(input);
	assertThrows(XMLModel.ParseException.class, () -> XMLModel.parse(bad));
	// A document naming no grammar gets no document type.
	assertNull(DocumentTypeDetectorImpl.INSTANCE.detectDocumentType(
	    bad.getRootElement(), null));
    }
}
