/*
 * Round-trips nodes through the clipboard text format. format writes a node array to an XML
 * string, using the given namespace prefixes, and puts several nodes inside a clipboard envelope
 * element. parse rebuilds detached nodes from that string, with the same interned names. Text-only
 * selections become plain text, which parse rejects by returning null, just as it does for
 * malformed XML.
 */
package com.obdelio.xml.clipboard;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

import org.junit.jupiter.api.Test;

public class ClipboardFormatTest
{
    private static final Namespace NS = Namespace.get("urn:clip-test");

    @Test
    public void formatThenParse() throws Exception
    {
	// The attribute value holds & and double quotes and the text holds angle brackets, so both
	// must be escaped and then unescaped on the way back.
	Element para = new Element(Name.get(NS, "para"));
	para.putAttribute(Name.get("id"), "p1 & \"q\"");
	para.appendChild(new Text("Hello <world> "));
	Element b = new Element(Name.get(NS, "b"));
	b.appendChild(new Text("bold"));
	para.appendChild(b);

	// Five nodes of mixed kinds, including an empty text node, need the envelope.
	Node[] nodes = { 
	    new Text("before"), para, new Comment(" note "),
	    new ProcessingInstruction("target", "data"), new Text("")
	};
	PrefixEntry[] prefixes = { new PrefixEntry("t", NS) };

	// The second argument is how many nodes of the array to write. Prefix t is bound to NS, so
	// para is written as t:para.
	String string = ClipboardFormat.format(nodes, nodes.length, prefixes,
					       false);
	assertTrue(string.startsWith("<?xml "), string);
	assertTrue(string.contains("<t:para"), string);

	Node[] parsed = ClipboardFormat.parse(string);
	assertEquals(5, parsed.length);
	assertEquals("before", ((Text) parsed[0]).getText());

	Element para2 = (Element) parsed[1];
	// Names are interned, so the parsed element's name is the same object as the one built here.
	assertSame(Name.get(NS, "para"), para2.getName());
	// Nodes come back without the envelope as their parent.
	assertNull(para2.getParent());
	assertEquals("p1 & \"q\"", para2.getAttribute(Name.get("id")));
	assertEquals("Hello <world> ", ((Text) para2.getFirstChild()).getText());
	assertEquals("bold", para2.getFirstChildElement().getText());
	assertSame(Name.get(NS, "b"), para2.getFirstChildElement().getName());

	assertEquals(" note ", ((Comment) parsed[2]).getText());
	assertEquals("target", ((ProcessingInstruction) parsed[3]).getTarget());
	assertEquals("data", ((ProcessingInstruction) parsed[3]).getText());
	// The empty text node is kept.
	assertEquals(0, ((Text) parsed[4]).getTextLength());

	// A single element needs no envelope.
	string = ClipboardFormat.format(new Node[] { b }, 1, null, false);
	// Even without an envelope the lone element parses back as one node.
	parsed = ClipboardFormat.parse(string);
	assertEquals(1, parsed.length);
	assertEquals("bold", ((Element) parsed[0]).getText());
    }

    @Test
    public void textOnlyIsNotXML()
    {
	Node[] nodes = { new Text("a"), new Text("<b>") };
	String string = ClipboardFormat.format(nodes, 2, null, false);
	// Text alone is joined as is, with no escaping, so the result is not XML and parse returns
	// null.
	assertEquals("a<b>", string);
	assertNull(ClipboardFormat.parse(string));
	assertNull(ClipboardFormat.parse("<?xml version=\"1.0\"?><unclosed>"));
    }

    @Test
    public void droppedEnvelopeAttribute()
    {
	// readOnly="false" is dropped; only the custom property remains.
	String string = "<?xml version=\"1.0\"?>\n"
	    + "<c:clipboard xmlns:c=\"" + ClipboardFormat.CLIPBOARD_NAMESPACE.uri + "\""
	    + " xmlns:p=\"http://www.obdelio.com/xmleditor/namespace/property\""
	    + " p:readOnly=\"false\" p:custom=\"v\"><a/><b/></c:clipboard>";
	// Property attributes on the envelope become properties of each parsed node. parsed[1] having
	// just one property name shows readOnly was not carried over.
	Node[] parsed = ClipboardFormat.parse(string);
	assertEquals(2, parsed.length);
	Name custom = Name.get(Namespace.get(
	    "http://www.obdelio.com/xmleditor/namespace/property"), "custom");
	assertEquals("v", parsed[0].getProperty(custom));
	assertEquals(1, parsed[1].getPropertyNames().length);
    }
}
