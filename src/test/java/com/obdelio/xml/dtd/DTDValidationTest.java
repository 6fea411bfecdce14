/*
 * Loads small book documents whose DTD comes from a DOCTYPE system id, an xml-model processing
 * instruction or an internal subset, and compares the joined diagnostic messages with what is
 * expected. Files are written into a per-test temporary directory, so relative system ids resolve
 * beside the document. The last two tests drive the loaders directly. One builds a DTDSpec
 * declaration by declaration and expects its conflicting declarations to come back as load errors
 * and a warning. The other loads a DTD together with an XML Schema.
 */
package com.obdelio.xml.dtd;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DTDSpec;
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
import com.obdelio.xml.validate.SchemaKind;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Documents whose DOCTYPE names a DTD, loaded through LoadDocument and checked with
 * DiagnosticUtil.
 */
class DTDValidationTest
{
    /**
     * Per-test directory; book.dtd is rewritten in several tests and resolved relative to the
     * document beside it.
     */
    @TempDir
    File dir;

    private static final Namespace BOOK = Namespace.get("urn:book");

    /**
     * The #FIXED xmlns default puts book into urn:book. chapter needs an ID and defaults kind to
     * body, ref needs an IDREF, and note has ANY content.
     */
    private static final String DTD =
        "<!ELEMENT book (title, chapter+)>\n" +
        "<!ATTLIST book xmlns CDATA #FIXED 'urn:book'\n" +
        "               version CDATA '1.0'>\n" +
        "<!ELEMENT title (#PCDATA)>\n" +
        "<!ELEMENT chapter (#PCDATA|ref)*>\n" +
        "<!ATTLIST chapter id ID #REQUIRED\n" +
        "                  kind (intro|body) 'body'>\n" +
        "<!ELEMENT ref EMPTY>\n" +
        "<!ATTLIST ref to IDREF #REQUIRED>\n" +
        "<!ELEMENT note ANY>\n";

    /**
     * Valid against the DTD: a title then two chapters, the ref to c2 resolves, and c2 overrides
     * kind with intro.
     */
    private static final String BODY =
        "<book><title>T</title>" +
        "<chapter id='c1'>See <ref to='c2'/>.</chapter>" +
        "<chapter id='c2' kind='intro'/></book>";

