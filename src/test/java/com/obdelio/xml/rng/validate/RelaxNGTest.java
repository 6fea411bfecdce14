/*
 * RNG and RNC hold the same book grammar, and DOC is a valid instance of it. Schemas are loaded
 * through RNGLoaderImpl, DocumentTypeLoader or an xml-model instruction, and documents through
 * load. Diagnostics are turned into "local SEVERITY: message" lines by describe, so tests can
 * compare them as string prefixes, while names sorts field names so their order doesn't matter.
 * Most tests change DOC or a schema with String.replace, then check where diagnostics land or at
 * which file and line a schema load fails.
 */
package com.obdelio.xml.rng.validate;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentTypeLoader;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadOptions;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.IdEntry;
import com.obdelio.xml.validate.IdRefItem;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.SubDocumentType;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RELAX NG schemas in XML and compact syntax: loading, validation, editing guidance,
 * documentation and load errors.
 */
class RelaxNGTest
{
    /**
     * JUnit supplies a fresh temporary directory per test; schemas, documents and generated pages
     * are all written here.
     */
    @TempDir
    File dir;

    private static final Namespace BOOK = Namespace.get("urn:book");

    private static final String RNG =
        "<grammar xmlns='http://relaxng.org/ns/structure/1.0'\n" +
        "         xmlns:a='http://relaxng.org/ns/compatibility/annotations/1.0'\n" +
        "         ns='urn:book' datatypeLibrary='http://www.w3.org/2001/XMLSchema-datatypes'>\n" +
        "<start><ref name='book'/></start>\n" +
        "<define name='book'><element name='book'>\n" +
        "  <optional><attribute name='status' a:defaultValue='draft'>\n" +
        "    <choice><value>draft</value><value>final</value></choice></attribute></optional>\n" +
        "  <interleave><element name='title'><text/></element>\n" +
        "    <oneOrMore><ref name='chapter'/></oneOrMore></interleave>\n" +
        "</element></define>\n" +
        "<define name='chapter'><element name='chapter'>\n" +
        "  <attribute name='id'><data type='ID'/></attribute>\n" +
        "  <optional><attribute name='pages'><data type='int'>\n" +
        "    <param name='minInclusive'>1</param><param name='maxInclusive'>999</param>\n" +
        "  </data></attribute></optional>\n" +
        "  <optional><attribute name='tags'>\n" +
        "    <list><zeroOrMore><data type='NCName'/></zeroOrMore></list></attribute></optional>\n" +
        "  <zeroOrMore><choice>\n" +
        "    <element><choice><name>para</name><name>p</name></choice><ref name='inline'/></element>\n" +
        "    <element><nsName ns='urn:ext'><except><name ns='urn:ext'>secret</name></except></nsName>\n" +
        "      <text/></element>\n" +
        "  </choice></zeroOrMore>\n" +
        "</element></define>\n" +
        "<define name='inline'><mixed><zeroOrMore><element name='ref'>\n" +
        "  <attribute name='to'><data type='IDREF'/></attribute><empty/></element></zeroOrMore></mixed>\n" +
        "</define>\n" +
        "</grammar>\n";

    private static final String RNC =
        "default namespace = 'urn:book'\n" +
        "namespace ext = 'urn:ext'\n" +
        "namespace a = 'http://relaxng.org/ns/compatibility/annotations/1.0'\n" +
        "datatypes xsd = 'http://www.w3.org/2001/XMLSchema-datatypes'\n" +
        "start = book\n" +
        "book = element book {\n" +
        "  [ a:defaultValue = 'draft' ] attribute status { 'draft' | 'final' }?,\n" +
        "  (element title { text } & chapter+)\n" +
        "}\n" +
        "chapter = element chapter {\n" +
        "  attribute id { xsd:ID },\n" +
        "  attribute pages { xsd:int { minInclusive = '1' maxInclusive = '999' } }?,\n" +
        "  attribute tags { list { xsd:NCName* } }?,\n" +
        "  (element para | p { inline } | element ext:* - ext:secret { text })*\n" +
        "}\n" +
        "inline = mixed { element ref { attribute to { xsd:IDREF }, empty }* }\n";

