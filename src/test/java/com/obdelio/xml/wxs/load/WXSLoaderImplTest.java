/*
 * Tests WXSLoaderImpl by loading XML Schema files, either from test resources or written into a
 * JUnit temporary directory, then checking three things: the components found, the SchemaError
 * list that loadSubDocumentType leaves on the loader, and the exit status and report of its main
 * method. One test also reaches the same schema through DocumentTypeLoader and through the schema
 * location of catalog.xml via LoadDocument. The command-line test starts a separate JVM through
 * the private run helper, with a class path built from java.class.path plus the code-source
 * locations of three classes. Each test makes its own loader, and the only state the tests share
 * is the CAT namespace constant.
 */
package com.obdelio.xml.wxs.load;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentTypeLoader;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.WXSchema;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WXSLoaderImplTest
{
    /**
     * Namespace of the catalog components that the first test looks up with Name.get(CAT, ...).
     */
    private static final Namespace CAT = Namespace.get("urn:cat");

    /**
     * Class.getResource resolves the name relative to this class's package and returns null for an
     * unknown name, so a misspelt resource fails here with a NullPointerException. new File(URI)
     * accepts only file: URIs, so the resources must sit on the file system rather than inside a
     * jar.
     */
    static File resource(String name) throws Exception
    {
        return new File(WXSLoaderImplTest.class.getResource(name).toURI());
    }

    /**
     * catalog.xsd includes common.xsd, imports other.xsd and the xml namespace (bundled xml.xsd),
     * and uses extension, restriction, groups, attribute groups, a substitution group, wildcards
     * and identity constraints.
     */
    @Test
    void loadsSchemaWithEveryKindOfComponent() throws Exception
    {
        // The errors of a load are read back from this same instance with getLoadErrors, so a new
        // loader per test keeps counts independent.
        WXSLoaderImpl loader = new WXSLoaderImpl();
        WXSchema schema = loader.loadSubDocumentType(resource("catalog.xsd"));

        // Zero errors covers the whole graph of included and imported files, not only catalog.xsd
        // itself.
        assertEquals(0, loader.getLoadErrors().length);
        assertNotNull(schema);
        assertNotNull(schema.getElementDeclaration(Name.get(CAT, "catalog")));
        assertNotNull(schema.getElementDeclaration(Name.get(CAT, "disc")));
        // Included, imported and xml.xsd components.
        assertNotNull(schema.getType(Name.get(CAT, "code")));
        // This declaration lives in the urn:other namespace, so finding it shows that the import
        // was followed.
        assertNotNull(schema.getElementDeclaration(Name.get(Namespace.get("urn:other"), "note")));
        // Name.XML_LANG is in the xml namespace, which the method comment says comes from the
        // bundled xml.xsd.
        assertNotNull(schema.getAttributeDeclaration(Name.XML_LANG));

        // book extends item: it inherits the attribute uses of the attribute group.
        ComplexType book = (ComplexType) schema.getType(Name.get(CAT, "book"));
        // The count of 3 and the wildcard both depend on the content of catalog.xsd, so this
        // assertion must change whenever that resource changes.
        assertEquals(3, book.getAttributeUses().length);
        assertNotNull(book.getAttributeWildcard());

        // By file extension.
        DocumentTypeLoader typeLoader = new DocumentTypeLoader();
        // Only the URL is given, with null as the second argument, so the .xsd extension alone
        // must lead to SchemaKind.WXS.
        DocumentType type = typeLoader.loadDocumentType(
            FileUtil.fileToURL(resource("catalog.xsd")), null);
        assertEquals(SchemaKind.WXS, type.getSchemaKind());

        // From xsi:schemaLocation.
        List<LoadError> errors = new ArrayList<LoadError>();
        // The option value 3 and the null arguments are passed as they stand; load diagnostics are
        // collected into errors, and the document type that was found is stored under
        // DOCUMENT_TYPE_PROPERTY.
        Document doc = LoadDocument.load(resource("catalog.xml"), 3, null, errors, null);
        // Comparing with an empty List rather than checking size makes a failure print the
        // collected errors.
        assertEquals(List.of(), errors);
        DocumentType docType =
            (DocumentType) doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
        assertEquals(SchemaKind.WXS, docType.getSchemaKind());
        // The document type found for catalog.xml must also accept that document.
        assertEquals(0, docType.checkDocument(doc).length);
    }

    /**
     * Each component of the written schema breaks one rule: a default that is not an int, a fixed
     * value on an xs:ID attribute, two attribute groups referring to each other, an element with
     * maxOccurs 2 inside xs:all, and a wildcard whose minOccurs is above its maxOccurs.
     */
    @Test
    void schemaErrorsNameTheFileAndTheConstraint(@TempDir Path dir) throws Exception
    {
        File bad = dir.resolve("bad.xsd").toFile();
        Files.writeString(bad.toPath(), """
            <xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema">
              <xs:attribute name="size" type="xs:int" default="big"/>
              <xs:attribute name="id" type="xs:ID" fixed="a1"/>
              <xs:attributeGroup name="g1"><xs:attributeGroup ref="g2"/></xs:attributeGroup>
              <xs:attributeGroup name="g2"><xs:attributeGroup ref="g1"/></xs:attributeGroup>
              <xs:complexType name="loop"><xs:attributeGroup ref="g1"/></xs:complexType>
              <xs:complexType name="all">
                <xs:all><xs:element name="a" maxOccurs="2"/><xs:element name="b"/></xs:all>
              </xs:complexType>
              <xs:complexType name="occurs">
                <xs:choice><xs:any minOccurs="2" maxOccurs="1"/></xs:choice>
              </xs:complexType>
            </xs:schema>
            """);

        WXSLoaderImpl loader = new WXSLoaderImpl();
        // With these errors the load returns null instead of a schema.
        assertNull(loader.loadSubDocumentType(bad));

        List<String> constraints = new ArrayList<String>();
        // Every error must carry the URL that FileUtil.fileToURL gives for the file, and its
        // toString must end in the bracketed constraint name, for example ...[cos-all-limited.2].
        for (SchemaError error : loader.getLoadErrors()) {
            assertEquals(FileUtil.fileToURL(bad), error.getLocation());
            assertTrue(error.toString().endsWith("[" + error.constraint + "]"));
            constraints.add(error.constraint);
        }
        // containsAll rather than equality lets extra or repeated errors pass, while each listed
        // constraint must still appear; on failure the full list is printed.
        assertTrue(constraints.containsAll(List.of(
            "a-props-correct.2", "a-props-correct.3", "src-attribute_group.3",
            "cos-all-limited.2", "p-props-correct.2.1")), constraints.toString());
    }

    /**
     * Runs WXSLoaderImpl.main in another JVM, since it ends with System.exit.
     */
    private static int run(String... args) throws Exception
    {
        // The class path of this JVM, plus the places the classes were actually loaded from.
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        // Each location goes through toURI before becoming a File, so an escaped URL turns into a
        // plain path. Entries from java.class.path come first, so duplicates appended here do not
        // change which copy of a class loads.
        for (Class<?> cls : new Class<?>[] {WXSLoaderImpl.class, WXSLoaderImplTest.class,
             com.thaiopensource.datatype.xsd.regex.java.Translator.class}) {
            classPath.append(File.pathSeparatorChar).append(
                new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()));
        }

        // The child runs the java launcher from this JVM's java.home with WXSLoaderImpl as its
        // main class, so its main method receives args exactly as given.
        List<String> command = new ArrayList<String>(List.of(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", classPath.toString(), WXSLoaderImpl.class.getName()));
        command.addAll(List.of(args));
        // Standard error is merged into standard output, and the combined stream is drained before
        // waitFor; left unread, a full pipe buffer could block the child forever.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        // Returns the child's exit status, which the command-line test compares with 0, 1, 2 and
        // 5.
        return process.waitFor();
    }

    /**
     * The mixed attribute sits on complexType, while complexContent has none of its own, and the
     * content type must still be MIXED.
     */
    @Test
    void mixedOfComplexTypeAppliesToItsComplexContent(@TempDir Path dir) throws Exception
    {
        File xsd = dir.resolve("mixed.xsd").toFile();
        Files.writeString(xsd.toPath(), """
            <xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema">
              <xs:complexType name="para" mixed="true">
                <xs:complexContent>
                  <xs:restriction base="xs:anyType">
                    <xs:sequence><xs:element name="b" minOccurs="0"/></xs:sequence>
                  </xs:restriction>
                </xs:complexContent>
              </xs:complexType>
            </xs:schema>
            """);

        // Load errors are not checked here; a null schema would fail on the next line.
        WXSchema schema = new WXSLoaderImpl().loadSubDocumentType(xsd);
        // With no targetNamespace in the schema, the type is named in Namespace.NONE.
        ComplexType para = (ComplexType) schema.getType(Name.get(Namespace.NONE, "para"));
        assertEquals(ComplexType.ContentType.MIXED, para.getContentType());
    }

    /**
     * a and b name each other as substitution group heads and m joins the cycle. The test passes
     * whatever the load returns, as long as it returns within ten seconds.
     */
    @Test
    void circularSubstitutionGroupEndsLoading(@TempDir Path dir) throws Exception
    {
        File xsd = dir.resolve("circular.xsd").toFile();
        Files.writeString(xsd.toPath(), """
            <xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema">
              <xs:element name="a" substitutionGroup="b"/>
              <xs:element name="b" substitutionGroup="a"/>
              <xs:element name="m" substitutionGroup="a"/>
            </xs:schema>
            """);

        WXSLoaderImpl loader = new WXSLoaderImpl();
        // assertTimeoutPreemptively runs the lambda on another thread and abandons it at the
        // timeout, so an endless loop fails the test instead of hanging the build.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                                  () -> loader.loadSubDocumentType(xsd));
    }

    @Test
    void commandLineChecksSerializesAndValidates(@TempDir Path dir) throws Exception
    {
        String schema = resource("catalog.xsd").getPath();
        String doc = resource("catalog.xml").getPath();
        File ser = dir.resolve("catalog.ser").toFile();
        File report = dir.resolve("report.txt").toFile();

        // Running with no arguments gives exit status 1, and so does the unknown option -bad.
        assertEquals(1, run());
        assertEquals(1, run("-bad", schema));
        // -ser writes the loaded schema with Java serialization to the named file; status 0 means
        // both the schema and catalog.xml passed.
        assertEquals(0, run("-ser", ser.getPath(), schema, doc));
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(ser))) {
            // After being read back with ObjectInputStream, the schema must still resolve the
            // catalog element.
            WXSchema read = (WXSchema) in.readObject();
            assertNotNull(read.getElementDeclaration(Name.get(CAT, "catalog")));
        }

        File invalid = dir.resolve("invalid.xml").toFile();
        // The price 1.005 has three fraction digits, so the copy fails validation. The run must
        // end with status 5 and name cvc-type.3.1.3 in the -out report.
        Files.writeString(invalid.toPath(), Files.readString(new File(doc).toPath())
                          .replace("<price>12.50</price>", "<price>1.005</price>"));
        assertEquals(5, run("-out", report.getPath(), schema, invalid.getPath()));
        assertTrue(Files.readString(report.toPath()).contains("[cvc-type.3.1.3]"));

        File bad = dir.resolve("bad.xsd").toFile();
        Files.writeString(bad.toPath(), """
            <xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema">
              <xs:element name="a" type="undeclared"/>
              <xs:element name="b" type="xs:int" default="x"/>
            </xs:schema>
            """);
        assertEquals(2, run("-out", report.getPath(), bad.getPath()));
        String text = Files.readString(report.toPath());
        assertTrue(text.contains(":E:3:") && text.contains("[e-props-correct.2]"), text);
        assertTrue(text.contains(":W:2:"), text);
    }
}
