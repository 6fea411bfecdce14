package com.obdelio.xml.rng.validate;

import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

/**
 * Exception that occurs when traversing an XML tree generating SAX
 * ({@link org.xml.sax.ContentHandler}) events.
 */
class SAXTraversalException extends SAXParseException {
    /**
     * The locator's current position, the element index as the line number, is captured in the
     * exception.
     */
    public SAXTraversalException(String message, Locator locator) {
	super(message, locator);
    }
}
