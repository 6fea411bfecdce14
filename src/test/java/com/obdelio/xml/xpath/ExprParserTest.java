/*
 * Exercises the XPath parser and evaluator against one small in-memory document. It covers every
 * axis with predicates, core functions and comparisons, variables, id(), unions, document(), match
 * patterns, syntax errors with their positions, parsing of an expression embedded in a longer
 * string, and Java and table-supplied functions. The helpers parse a string with ExprParser,
 * resolving prefixes through PREFIXES, and evaluate it from the document or a given node with a
 * shared ExprContextImpl. That context is rebuilt before each test, so variables set in one test
 * do not carry over. Selected nodes are compared by string-value through Converter.toString, so
 * the first sec reads "abc".
 */
package com.obdelio.xml.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class ExprParserTest
{
    /**
     * sec s1 holds p a, p b, a comment and p c, and the third p carries the only x:k attribute.
     * sec s2 holds p d and a processing instruction. Comments and PIs add nothing to a
     * string-value, so the secs read "abc" and "d".
     */
    private static final String XML =
        "<doc xmlns:x='urn:x'>" +
        "<sec xml:id='s1' n='1'><p>a</p><p>b</p><!--note--><p x:k='v'>c</p></sec>" +
        "<sec xml:id='s2' n='2'><p>d</p><?pi data?></sec>" +
        "</doc>";

    /**
     * x binds the namespace used in XML, while s and m bind java: namespaces whose functions call
     * methods of String and Math. Any other prefix maps to null, which makes a name such as y:p a
     * parse error.
     */
    private static final PrefixToNamespace PREFIXES = prefix -> {
        switch (prefix) {
        case "x":
            return Namespace.get("urn:x");
        case "s":
            return Namespace.get("java:java.lang.String");
        case "m":
            return Namespace.get("java:java.lang.Math");
        default:
            return null;
        }
    };

    private Document doc;
    private ExprContextImpl ctx;

    @BeforeEach
    void load() throws Exception
    {
        doc = load(XML);
        ctx = new ExprContextImpl();
    }

    private static Document load(String xml) throws Exception
    {
        return new DocumentLoader().load(new InputSource(new StringReader(xml)));
    }

    /** The string-values of the nodes selected from the context node. */
    private List<String> select(String xpath, XNode context) throws Exception
    {
        NodeIterator iter = ExprParser.parseNodeSetExpr(xpath, PREFIXES)
            .eval(context, ctx);
        List<String> values = new ArrayList<String>();
        XNode node;
        while ((node = iter.next()) != null) {
            values.add(Converter.toString(node));
        }
        return values;
    }

    private List<String> select(String xpath) throws Exception
    {
        return select(xpath, doc);
    }

    private String string(String xpath, XNode context) throws Exception
    {
        return ExprParser.parseStringExpr(xpath, PREFIXES).eval(context, ctx);
    }

    private String string(String xpath) throws Exception
    {
        return string(xpath, doc);
    }

    private boolean test(String xpath) throws Exception
    {
        return ExprParser.parseBooleanExpr(xpath, PREFIXES).eval(doc, ctx);
    }

    private XNode node(String xpath) throws Exception
    {
        // Returns the first selected node in document order, or null if nothing matches.
        return ExprParser.parseNodeSetExpr(xpath, PREFIXES).eval(doc, ctx).next();
    }

    @Test
    void evaluatesEachAxisWithPredicates() throws Exception
    {
        // b is the second p of the first sec, and c is the p that carries x:k, the third p of that
        // sec.
        XNode b = node("/doc/sec[1]/p[2]");
        XNode c = node("//p[@x:k]");
        assertEquals("b", Converter.toString(b));

        assertEquals(List.of("d"), select("/doc/sec[2]/child::p"));
        assertEquals(List.of("c"), select("/doc/descendant::p[3]"));
        // The first sec plus its three p elements makes 4; the comment is not matched by *.
        assertEquals(4, select("//sec[1]/descendant-or-self::*").size());
        assertEquals(List.of("1"), select("../@n", b));
        assertEquals(List.of("1"), select("ancestor::*[1]/@n", b));
        assertEquals("doc", string("name(ancestor::*[last()])", b));
        // b, sec, doc and the root node make 4.
        assertEquals("4", string("count(ancestor-or-self::node())", b));
        // The node right after b is the comment, whose string-value is "note".
        assertEquals(List.of("note"), select("following-sibling::node()[1]", b));
        assertEquals(List.of("a"), select("preceding-sibling::p", b));
        assertEquals(List.of("c", "d"), select("following::p", b));
        // A reverse axis still returns nodes in document order (a, b). A predicate counts from the
        // nearest node, so preceding::p[1] from c is b.
        assertEquals(List.of("a", "b"), select("preceding::p", c));
        assertEquals(List.of("b"), select("preceding::p[1]", c));
        assertEquals(List.of("b"), select("self::p[. = 'b']", b));
        assertEquals(List.of("v"), select("@x:k", c));
        assertEquals(List.of("1", "2"), select("/doc/sec/@n"));
        assertEquals(List.of("data"), select("//processing-instruction('pi')"));
        assertEquals(List.of("d"), select("//sec[p = 'd']//text()"));
        // (//p) holds 4 nodes, so last() - 1 is 3, selecting c.
        assertEquals(List.of("c"), select("(//p)[position() = last() - 1]"));
        Document big = load("<doc>" + "<p/>".repeat(20000) + "<p>z</p></doc>");
        // 20001 p elements; last() must reach the final one, "z".
        assertEquals(List.of("z"), select("(//p)[last()]", big));
        // b has no namespace nodes here, even though doc declares xmlns:x.
        assertEquals(List.of(), select("namespace::*", b));
    }

    @Test
    void evaluatesFunctionsAndComparisons() throws Exception
    {
        assertEquals("ell-ABc", string("concat(substring('hello', 2, 3), '-', " +
                                       "translate('abc', 'ab', 'AB'))"));
        assertEquals("3", string("string-length(normalize-space('  a  b '))"));
        assertEquals("a b", string("normalize-space('a\tb')"));
        assertEquals("a|b", string("concat(substring-before('a=b', '='), '|', " +
                                   "substring-after('a=b', '='))"));
        // floor(2.5) is 2, ceiling(2.1) is 3, and round(-2.5) rounds toward positive infinity to
        // -2, so the sum is 3.
        assertEquals("3", string("floor(2.5) + ceiling(2.1) + round(-2.5)"));
        assertEquals("1", string("7 mod 3"));
        assertEquals("0.5", string("1 div 2"));
        assertEquals("-Infinity", string("-1 div 0"));
        // XPath 1.0 number syntax has no exponent, so '1e3' converts to NaN.
        assertEquals("NaN", string("number('1e3')"));
        assertEquals("3", string("sum(//sec/@n)"));
        assertEquals("k", string("local-name(//@x:*)"));
        assertEquals("4", string("count(//p)"));
        Locale locale = Locale.getDefault();
        // A German default locale would use a comma as decimal separator. The expected "1,234.50"
        // shows that format-number ignores the default locale. The finally block restores the
        // locale for other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1,234.50", string("format-number(1234.5, '#,##0.00')"));
        } finally {
            Locale.setDefault(locale);
        }

        assertTrue(test("not(0) and true() and boolean('x') and not('')"));
        assertTrue(test("contains('abc', 'bc') and starts-with('abc', 'ab')"));
        // Comparisons with node-sets hold if any node satisfies them. Some p equals 'c' and some
        // other p differs, so both sides are true.
        assertTrue(test("//p = 'c' and //p != 'c'"));
        // The @n values are 1 and 2: one exceeds 1 and none exceeds 2.
        assertTrue(test("//sec/@n > 1 and not(//sec/@n > 2)"));
        // The p values a to d share no value with the @n values 1 and 2.
        assertTrue(test("//p = //p and not(//p = //sec/@n)"));
        // A string compared with a number is converted to a number, so '2' equals 2.0.
        assertTrue(test("'2' = 2.0 and 1 < 2 and 2 <= 2 and 3 >= 2"));
        // Compared with a boolean, the empty //missing becomes false and the non-empty 'x' becomes
        // true.
        assertTrue(test("//missing = false() and true() = 'x'"));
        // Only the first sec has n below 2, and its last p is c.
        assertEquals(List.of("c"), select("//sec[@n < 2]/p[last()]"));
    }

    @Test
    void evaluatesVariablesIdsUnionsInDocumentOrder() throws Exception
    {
        ctx.setGlobalVariable(Name.get("v"), new StringVariant("b"));
        // The node-set is wrapped in a PermanentNodeSetVariant and stored as $secs. Two later
        // selects read $secs in separate evaluations.
        ctx.setGlobalVariable(Name.get("secs"),
            new PermanentNodeSetVariant(
                ExprParser.parseNodeSetExpr("//sec", PREFIXES).eval(doc, ctx)));

        assertEquals(List.of("b"), select("//p[. = $v]"));
        assertEquals(List.of("d"), select("$secs[2]/p"));
        assertEquals(List.of("abc", "d"), select("$secs"));

        assertEquals(List.of("d"), select("id('s2')/p"));
        // The string is split on whitespace, and the result is in document order, s1 before s2.
        assertEquals(List.of("abc", "d"), select("id('s2 s1')"));
        // With a node-set argument, each node's string-value is taken as an id.
        assertEquals(List.of("abc", "d"), select("id(//sec/@xml:id)"));

        // Union in document order, without duplicates.
        List<String> names = new ArrayList<String>();
        NodeIterator iter = ExprParser.parseNodeSetExpr(
            "//p[. = 'd'] | //sec | //p | /doc/sec[1]", PREFIXES).eval(doc, ctx);
        XNode node;
        while ((node = iter.next()) != null) {
            names.add(node.name().localPart);
        }
        // The union holds 2 sec and 4 p elements, in document order. The first sec and p d, each
        // selected twice, appear only once.
        assertEquals(List.of("sec", "p", "p", "p", "sec", "p"), names);

        // document(): loaded through the context's document manager.
        Document other = load("<r><q xml:id='q1'>Q</q></r>");
        // The lambda returns other for any URL, so document() reads no file. The fragment #q1 then
        // picks the element with that xml:id.
        ExprContextImpl ctx2 = new ExprContextImpl(url -> other);
        assertEquals("Q", ExprParser.parseStringExpr(
            "document('file:/tmp/other.xml')//q", PREFIXES).eval(doc, ctx2));
        assertEquals("q", ExprParser.parseStringExpr(
            "name(document('file:/tmp/other.xml#q1'))", PREFIXES).eval(doc, ctx2));
    }

    @Test
    void matchesPatterns() throws Exception
    {
        XNode a = node("//p[1]");
        XNode b = node("//p[2]");
        XNode c = node("//p[3]");
        XNode d = node("//p[. = 'd']");
        XNode k = node("//@x:k");

        PathPattern pattern = ExprParser.parsePattern("sec/p[2] | @x:k", PREFIXES);
        // The | splits the pattern into 2 alternatives, and a node matches if either one does.
        assertEquals(2, pattern.getAlternatives().length);
        assertTrue(pattern.matches(b, ctx));
        assertTrue(pattern.matches(k, ctx));
        assertFalse(pattern.matches(a, ctx));

        assertTrue(matches("/", doc));
        // node() does not match the root node or, as the next line shows, an attribute.
        assertFalse(matches("node()", doc));
        assertFalse(matches("node()", k));
        assertTrue(matches("/doc//sec[@n = '2']//p", d));
        // The pattern needs sec to be the root element, but the root element is doc.
        assertFalse(matches("/sec/p", d));
        assertTrue(matches("id('s1')/p", a));
        assertFalse(matches("id('s2')/p", a));
        // p[last()] matches the last p among its siblings. That is c in s1 and the single p d in
        // s2, but not b.
        assertTrue(matches("p[last()]", c));
        assertTrue(matches("p[last()]", d));
        assertFalse(matches("p[last()]", b));
        assertTrue(matches("comment()", node("//comment()")));
        assertTrue(matches("processing-instruction('pi')",
                           node("//processing-instruction()")));
    }

    private boolean matches(String pattern, XNode node) throws Exception
    {
        return ExprParser.parsePattern(pattern, PREFIXES).matches(node, ctx);
    }

    @Test
    void reportsSyntaxErrorsWithTheirPositionAndEvaluationErrors() throws Exception
    {
        // Positions count characters from 1. The ")" sits at the fifth character, "//p[" ends
        // before character 5, and "#" is the twelfth character.
        ParseException e = assertThrows(UnexpectedTokenException.class,
            () -> ExprParser.parseVariantExpr("1 + )", PREFIXES));
        assertTrue(e.getMessage().contains("at character 5"), e.getMessage());

        e = assertThrows(UnexpectedTokenException.class,
            () -> ExprParser.parseNodeSetExpr("//p[", PREFIXES));
        assertTrue(e.getMessage().contains("at character 5"), e.getMessage());

        e = assertThrows(IllegalCharacterException.class,
            () -> ExprParser.parseVariantExpr("count(//p) # 2", PREFIXES));
        assertTrue(e.getMessage().contains("at character 12"), e.getMessage());

        // An unknown function, a string passed where count needs a node-set, an unbound prefix and
        // a pattern using the ancestor axis are all rejected while parsing.
        assertThrows(ParseException.class,
            () -> ExprParser.parseVariantExpr("nosuch(1)", PREFIXES));
        assertThrows(ParseException.class,
            () -> ExprParser.parseVariantExpr("count('a')", PREFIXES));
        assertThrows(ParseException.class,
            () -> ExprParser.parseVariantExpr("//y:p", PREFIXES));
        assertThrows(ParseException.class,
            () -> ExprParser.parsePattern("ancestor::p", PREFIXES));

        // An undefined variable parses and fails only when evaluated, with its name in the
        // message. That holds under OutermostExprContext too.
        VariantExpr expr = ExprParser.parseVariantExpr("$undefined + 1", PREFIXES);
        EvalException ee = assertThrows(EvalException.class,
                                        () -> expr.eval(doc, ctx));
        assertTrue(ee.getMessage().contains("undefined"), ee.getMessage());
        assertThrows(EvalException.class,
                     () -> expr.eval(doc, new OutermostExprContext()));
    }

    @Test
    void stopsAtTheEndOfAnEmbeddedExpression() throws Exception
    {
        // As xed scripts embed expressions: the parser tells where the
        // expression ends, then the expression is parsed again up to there.
        String script = "for-each //p[1] (: all :) { x; }";
        int first = script.indexOf("//");
        // Parses only the part of script from "//" to its end. Parsing fails at "{", and
        // getSourceFirst then gives that position. The "(: all :)" comment has already been passed
        // over by then.
        ExprParser parser = new ExprParser(script, first,
                                           script.length() - first, PREFIXES);
        assertThrows(IllegalCharacterException.class, parser::parseVariantExpr);
        int last = parser.getSourceFirst();
        assertEquals(script.indexOf('{'), last);

        // Parsing again up to that position yields //p[1], the first p under each parent, which is
        // a and d.
        VariantExpr expr = new ExprParser(script, first, last - first, PREFIXES)
            .parseVariantExpr();
        NodeIterator iter = expr.eval(doc, ctx).convertToNodeSet();
        assertEquals("a", Converter.toString(iter.next()));
        assertEquals("d", Converter.toString(iter.next()));

        String args = "'a' , concat('b', 'c')) ;";
        parser = new ExprParser(args, 0, args.length(), PREFIXES);
        assertThrows(UnexpectedTokenException.class, parser::parseVariantExpr);
        // After an unexpected token, getSourceFirst gives the position just past it, here the
        // comma.
        assertEquals(args.indexOf(',') + 1, parser.getSourceFirst());
    }

    @Test
    void callsJavaAndSimpleFunctions() throws Exception
    {
        assertEquals("ABC", string("s:to-upper-case('abc')"));
        assertEquals("2", string("m:abs(-2)"));
        // The XPath number 1 reaches String.valueOf as a double, hence "1.0".
        assertEquals("1.0", string("s:value-of(1)"));
        assertTrue(test("function-available('s:concat') and " +
                        "function-available('count') and " +
                        "not(function-available('s:no-such-method'))"));

        // The method is looked up with METHOD_PARAMETER_TYPES, so Twice.twice must declare exactly
        // those parameter types.
        SimpleFunction twice = new SimpleFunctionImpl(new Twice(),
            Twice.class.getMethod("twice", SimpleFunction.METHOD_PARAMETER_TYPES));
        // 17 is the full length of the expression string.
        ExprParser parser = new ExprParser("twice(count(//p))", 0, 17, PREFIXES);
        // The table returns the function only for the name twice and null for any other name.
        parser.setSimpleFunctionTable(name -> name.equals("twice") ? twice : null);
        // count(//p) is 4, and twice doubles it to 8.
        assertEquals("8", parser.parseStringExpr().eval(doc, ctx));
    }

    /**
     * Public so that SimpleFunctionImpl can call its method through reflection.
     */
    public static final class Twice
    {
        public Variant twice(VariantExpr[] args, XNode node, ExprContext env)
            throws EvalException
        {
            // The argument is an unevaluated expression. It is evaluated here against the caller's
            // node and context, converted to a number and doubled.
            return new NumberVariant(2 * args[0].eval(node, env).convertToNumber());
        }
    }
}
