/*
 * Tests check how qualified names are parsed against prefix entries and formatted back either with
 * prefixes or in the {uri}local form, which fromString reads. They also check that names and
 * namespaces stay interned through Java serialization. Nearly every check uses assertSame, so it
 * relies on Name.get and Namespace.get returning one shared instance per value.
 */
package com.obdelio.xml.name;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class NameTest
{
    private static final Namespace NS = Namespace.get("urn:test:name");

    @Test
    void parseResolvesPrefixesAndTheDefaultNamespace()
    {
        // The empty prefix makes XHTML the default namespace.
        PrefixPreferences prefs = new PrefixPreferences(
            new PrefixEntry[] {new PrefixEntry("t", NS),
                               new PrefixEntry("", Namespace.XHTML)}, true);

        assertSame(Name.get(NS, "a"), Name.parse("t:a", true, prefs));
        // Unprefixed: default namespace for elements, no namespace for attributes.
        assertSame(Name.get(Namespace.XHTML, "p"), Name.parse("p", false, prefs));
        assertSame(Name.get("p"), Name.parse("p", true, prefs));
        // The xml prefix resolves even with no preferences at all.
        assertSame(Name.XML_LANG, Name.parse("xml:lang", true, null));

        // Each of these returns null: an unknown prefix, a name starting with a digit, an empty
        // local part and a name with two colons.
        assertNull(Name.parse("u:a", true, prefs));
        assertNull(Name.parse("1a", true, prefs));
        assertNull(Name.parse("t:", true, prefs));
        assertNull(Name.parse("t:a:b", true, prefs));
    }

    @Test
    void formatUsesPrefixesThenFallsBackToClarkForm()
    {
        PrefixPreferences prefs = new PrefixPreferences(
            new PrefixEntry[] {new PrefixEntry("", NS)}, true);
        Name name = Name.get(NS, "a");

        // The default namespace is never used for attribute-like names.
        assertEquals("a", name.format(false, prefs));
        // When the default namespace may not be used, NS is written with the prefix ns instead.
        assertEquals("ns:a", name.format(true, prefs));
        assertEquals("xml:space", Name.XML_SPACE.format(true, null));
        assertEquals("id", Name.ID.format(false, null));

        // No prefix is known for urn:other, so format falls back to the {uri}local form, and
        // fromString reads it back as the same interned Name.
        String s = Name.get("urn:other", "b").format(false, prefs);
        assertEquals("{urn:other}b", s);
        assertSame(Name.get("urn:other", "b"), Name.fromString(s));
        assertSame(Name.LANG, Name.fromString("lang"));
        // An unclosed brace and a local part containing a space are both rejected with null.
        assertNull(Name.fromString("{urn:other"));
        assertNull(Name.fromString("{urn:other}a b"));
    }

    @Test
    void namesStayInternedThroughSerialization() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The Name and its Namespace are written together in one stream.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new Object[] {Name.get(NS, "x"), NS});
        }
        try (ObjectInputStream in = new ObjectInputStream(
                 new ByteArrayInputStream(bytes.toByteArray()))) {
            Object[] read = (Object[]) in.readObject();
            // Reading them back yields the very instances Name.get and NS already hold, so
            // deserialization resolves to interned objects.
            assertSame(Name.get(NS, "x"), read[0]);
            assertSame(NS, read[1]);
        }
    }
}
