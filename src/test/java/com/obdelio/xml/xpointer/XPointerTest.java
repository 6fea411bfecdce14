/*
 * Checks that XIncludeScheme.computeXPointer writes pointers that XPointer.parse and the element()
 * and xpointer() scheme parts resolve back to the same start and end nodes. It also checks that
 * parsing applies xmlns() bindings, skips unknown schemes, unescapes ^ sequences and rejects
 * malformed pointers. find tries the parsed parts from left to right and returns the first
 * non-empty result, so a later part matters only when earlier ones select nothing.
 */
package com.obdelio.xml.xpointer;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.XInclusionContextImpl;
import com.obdelio.xml.xinclude.XIncludeScheme;
import com.obdelio.xml.xpath.ExprContextImpl;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

public class XPointerTest
{
    private static Document parse(String xml) throws Exception
    {
        InputSource input = new InputSource(new StringReader(xml));
        input.setSystemId("file:/tmp/doc.xml");
        return new DocumentLoader().load(input);
    }

    /**
     * Returns null when no part selects anything. The cast assumes every part returned by parse is
     * either an ElementXPointer or an XPointerXPointer.
     */
    private static Node[] find(String pointer, Document doc) throws Exception
    {
        SimpleXPointer[] parts = XPointer.parse(pointer);
        for (SimpleXPointer part : parts) {
            Node[] nodes;
            if (part instanceof ElementXPointer) {
                final XInclusionContextImpl ids = 
                    new XInclusionContextImpl(false, doc);
                // The anonymous Context passes id lookups on to the XInclusionContextImpl built
                // for this document.
                nodes = ((ElementXPointer) part).findNodes(doc, 
                    new ElementXPointer.Context() {
                        public Element findElementById(Document d, String id) {
                            return ids.findElementById(d, id);
                        }
                    });
            } else {
                nodes = ((XPointerXPointer) part).findNodes(doc, 
                                                    new ExprContextImpl());
            }
            if (nodes != null && nodes.length > 0) {
                return nodes;
            }
        }
        return null;
    }

    @Test
    public void findsWhatComputeXPointerWrites() throws Exception
    {
        Document doc = parse(
            "<doc><sec xml:id='s1'><p>a</p>text<!--c--><p>b</p><p>c</p></sec>" +
            "<sec><p>d</p><p>e</p><?pi x?></sec></doc>");
        Element root = doc.getRootElement();
        Element s1 = root.getChildElement(0);
        Element s2 = root.getChildElement(1);

        // start, end, expected pointer.
        Object[] cases = {
            root, root, "element(/1)",
            s1, s1, "s1",
            s1.getChildElement(1), s1.getChildElement(1), "element(s1/2)",
            s2.getChildElement(0), s2.getChildElement(0), "element(/1/2/1)",
            s1.getChild(1), s1.getChild(1), "xpointer(id('s1')/text()[1])",
            s1.getChild(2), s1.getChild(2), 
            "xpointer(id('s1')/comment()[1])",
            s2.getChild(2), s2.getChild(2), 
            "xpointer(/*/*[2]/processing-instruction()[1])",
            s1.getChild(3), s1.getChild(4), 
            "xpointer(id('s1')/*[position() >= 2 and position() <= last()])",
            s1.getChild(0), s1.getChild(2), 
            "xpointer(id('s1')/node()[position() >= 1 and position() <= 3])",
            s2.getChild(0), s2.getChild(2), "xpointer(/*/*[2]/node())",
        };
        for (int i = 0; i < cases.length; i += 3) {
            Node start = (Node) cases[i];
            Node end = (Node) cases[i + 1];
            String pointer = XIncludeScheme.computeXPointer(start, end);
            assertEquals(cases[i + 2], pointer);

            Node[] nodes = find(pointer, doc);
            assertSame(start, nodes[0], pointer);
            assertSame(end, nodes[nodes.length - 1], pointer);
            // A single node must resolve to exactly one node, and a range to more than one.
            assertEquals(start == end, nodes.length == 1, pointer);
        }
    }

    @Test
    public void parsesSchemesBindingsAndEscapes() throws Exception
    {
        Document doc = parse(
            "<doc xmlns:n='urn:n'><n:p>x(y)^</n:p><p>z</p></doc>");
        Element root = doc.getRootElement();

        // Prefixes come from the xmlns() parts before the xpointer() part;
        // unknown schemes and parts selecting nothing are skipped.
        assertSame(root.getChildElement(0), find(
            "foo(bar) xmlns(m=urn:n)xpointer(//m:p[.='x^(y^)^^'])", doc)[0]);
        // xpointer(//q) selects nothing, so element(/1/2) supplies the second child element.
        assertSame(root.getChildElement(1), find(
            "xpointer(//q) element(/1/2)", doc)[0]);
        // The binding of m does not reach unprefixed names, so //p finds only the p holding z and
        // the pointer selects nothing.
        assertNull(find("xmlns(m=urn:n) xpointer(//p[.='x^(y^)^^'])", doc));

        String[] invalid = {
            "", "a b", "xpointer(//p", "xpointer(a^b)", "element()", 
            "element(/1/x)", "element(/0)", "1bad(x)", "xmlns(:=u)", "foo(x)",
            "xpointer(p)x",
        };
        for (String pointer : invalid) {
            assertThrows(XPointerException.class, () -> XPointer.parse(pointer),
                         pointer);
        }
        // Parse errors in the XPath expression show when it is evaluated.
        SimpleXPointer[] parts = XPointer.parse("xpointer(//p[)");
        assertThrows(XPointerException.class, 
            () -> ((XPointerXPointer) parts[0]).findNodes(doc, 
                                                          new ExprContextImpl()));
    }
}
