package com.obdelio.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Static helpers for XML and HTML processing.
 */
public final class XMLUtil
{
    private XMLUtil()
    {
    }

    /**
     * The local names of the HTML elements which are always empty and have no end tag in HTML
     * (the "void" elements), in lower case.
     */
    public static final Set<String> HTML_NO_END_TAG =
        Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "area", "base", "basefont", "br", "col", "embed", "frame", "hr", "img",
            "input", "isindex", "keygen", "link", "meta", "param", "source", "track",
            "wbr")));

    /**
     * Returns a new namespace-aware, non-validating, SAX parser.
     */
    public static SAXParser newSAXParser()
        throws ParserConfigurationException, SAXException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Handlers then receive namespace URIs and local names. SAXParserFactory is not
        // namespace-aware by default.
        factory.setNamespaceAware(true);
        // DTD validation is off, so documents without a DTD parse without validity errors.
        factory.setValidating(false);
        return factory.newSAXParser();
    }
}