    /**
     * title follows the first chapter, which is valid only because of the interleave. The first
     * chapter uses para with a ref to c2 plus an urn:ext aside, and the second uses p. c1 and c2
     * are the only IDs.
     */
    private static final String DOC =
        "<book xmlns='urn:book' xmlns:x='urn:ext' status='final'>\n" +
        "<chapter id='c1' pages='12' tags='intro short'>" +
        "<para>See <ref to='c2'/>.</para><x:aside>note</x:aside></chapter>\n" +
        "<title>T</title>\n" +
        "<chapter id='c2'><p>Text</p></chapter>\n" +
        "</book>\n";

    private File write(String name, String content) throws IOException
    {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static Document load(File file) throws Exception
    {
        // Documents are loaded with declared prefixes recorded and with no error list or further
        // options.
        return LoadDocument.load(file, LoadOptions.ADD_DECLARED_PREFIXES, null, null, null);
    }

    private SubDocumentType loadRNG() throws Exception
    {
        RNGLoaderImpl loader = new RNGLoaderImpl();
        SubDocumentType sdt = loader.loadSubDocumentType(
            write("book.rng", RNG).toURI().toURL());
        // The loader reports schema problems through getLoadErrors, so an empty array is what
        // marks this load as clean.
        assertEquals(0, loader.getLoadErrors().length);
        return sdt;
    }

    /**
     * Each diagnostic becomes one line made of the element's local name, the severity name and the
     * message, so an empty string means no diagnostics.
     */
    private static String describe(Diagnostic[] diagnostics)
    {
        StringBuilder buf = new StringBuilder();
        for (Diagnostic d : diagnostics) {
            buf.append(d.getDiagnosedElement().getName().localPart).append(' ')
                .append(d.getDiagnosticSeverity().name()).append(": ")
                .append(d.getDiagnosticMessage()).append('\n');
        }
        return buf.toString();
    }

    @Test
    void loadsXMLAndCompactSyntax() throws Exception
    {
        SubDocumentType rng = loadRNG();
        assertEquals(SchemaKind.RNG, rng.getSchemaKind());
        assertArrayEquals(new Name[] { Name.get(BOOK, "book") }, rng.getRootElementNames());
        assertEquals("", describe(rng.checkDocument(load(write("doc.xml", DOC)).getRootElement())));

        // The compact syntax, chosen by the extension.
        File rnc = write("book.rnc", RNC);
        DocumentTypeLoader typeLoader = new DocumentTypeLoader();
        DocumentType type = typeLoader.loadDocumentType(rnc.toURI().toURL(), null);
        assertEquals(0, typeLoader.getLoadErrors().length);
        assertEquals(SchemaKind.RNG, type.getSchemaKind());

        // ... and through an xml-model processing instruction.
        Document doc = load(write("model.xml",
            "<?xml-model href='book.rnc' type='application/relax-ng-compact-syntax'?>\n" + DOC));
        // The document type is found through the xml-model instruction, whose href is resolved
        // next to model.xml.
        assertEquals(SchemaKind.RNG, DocumentTypeUtil.getDocumentType(doc).getSchemaKind());
        assertEquals("", describe(DiagnosticUtil.checkDocument(doc)));
        Element book = doc.getRootElement();
        // status is set explicitly here; once it is removed, the schema's default draft is
        // reported instead.
        assertEquals("final", DocumentTypeUtil.getElementAttribute(book, Name.get("status"), null));
        book.removeAttribute(Name.get("status"));
        assertEquals("draft", DocumentTypeUtil.getElementAttribute(book, Name.get("status"), null));

        doc = load(write("model.xml",
            "<?xml-model href='book.rnc' type='application/relax-ng-compact-syntax'?>\n" +
            DOC.replace("<p>", "<q>").replace("</p>", "</q>")));
        String found = describe(DiagnosticUtil.checkDocument(doc));
        assertTrue(found.startsWith("q INVALID_STRUCTURE: element \"ns:q\" not allowed"), found);
    }

    @Test
    void reportsErrorsOnTheRightElement() throws Exception
    {
        SubDocumentType rng = loadRNG();

        // Each case holds the text to replace in DOC, its replacement and the expected start of
        // the diagnostics. The first word shows which element a problem lands on: a bad attribute
        // value is reported on its owner element, and a duplicate ID gives two diagnostics, one on
        // each chapter.
        String[][] cases = {
            { "<p>Text</p>", "<q>Text</q>", "q INVALID_STRUCTURE: element \"ns:q\" not allowed" },
            { "<chapter id='c2'>", "<chapter>",
              "chapter INVALID_STRUCTURE: element \"ns:chapter\" missing required attribute \"id\"" },
            { "pages='12'", "pages='1000'",
              "chapter INVALID_DATA: value of attribute \"pages\" is invalid" },
            { "status='final'", "status='done'",
              "book INVALID_DATA: value of attribute \"status\" is invalid" },
            { "'intro short'", "'intro 2short'",
              "chapter INVALID_DATA: value of attribute \"tags\" is invalid" },
            { "x:aside", "x:secret", "secret INVALID_STRUCTURE: element \"x:secret\" not allowed" },
            { "id='c2'", "id='c1'", "chapter INVALID_REFERENCE: ID \"c1\" has already been defined\n" +
              "chapter INVALID_REFERENCE: first occurrence of ID \"c1\"\n" },
            { "to='c2'", "to='c9'", "ref INVALID_REFERENCE: IDREF \"c9\" without matching ID" },
        };
        for (String[] c : cases) {
            // This check guards against a search text missing from DOC, which would leave the
            // valid document unchanged and let the case pass without testing anything.
            assertTrue(DOC.contains(c[0]), c[0]);
            Document doc = load(write("invalid.xml", DOC.replace(c[0], c[1])));
            String found = describe(rng.checkDocument(doc.getRootElement()));
            assertTrue(found.startsWith(c[2]), c[1] + " gives:\n" + found);
        }
    }

    @Test
    void guidesEditing() throws Exception
    {
        SubDocumentType rng = loadRNG();
        // status is removed so that the lookup below has to fall back to the schema default.
        Document doc = load(write("doc.xml", DOC.replace(" status='final'", "")));
        Element book = doc.getRootElement();

        ElementType[] chapters = rng.getElementType(Name.get(BOOK, "chapter"));
        assertEquals(1, chapters.length);
        // Only id is required; pages and tags sit inside optional.
        for (Field field : chapters[0].getAttributeFields()) {
            assertEquals(field.getFieldName().localPart.equals("id"),
                         chapters[0].isRequiredAttribute(field));
        }
        assertEquals("[id, pages, tags]", names(chapters[0].getAttributeFields()));

        // The element type of an element in a document, and the default value of an attribute.
        assertSame(chapters[0], rng.getElementType(book.getChildElement(0), null));
        assertEquals("draft", rng.getElementAttribute(book, null, Name.get("status"), null));

        Map<String,IdEntry> ids = new HashMap<String,IdEntry>();
        rng.collectIds(book, null, ids);
        // Both sides go through a TreeSet so the comparison ignores the order in which collectIds
        // fills the map.
        assertEquals(new TreeSet<String>(List.of("c1", "c2")), new TreeSet<String>(ids.keySet()));
        List<IdRefItem> idrefs = new ArrayList<IdRefItem>();
        rng.collectIdRefs(book, null, idrefs);
        assertEquals(1, idrefs.size());
        // The only IDREF in DOC is to='c2' on the ref inside the first chapter.
        assertEquals("c2", idrefs.get(0).idRefs[0]);
        // Child element 2 is the second chapter, the one with id c2, given the order chapter,
        // title, chapter.
        assertArrayEquals(new Element[] { book.getChildElement(2) },
                          rng.findElementById(book, null, "c2", false));
    }

    @Test
    void generatesDocumentation() throws Exception
    {
        DocumentationGenerator generator = new DocumentationGenerator();
        generator.initSubDocumentType(loadRNG());
        generator.generateAll(dir);

        String index = Files.readString(new File(dir, "index.html").toPath());
        // Exactly one generated page starts with chapter, and index.html must link to it.
        File[] pages = dir.listFiles((d, name) -> name.startsWith("chapter"));
        assertEquals(1, pages.length);
        assertTrue(index.contains(pages[0].getName()), index);

        String chapter = Files.readString(pages[0].toPath());
        assertTrue(chapter.contains("<title>Element chapter</title>"), chapter);
        // The minInclusive facet of pages must appear on the chapter page.
        assertTrue(chapter.contains("Minimum (inclusive): 1"), chapter);
        assertTrue(chapter.contains("pages"), chapter);
    }

    @Test
    void schemaErrorsNameFileAndLine() throws Exception
    {
        String[][] cases = {
            { "bad.rng", RNG.replace("<ref name='inline'/>", "<ref name='inlined'/>"), "19",
              "reference to undefined pattern \"inlined\"" },
            { "bad.rnc", RNC.replace("attribute id", "attribute id id"), "11", "syntax error" },
            // The DTD compatibility of default values is checked too.
            { "required.rng", RNG.replace("<optional><attribute name='status'",
                                          "<attribute name='status'")
                                 .replace("</value></choice></attribute></optional>",
                                          "</value></choice></attribute>"), "5",
              "required attribute" },
            // An attribute without any data pattern still checks its default value.
            { "empty.rnc", RNC.replace("{ 'draft' | 'final' }", "{ empty }"), "7",
              "invalid default value" },
        };
        for (String[] c : cases) {
            File schema = write(c[0], c[1]);
            RNGLoaderImpl loader = new RNGLoaderImpl();
            // A failed load returns null, and the first load error carries the schema URL, the
            // line and the message.
            assertNull(loader.loadSubDocumentType(schema.toURI().toURL()));
            LoadError error = loader.getLoadErrors()[0];
            assertEquals(schema.toURI().toURL(), error.getErrorLocation(), c[0]);
            assertEquals(c[2], Integer.toString(error.getErrorLineNumber()), c[0]);
            assertTrue(error.getErrorMessage().contains(c[3]), error.getErrorMessage());
        }
    }

    @Test
    void combinesIncludedAndExternalSchemas() throws Exception
    {
        // This is an unclosed grammar start tag that both inc.rng and main.rng begin with.
        String rng = "<grammar xmlns='http://relaxng.org/ns/structure/1.0'" +
            " xmlns:a='http://relaxng.org/ns/compatibility/annotations/1.0'>";
        // item is defined three times with combine='choice': here as a, which has an optional y
        // defaulting to why, in main.rng as b, and through externalRef as c. Root may therefore
        // contain any of a, b and c.
        write("inc.rng", rng + "<define name='item' combine='choice'><element name='a'>" +
              "<optional><attribute name='y' a:defaultValue='why'/></optional>" +
              "</element></define></grammar>");
        write("ext.rng", "<element name='c' xmlns='http://relaxng.org/ns/structure/1.0'><text/></element>");
        File main = write("main.rng", rng + "<include href='inc.rng'/>" +
              "<define name='item' combine='choice'><element name='b'><empty/></element></define>" +
              "<define name='item' combine='choice'><externalRef href='ext.rng'/></define>" +
              "<start><element name='root'><zeroOrMore><ref name='item'/></zeroOrMore>" +
              "</element></start></grammar>");

        // From a URL, and from a document in memory.
        RNGLoaderImpl loader = new RNGLoaderImpl();
        // The same schema is loaded from its URL and from an already parsed Document, and both
        // results must behave alike.
        SubDocumentType[] types = {
            loader.loadSubDocumentType(main.toURI().toURL()),
            loader.loadSubDocumentType(load(main)),
        };
        for (SubDocumentType type : types) {
            Element root = load(write("doc.xml", "<root><a/><b/><c>t</c></root>")).getRootElement();
            assertEquals("", describe(type.checkDocument(root)));
            // root's child fields are exactly the three item alternatives.
            assertEquals("[a, b, c]", names(type.getElementType(root, null).getChildElementFields()));
            assertEquals("why", type.getElementAttribute(
                root.getChildElement(0), null, Name.get("y"), null));
        }
    }

    @Test
    void tellsAmbiguousWildcards() throws Exception
    {
        // x:* overlaps (* - y:*) because urn:x names are outside urn:y. y:* - y:a and y:a are
        // disjoint from each other and from (* - y:*). So only the first two should be reported as
        // ambiguous.
        File rnc = write("any.rnc", "namespace x = 'urn:x'\nnamespace y = 'urn:y'\n" +
            "start = element root { (element x:* { text } | element * - y:* { text } |\n" +
            "  element y:* - y:a { empty } | element y:a { empty })* }\n");
        SubDocumentType type = new RNGLoaderImpl().loadSubDocumentType(rnc.toURI().toURL());

        // "root" is also in (* - y:*), and the two element types come back in no set order.
        ElementField root = null;
        for (ElementType t : type.getElementType(Name.get("root"))) {
            // The loop keeps the type whose field name is root itself, not the (* - y:*) wildcard
            // that also matches it.
            if (((ElementField) t).getFieldName() == Name.get("root")) {
                root = (ElementField) t;
            }
        }
        TreeSet<String> ambiguous = new TreeSet<String>();
        for (Field field : root.getChildElementFields()) {
            if (root.isAmbiguousField(field)) {
                ambiguous.add(field.getFieldLabel(false, null));
            }
        }
        // With no prefixes, the labels use the {uri} form, and the wildcard with an exception is
        // wrapped in parentheses.
        assertEquals("[(* - {urn:y}*), {urn:x}*]", ambiguous.toString());
    }

    private static String names(Field[] fields)
    {
        // Sorting the names makes comparisons independent of the order the schema returns fields
        // in.
        TreeSet<String> names = new TreeSet<String>();
        for (Field field : fields) {
            names.add(field.getFieldName().localPart);
        }
        return names.toString();
    }

    @Test
    void checksSchemaDocuments() throws Exception
    {
        // This document type validates RELAX NG schema documents themselves.
        SubDocumentType forRNG = RNGSchemaForRNGSchema.getInstance();

        Document schema = load(write("book.rng", RNG));
        assertEquals("", describe(forRNG.checkDocument(schema.getRootElement())));

        // Structure errors come from relaxng.rng, other errors from loading the document itself.
        schema = load(write("bad.rng", RNG.replace("<element name='title'>", "<element>")));
        String found = describe(forRNG.checkDocument(schema.getRootElement()));
        assertTrue(found.startsWith("text INVALID_STRUCTURE: element \"rng:text\" not allowed yet"), found);

        // An undefined reference gives exactly one SEMANTIC_ERROR, reported on the ref element.
        schema = load(write("bad.rng", RNG.replace("<ref name='book'/>", "<ref name='books'/>")));
        assertEquals("ref SEMANTIC_ERROR: reference to undefined pattern \"books\"\n",
                     describe(forRNG.checkDocument(schema.getRootElement())));

        // A required status that still carries a default value is reported as a SEMANTIC_ERROR on
        // the enclosing element of the schema.
        schema = load(write("bad.rng", RNG.replace("<optional><attribute name='status'",
                                                   "<attribute name='status'")
                                      .replace("</value></choice></attribute></optional>",
                                               "</value></choice></attribute>")));
        found = describe(forRNG.checkDocument(schema.getRootElement()));
        assertTrue(found.startsWith(
                   "element SEMANTIC_ERROR: Element \"{urn:book}book\": required attribute"),
                   found);
    }
}
