/*
 * Checks XInclude processing by writing source files into a JUnit temporary directory, loading a
 * main document with the XINCLUDE option, and comparing a compact dump of the resulting tree with
 * an expected string. Each case first writes the files that main.xml names, because the relative
 * hrefs resolve against main.xml's own directory. Errors collected during loading are checked
 * apart from the tree. The first test expects none, since every failing target there has a
 * fallback. The second expects loop and target errors, with each failing xi:include element left
 * in the tree.
 */
package com.obdelio.xml.xinclude;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadOptions;
import com.obdelio.xml.name.Name;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class XIncludeTest
{
    /**
     * JUnit injects a fresh directory for each test, so files from one test never reach another.
     */
    @TempDir
    File dir;

    /**
     * Spliced into each root start tag so that xi:include and xi:fallback are bound to the
     * XInclude namespace.
     */
    private static final String XI = 
        "xmlns:xi='http://www.w3.org/2001/XInclude'";

    /**
     * Files.write truncates an existing file, which lets the tests rewrite main.xml for every new
     * case.
     */
    private File write(String name, String content) throws IOException
    {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    // Loads file with XInclude processing; returns a compact dump of the root
    // element: name(children) for elements, "text" for text nodes.
    private String load(File file, List<LoadError> errors) throws Exception
    {
        // Load problems are added to errors rather than thrown, so a tree still comes back when
        // targets fail.
        Document doc = LoadDocument.load(file, LoadOptions.XINCLUDE, 
                                         null, errors, null);
        StringBuilder buf = new StringBuilder();
        dump(doc.getRootElement(), buf);
        return buf.toString();
    }

    /**
     * Attributes, comments and processing instructions are left out, and element prefixes are
     * dropped, so a leftover xi:include prints as "include". An empty element such as <f/> prints
     * as "f" with no parentheses, and an empty text node prints as "".
     */
    private static void dump(Node node, StringBuilder buf)
    {
        if (node instanceof Element) {
            Element elem = (Element) node;
            buf.append(elem.getName().localPart);
            if (elem.getFirstChild() != null) {
                buf.append('(');
                for (Node child = elem.getFirstChild(); 
                     child != null; child = child.getNextSibling()) {
                    dump(child, buf);
                }
                buf.append(')');
            }
        } else if (node instanceof TextNode) {
            buf.append('"').append(((TextNode) node).getText()).append('"');
        }
    }

    @Test
    public void includesDocumentsElementsTextAndFallbacks() throws Exception
    {
        write("part.xml", 
              "<part><sec xml:id='s1'><p>one</p><p>two</p></sec>" +
              "<sec xml:id='s2'><p>three</p></sec></part>");
        write("notes.txt", "line A\nline B\nline C\n");
        File main = write("main.xml",
              "<doc " + XI + ">" +
              "<xi:include href='part.xml'/>" +
              "<xi:include href='part.xml' xpointer='s2'/>" +
              "<xi:include href='part.xml' xpointer='element(s1/2)'/>" +
              "<xi:include href='part.xml' xpointer='element(/1/2/1)'/>" +
              "<xi:include href='part.xml' xpointer=\"xmlns(x=urn:x) " +
              "xpointer(/x:part) xpointer(id('s1')/p[1]/text())\"/>" +
              "<t><xi:include href='notes.txt' parse='text'/></t>" +
              "<t><xi:include href='notes.txt' parse='text' " +
              "fragid='line=1,2'/></t>" +
              "<t><xi:include href='notes.txt' parse='text' " +
              "fragid='char=2,6;length=21'/></t>" +
              "<xi:include href='none.xml'><xi:fallback><f/>" +
              "<xi:include href='part.xml' xpointer='s2'/></xi:fallback>" +
              "</xi:include>" +
              "<xi:include href='part.xml' xpointer='s9'>" +
              "<xi:fallback/></xi:include>" +
              "</doc>");

        List<LoadError> errors = new ArrayList<LoadError>();
        // One piece per xi:include. The whole file gives part(...), the shorthand s2 gives its
        // sec, and element(s1/2) gives s1's second child p("two"). element(/1/2/1) gives the first
        // child of the root's second child, p("three"). In the xpointer list, /x:part selects
        // nothing because part is in no namespace, so the next part gives the text "one". line=1,2
        // gives the second line, and char=2,6 gives characters 2 to 5, "ne A", with length=21
        // matching the 21-character file. The missing none.xml falls back to f plus a nested
        // include, and the unknown id s9 falls back to an empty text node.
        assertEquals("doc(" +
                     "part(sec(p(\"one\")p(\"two\"))sec(p(\"three\")))" +
                     "sec(p(\"three\"))" +
                     "p(\"two\")" +
                     "p(\"three\")" +
                     "\"one\"" +
                     "t(\"line A\nline B\nline C\n\")" +
                     "t(\"line B\n\")" +
                     "t(\"ne A\")" +
                     "f" + "sec(p(\"three\"))" + 
                     "\"\")",
                     load(main, errors));
        // The two failed targets raise no error because each of them has an xi:fallback.
        assertEquals(0, errors.size(), errors.toString());

        // An xml:base with another root than the included file is kept absolute.
        write("web.xml", "<w><sec xml:base='http://example.com/d/'/></w>");
        main = write("main.xml", "<doc " + XI + "><xi:include href='web.xml' " +
                     "xpointer='element(/1/1)'/></doc>");
        Document doc = LoadDocument.load(main, LoadOptions.XINCLUDE, null, errors, null);
        Element sec = doc.getRootElement().getFirstChildElement();
        // The absolute xml:base on the included sec is kept as written and also becomes its base
        // URL.
        assertEquals("http://example.com/d/", sec.getAttribute(Name.XML_BASE));
        assertEquals("http://example.com/d/", sec.getBaseURL().toExternalForm());
    }

    @Test
    public void loopsAndMissingTargetsAreErrors() throws Exception
    {
        write("a.xml", "<a " + XI + "><xi:include href='b.xml'/></a>");
        write("b.xml", "<b " + XI + "><xi:include href='a.xml'/></b>");
        write("t.txt", "short");
        write("p.xml", "<p/>");
        File main = write("main.xml",
              "<doc " + XI + "><xi:include href='a.xml'/></doc>");

        List<LoadError> errors = new ArrayList<LoadError>();
        // The xi:include closing the loop stays in place.
        assertEquals("doc(a(b(include)))", load(main, errors));
        assertFalse(errors.isEmpty());
        // Every error reported here must be the loop message, not some other failure.
        for (LoadError error : errors) {
            assertEquals("Inclusion loop.", error.getErrorMessage());
        }

        // A nested inclusion queued before the loop was found is dropped with it.
        main = write("main.xml", "<doc " + XI + "><x><xi:include href='p.xml'/>" +
                     "<xi:include xpointer='xpointer(/doc/x/node())'/></x></doc>");
        errors.clear();
        assertEquals("doc(x(pinclude))", load(main, errors));
        assertEquals(1, errors.size());

        // Each target, then a part of the first error it gives.
        String[] targets = {
            "href='missing.xml'", "missing.xml",
            "href='p.xml' xpointer='nosuchid'", "No nodes found",
            "href='p.xml' xpointer='element(/1/1)'", "No nodes found",
            "href='p.xml' xpointer='xpointer(//q)'", "No nodes found",
            "href='p.xml' xpointer='xpointer(//[)'", "invalid XPath",
            "href='p.xml' xpointer='element(/0)'", "child sequence",
            "href='p.xml' xpointer='xpointer(/p'", "missing ')'",
            "href='t.txt' parse='text' fragid='char=3,9'", "Text fragment",
            "href='t.txt' parse='text' fragid='line=2'", "Text fragment",
            "href='t.txt' parse='text' fragid='char=1;length=4'", 
            "Text fragment",
            "href='t.txt' parse='text' fragid='char=2,1'", "Invalid value",
            "href='t.txt' parse='text' fragid='char=1;length=5,'", "Invalid value",
        };
        // The array holds pairs, so the loop steps by 2: a target attribute, then the text
        // expected in the first error.
        for (int i = 0; i < targets.length; i += 2) {
            String target = targets[i];
            main = write("main.xml",
                         "<doc " + XI + "><xi:include " + target + "/></doc>");
            errors.clear();
            // With no fallback, every failing xi:include stays in place as "include".
            assertEquals("doc(include)", load(main, errors), target);
            assertFalse(errors.isEmpty(), target);
            String message = errors.get(0).getErrorMessage();
            // Only the first error is checked, and only that it contains the expected text.
            assertTrue(message.contains(targets[i + 1]), message);
        }
    }
}
