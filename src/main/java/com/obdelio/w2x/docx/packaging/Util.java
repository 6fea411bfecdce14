/*
 * Helpers shared by the packaging classes: parsing an XML stream into a Document with SAX failures
 * reported as IOException, and reading attributes that must be present.
 */
package com.obdelio.w2x.docx.packaging;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

final class Util
{
	private Util()
	{
	}

	public static final Name SYSTEM_ID_PROPERTY = Name.get("SYSTEM_ID");

	// ------------------------------------------------------------------------
	// XML loading
	// ------------------------------------------------------------------------

	public static Document loadDocument(InputStream in, String systemId)
		throws IOException
	{
		DocumentLoader loader = new DocumentLoader();
		loader.setOptions(3);

		InputSource input = new InputSource(in);
		if (systemId != null) {
			// The system id lets the parser resolve relative references and locate errors; it is
			// also stored on the document below so later code can read it back through
			// SYSTEM_ID_PROPERTY.
			input.setSystemId(systemId);
		}

		Document doc;
		try {
			doc = loader.load(input);

		} catch (SAXParseException ex) {
			throw new IOException(DocumentLoader.format(ex));

		} catch (SAXException ex) {
			throw new IOException(ThrowableUtil.reason(ex));
		}

		if (systemId != null) {
			doc.putProperty(SYSTEM_ID_PROPERTY, systemId);
		}

		return doc;
	}

	public static String getRequiredAttribute(Element e, Name attributeName)
		throws ParseException
	{
		String value = e.getAttribute(attributeName);
		// Only an absent attribute fails; an empty value is returned as is.
		if (value == null) {
			throw new ParseException(e, Msg.msg("missingAttribute", 
				attributeName.format(true, e)));
		}
		return value;
	}
}
