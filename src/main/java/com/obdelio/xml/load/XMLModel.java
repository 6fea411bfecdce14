package com.obdelio.xml.load;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * A schema associated with a document by an
 * <code>&lt;?xml-model?&gt;</code> processing instruction (W3C
 * "Associating Schemas with XML documents").
 */
public final class XMLModel
{
    /**
     * Thrown when an <code>&lt;?xml-model?&gt;</code> processing instruction
     * cannot be parsed.
     */
    public static final class ParseException extends Exception
    {
	public ParseException(String message)
	{
	    super(message);
	}
    }

    /** The <code>href</code> pseudo-attribute, as written. */
    public final String href;

    /** The <code>type</code> pseudo-attribute or <code>null</code>. */
    public final String type;

    /** The <code>charset</code> pseudo-attribute or <code>null</code>. */
    public final String charset;

    /** The <code>group</code> pseudo-attribute or <code>null</code>. */
    public final String group;

    /**
     * The <code>schematypens</code> pseudo-attribute or <code>null</code>.
     */
    public final Namespace schematypens;

    /** {@link #href} resolved against the URL of the document. */
    public final URL url;

    /**
     * Instances are only created by parse, which guarantees that href is non-null.
     */
    private XMLModel(String href, String type, String charset, String group,
		     Namespace schematypens, URL url)
    {
	this.href = href;
	this.type = type;
	this.charset = charset;
	this.group = group;
	this.schematypens = schematypens;
	this.url = url;
    }

    // -----------------------------------------------------------------------

    /**
     * Parses the <code>&lt;?xml-model?&gt;</code> processing instructions
     * found in the prolog of a document.
     *
     * @return the models in document order, possibly an empty array
     * @throws ParseException if one of the processing instructions is
     * invalid
     */
    public static XMLModel[] parse(Document doc)
	throws ParseException
    {
	ArrayList<XMLModel> list = new ArrayList<XMLModel>();
	URL base = doc.getSourceURL();

	// Models are returned in the order their instructions appear, before the first element.
	for (Node node = doc.getFirstChild(); node != null; 
	     node = node.getNextSibling()) {
	    Node.Type nodeType = node.getType();
	    if (nodeType == Node.Type.ELEMENT) {
		// Only the prolog may associate schemas.
		break;
	    }

	    if (nodeType == Node.Type.PROCESSING_INSTRUCTION) {
		ProcessingInstruction pi = (ProcessingInstruction) node;
		if ("xml-model".equals(pi.getTarget())) {
		    // One invalid instruction makes the whole call fail; no partial list is returned.
		    list.add(parse(pi.getText(), base));
		}
	    }
	}

	return list.toArray(new XMLModel[list.size()]);
    }

    private static XMLModel parse(String data, URL base)
	throws ParseException
    {
	// Names and values alternate. For href="a.rng" type="t" the array is {"href", "a.rng", "type",
	// "t"}.
	String[] pairs = ProcessingInstruction.parsePseudoAttributes(data);
	if (pairs == null) {
	    throw new ParseException("invalid xml-model pseudo-attributes: " + 
				     data);
	}

	String href = null;
	String type = null;
	String charset = null;
	String group = null;
	Namespace schematypens = null;

	// Unknown pseudo-attributes are ignored, and a repeated name keeps its last value.
	for (int i = 0; i < pairs.length; i += 2) {
	    String name = pairs[i];
	    String value = pairs[i + 1];

	    if ("href".equals(name)) {
		href = value;
	    } else if ("type".equals(name)) {
		type = value;
	    } else if ("charset".equals(name)) {
		charset = value;
	    } else if ("group".equals(name)) {
		group = value;
	    } else if ("schematypens".equals(name)) {
		schematypens = Namespace.get(value);
	    }
	}

	if (href == null) {
	    throw new ParseException("missing href pseudo-attribute in " +
				     "xml-model: " + data);
	}

	URL url;
	try {
	    // Resolved through the XML catalogs against the document URL, which is null when the
	    // document has none.
	    url = XMLCatalogs.resolveURI(href, base);
	} catch (MalformedURLException e) {
	    throw new ParseException("invalid xml-model href: " + href);
	}

	return new XMLModel(href, type, charset, group, schematypens, url);
    }
}
