/*
 * Tests the restricted path language: the constructor builds a fixture tree of namespaced and
 * plain elements, paths are parsed with the prefix h bound, and the results of select and match
 * are checked. ids reduces selected nodes to local names, or @ plus the value for attributes, so
 * one string comparison checks both content and order. Parsing failures come back as null rather
 * than exceptions, and parsed paths print back through toString.
 */
package com.obdelio.xml.sxpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntries;

import org.junit.jupiter.api.Test;

class PathTest
{
    private static final Namespace H = Namespace.get("urn:test:h");
    private static final PrefixEntries PREFIXES = new PrefixEntries("h", H);

    /**
     * JUnit creates a new instance for each test by default, so each test gets a fresh tree.
     */
    private final Document doc = new Document();
    private final Element r = new Element(Name.get("r"));
    private final Element p1 = new Element(Name.get(H, "p"));
    private final Element b = new Element(Name.get(H, "b"));
    private final Element q = new Element(Name.get("q"));
    private final Element p2 = new Element(Name.get(H, "p"));

    // <r><h:p id="1"><h:b/></h:p><q><h:p id="2"/></q></r>
    PathTest()
    {
        doc.appendChild(r);
        r.appendChild(p1);
        p1.putAttribute(Name.ID, "1");
        p1.appendChild(b);
        r.appendChild(q);
        q.appendChild(p2);
        p2.putAttribute(Name.ID, "2");
    }

    private static XPath xpath(String s)
    {
        XPath xpath = XPath.fromString(s, PREFIXES);
        assertNotNull(xpath, s);
        return xpath;
    }

    private static String ids(XNode[] nodes)
    {
        StringBuilder sb = new StringBuilder();
        for (XNode node : nodes) {
            sb.append(node instanceof Attribute ? "@" + node.data()
                                                : node.name().localPart);
            sb.append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void selectFollowsStepsInDocumentOrder()
    {
        assertEquals("p", ids(xpath("h:p").select(r)));
        assertSame(p2, xpath(".//h:p").select(r)[1]);
        assertEquals("p p", ids(xpath("./q/h:p | .//h:p").select(r)));
        assertEquals("@1 @2", ids(xpath(".//h:p/@id").select(r)));
        // From p2, // starts at the root, so every element is listed in document order.
        assertEquals("r p b q p", ids(xpath("//*").select(p2)));
        // A leading / ignores the context b and starts from the document.
        assertEquals("q", ids(xpath("/r/child::q").select(b)));
        assertEquals("b", ids(xpath("h:*/./h:b").select(r)));
        // An empty result is the shared NO_XNODES array, not a new one.
        assertSame(Path.NO_XNODES, xpath("x").select(r));

        // A field naming an attribute which is absent yields it with a null value when asked.
        assertEquals(0, xpath("@lang").select(p1).length);
        // With the extra flag true, an absent attribute comes back as an Attribute tied to p1 with
        // a null value.
        XNode[] extra = xpath("attribute::lang").select(p1, true);
        assertEquals(1, extra.length);
        assertSame(p1, ((Attribute) extra[0]).element);
        assertNull(((Attribute) extra[0]).value);
    }

    @Test
    void elementMatcherMatchesPathsAsPatterns()
    {
        // A matcher holds several paths and matches an element if any of them, read as a pattern,
        // ends at it. p1 sits under r, not q, and q is no h:b, so both fail.
        ElementMatcher matcher = new ElementMatcher(
            new XPath[] {xpath("q/h:p"), xpath("/r//h:b")});
        assertTrue(matcher.match(p2));
        assertTrue(matcher.match(b));
        assertFalse(matcher.match(p1));
        assertFalse(matcher.match(q));

        assertTrue(xpath("/r").match(r));
        // /q anchors q at the document, but q is a child of r.
        assertFalse(xpath("/q").match(q));
        assertTrue(xpath("r//.").match(p2));
        // * matches even an element with no parent.
        assertTrue(xpath("*").match(new Element(Name.get("detached"))));
        assertTrue(xpath("h:p/@id").match(new Attribute(p2, Name.ID, "2")));
    }

    @Test
    void badPathsGiveNullAndPathsPrintBack()
    {
        // Predicates, steps after an attribute, trailing or bare slashes, an unbound prefix,
        // parent steps, a missing operator and a prefix with no local name all fail to parse.
        String[] bad = {"h:p[1]", "@id/x", "a/", "u:p", "..", "a b", "//", "h:"};
        for (String s : bad) {
            assertNull(XPath.fromString(s, PREFIXES), s);
        }

        // With the third argument true, predicates are dropped, including a bracket inside a
        // quoted literal, leaving plain h:p, which must equal a parsed h:p.
        XPath ignored = XPath.fromString("h:p[@id='1]'][2]", PREFIXES, true);
        assertEquals(xpath("h:p"), ignored);

        Path absolute = xpath("/r").getPaths()[0];
        Path field = xpath(".//h:*/@id").getPaths()[0];
        assertTrue(absolute.isAbsolute());
        assertFalse(absolute.isSelectingAttributes());
        assertFalse(field.isAbsolute());
        assertTrue(field.isSelectingAttributes());

        // Printing with the same prefixes gives back the exact input text, including the union and
        // the root path /.
        String s = ".//h:p|@*|/r//h:*/.|/";
        assertEquals(s, XPath.fromString(s, PREFIXES).toString(PREFIXES));
        assertTrue(xpath("/").match(doc));
    }
}
