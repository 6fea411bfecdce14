/*
 * Tests the serializer by loading a sample document, saving it under various option sets to bytes
 * or to a file, and checking both pieces of the output text and that reloading gives the same
 * tree. Trees are compared through dump, which flattens a node tree into a canonical string with
 * attributes sorted by name, so changes that only affect formatting still compare equal. The load
 * helper keeps declared prefixes so saving can reuse them, while reload uses a default loader. A
 * last test checks the character range parser and the HTML entity table.
 */
package com.obdelio.xml.save;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.LoadOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

public class SaveDocumentTest
{
    @TempDir
    File dir;

    /**
     * The sample has an internal subset declaring two entities, a default namespace plus prefix b,
     * an attribute value holding an escaped less-than, non-ASCII text (e-acute, Euro sign), a
     * processing instruction and mixed content, so each node kind and escaping path is exercised.
     * The eacute entity is what saveCharsAsEntityRefs later writes back.
     */
    private static final String DOC =
	"<?xml version=\"1.0\"?>\n" +
	"<!DOCTYPE doc [\n" +
	"<!ENTITY eacute \"&#233;\">\n" +
	"<!ENTITY o \"o\">\n" +
	"]>\n" +
	"<!-- top -->\n" +
	"<doc xmlns=\"urn:a\" xmlns:b=\"urn:b\">\n" +
	"  <b:list b:n=\"1 &lt; 2\">\n" +
	"    <b:item>caf\u00e9 \u20ac &amp; more</b:item>\n" +
	"    <?pi x?>\n" +
	"  </b:list>\n" +
	"  <para>Some <i>mixed</i> text.</para>\n" +
	"</doc>\n";

    private static Document load(String xml) throws Exception
    {
	DocumentLoader loader = new DocumentLoader();
	// Declared prefixes are kept so that saving with the original prefixes can write b:list rather
	// than a generated prefix, which saveWithoutIndentation checks.
	loader.setOptions(LoadOptions.ADD_DECLARED_PREFIXES);
	return loader.load(new InputSource(new StringReader(xml)));
    }

    private static byte[] save(Document doc, SaveOptions options)
	throws Exception
    {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	SaveDocument.save(doc, out, options);
	return out.toByteArray();
    }

    private static Document reload(byte[] bytes) throws Exception
    {
	// Parsing from bytes rather than characters lets the encoding named in the saved XML
	// declaration decide how the text is decoded.
	return new DocumentLoader().load(
	    new InputSource(new ByteArrayInputStream(bytes)));
    }

    // A canonical form of a tree, optionally without the text nodes which
    // contain only white space.
    private static String dump(Node node, boolean skipSpace)
    {
	StringBuilder buf = new StringBuilder();
	dump(node, skipSpace, buf);
	return buf.toString();
    }

