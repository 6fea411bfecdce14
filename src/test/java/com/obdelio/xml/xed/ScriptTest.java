/*
 * Exercises the script language handled by ScriptLoader, Script and ScriptCache. It covers loading
 * from strings, files, URLs and streams, the editing commands, control flow, macros, variables,
 * templates, and the line numbers carried by ScriptLoadException and ActionException. Most tests
 * build a document from a string with doc, run a script on it with run, and compare the result
 * with the compact text that xml produces. That text keeps local names only and sorts attributes
 * by local name, so attribute order does not matter. Console output is collected into messages as
 * type:message strings, and the tests that use the static ScriptCache clear it.
 */
package com.obdelio.xml.xed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.StringVariant;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class ScriptTest
{
    /**
     * JUnit injects a new temporary directory for each test; write puts script files there.
     */
    @TempDir
    File dir;

    private final List<String> messages = new ArrayList<String>();
    /**
     * The second argument is the message type and goes first, so an entry reads like INFO:n=1.
     */
    private final Console console = (m, t) -> messages.add(t + ":" + m);

    private static Document doc(String xml) throws Exception
    {
        // A default DocumentLoader with no options set, unlike the option value 3 used in the
        // validation tests.
        return new DocumentLoader().load(new InputSource(new StringReader(xml)));
    }

    private Document run(String script, String xml) throws Exception
    {
        Document doc = doc(xml);
        // Runs with the collecting console; a ScriptLoadException from load or an ActionException
        // from run propagates to the test.
        new ScriptLoader().load(script, null).run(doc, console);
        return doc;
    }

    private File write(String name, String text, String encoding) throws Exception
    {
        File file = new File(dir, name);
        // The text is encoded with the given charset, so a test can check that the loader decodes
        // a file using the encoding the script declares.
        Files.write(file.toPath(), text.getBytes(encoding));
        return file;
    }

    /** Compact form of a tree: local names, sorted attributes, text and comments. */
    private static String xml(Node node)
    {
        StringBuilder b = new StringBuilder();
        xml(node, b);
        return b.toString();
    }

    /**
     * Appends the node, and for an element its children depth first, dropping namespaces and
     * prefixes, so h:note prints as note. Attribute values go between single quotes without
     * escaping. Node types other than element, document, text and comment, such as a doctype, add
     * nothing.
     */
    private static void xml(Node node, StringBuilder b)
    {
        switch (node.getType()) {
        case ELEMENT:
            Element e = (Element) node;
            b.append('<').append(e.getLocalName());
            Attribute[] attrs = e.getAllAttributes();
            // Sorting by local part makes the output independent of attribute order. Arrays.sort
            // on objects is stable, so two attributes with the same local name keep their relative
            // order.
            Arrays.sort(attrs, (x, y) -> x.name.localPart.compareTo(y.name.localPart));
            for (Attribute a : attrs) {
                b.append(' ').append(a.name.localPart).append("='").append(a.value).append('\'');
            }
            b.append('>');
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                xml(c, b);
            }
            b.append("</").append(e.getLocalName()).append('>');
            break;
        case DOCUMENT:
            // For a document only the root element is printed, so a DOCTYPE or a comment outside
            // the root never appears in the compared text.
            xml(((Document) node).getRootElement(), b);
            break;
        case TEXT:
            b.append(((Text) node).getText());
            break;
        case COMMENT:
            b.append("<!--").append(((Comment) node).getText()).append("-->");
            break;
        default:
            break;
        }
    }

    // -----------------------------------------------------------------------
    // Loading
    // -----------------------------------------------------------------------

    @Test
    void loadsFromFileURLAndStreamWithDetectedEncoding() throws Exception
    {
        // inc.xed is UTF-8, while main.xed is written in ISO-8859-1 and declares that encoding.
        // The non-ASCII attribute value can only come out right if the loader applies the declared
        // encoding to main.xed.
        write("inc.xed", "macro mark(v) { set-attribute(\"m\", $v); }\n", "UTF-8");
        File file = write("main.xed",
                          "encoding \"ISO-8859-1\";\n" +
                          "include \"inc.xed\";\n" +
                          "(: the attribute value is not ASCII :)\n" +
                          "for-each //p { mark(\"\u00e9t\u00e9\"); }\n", "ISO-8859-1");
        URL url = file.toURI().toURL();

        Script fromFile = new ScriptLoader().load(file);
        Script fromURL = new ScriptLoader().load(url);
        Script fromStream;
        try (InputStream in = new FileInputStream(file)) {
            fromStream = new ScriptLoader().load(in, null, url);
        }

        // Each of the three load paths must produce a script that gives the same result on a fresh
        // document.
        for (Script script : new Script[] { fromFile, fromURL, fromStream }) {
            Document doc = doc("<doc><p/><p/></doc>");
            script.run(doc, console);
            assertEquals("<doc><p m='\u00e9t\u00e9'></p><p m='\u00e9t\u00e9'></p></doc>", xml(doc));
        }
        assertEquals(url, fromURL.getURL());
        // Ends with a name and no ';': the statement is skipped up to the end.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                                  () -> new ScriptLoader().load("encoding utf8", null));

        // Through the cache: parsed once, then shared.
        ScriptCache.clear();
        // The script is loaded first by name relative to the directory URL and then by its full
        // URL. assertSame shows both calls return one cached Script, and only one DEBUG message
        // reaches the console across the two calls.
        Script cached = ScriptCache.load("main.xed", dir.toURI().toURL(), console);
        assertSame(cached, ScriptCache.load(url, console));
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("DEBUG:"));
        ScriptCache.clear();
    }

    @Test
    void scriptCommandRunsAnotherScriptRelativeToTheCaller() throws Exception
    {
        write("sub.xed", "set-attribute(\"sub\", name(.));", "UTF-8");
        // script("sub.xed", //b) must resolve sub.xed against the location of main.xed and run it
        // with b as the context, which name(.) then writes. script("") must not raise an error.
        File main = write("main.xed", "script(\"sub.xed\", //b); script(\"\");", "UTF-8");

        Document doc = doc("<a><b/></a>");
        new ScriptLoader().load(main).run(doc, console);
        assertEquals("<a><b sub='b'></b></a>", xml(doc));
        ScriptCache.clear();
    }

    // -----------------------------------------------------------------------
    // Commands
    // -----------------------------------------------------------------------

    @Test
    void insertsReplacesAndDeletesNodes() throws Exception
    {
        // Traced against the expected output: <i/> goes before the first p, and $q is deleted and
        // then inserted after that p, so it moves. With true() <first/> becomes the first child of
        // p, and with false() <last/> becomes the last. The second p is replaced by <r/>, the
        // comment and doc's x attribute are deleted, and delete() with no node argument removes
        // the context s.
        Document doc = run(
            "insert-before(<i/>, //p[1]);\n" +
            "set-variable('q', //q); delete($q); insert-after($q, //p[1]);\n" +
            "insert-into(<first/>, true(), //p[1]);\n" +
            "insert-into(<last/>, false(), //p[1]);\n" +
            "replace(<r/>, //p[2]);\n" +
            "delete(//comment());\n" +
            "delete(//@x);\n" +
            "for-each //s { delete(); }\n",
            "<doc x='1'><p>a</p><p>b</p><!--c--><q/><s/></doc>");
        assertEquals("<doc><i></i><p><first></first>a<last></last></p><q></q><r></r></doc>",
                     xml(doc));
    }

    @Test
    void editsTextNamesAndAttributes() throws Exception
    {
        // Per the expected output, 'hello world' becomes 'he word' after the two delete-text
        // calls. translate-chars acts on descendant text and drops b, which has no counterpart in
        // 'B', so 'abba' gives BB and the span's 'a' gives B. After unwrap-element these read BBB,
        // and the name string passed to set-element-name also adds class='t'.
        Document doc = run(
            "delete-text('l+', 'a', //p[1]);\n" +
            "delete-text('O', 'i', //p[1]);\n" +
            "translate-chars('ab', 'B', //p[2]);\n" +
            "set-element-name('h1 class=&quot;t&quot;', //p[2]);\n" +
            "set-attribute('k', 'v', /doc/p);\n" +
            "remove-attribute('drop', /doc/p);\n" +
            "wrap-element(<div class='w'/>, true(), /doc/p);\n" +
            "unwrap-element(//span);\n",
            "<doc><p drop='1' class='c'>hello world</p>" +
            "<p>abba<span>a<b>c</b></span></p></doc>");
        // k='v' ends up on the div rather than on p, and p's class='c' is gone, so wrapping with
        // true() takes p's attributes onto the wrapper while the template's class='w' is kept.
        assertEquals("<doc><div class='w' k='v'><p>he word</p></div>" +
                     "<h1 class='t'>BBB<b>c</b></h1></doc>", xml(doc));
    }

    @Test
    void setsPropertiesDoctypeAndSavesDocument() throws Exception
    {
        File out = new File(dir, "out.xml");
        Document doc = doc("<doc><p/></doc>");
        // The context is built in Java so that the global $out, the output path, is visible to the
        // script.
        ScriptExprContext context = new ScriptExprContext(doc);
        context.setGlobalVariable(Name.get("out"), new StringVariant(out.getPath()));

        // After remove-property, property('b', //p) gives an empty string, so attribute a is set
        // to 'one/'.
        new ScriptLoader().load(
            "set-property('a', 'one', //p); set-property('b', 'two', //p);\n" +
            "remove-property('b', //p);\n" +
            "set-attribute('a', concat(property('a', //p), '/', property('b', //p)), //p);\n" +
            "set-doctype('doc', '', 'doc.dtd');\n" +
            "save-document($out, false());\n", null).run(context, console);

        Element p = doc.getRootElement().getFirstChildElement();
        // Properties are stored on the element apart from its attributes and are read back here
        // with getProperty.
        assertEquals("one", p.getProperty(Name.get("a")));
        assertNull(p.getProperty(Name.get("b")));
        // The empty public id leaves publicId null, and the declaration becomes the document's
        // first child.
        DocumentTypeDeclaration dtd = (DocumentTypeDeclaration) doc.getFirstChild();
        assertEquals("doc", dtd.rootElementName);
        assertNull(dtd.publicId);
        assertEquals("doc.dtd", dtd.systemId);

        // The file is read as UTF-8 and must start with an XML declaration and contain a DOCTYPE
        // with only a SYSTEM identifier.
        String saved = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.startsWith("<?xml"), saved);
        assertTrue(saved.contains("<!DOCTYPE doc SYSTEM \"doc.dtd\">"), saved);
        assertTrue(saved.contains("a=\"one/\""), saved);
    }

    @Test
    void messagesWarningsAndErrorsReachTheConsole() throws Exception
    {
        Script script = new ScriptLoader().load(
            "message('n=', count(//p));\n" +
            "warning('careful');\n" +
            "error('failed at ', name(/*));\n" +
            "message('not reached');\n", null);

        ActionException e = assertThrows(ActionException.class,
                                         () -> script.run(doc("<doc><p/></doc>"), console));
        assertEquals("error", e.actionName);
        assertEquals(3, e.lineNumber);
        assertEquals(List.of("INFO:n=1", "WARNING:careful", "ERROR:failed at doc"), messages);
    }

    @Test
    void invokeCreatesACommandWithConstructorArguments() throws Exception
    {
        // Tag('k', 2) in the class string gives constructor arguments, so the command sets k to
        // 'v' repeated twice, giving vv. SetAttributeCmd is named with no parentheses and sets x
        // to 'y'.
        Document doc = run(
            "invoke(\"com.obdelio.xml.xed.ScriptTest$Tag('k', 2)\", 'v', //p);\n" +
            "invoke('com.obdelio.xml.xed.SetAttributeCmd', 'x', 'y', //p);\n",
            "<doc><p/></doc>");
        assertEquals("<doc><p k='vv' x='y'></p></doc>", xml(doc));
    }

    /** Test command: sets attribute name to count copies of its argument. */
    public static final class Tag extends Command
    {
        /**
         * Name of the attribute to set, taken from the first constructor argument.
         */
        private final String name;
        /**
         * Number of copies; String.repeat throws IllegalArgumentException if it is negative.
         */
        private final int count;

        /**
         * Receives the values written in the parentheses of the invoke string, here 'k' and 2.
         */
        public Tag(String name, int count)
        {
            this.name = name;
            this.count = count;
        }

        /**
         * parseArguments receives a name, a type and a null third entry for each argument, plus
         * the command name "tag"; it returns them in the same order, so a[0] is the value string
         * and a[1] the target element.
         */
        @Override
        public void executeCommand(Object[] args, XNode parent, ExprContext ctx, Script script,
                                   Console console)
        {
            Object[] a = parseArguments(args, new String[] { "value", "String", null,
                                                             "element", "Element", null },
                                        "tag", parent, ctx, script);
            ((Element) a[1]).putAttribute(Name.get(name), ((String) a[0]).repeat(count));
        }
    }

    @Test
    void keysAreUpdatedQueriedAndDeleted() throws Exception
    {
        // update-key('k', @c) files each p under its c value: x twice and y once. key('k','x')
        // therefore counts 2 before the deletion. delete-key('k','x') removes the x entries, so
        // after = 0 + 1 = 1, and delete-key('k') with no value clears the whole key, leaving 0 for
        // y.
        Document doc = run(
            "for-each //p { update-key('k', @c); }\n" +
            "for-each key('k', 'x') { set-attribute('hit', 'yes'); }\n" +
            "set-attribute('before', string(count(key('k', 'x'))), /doc);\n" +
            "delete-key('k', 'x');\n" +
            "set-attribute('after', string(count(key('k', 'x')) + count(key('k', 'y'))), /doc);\n" +
            "delete-key('k');\n" +
            "set-attribute('none', string(count(key('k', 'y'))), /doc);\n",
            "<doc><p c='x'/><p c='y'/><p c='x'/></doc>");
        assertEquals("<doc after='1' before='2' none='0'><p c='x' hit='yes'></p><p c='y'></p>" +
                     "<p c='x' hit='yes'></p></doc>", xml(doc));
    }

    @Test
    void groupWrapsSectionsIntoContainers() throws Exception
    {
        // group() builds containers from the g: attributes. A heading opens the container named by
        // g:container, with {$nesting} replaced by its g:nesting, and the h1 after the h2 closes
        // both open containers before opening a section. No g: attribute remains in the expected
        // output.
        Document doc = run(
            "group();",
            "<doc xmlns:g='urn:x-mlmind:namespace:group'>" +
            "<h1 g:container='div class=\"l{$nesting}\"' g:id='a' g:nesting='1'/>" +
            "<p g:nesting='9'>x</p>" +
            "<h2 g:container='div class=\"l{$nesting}\"' g:id='b' g:nesting='2'/>" +
            "<p g:nesting='9'>y</p>" +
            "<h1 g:container='section' g:id='c' g:nesting='1'/>" +
            "<p g:nesting='9'>z</p></doc>");
        assertEquals("<doc><div class='l1'><h1></h1><p>x</p>" +
                     "<div class='l2'><h2></h2><p>y</p></div></div>" +
                     "<section><h1></h1><p>z</p></section></doc>", xml(doc));

        // Two headings at the same nesting close and open sections in turn, and paragraphs without
        // g:nesting are still placed inside the open section.
        doc = run("group();",
            "<doc xmlns:g='urn:x-mlmind:namespace:group'>" +
            "<h1 g:container='section' g:id='a' g:nesting='1'/><p>x</p>" +
            "<h1 g:container='section' g:id='b' g:nesting='1'/><p>y</p></doc>");
        assertEquals("<doc><section><h1></h1><p>x</p></section>" +
                     "<section><h1></h1><p>y</p></section></doc>", xml(doc));
    }

    // -----------------------------------------------------------------------
    // Actions, macros, variables, templates
    // -----------------------------------------------------------------------

    @Test
    void forEachAndIfWithBreakAndContinue() throws Exception
    {
        // Traced: a gets first and seen; b has skip, so continue jumps past seen; c falls to else;
        // stop triggers break before seen, so d is never visited.
        Document doc = run(
            "for-each /doc/* {\n" +
            "    if self::stop { break(); }\n" +
            "    elseif @skip { continue(); }\n" +
            "    elseif self::a { set-attribute('first', 'y'); }\n" +
            "    else { set-attribute('other', 'y'); }\n" +
            "    set-attribute('seen', 'y');\n" +
            "}\n",
            "<doc><a/><b skip='1'/><c/><stop/><d/></doc>");
        assertEquals("<doc><a first='y' seen='y'></a><b skip='1'></b><c other='y' seen='y'></c>" +
                     "<stop></stop><d></d></doc>", xml(doc));
    }

    @Test
    void macrosHaveLocalVariablesAndSeeGlobals() throws Exception
    {
        Document doc = doc("<doc><p>a</p><p>b</p></doc>");
        ScriptExprContext context = new ScriptExprContext(doc);
        // setGlobalVariable gives null for this first assignment of suffix.
        assertNull(context.setGlobalVariable(Name.get("suffix"), new StringVariant("!")));

        // variable() declares v local to each macro call, so set-variable('v') changes that local,
        // and the global v stays unset. last and count are not declared in the macro, so
        // set-variable writes globals, and count goes 0 to 2 over the two calls. $suffix is read
        // from the global set in Java above.
        new ScriptLoader().load(
            "macro tag(name, value) {\n" +
            "    variable('v', concat($value, $suffix));\n" +
            "    set-attribute($name, $v);\n" +
            "    set-variable('v', 'changed');\n" +
            "    set-variable('last', $v);\n" +
            "    set-variable('count', $count + 1);\n" +
            "}\n" +
            "set-variable('count', 0);\n" +
            "for-each //p { tag('t', string(.)); }\n" +
            "set-attribute('n', string($count), /doc);\n" +
            "set-attribute('last', $last, /doc);\n", null).run(context, console);

        assertEquals("<doc last='changed' n='2'><p t='a!'>a</p><p t='b!'>b</p></doc>", xml(doc));
        assertEquals("changed",
                     context.getGlobalVariable(Name.get("last"), doc).convertToString());
        assertNull(context.getGlobalVariable(Name.get("v"), doc));
    }

    @Test
    void templatesExpandExpressionsAndNamespaces() throws Exception
    {
        // namespace h binds the prefix h, and namespace 'urn:d' sets the namespace of unprefixed
        // template names such as box. Inside a template, {...} is evaluated: {.} gives p's text
        // and {{x}} gives a literal {x}. The second p already has box and note as preceding
        // siblings when its template runs, so its n is 2 + 1 = 3.
        Document doc = run(
            "namespace h = 'urn:h';\n" +
            "namespace 'urn:d';\n" +
            "for-each //p {\n" +
            "    set-variable('t', <h:note n='{count(preceding-sibling::*) + 1}'>{.} {{x}}</h:note>);\n" +
            "    insert-after($t);\n" +
            "    wrap-element(<box/>);\n" +
            "}\n",
            "<doc xmlns='urn:d'><p>a</p><p>b</p></doc>");
        assertEquals("<doc><box><p>a</p></box><note n='1'>a {x}</note>" +
                     "<box><p>b</p></box><note n='3'>b {x}</note></doc>", xml(doc));
        Element note = doc.getRootElement().getChildElement(1);
        assertSame(Namespace.get("urn:h"), note.getNamespace());
        assertSame(Namespace.get("urn:d"), doc.getRootElement().getChildElement(0).getNamespace());
    }

    // -----------------------------------------------------------------------
    // Errors
    // -----------------------------------------------------------------------

    @Test
    void syntaxErrorsNameTheLine() throws Exception
    {
        String[][] cases = {
            { "message('a');\n\nset-attribute('a', 1 +);", "3" },
            { "message('a');\nfor-each //p {\n  delete()\n", "4" },
            { "message('a');\n\n\n insert-after(<a>);", "4" },
            { "macro m(a b) { }", "1" },
            { "message('a');\nfor-each //p {\n  foo(1);\n}", "3" },
            { "\nset-attribute('a');", "2" },
            { "namespace p 'urn:p';", "1" },
        };
        for (String[] c : cases) {
            ScriptLoadException e = assertThrows(ScriptLoadException.class,
                                                 () -> new ScriptLoader().load(c[0], null), c[0]);
            assertEquals(Integer.parseInt(c[1]), e.lineNumber, e.getMessage());
            assertTrue(e.getMessage().startsWith(":" + c[1] + ":"), e.getMessage());
        }

        // An include that cannot be read makes the load fail, and scriptURL names the including
        // file rather than the included one.
        File bad = write("bad.xed", "include 'missing.xed';", "UTF-8");
        ScriptLoadException e = assertThrows(ScriptLoadException.class,
                                             () -> new ScriptLoader().load(bad));
        assertEquals(bad.toURI().toURL(), e.scriptURL);
    }

    @Test
    void failingCommandsGiveActionExceptions() throws Exception
    {
        String[] cases = {
            "set-attribute('a', 'b', //p/text())",
            "set-attribute('1a', 'b')",
            "delete-text('(', '', /doc)",
            "variable('x', 1)",
            "message($undefined)",
            "insert-after(<a/>, /doc/@none)",
            "invoke('no.such.Command')",
            "set-doctype('1', '', '')",
        };
        for (String c : cases) {
            Script script = new ScriptLoader().load("\nfor-each /doc {\n  " + c + ";\n}", null);
            ActionException e = assertThrows(ActionException.class,
                                             () -> script.run(doc("<doc><p>t</p></doc>"), console),
                                             c);
            assertEquals(3, e.lineNumber, c);
            assertTrue(e.getMessage().startsWith(":3:"), e.getMessage());
        }
    }
}
