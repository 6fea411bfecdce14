/*
 * Reads a package relationships document into Related records keyed by Id, and renders records
 * back as relationship markup. loadFrom checks the root and visits only the Relationship child
 * elements. For each one it rewrites the target (external ones into a normalized ASCII URI,
 * internal ones resolved against the base URI) and fills the caller's map. compareTo orders
 * records by Id, so they can be sorted before the static toString.
 */
package com.obdelio.w2x.docx.packaging;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.net.URI;
import java.util.Map;

public final
class Related
	implements Comparable<Related>
{
	public final String id;
	public final String type;
	public final boolean external;
	public final String target;

	public Related(String id, String type, boolean external, 
		String target)
	{
		this.id = id;
		this.type = type;
		this.external = external;
		this.target = target;
	}

	public static final Related[] EMPTY_LIST = new Related[0];

	public static void loadFrom(Document doc, String baseUri, URI basePath, 
		Map<String, Related> map)
		throws ParseException
	{
		Element root = doc.getRootElement();
		// Any other root fails the whole load before a single relationship is read.
		if (root.getName() != RELATIONSHIPS_ELEM) {
			throw new ParseException(root, Msg.msg("unknownElement",
				root.getName().format(false, root)));
		}

		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getType() == Node.Type.ELEMENT) {
				Element e = (Element) n;

				if (e.getName() == RELATIONSHIP_ELEM) {
					String id = Util.getRequiredAttribute(e, ID_ATTR);					
					String type = Util.getRequiredAttribute(e, TYPE_ATTR);
					// A missing TargetMode gives null, which equalsIgnoreCase treats as false, so
					// the target counts as internal.
					boolean external = 
						"external".equalsIgnoreCase(e.getAttribute(TARGET_MODE_ATTR));
					String target = Util.getRequiredAttribute(e, TARGET_ATTR);

					try {
						if (external) {
							if (target.startsWith("file:///\\\\")) { // UNC
								// \\\\\\\\ --> \\ --> \
								target = target.replaceFirst("^file:///\\\\\\\\([^\\\\]+)\\\\", 
									"file://$1/");
							}

							target = PartNameUtil.fix(target);
							target = new URI(target).normalize().toASCIIString();
						} else {
							target = PartNameUtil.resolve(target, baseUri);
						}
					} catch (Exception ex) {
						throw new ParseException(e, Msg.msg("invalidAttribute2", target,
							"Target", ThrowableUtil.reason(ex)));
					}

					// A repeated Id replaces the earlier record, so the last one in document order
					// wins.
					map.put(id, new Related(id, type, external, target));
				}
			}
		}
	}

    /**
     * Plain string order, so rId10 sorts before rId2.
     */
    public int compareTo(Related that)
    {
        return (this.id.compareTo(that.id));
    }

    public String toString()
    {
		StringBuilder b = new StringBuilder();
		toString(b);
		return b.toString();
    }

	public void toString(StringBuilder b)
	{
		b.append("  <Relationship Id=");
		XMLText.quoteXML(id, b);
		
		b.append(" Type=");
		XMLText.quoteXML(type, b);
		
		if (external) {
			b.append(" TargetMode=\"External\"");
		}
		
		b.append(" Target=");
		XMLText.quoteXML(target, b);
		
		b.append("/>");
	}

	/**
	 * One record per line inside an unnamespaced wrapper; an empty array yields only the two
	 * wrapper tags.
	 */
	public static String toString(Related[] related)
	{
		StringBuilder b = new StringBuilder();
		b.append("<Relationships>\n");
		
		for (Related r : related) {
			r.toString(b);
			b.append('\n');
		}
		
		b.append("</Relationships>");
		return b.toString();
	}

	private static final Namespace RELATIONSHIPS_NS = 
		Namespace.get("http://schemas.openxmlformats.org/package/2006/relationships");
	private static final Name RELATIONSHIPS_ELEM = 
		Name.get(RELATIONSHIPS_NS, "Relationships");
	private static final Name RELATIONSHIP_ELEM = 
		Name.get(RELATIONSHIPS_NS, "Relationship");

	private static final Name ID_ATTR = Name.get(Namespace.NONE, "Id");	
	private static final Name TYPE_ATTR = Name.get(Namespace.NONE, "Type");
	private static final Name TARGET_MODE_ATTR = Name.get(Namespace.NONE, "TargetMode");
	private static final Name TARGET_ATTR = Name.get(Namespace.NONE, "Target");
}
