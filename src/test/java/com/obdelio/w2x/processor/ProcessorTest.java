/*
 * Runs the Processor end to end on a small Word document built with Docx, and checks the text, zip
 * entries and sibling files each pipeline leaves in the temporary directory. The pipelines give
 * XHTML, edited XHTML, XSLT-transformed XML, framesets and EPUB. The helpers docx, run and write
 * all resolve paths against tmp, so a test can compare the full directory listing afterwards.
 * Later tests check how configure parses command-line options and how plug-in options round-trip
 * through parseOptions and toString. The last two check the XPathFunctions class and style lookups
 * and the HTMLElements content model.
 */
package com.obdelio.w2x.processor;

import static com.obdelio.w2x.docx.Docx.p;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.util.Console;
import com.obdelio.util.ProgressMonitorConsole;
import com.obdelio.util.SimpleProgressMonitor;
import com.obdelio.w2x.docx.Docx;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class ProcessorTest
{
    /**
     * JUnit injects a fresh directory for each test, so the exact listings asserted in createsEpub
     * and loadsXMLAndDeletesFiles see only that test's files.
     */
    @TempDir
    Path tmp;

    /** Two chapters, each a "Heading1" paragraph followed by a paragraph. */
    File docx() throws Exception
    {
        // Two Heading1 paragraphs split the text into the two chapters that splitsIntoFrameset
        // counts and that transformsToXML turns into two head elements.
        Docx docx = new Docx(p("Heading1", null, "One") + p(null, null, "First text.") +
                             p("Heading1", null, "Two") + p(null, null, "Second text."));
        // Heading1 is declared with outline level 0 in the styles part, which is what marks these
        // paragraphs as headings rather than by their style id alone.
        docx.xmlPart("styles", "styles.xml",
            "<w:styles><w:style w:type=\"paragraph\" w:styleId=\"Heading1\">" +
            "<w:name w:val=\"heading 1\"/><w:pPr><w:outlineLvl w:val=\"0\"/></w:pPr>" +
            "</w:style></w:styles>");
        // The input is saved inside tmp, which is why "in.docx" appears in the listings that
        // createsEpub checks.
        return docx.save(tmp.resolve("in.docx").toFile());
    }

    /** Configures a processor with <code>options</code> and converts in to tmp/out. */
    File run(File in, String out, String... options) throws Exception
    {
        Processor processor = new Processor();
        // configure returns how many arguments it took as options; equality with options.length
        // shows every option was accepted and none was left over as a file name.
        assertEquals(options.length, processor.configure(options, null));

        File outFile = tmp.resolve(out).toFile();
        // The tests read outFile as soon as this returns, so the conversion must be finished by
        // then.
        processor.process(in, outFile, new SimpleProgressMonitor(Console.MessageType.ERROR));
        return outFile;
    }

    String write(String name, String text) throws Exception
    {
        Path path = tmp.resolve(name);
        Files.writeString(path, text);
        // An absolute path string, so it can be passed straight as the value of a "-p" option such
        // as edit.xed-url-or-file.
        return path.toString();
    }

    static String read(File file) throws Exception
    {
        // Files.readString decodes UTF-8; that is enough even for the ISO-8859-1 output in
        // convertsThenSaves, since the text it checks is ASCII.
        return Files.readString(file.toPath());
    }

    // -----------------------------------------------------------------------

    @Test
    void convertsThenSaves() throws Exception
    {
        // No "-o" or "-s" is given, so the default pipeline runs; each "-p step.name value" triple
        // sets a parameter of the step named before the dot, here save.
        String out = read(run(docx(), "out.xhtml",
                              "-p", "save.indent", "yes", "-p", "save.encoding", "ISO-8859-1"));

        assertTrue(out.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"), out);
        // With save.indent set to yes, the heading paragraph sits on its own line indented by four
        // spaces, and the Heading1 style becomes the class p-Heading1.
        assertTrue(out.contains("\n    <p class=\"p-Heading1\">One</p>\n"), out);
        assertTrue(out.contains("<p>First text.</p>"), out);
    }

    @Test
    void editsWithW2XCommands() throws Exception
    {
        // The default namespace makes //p match XHTML paragraphs, and the f prefix maps to
        // XPathFunctions. $color is filled from the edit.color parameter. parse-styles() comes
        // before the style edits and unparse-styles() after them.
        String xed = write("edit.xed",
            "namespace \"http://www.w3.org/1999/xhtml\";\n" +
            "namespace f = \"java:com.obdelio.w2x.processor.XPathFunctions\";\n" +
            "parse-styles();\n" +
            "for-each //p[f:get-class(., \"/^p-Head/\")] {\n" +
            "    add-class(\"chapter\");\n" +
            "    set-style(\"color\", $color);\n" +
            "}\n" +
            "set-rule(\"p\", \"font-size\", \"14pt\");\n" +
            "unparse-styles();\n" +
            "before-save();\n");

        // "-s" lists the steps in the order they run; edit.xed-url-or-file here takes a plain file
        // path rather than a URL.
        String out = read(run(docx(), "out.xhtml",
                              "-s", "convert", "-s", "edit", "-s", "save",
                              "-p", "edit.xed-url-or-file", xed, "-p", "edit.color", "blue"));

        // Whitespace is collapsed so attribute spacing doesn't matter. "chapter" is appended after
        // the existing class, and only paragraphs whose class matches /^p-Head/ get it and the
        // color.
        assertTrue(out.replaceAll("\\s+", " ").contains(
                       "<p class=\"p-Heading1 chapter\" style=\"color: blue;\" >One</p"), out);
        assertTrue(out.contains("font-size: 14pt;"), out);
    }

    @Test
    void transformsToXML() throws Exception
    {
        // The title parameter is filled from transform.title, and exclude-result-prefixes keeps
        // the h namespace off the output. Only paragraphs with a class attribute, the headings,
        // become head elements.
        String xslt = write("t.xsl",
            "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"" +
            " xmlns:h=\"http://www.w3.org/1999/xhtml\" exclude-result-prefixes=\"h\">" +
            "<xsl:param name=\"title\"/>" +
            "<xsl:template match=\"/\"><doc title=\"{$title}\">" +
            "<xsl:for-each select=\"//h:p[@class]\"><head><xsl:value-of select=\".\"/></head>" +
            "</xsl:for-each></doc></xsl:template></xsl:stylesheet>");

        String out = read(run(docx(), "out.xml",
                              "-s", "convert", "-s", "transform",
                              "-p", "transform.xslt-url-or-file", xslt,
                              "-p", "transform.title", "T"));

        // endsWith skips the leading XML declaration; the body paragraphs have no class, so they
        // produce nothing.
        assertTrue(out.endsWith("<doc title=\"T\"><head>One</head><head>Two</head></doc>"), out);
    }

    @Test
    void splitsIntoFrameset() throws Exception
    {
        // Besides out.html, the frameset output writes sibling files named from the output's base
        // name: out-TOC.html and one numbered page per chapter.
        File out = run(docx(), "out.html", "-o", "frameset");

        assertTrue(read(out).contains("<frameset"), read(out));
        String toc = read(tmp.resolve("out-TOC.html").toFile());
        assertTrue(toc.contains("One") && toc.contains("Two"), toc);
        // The pattern matches only the numbered chapter pages, so two Heading1 chapters give
        // exactly two files.
        String[] parts = tmp.toFile().list((dir, name) -> name.matches("out-\\d+\\.html"));
        assertEquals(2, parts.length);
    }

    @Test
    void createsEpub() throws Exception
    {
        // The value of epub.identifier must reach the package document, content.opf, as checked
        // below.
        File out = run(docx(), "out.epub", "-o", "epub", "-p", "epub.identifier", "urn:x:1");

        ArrayList<String> names = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(out)) {
            zip.stream().forEach(entry -> names.add(entry.getName()));
            assertTrue(new String(zip.getInputStream(zip.getEntry("content.opf")).readAllBytes(),
                                  StandardCharsets.UTF_8).contains("urn:x:1"));
        }
        // The EPUB container format requires the mimetype entry to come first in the zip.
        assertEquals("mimetype", names.get(0));
        assertTrue(names.containsAll(
                       java.util.List.of("META-INF/container.xml", "content.opf", "toc.ncx")),
                   names.toString());
        assertTrue(names.stream().anyMatch(name -> name.endsWith(".xhtml")), names.toString());
        // The intermediate XHTML file is not left beside the output.
        assertArrayEquals(new String[] { "in.docx", "out.epub" }, sorted(tmp.toFile().list()));
    }

    /**
     * File.list gives no fixed order, so listings are sorted in place before being compared with a
     * sorted expectation.
     */
    static String[] sorted(String[] list)
    {
        java.util.Arrays.sort(list);
        return list;
    }

    @Test
    void loadsXMLAndDeletesFiles() throws Exception
    {
        // The XHTML 1.0 DTD is named in the DOCTYPE so that &nbsp; can be resolved; the test
        // expects it to load as U+00A0.
        File in = new File(write("in.xhtml",
            "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\"" +
            " \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">" +
            "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>T</title></head>" +
            "<body><p>Loaded&nbsp;text</p></body></html>"));
        write("junk-1.tmp", "");
        write("junk-2.tmp", "");

        // delete-files.files takes a wildcard path; both junk-N.tmp files must be gone afterwards
        // while the input and the output remain.
        String out = read(run(in, "out.xhtml", "-s", "load", "-s", "save", "-s", "delete-files",
                              "-p", "delete-files.files", tmp.resolve("junk-*.tmp").toString()));

        assertTrue(out.contains(">Loaded\u00A0text</p"), out);
        assertArrayEquals(new String[] { "in.xhtml", "out.xhtml" }, sorted(tmp.toFile().list()));
    }

    // -----------------------------------------------------------------------

    @Test
    void configuresPipeline() throws Exception
    {
        // The options end at the first other argument.
        String[] args = { "-o", "epub", "-p", "epub.indent", "yes", "in.docx", "out.epub" };
        StringBuilder list = new StringBuilder();
        // Parsing stops at "in.docx", so 5 arguments count as options. The list builder gets each
        // step with its class name, followed by its parameters indented.
        assertEquals(5, new Processor().configure(args, list));
        assertEquals("convert (com.obdelio.w2x.processor.ConvertStep)\n" +
                     "epub (com.obdelio.w2x.processor.EpubStep)\n" +
                     "    -p epub.indent yes\n", list.toString());
        // Each of these words also ends the options without being counted: only "-o xhtml" is
        // taken, giving 2.
        for (String stop : new String[] { "-batch", "-printenv", "-liststeps" })
            assertEquals(2, new Processor().configure(new String[] { "-o", "xhtml", stop }, null));

        // Steps given by -s replace those of the output format, wherever -o is; a step having
        // the name of another replaces it; "edit.ids" is an edit step.
        list.setLength(0);
        // The "-o frameset" in the middle adds no steps, and the final "-s load" replaces the
        // first load instead of adding a fourth step.
        new Processor().configure(new String[] { "-s", "load", "-s", "edit.ids", "-s", "save",
                                                 "-o", "frameset", "-s", "load" }, list);
        assertEquals("load (com.obdelio.w2x.processor.LoadStep)\n" +
                     "edit.ids (com.obdelio.w2x.processor.EditStep)\n" +
                     "save (com.obdelio.w2x.processor.SaveStep)\n", list.toString());

        // Each wrong command line, after the words its error names.
        String[][] wrong = {
            { "-x", "-x" }, { "-p\" needs", "-p", "save.indent" }, { "-o\" needs", "-o" },
            { "indent", "-p", "indent", "yes" }, { "print", "-s", "print" }, { "pdf", "-o", "pdf" },
        };
        // Each row gives the fragment its error must contain, then the arguments: an unknown
        // option, "-p" or "-o" missing a value, a parameter with no step prefix, an unknown step
        // and an unknown format.
        for (String[] test : wrong) {
            String[] options = java.util.Arrays.copyOfRange(test, 1, test.length);
            UsageException e = assertThrows(UsageException.class,
                                            () -> new Processor().configure(options, null));
            // A UsageException carries both the error message and the options text; the options
            // text must list "-s step" in every case.
            assertTrue(e.error.contains(test[0]), e.error);
            assertTrue(e.optionsDoc.contains("-s step"), e.optionsDoc);
        }

        UsageException e = assertThrows(UsageException.class,
            () -> new Processor().configure(new String[] { "-?", "in.docx" }, null));
        // "-?" asks only for the usage text, so the exception has a null error.
        assertNull(e.error);
    }

    @Test
    void readsPluginOptions() throws Exception
    {
        // The file never has to exist; the URL is only the location that parse errors report.
        URL url = tmp.resolve("p.w2x_plugin").toUri().toURL();
        // The option values include a space and a double quote, so toString has to quote and
        // escape them for parseOptions to read them back unchanged.
        Plugin plugin = new Plugin("test-plugin", "Test output", "xml", false, new String[] {
                "-s", "convert", "-s", "transform",
                "-p", "transform.xslt-url-or-file", "my file.xsl", "-p", "transform.q", "a\"b",
            });

        // parseOptions reads back what toString writes.
        assertArrayEquals(plugin.w2xArguments, Processor.parseOptions(plugin.toString(), url));

        // "-s nothing" names no known step, and the resulting error points at the URL that was
        // passed in.
        UsageException e = assertThrows(UsageException.class,
            () -> Processor.parseOptions("# plugin.name: p\n-o epub\n-s nothing\n", url));
        assertEquals(url, e.errorURL);

        // Once registered, a plug-in is an output format whose options are spliced in.
        Processor.registerPlugins(new Plugin[] { plugin });
        StringBuilder list = new StringBuilder();
        // The user's transform.q value c replaces the plug-in's a"b, while its xslt value is kept
        // and listed quoted because of its space.
        new Processor().configure(new String[] { "-o", "test-plugin", "-p", "transform.q", "c" },
                                  list);
        assertEquals("convert (com.obdelio.w2x.processor.ConvertStep)\n" +
                     "transform (com.obdelio.w2x.processor.TransformStep)\n" +
                     "    -p transform.xslt-url-or-file \"my file.xsl\"\n" +
                     "    -p transform.q c\n", list.toString());
        e = assertThrows(UsageException.class,
            () -> new Processor().configure(new String[] { "-?" }, null));
        // A registered plug-in appears in the usage text as name, description and extension, in
        // the form "name, description (.ext)".
        assertTrue(e.optionsDoc.contains("test-plugin, Test output (.xml)"), e.optionsDoc);
    }

    // -----------------------------------------------------------------------

    @Test
    void looksUpClassesAndStyles() throws Exception
    {
        // The style sheet gives body red with a margin, p green, class a blue and class b gray; p2
        // also has an inline color.
        Document doc = new DocumentLoader().load(new InputSource(new StringReader(
            "<html xmlns='http://www.w3.org/1999/xhtml'><head><style type='text/css'>" +
            "body { color: red; margin-top: 1pt; } p { color: green; } .a { color: blue; }" +
            " .b { color: gray; } </style></head>" +
            "<body><div><p class='a role-x b'>x</p><p style='color: black'>y</p></div>" +
            "<h1>z</h1></body></html>")));
        // The lookups below run after this command has parsed the style element and style
        // attributes, just as the edit script in editsWithW2XCommands calls parse-styles() first.
        new ParseStylesCmd().execute(doc, new ProgressMonitorConsole(
                                         new SimpleProgressMonitor(Console.MessageType.ERROR)));

        // Child element 0 of html is head, so 1 is body.
        Element body = doc.getRootElement().getChildElement(1);
        Element div = body.getChildElement(0);
        Element p1 = div.getChildElement(0);
        Element p2 = div.getChildElement(1);
        Element h1 = body.getChildElement(1);

        // A pattern between slashes is a regular expression tried against each class; a plain
        // string must equal a whole class, so "rol" finds nothing.
        assertEquals("role-x", XPathFunctions.getClass(p1, "/^role-/"));
        assertEquals("b", XPathFunctions.getClass(p1, "b"));
        assertNull(XPathFunctions.getClass(p1, "rol"));
        assertNull(XPathFunctions.getClass(h1, "a"));

        // Inline style, then the last class, then the element rule, then the ancestors for an
        // inherited property only.
        assertEquals("black", XPathFunctions.lookupStyle(p2, "color"));
        // p1 has classes a and b; the later .b rule (gray) wins over .a (blue) and over the p rule
        // (green).
        assertEquals("gray", XPathFunctions.lookupStyle(p1, "color"));
        // h1 has no rule of its own, so the inherited color comes from body. margin-top is not
        // inherited, so it stays null.
        assertEquals("red", XPathFunctions.lookupStyle(h1, "color"));
        assertNull(XPathFunctions.lookupStyle(h1, "margin-top"));
        // getRule reads only the rule written for that exact selector; there is no h1 rule, hence
        // null.
        assertEquals("1pt", XPathFunctions.getRule(doc, "body", "margin-top"));
        assertNull(XPathFunctions.getRule(doc, "h1", "color"));
    }

    @Test
    void followsXHTMLContentModel()
    {
        Name p = html("p"), div = html("div"), ul = html("ul"), li = html("li");
        Name span = html("span"), td = html("td"), table = html("table");

        assertTrue(HTMLElements.mayContain(div, p) && HTMLElements.mayContain(p, span));
        assertFalse(HTMLElements.mayContain(p, div));
        assertTrue(HTMLElements.mayContain(ul, li) && HTMLElements.mayContain(li, ul));
        // A table cannot hold td directly, and ul holds only li, not p.
        assertFalse(HTMLElements.mayContain(ul, p) || HTMLElements.mayContain(table, td));
        assertTrue(HTMLElements.mayContainText(p) && HTMLElements.mayContainText(td));
        assertFalse(HTMLElements.mayContainText(ul) || HTMLElements.mayContainText(html("br")));
        assertTrue(HTMLElements.isInline(span) && HTMLElements.isInline(html("img")));
        assertFalse(HTMLElements.isInline(p));
        assertTrue(HTMLElements.isFlow(td) && HTMLElements.isFlow(li) && HTMLElements.isFlow(div));
        assertFalse(HTMLElements.isFlow(p));
        // Names outside the XHTML namespace are neither inline nor flow, and MathML is not allowed
        // inside div.
        assertFalse(HTMLElements.isInline(Name.get("span")) || HTMLElements.isFlow(Name.MATH));
        assertFalse(HTMLElements.mayContain(div, Name.MATH));
    }

    static Name html(String localName)
    {
        return Name.get(Namespace.XHTML, localName);
    }
}
