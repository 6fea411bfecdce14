// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: the XML reader creator of a schema that is read again (see SchemaReaderBase). The first reader
// it gives records the content events it passes on; after replayNext(), the next reader replays
// them, with their locations. Every other reader comes from the given creator.
package com.thaiopensource.relaxng.impl;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.LocatorImpl;
import org.xml.sax.helpers.XMLFilterImpl;

final class SAXRecorder
    implements com.thaiopensource.xml.sax.XMLReaderCreator,
               org.kohsuke.rngom.xml.sax.XMLReaderCreator
{
    private interface Event
    {
        void send(ContentHandler handler) throws SAXException;
    }

    private final com.thaiopensource.xml.sax.XMLReaderCreator creator;
    private ArrayList<Event> events;
    private ArrayList<LocatorImpl> locations;
    private boolean replayNext;

    SAXRecorder(com.thaiopensource.xml.sax.XMLReaderCreator creator)
    {
        this.creator = creator;
    }

    void replayNext()
    {
        replayNext = (events != null);
    }

    public XMLReader createXMLReader()
        throws SAXException
    {
        if (replayNext) {
            replayNext = false;
            return new Player();
        }

        XMLReader reader = creator.createXMLReader();
        if (events == null) {
            events = new ArrayList<Event>();
            locations = new ArrayList<LocatorImpl>();
            Recorder recorder = new Recorder();
            recorder.setParent(reader);
            return recorder;
        }
        return reader;
    }

    // -----------------------------------------------------------------------

    private final class Recorder extends XMLFilterImpl
    {
        private Locator locator;

        private void record(Event event)
        {
            events.add(event);
            locations.add((locator == null) ? null : new LocatorImpl(locator));
        }

        public void setDocumentLocator(Locator locator)
        {
            this.locator = locator;
            super.setDocumentLocator(locator);
        }

        public void startDocument()
            throws SAXException
        {
            record(h -> h.startDocument());
            super.startDocument();
        }

        public void endDocument()
            throws SAXException
        {
            record(h -> h.endDocument());
            super.endDocument();
        }

        public void startPrefixMapping(String prefix, String uri)
            throws SAXException
        {
            record(h -> h.startPrefixMapping(prefix, uri));
            super.startPrefixMapping(prefix, uri);
        }

        public void endPrefixMapping(String prefix)
            throws SAXException
        {
            record(h -> h.endPrefixMapping(prefix));
            super.endPrefixMapping(prefix);
        }

        public void startElement(String uri, String localName, String qName,
            Attributes atts)
            throws SAXException
        {
            AttributesImpl copy = new AttributesImpl(atts);
            record(h -> h.startElement(uri, localName, qName, copy));
            super.startElement(uri, localName, qName, atts);
        }

        public void endElement(String uri, String localName, String qName)
            throws SAXException
        {
            record(h -> h.endElement(uri, localName, qName));
            super.endElement(uri, localName, qName);
        }

        public void characters(char[] ch, int start, int length)
            throws SAXException
        {
            String s = new String(ch, start, length);
            record(h -> h.characters(s.toCharArray(), 0, s.length()));
            super.characters(ch, start, length);
        }

        public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException
        {
            String s = new String(ch, start, length);
            record(h -> h.ignorableWhitespace(s.toCharArray(), 0, s.length()));
            super.ignorableWhitespace(ch, start, length);
        }

        public void processingInstruction(String target, String data)
            throws SAXException
        {
            record(h -> h.processingInstruction(target, data));
            super.processingInstruction(target, data);
        }
    }

    // -----------------------------------------------------------------------

    private final class Player extends XMLFilterImpl
    {
        /**
         * Input is ignored: the recorded events are replayed to the content handler. XMLFilterImpl
         * instead hands the parse to its parent, and throws NullPointerException when, as here, it
         * has none.
         */
        public void parse(InputSource input)
            throws SAXException
        {
            LocatorImpl locator = new LocatorImpl();
            getContentHandler().setDocumentLocator(locator);

            int count = events.size();
            for (int i = 0; i < count; ++i) {
                LocatorImpl location = locations.get(i);
                if (location != null) {
                    locator.setSystemId(location.getSystemId());
                    locator.setPublicId(location.getPublicId());
                    locator.setLineNumber(location.getLineNumber());
                    locator.setColumnNumber(location.getColumnNumber());
                }
                // The handler is asked for each event, because a handler may put another one in its
                // place.
                events.get(i).send(getContentHandler());
            }
        }

        /**
         * The system id is ignored as well, so this gives the same replay as parse(InputSource).
         */
        public void parse(String systemId)
            throws SAXException
        {
            parse((InputSource) null);
        }

        /**
         * Features and properties are ignored: setting one does nothing, and reading one gives
         * false or null. XMLFilterImpl with no parent throws SAXNotRecognizedException for each of
         * these calls instead.
         */
        public void setFeature(String name, boolean value)
        {
        }

        public boolean getFeature(String name)
        {
            return false;
        }

        public void setProperty(String name, Object value)
        {
        }

        public Object getProperty(String name)
        {
            return null;
        }
    }
}
