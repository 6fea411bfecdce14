/*
 * Checks editing on Text nodes and the events the edits fire, attribute and property change
 * events, and how processing instructions parse and format pseudo-attributes. Recorder writes each
 * event as a string as it arrives, so each test compares one ordered list of strings. The listener
 * is added to the Document, so a node detached from it, such as a copy, reports nothing.
 */
package com.obdelio.xml.doc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.xml.name.Name;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TextNodeTest
{
    // Events are reused by the document, so each is recorded as a string when it is received.
    private static final class Recorder extends DocumentListenerBase
    {
        /**
         * One string per event, in the order the events fire.
         */
        final List<String> events = new ArrayList<>();

        public void textChanged(TextEvent e, int index) {
            // Fields are type, offset, old text, new text, and whether the text source is the
            // event source; "true" is expected for each of these events.
            events.add(e.getType() + " " + e.getOffset() + " " + e.getOldText() + " " +
                       e.getNewText() + " " + (e.getTextSource() == e.getSource()));
        }

        public void attributeChanged(AttributeEvent e, int index) {
            events.add(e.getType() + " " + e.getElementSource().getName() + " " +
                       e.getName() + " " + e.getOldValue() + " " + e.getNewValue());
        }

        public void eventHappened(DocumentEvent e, int index) {
            PropertyEvent p = (PropertyEvent) e;
            events.add(e.getType() + " " + p.getName().localPart + " " + p.getOldValue() +
                       " " + p.getNewValue());
        }
    }

    @Test
    void textEditsChangeTheTextAndFireTextEvents()
    {
        Document doc = new Document();
        Element root = new Element(Name.get("r"));
        doc.appendChild(root);
        Text text = new Text("Hello");
        root.appendChild(text);

        Recorder recorder = new Recorder();
        doc.addDocumentListener(recorder, false);

        // Worked trace: "Hello" plus " world" is "Hello world" (11 chars); replacing 0..5 gives
        // "Goodbye world" (13); deleting 6 chars at 7 removes " world" and leaves "Goodbye".
        text.appendText(" world");
        text.replaceText(0, 5, "Goodbye");
        text.deleteText(7, 6);
        assertEquals("Goodbye", text.getText());
        assertEquals(7, text.getTextLength());
        assertEquals('G', text.getTextChar(0));
        assertArrayEquals("Goodbye".toCharArray(), text.getTextChars());
        assertEquals("Goodbye", root.getText());
        // Setting the element's text fires TEXT_REPLACED on its existing child Text, from
        // "Goodbye" to "x", as the last event below shows.
        root.setText("x");
        assertEquals("x", text.data());

        // Insertions report a null old text and deletions a null new text.
        assertEquals(List.of("TEXT_INSERTED 5 null  world true",
                             "TEXT_REPLACED 0 Hello Goodbye true",
                             "TEXT_DELETED 7  world null true",
                             "TEXT_REPLACED 0 Goodbye x true"),
                     recorder.events);

        // A bad range changes nothing; a detached node fires nothing.
        assertThrows(IndexOutOfBoundsException.class, () -> text.deleteText(1, 5));
        // Deleting 5 chars from offset 1 of the 1-char "x" is out of range; it throws and leaves
        // the text unchanged.
        assertEquals("x", text.getText());
        recorder.events.clear();
        // The copy is not attached to the document, so appending to it fires no event and leaves
        // the original as "x".
        Text copy = (Text) text.copy();
        copy.appendText("y");
        assertEquals("xy", copy.getText());
        assertEquals("x", text.getText());
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    void attributeAndPropertyChangesReachTheListeners()
    {
        Document doc = new Document();
        Element root = new Element(Name.get("r"));
        doc.appendChild(root);
        Recorder recorder = new Recorder();
        doc.addDocumentListener(recorder, true);

        // The first put adds the attribute (old null), the second changes it, and the removal
        // reports a null new value; each event names the element r.
        root.putAttribute(Name.ID, "a");
        root.putAttribute(Name.ID, "b");
        root.removeAttribute(Name.ID);
        // Setting and removing a property both arrive as PROPERTY_CHANGED, with a null old or new
        // value respectively.
        root.putProperty(Constants.CONFIGURATION_NAME_PROPERTY, "c");
        root.removeProperty(Constants.CONFIGURATION_NAME_PROPERTY);

        assertEquals(List.of("ATTRIBUTE_ADDED r id null a",
                             "ATTRIBUTE_CHANGED r id a b",
                             "ATTRIBUTE_REMOVED r id b null",
                             "PROPERTY_CHANGED configurationName null c",
                             "PROPERTY_CHANGED configurationName c null"),
                     recorder.events);
    }

    @Test
    void pseudoAttributesAreParsedAndFormatted()
    {
        // Parsing yields a flat name, value, name, value array. Either quote kind and whitespace
        // around "=" are accepted, and entity references such as &amp; are kept as written.
        assertArrayEquals(new String[] {"href", "a.css", "title", "x \"y\"", "n", "&amp;"},
            ProcessingInstruction.parsePseudoAttributes(
                " href=\"a.css\"\ttitle = 'x \"y\"' n=\"&amp;\" "));
        // Whitespace only gives an empty array, not null.
        assertEquals(0, ProcessingInstruction.parsePseudoAttributes("  ").length);

        // Null is returned for pairs with no space between them, an unquoted value, an unclosed
        // quote, a missing name and a name without a value.
        assertNull(ProcessingInstruction.parsePseudoAttributes("a=\"1\"b=\"2\""));
        assertNull(ProcessingInstruction.parsePseudoAttributes("a=1"));
        assertNull(ProcessingInstruction.parsePseudoAttributes("a=\"1"));
        assertNull(ProcessingInstruction.parsePseudoAttributes("=\"1\""));
        assertNull(ProcessingInstruction.parsePseudoAttributes("a"));

        String[] pairs = {"{urn:x}a", "1", "b", "say \"hi\"", "c", "it's \"x\""};
        // Each value gets double quotes unless it contains a double quote; then single quotes are
        // used, unless it also has an apostrophe, in which case it gets double quotes with &quot;.
        String s = ProcessingInstruction.formatPseudoAttributes(pairs);
        assertEquals("{urn:x}a=\"1\" b='say \"hi\"' c=\"it's &quot;x&quot;\"", s);
        // The round trip does not decode &quot;, so parsed[5] differs from the original value.
        String[] parsed = ProcessingInstruction.parsePseudoAttributes(s);
        assertEquals("say \"hi\"", parsed[3]);
        assertEquals("it's &quot;x&quot;", parsed[5]);
    }
}