    private File write(String name, String content) throws IOException
    {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static Document load(File file, List<LoadError> errors) throws Exception
    {
        // errors may be null, as most calls below pass, when load problems are not being
        // collected.
        return LoadDocument.load(file, LoadOptions.ADD_DECLARED_PREFIXES, null, errors, null);
    }

    private static String messages(Diagnostic[] diagnostics)
    {
        // One message per line, so an empty string means no diagnostics at all.
        StringBuilder buf = new StringBuilder();
        for (Diagnostic d : diagnostics) {
            buf.append(d.getDiagnosticMessage()).append('\n');
        }
        return buf.toString();
    }

    @Test
    void externalDTDIsLoadedAndDefaultsApply() throws Exception
    {
        File dtd = write("book.dtd", DTD);
        File xml = write("book.xml", "<!DOCTYPE book SYSTEM 'book.dtd'>\n" + BODY);

        List<LoadError> errors = new ArrayList<LoadError>();
        Document doc = load(xml, errors);
        assertTrue(errors.isEmpty());

        DocumentType type = DocumentTypeUtil.getDocumentType(doc);
        assertEquals(SchemaKind.DTD, type.getSchemaKind());
        // The schema URL is the DTD file resolved next to the document.
        assertArrayEquals(new URL[] { FileUtil.fileToURL(dtd) }, type.getSchemaURLs());

        // The xmlns default puts the elements in a namespace, for the document and the DTD alike.
        Element root = doc.getRootElement();
        assertSame(Name.get(BOOK, "book"), root.getName());

        // Defaults are not added to the elements, but come from the DTD.
        Name version = Name.get("version");
        assertNull(root.getAttribute(version));
        // Worked case: root has no version attribute, but the lookup gives the DTD default "1.0";
        // child 1 (child 0 is title) gives default "body", and child 2 its own "intro".
        assertEquals("1.0", DocumentTypeUtil.getElementAttribute(root, version, null));
        Element chapter = root.getChildElement(1);
        assertEquals("body", DocumentTypeUtil.getElementAttribute(chapter, Name.get("kind"), null));
        assertEquals("intro", DocumentTypeUtil.getElementAttribute(
            root.getChildElement(2), Name.get("kind"), null));

        Diagnostic[] diagnostics = DiagnosticUtil.checkDocument(doc);
        assertEquals("", messages(diagnostics));
    }

    @Test
    void xmlModelAttachesDTD() throws Exception
    {
        write("book.dtd", DTD);
        String model = "<?xml-model href='book.dtd' type='application/xml-dtd'?>\n";
        // With no DOCTYPE, the xml-model instruction of type application/xml-dtd is enough to
        // attach the DTD.
        Document doc = load(write("valid.xml", model + BODY), null);
        assertEquals(SchemaKind.DTD, DocumentTypeUtil.getDocumentType(doc).getSchemaKind());
        assertEquals("", messages(DiagnosticUtil.checkDocument(doc)));

        // Without its title, book starts with chapter, and the single diagnostic points at the
        // root.
        doc = load(write("invalid.xml", model + BODY.replace("<title>T</title>", "")), null);
        Diagnostic[] diagnostics = DiagnosticUtil.checkDocument(doc);
        assertEquals(1, diagnostics.length);
        assertSame(doc.getRootElement(), diagnostics[0].getDiagnosedElement());
        assertTrue(diagnostics[0].getDiagnosticMessage().contains("invalid sequence of child elements"));
    }

    @Test
    void internalSubsetFindsInvalidDocuments() throws Exception
    {
        // Each case is text in the valid document, its replacement, and a fragment the resulting
        // messages must contain.
        String[][] cases = {
            // content
            { "<title>T</title>", "",
              "invalid sequence of child elements" },
            { "<title>T</title>", "<title>T<ref to='c1'/></title>",
              "element \"ref\" is not allowed here as a child element" },
            { "<ref to='c2'/>", "<bogus/>", "element \"bogus\" is not allowed here" },
            // attributes
            { "kind='intro'", "kind='outro'", "attribute \"kind\" has an invalid value \"outro\"" },
            { "kind='intro'", "kind='intro' color='red'", "attribute \"color\" is not allowed here" },
            { "<chapter id='c1'>", "<chapter>", "missing required attribute \"id\"" },
            // ID and IDREF
            { "id='c2'", "id='c1'", "ID \"c1\" is defined several times" },
            { "to='c2'", "to='c3'", "reference to undefined ID \"c3\"" },
            { "to='c2'", "to='c 2'", "attribute \"to\" has an invalid value" },
            // DOCTYPE name
            { "<!DOCTYPE book [", "<!DOCTYPE boek [", "does not match the name \"boek\"" },
        };

        // The DTD goes inline as an internal subset, so no DTD file is needed.
        String valid = "<!DOCTYPE book [\n" + DTD + "]>\n" + BODY;
        File xml = write("valid.xml", valid);
        assertEquals("", messages(DiagnosticUtil.checkDocument(load(xml, null))));

        for (String[] c : cases) {
            // Checking that the text to replace is present keeps a case from passing on an
            // unchanged valid document.
            assertTrue(valid.contains(c[0]), c[0]);
            xml = write("invalid.xml", valid.replace(c[0], c[1]));
            String found = messages(DiagnosticUtil.checkDocument(load(xml, null)));
            assertTrue(found.contains(c[2]), c[1] + " gives:\n" + found);
        }
    }

    @Test
    void anyContentAndLoadErrors() throws Exception
    {
        // ANY content accepts declared elements only, unless lenient.
        String valid = "<!DOCTYPE note [\n" + DTD + "]>\n<note xmlns='urn:book'>a<note/><x/></note>";
        File xml = write("note.xml", valid);
        String found = messages(DiagnosticUtil.checkDocument(load(xml, null)));
        // The nested note is declared and passes; x is not declared, and that is the only message.
        assertEquals("element \"x\" is not declared [cvc-elt.1]\n", found);

        DTDLoaderImpl loader = new DTDLoaderImpl();
        // Lenient ANY accepts undeclared children too, so the same document gives no diagnostics.
        loader.setLenientAny(true);
        DTD dtd = (DTD) loader.loadSubDocumentType(FileUtil.fileToURL(write("book.dtd", DTD)));
        assertEquals(0, dtd.checkDocument(load(xml, null).getRootElement()).length);

        // Declarations that the parser accepts but the DTD rejects: the DTD is not loaded.
        DTDSpec spec = new DTDSpec("a", null, "a.dtd", FileUtil.fileToURL(dir));
        // Worked tally: a declared twice gives error 0, c repeated in b's mixed content gives
        // error 1, and default z not in (x|y) gives error 2. m declared a second time gives the
        // one warning.
        spec.elementDecl("a", "(b|c)*", true);
        spec.elementDecl("a", "EMPTY", true);
        spec.elementDecl("b", "(#PCDATA|c|c)*", true);
        spec.elementDecl("c", "EMPTY", false);
        spec.attributeDecl("c", "n", "(x|y)", null, "z", false);
        spec.attributeDecl("c", "m", "CDATA", null, null, false);
        spec.attributeDecl("c", "m", "ID", null, null, true);

        // The conflicting declarations make the load return null, with the problems kept on the
        // loader.
        assertNull(loader.loadSubDocumentType(spec));
        LoadError[] errors = loader.getLoadErrors();
        assertEquals(3, errors.length);
        assertEquals("element \"a\" is declared more than once", errors[0].getErrorMessage());
        // The error location is the system id "a.dtd" resolved against the base URL given to the
        // spec.
        assertEquals(new URL(FileUtil.fileToURL(dir), "a.dtd"), errors[0].getErrorLocation());
        assertTrue(errors[1].getErrorMessage().startsWith(
                       "invalid content model for element \"b\": duplicate element name"));
        assertTrue(errors[2].getErrorMessage().startsWith(
                       "invalid declaration of attribute \"n\" of element \"c\""));
        assertEquals(1, loader.getLoadWarnings().length);

        // A DTD file goes through DocumentTypeLoader by its extension.
        File bad = write("bad.dtd", "<!ELEMENT a (#PCDATA|a|a)*>");
        // Chosen by the ".dtd" extension: a repeated element in mixed content gives null and one
        // error, while the book DTD loads.
        DocumentTypeLoader typeLoader = new DocumentTypeLoader();
        assertNull(typeLoader.loadDocumentType(FileUtil.fileToURL(bad), null));
        assertEquals(1, typeLoader.getLoadErrors().length);
        assertNotNull(typeLoader.loadDocumentType(FileUtil.fileToURL(write("ok.dtd", DTD)), null));
    }

    @Test
    void mainDTDOfSeveralURLsIsLenient() throws Exception
    {
        File dtd = write("note.dtd", "<!ELEMENT note ANY>\n");
        File xsd = write("y.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"
                         + " targetNamespace='urn:y'><xs:element name='y'/></xs:schema>");
        // The first URL is the main DTD and the second an auxiliary XML Schema for namespace
        // urn:y.
        DocumentType type = new DocumentTypeLoader().loadDocumentType(
            new URL[] { FileUtil.fileToURL(dtd), FileUtil.fileToURL(xsd) }, null);

        // The main DTD's ANY admits the auxiliary schema's elements.
        Document doc = new Document();
        Element note = new Element(Name.get("note"));
        // y comes from the XML Schema, not the DTD, yet note's ANY admits it, so no message is
        // expected.
        note.appendChild(new Element(Name.get(Namespace.get("urn:y"), "y")));
        doc.appendChild(note);
        assertEquals("", messages(type.checkDocument(doc)));
    }
}
