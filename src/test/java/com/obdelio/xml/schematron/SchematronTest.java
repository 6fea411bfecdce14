/*
 * Tests the Schematron loader and validator end to end: schemas are written to files in a
 * temporary directory, loaded with SchematronLoader and applied to small documents parsed from
 * strings. messages reduces the diagnostics to one string of texts, each followed by '|', so the
 * order and the content of the reports are checked at once. Loading returns null on failure and
 * the reasons come from getErrors, which badSchemasGiveErrors checks for one broken schema after
 * another. Further tests cover the Schematron schema for Schematron itself (a grammar plus a rule
 * set) and the older pre-ISO namespace with an included key.
 */
package com.obdelio.xml.schematron;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.LoadOptions;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.xpath.EvalException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

public class SchematronTest
{
    @TempDir
    File dir;

    /**
     * Opening tag shared by the test schemas; each test appends the body and the closing tag.
     * badSchemasGiveErrors removes the defaultPhase attribute before appending its bodies.
     */
    private static final String SCH = 
        "<schema xmlns='http://purl.oclc.org/dsdl/schematron' " +
        "xmlns:xsl='http://www.w3.org/1999/XSL/Transform' " +
        "queryBinding='xslt' defaultPhase='basic'>\n";

    /**
     * Writes UTF-8 bytes to a file in the temporary directory, overwriting any earlier file of
     * that name, which badSchemasGiveErrors relies on when it reuses bad.sch.
     */
    private File write(String name, String content) throws IOException
    {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static Document parse(InputSource input) throws Exception
    {
        DocumentLoader loader = new DocumentLoader();
        // Keeps the prefixes, used by sch:name and by RELAX NG validation.
        loader.setOptions(LoadOptions.ADD_DECLARED_PREFIXES);
        return loader.load(input);
    }

    private static Document parse(String xml) throws Exception
    {
        return parse(new InputSource(new StringReader(xml)));
    }

    private static String messages(Diagnostic[] diagnostics)
    {
        StringBuilder buf = new StringBuilder();
        for (Diagnostic diagnostic : diagnostics) {
            buf.append(diagnostic.getDiagnosticMessage()).append('|');
        }
        return buf.toString();
    }

    @Test
    public void validatesByPhase() throws Exception
    {
        // The schema exercises a namespace prefix b, an XSLT key, a global variable max, two
        // phases, an abstract rule pulled in by extends, a rule-level variable, name and value-of
        // inside messages, and an abstract pattern instantiated with params whose $elem and $child
        // are substituted into context and test.
        File file = write("test.sch", SCH +
            "<ns prefix='b' uri='urn:books'/>\n" +
            "<xsl:key name='isbn' match='b:book' use='@isbn'/>\n" +
            "<let name='max' value='100'/>\n" +
            "<phase id='basic'><active pattern='books'/></phase>\n" +
            "<phase id='refs'><active pattern='refs'/>" +
            "<active pattern='titles'/></phase>\n" +
            "<pattern id='books'>\n" +
            " <rule abstract='true' id='priced'>\n" +
            "  <assert test='@price &lt;= $max'>Too dear: " +
            "<value-of select='@price'/></assert>\n" +
            " </rule>\n" +
            " <rule context='b:book'>\n" +
            "  <let name='n' value='count(b:author)'/>\n" +
            "  <extends rule='priced'/>\n" +
            "  <assert test='$n &gt; 0'><name/> has no author<name path='b:author'/></assert>\n" +
            "  <report test='$n &gt; 2'>More than two authors</report>\n" +
            " </rule>\n" +
            "</pattern>\n" +
            "<pattern id='refs'>\n" +
            " <rule context='b:ref'>\n" +
            "  <assert test='key(\"isbn\", @to)'>Dangling " +
            "ref <value-of select='@to'/></assert>\n" +
            " </rule>\n" +
            "</pattern>\n" +
            "<pattern abstract='true' id='required'>\n" +
            " <rule context='$elem'><assert test='$child'/></rule>\n" +
            "</pattern>\n" +
            "<pattern id='titles' is-a='required'>\n" +
            " <param name='elem' value='b:book'/>\n" +
            " <param name='child' value='b:title'/>\n" +
            "</pattern>\n" +
            "</schema>\n");

        SchematronLoader loader = new SchematronLoader();
        Schematron schema = loader.load(file);
        assertNotNull(schema, () -> loader.getErrors()[0].toString());
        // The phase ids come back in the order the phases appear in the schema.
        assertArrayEquals(new String[] { "basic", "refs" }, 
                          schema.getPhaseIds());
        assertEquals("basic", schema.getDefaultPhaseId());

        // The instance uses prefix k for the namespace the schema calls b, so rules match by
        // namespace, and the name element in a message reports the instance's own prefix k.
        Document doc = parse(
            "<k:lib xmlns:k='urn:books'>" +
            "<k:book isbn='1' price='20'><k:title/><k:author/></k:book>" +
            "<k:book isbn='2' price='200'>" +
            "<k:author/><k:author/><k:author/></k:book>" +
            "<k:book isbn='3' price='5'/>" +
            "<k:ref to='2'/><k:ref to='9'/>" +
            "</k:lib>");

        // A null phase selects the default phase basic, so only pattern books runs. Book 2 (price
        // 200 over max 100, three authors) gives the first two messages, and book 3 has no author;
        // book 1 passes. name path='b:author' finds nothing on book 3 and adds no text.
        Diagnostic[] basic = schema.validate(doc, (String) null, null);
        assertEquals("Too dear: 200|More than two authors|" + 
                     "k:book has no author|", messages(basic));
        assertEquals("book", 
                     basic[0].getDiagnosedElement().getName().localPart);
        assertEquals(Diagnostic.Severity.SEMANTIC_ERROR, 
                     basic[0].getDiagnosticSeverity());

        // Global variables may be given a new value.
        assertEquals("More than two authors|k:book has no author|", 
                     messages(schema.validate(doc, "basic", 
                                              new String[] { "max", "1000" })));

        // Phase refs runs refs and the titles instance. Books 2 and 3 lack b:title and give the
        // message for an assert with no text, which quotes its test; ref 9 finds no book with that
        // isbn through the key. The book failures come first here, as the books precede the refs
        // in the instance.
        assertEquals("Assertion \"b:title\" failed.|" +
                     "Assertion \"b:title\" failed.|Dangling ref 9|", 
                     messages(schema.validate(doc, "refs", null)));

        // #ALL runs every pattern: 3 diagnostics from books plus 3 from refs and titles gives 6.
        assertEquals(6, schema.validate(doc, "#ALL", null).length);
        // An unknown phase id fails with EvalException at validation time instead of producing
        // diagnostics.
        assertThrows(EvalException.class, 
                     () -> schema.validate(doc, "nosuch", null));

        // The compiled schema, saved then loaded back, gives the same results.
        StringWriter out = new StringWriter();
        // writeXML writes the compiled schema as text; loading that text back must give a schema
        // with identical messages for the default phase and for #ALL.
        schema.writeXML(out);
        Schematron copy = loader.load(write("copy.sch", out.toString()));
        assertNotNull(copy, out.toString());
        assertEquals(messages(basic), 
                     messages(copy.validate(doc, (String) null, null)));
        assertEquals(messages(schema.validate(doc, "#ALL", null)), 
                     messages(copy.validate(doc, "#ALL", null)));
    }

    @Test
    public void badSchemasGiveErrors() throws Exception
    {
        // loop.sch includes itself, so any schema that includes it must be rejected instead of
        // recursing.
        write("loop.sch", "<pattern xmlns='http://purl.oclc.org/dsdl/schematron'>" +
                          "<include href='loop.sch'/></pattern>");

        // Schema body, then the first error.
        String[] schemas = {
            "", 
            "The schema contains no pattern.",
            "<pattern><rule context='a'><extends rule='r'/></rule></pattern>", 
            "No rule has ID \"r\".",
            "<pattern><rule context='a'><assert test='a['/></rule></pattern>",
            "Invalid \"test\" attribute: ",
            "<pattern><rule context='a'/></pattern>",
            "A rule must contain at least one \"assert\", \"report\" or " +
            "\"extends\".",
            "<pattern><rule abstract='true' context='a' id='r'>" +
            "<assert test='1'/></rule></pattern>",
            "An abstract rule cannot have a \"context\" attribute.",
            "<pattern id='p'><rule context='a'><assert test='1'/></rule>" +
            "</pattern><pattern is-a='p'/>",
            "The pattern having ID \"p\" is not abstract.",
            "<phase id='basic'><active pattern='x'/></phase>" +
            "<pattern><rule context='a'><assert test='1'/></rule></pattern>",
            "No pattern has ID \"x\".",
            "<let name='v' value='$'/>" +
            "<pattern><rule context='a'><assert test='1'/></rule></pattern>",
            "Invalid \"value\" attribute: ",
            "<include href='loop.sch'/>", 
            "Infinite loop in \"include\".",
            "<pattern><rule context='a'><assert test='1'></rule>",
            "XML syntax error: ",
        };
        // Entries come in pairs, body then the expected start of the first error, so the loop
        // steps by two. Each body is wrapped in SCH without defaultPhase and written over the same
        // bad.sch. Matching a prefix lets messages such as the XPath errors carry details after
        // the colon.
        for (int i = 0; i < schemas.length; i += 2) {
            File file = write("bad.sch", SCH.replace(" defaultPhase='basic'", "")
                                         + schemas[i] + "</schema>");
            SchematronLoader loader = new SchematronLoader();
            // A failed load returns null, and at least one error must be recorded.
            assertNull(loader.load(file), schemas[i]);
            SchematronError[] errors = loader.getErrors();
            assertTrue(errors.length > 0, schemas[i]);
            assertTrue(errors[0].message.startsWith(schemas[i + 1]), 
                       errors[0].message);
        }

        // Only the xslt query binding is accepted; xpath2 is rejected with a message naming both.
        File file = write("xpath2.sch", 
                          SCH.replace("xslt", "xpath2") + "</schema>");
        SchematronLoader loader = new SchematronLoader();
        assertNull(loader.load(file));
        assertEquals("Unsupported query binding \"xpath2\": " + 
                     "only \"xslt\" is supported.", 
                     loader.getErrors()[0].message);
    }

    @Test
    public void schematronSchemasAreChecked() throws Exception
    {
        // Loads the Schematron schema for Schematron from the class's resources by URL; it must
        // pass both its own grammar and its own rules.
        Document self = parse(new InputSource(SchematronForSchematron.class
                              .getResource("iso-schematron.sch").toString()));

        // The grammar.
        SubDocumentType grammar = SchematronForSchematron.getGrammar();
        assertNotNull(grammar);
        // The grammar accepts the schema document itself but reports the p element, which is not
        // allowed inside a rule, in its first diagnostic.
        assertEquals(0, grammar.checkDocument(self.getRootElement()).length);
        Document bad = parse(
            "<schema xmlns='http://purl.oclc.org/dsdl/schematron'>" +
            "<pattern><rule context='a'><p/></rule></pattern></schema>");
        assertEquals("p", grammar.checkDocument(bad.getRootElement())[0]
                          .getDiagnosedElement().getName().localPart);

        // The rules that the grammar cannot express.
        Schematron schema = SchematronForSchematron.getSchematron();
        assertNotNull(schema);
        assertEquals(0, schema.validate(self, (String) null, null).length);

        // Each construct here breaks a rule the grammar cannot express: an undefined default phase
        // and active pattern, the ID a used twice, an abstract rule with a context, a concrete
        // rule without one, extends naming a concrete rule, a missing rule and a rule in another
        // pattern, param outside an instance, is-a naming a concrete pattern, and an instance
        // holding a rule.
        Document doc = parse(
            "<schema xmlns='http://purl.oclc.org/dsdl/schematron' " +
            "defaultPhase='nophase'>" +
            "<phase id='ph'><active pattern='nopat'/></phase>" +
            "<pattern id='a' abstract='true'>" +
            "<rule context='x'><assert test='1'/></rule></pattern>" +
            "<pattern id='p'>" +
            "<rule abstract='true' id='r' context='x'><assert test='1'/></rule>" +
            "<rule id='r2'><extends rule='r3'/><extends rule='none'/>" +
            "<extends rule='r4'/></rule>" +
            "<rule id='r3' context='y'><assert test='1'/></rule>" +
            "<param name='n' value='v'/></pattern>" +
            "<pattern is-a='p'><rule abstract='true' id='r4'>" +
            "<report test='1'/></rule></pattern>" +
            "<pattern is-a='a' id='a'/>" +
            "</schema>");
        // Messages follow the order of the schema document, and the duplicate ID a is reported
        // once for each element carrying it, hence twice.
        assertEquals("No phase has ID \"nophase\".|" +
                     "No pattern has ID \"nopat\".|" +
                     "ID \"a\" is used by more than one element.|" +
                     "An abstract rule cannot have a context.|" +
                     "A rule which is not abstract must have a context.|" +
                     "The rule having ID \"r3\" is not abstract.|" +
                     "No rule has ID \"none\".|" +
                     "The rule having ID \"r4\" is not in the same pattern.|" +
                     "Only an instance of an abstract pattern can contain " +
                     "param elements.|" +
                     "The pattern having ID \"p\" is not abstract.|" +
                     "An instance of an abstract pattern can contain only " +
                     "param elements.|" +
                     "ID \"a\" is used by more than one element.|",
                     messages(schema.validate(doc, (String) null, null)));
    }

    @Test
    public void includesPreISOKey() throws Exception
    {
        // The pre-ISO Schematron namespace, where a key is declared with a path attribute and a
        // rule may include a file holding such a key.
        String ns = "xmlns='http://www.ascc.net/xml/schematron'";
        write("key.sch", "<key " + ns + " name='isbn' path='@isbn'/>");
        File file = write("old.sch", "<schema " + ns + "><pattern name='p'>" +
            "<rule context='book'><include href='key.sch'/><assert test='1'/></rule>" +
            "<rule context='ref'><assert test='key(\"isbn\", @to)'>Dangling " +
            "<value-of select='@to'/></assert></rule></pattern></schema>");
        SchematronLoader loader = new SchematronLoader();
        Schematron schema = loader.load(file);
        assertNotNull(schema, () -> loader.getErrors()[0].toString());
        // Ref 1 matches book 1 by isbn and ref 9 matches none, giving the single message; the
        // instance has no namespace, like the unprefixed rule contexts.
        Document doc = parse("<lib><book isbn='1'/><ref to='1'/><ref to='9'/></lib>");
        assertEquals("Dangling 9|", messages(schema.validate(doc, (String) null, null)));
    }
}