    private static void dump(Node node, boolean skipSpace, StringBuilder buf)
    {
	// Elements print as <name attrs>children</>, text in brackets, and comments and processing
	// instructions in XML form. Any other node type, such as the document type declaration, prints
	// only a fixed marker, so its internal subset is never compared.
	switch (node.getType()) {
	case DOCUMENT:
	    for (Node c = ((Document) node).getFirstChild(); c != null; 
		 c = c.getNextSibling()) {
		dump(c, skipSpace, buf);
	    }
	    break;
	case ELEMENT:
	    Element e = (Element) node;
	    buf.append('<').append(e.getName());
	    Attribute[] atts = e.getAllAttributes();
	    // Sorting makes the string independent of attribute order, which may differ between the
	    // loaded and the reloaded tree.
	    Arrays.sort(atts, Attribute.COMPARE_BY_NAME);
	    for (Attribute att : atts) {
		buf.append(' ').append(att.name).append("='")
		    .append(att.value).append('\'');
	    }
	    buf.append('>');
	    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
		dump(c, skipSpace, buf);
	    }
	    buf.append("</>");
	    break;
	case TEXT:
	    Text t = (Text) node;
	    // With skipSpace, whitespace-only text is dropped, so indentation added by the saver does
	    // not count as a difference.
	    if (!skipSpace || !t.isXMLSpace()) {
		buf.append('[').append(t.getText()).append(']');
	    }
	    break;
	case COMMENT:
	    buf.append("<!--").append(((Comment) node).getText()).append("-->");
	    break;
	case PROCESSING_INSTRUCTION:
	    ProcessingInstruction pi = (ProcessingInstruction) node;
	    buf.append("<?").append(pi.getTarget()).append(' ')
		.append(pi.getText()).append("?>");
	    break;
	default:
	    buf.append("<!DOCTYPE>");
	    break;
	}
    }

    @Test
    public void saveWithoutIndentation() throws Exception
    {
	Document doc = load(DOC);
	SaveOptions options = new SaveOptions();
	// The test treats -1 as no indentation, so every whitespace text node must survive and the
	// dump below compares them with skipSpace false.
	options.indent = -1;

	byte[] bytes = save(doc, options);
	String saved = new String(bytes, StandardCharsets.UTF_8);

	// The declaration gains an encoding attribute naming UTF-8, and the DOCTYPE with its internal
	// subset is written right after it.
	assertTrue(saved.startsWith(
	    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE doc [\n"),
	    saved);
	// The original prefixes are used.
	assertTrue(saved.contains("<b:item"), saved);
	// Without indentation the reloaded tree must match exactly, whitespace text included.
	assertEquals(dump(doc, false), dump(reload(bytes), false));
    }

    @Test
    public void saveIndented() throws Exception
    {
	Document doc = load(DOC);
	SaveOptions options = new SaveOptions();
	options.indent = 4;

	byte[] bytes = save(doc, options);
	String saved = new String(bytes, StandardCharsets.UTF_8);
	// With indent 4, b:list one level below the root starts a line with 4 spaces, and b:item two
	// levels down with 8.
	assertTrue(saved.contains("\n    <b:list"), saved);
	assertTrue(saved.contains("\n        <b:item"), saved);
	// Indentation adds whitespace text, so only the other content is compared.
	assertEquals(dump(doc, true), dump(reload(bytes), true));

	// To a file.
	File file = new File(dir, "out.xml");
	// Saving through the File overload must give a file that the loader's File overload reads back
	// to the same content.
	SaveDocument.save(doc, file, options);
	assertEquals(dump(doc, true), 
		     dump(new DocumentLoader().load(file), true));
    }

    @Test
    public void saveInAnotherEncoding() throws Exception
    {
	// Appends a surrogate pair, so a supplementary character goes through the encoder.
	Document doc = load(DOC.replace("more", "more \ud83d\ude00"));
	SaveOptions options = new SaveOptions();
	options.indent = -1;
	options.encoding = "ISO-8859-1";
	// Entity references are off, so the e-acute, which ISO-8859-1 can encode, is written as a byte
	// and not as &eacute;.
	options.saveCharsAsEntityRefs = false;

	byte[] bytes = save(doc, options);
	String saved = new String(bytes, StandardCharsets.ISO_8859_1);
	assertTrue(saved.startsWith(
	    "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"), saved);
	// The Euro sign is not in ISO-8859-1; a character outside the BMP is one reference.
	assertTrue(saved.contains("caf\u00e9 &#8364; &amp; more &#128512;"), saved);
	assertEquals(dump(doc, false), dump(reload(bytes), false));

	// An unknown encoding name must make save throw IOException.
	options.encoding = "no-such-encoding";
	assertThrows(java.io.IOException.class, () -> save(doc, options));
    }

    @Test
    public void saveCharsAsEntityRefs() throws Exception
    {
	Document doc = load(DOC);
	SaveOptions options = new SaveOptions();
	options.indent = -1;

	// Apart from indent these are default options, and the assertion shows they write e-acute as
	// &eacute; from the DOCTYPE, while the Euro sign, for which no entity is declared, stays a
	// literal character in UTF-8.
	byte[] bytes = save(doc, options);
	String saved = new String(bytes, StandardCharsets.UTF_8);
	assertTrue(saved.contains("caf&eacute; \u20ac &amp; more"), saved);
	assertEquals(dump(doc, false), dump(reload(bytes), false));

	// Without a DOCTYPE, no entity can be referenced.
	doc.removeChild(doc.getDocumentTypeDeclaration());
	saved = new String(save(doc, options), StandardCharsets.UTF_8);
	assertTrue(saved.contains("caf\u00e9 \u20ac"), saved);
    }

    @Test
    public void xmlDeclarationAndPrefixes() throws Exception
    {
	Document doc = load("<x:doc xmlns:x='urn:x'><x:a/></x:doc>");
	SaveOptions options = new SaveOptions();
	options.indent = -1;
	// With original prefixes off, the preferred entry binding the empty prefix to urn:x makes the
	// output use a default namespace, so no x: prefix appears.
	options.useOriginalPrefixes = false;
	options.preferredPrefixes = new com.obdelio.xml.name.PrefixEntry[] {
	    new com.obdelio.xml.name.PrefixEntry(
		"", com.obdelio.xml.name.Namespace.get("urn:x"))
	};
	options.favorInteroperability = true;

	String saved = new String(save(doc, options), StandardCharsets.UTF_8);
	// Under these options no XML declaration is written; setting omitXMLDeclaration to FALSE below
	// brings it back.
	assertTrue(saved.startsWith("<doc"), saved);
	assertFalse(saved.contains("x:"), saved);

	options.omitXMLDeclaration = Boolean.FALSE;
	saved = new String(save(doc, options), StandardCharsets.UTF_8);
	assertTrue(saved.startsWith("<?xml "), saved);

	// A comment that cannot be saved.
	doc.getRootElement().appendChild(new Comment("a -- b"));
	Exception e = assertThrows(java.io.IOException.class, 
				   () -> save(doc, options));
	assertTrue(e.getMessage().contains("\"a -- b\""), e.getMessage());
    }

    @Test
    public void charEntityTables()
    {
	// Each space-separated token is an entity name, a name:name range or a hex number, and each
	// gives one CharRange, so three tokens give three ranges. An unknown entity name makes the
	// whole parse return null.
	CharRange[] ranges = CharRange.parseRanges("nbsp eacute:ecirc 0x2000");
	assertEquals(3, ranges.length);
	assertEquals('\u00a0', ranges[0].first);
	assertEquals('\u00e9', ranges[1].first);
	assertEquals('\u00ea', ranges[1].last);
	assertNull(CharRange.parseRanges("nosuchentity"));

	com.obdelio.xml.load.CharEntities html = 
	    com.obdelio.xml.load.CharEntities.getHTMLInstance();
	// The HTML table maps names to characters and back; the size assertion pins its entry count.
	assertEquals(252, html.size());
	assertEquals("euro", html.getName('\u20ac'));
	assertEquals(0x3c9, html.getChar("omega"));
    }
}
