/*
 * Answers two questions about CSS properties for XHTML output: whether a property is inherited by
 * default, and whether it applies to a given element. Two flat tables feed a static initializer
 * that builds lookup maps once, at class load. One map gives each element local name its default
 * display value; the other gives each property the displays it applies to, alongside the set of
 * inherited properties. appliesTo joins the two by looking up the element's display and checking
 * it against the property's list.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;

public final
class CSSProperties
{
	private CSSProperties()
	{
	}

	/**
	 * Flat pairs of XHTML local name and default display; entries must stay in pairs, since the
	 * initializer steps by two and a stray cell would shift every later mapping. Elements not
	 * listed are treated as inline.
	 */
	private static final String[] LOCAL_NAME_TO_DISPLAY = {
		"address", "block",
		"blockquote", "block",
		"body", "block",

		"caption", "table-caption",
		"center", "block",

		"col", "table-column",
		"colgroup", "table-column-group",

		"dd", "block",
		"dir", "block",
		"div", "block",
		"dl", "block",
		"dt", "block",

		"fieldset", "block",
		"form", "block",
		"frame", "block",
		"frameset", "block",

		"h1", "block",
		"h2", "block",
		"h3", "block",
		"h4", "block",
		"h5", "block",
		"h6", "block",
		"head", "none",
		"hr", "block",
		"html", "block",

		"input", "inline-block",
		"li", "list-item",

		"menu", "block",

		"noframes", "block",

		"ol", "block",
		"p", "block",
		"pre", "block",

		"select", "inline-block",
		"table", "table",
		"tbody", "table-row-group",
		"td", "table-cell",
		"tfoot", "table-footer-group",
		"th", "table-cell",
		"thead", "table-header-group",
		"tr", "table-row",
		"ul", "block"
	};

	// What to know about a CSS property except its value.
	private static final Object[] PROPERTY_INFO = {
		"azimuth", // CSS property
		Boolean.TRUE, // is it inherited by default?
		null, // applies to which elements
							// in handled HTML spectrum, null = all.
		"background-attachment",
		Boolean.FALSE,
		null,

		"background-color",
		Boolean.FALSE,
		null,

		"background-image",
		Boolean.FALSE,
		null,

		"background-position",
		Boolean.FALSE,
		null,

		"background-repeat",
		Boolean.FALSE,
		null,

		"background",
		Boolean.FALSE,
		null,

		"border-collapse",
		Boolean.TRUE,
		"table,inline-table",

		"border-color",
		Boolean.FALSE,
		null,

		"border-spacing",
		Boolean.TRUE,
		"table,inline-table",

		"border-style",
		Boolean.FALSE,
		null,

		"border-top",
		Boolean.FALSE,
		null,

		"border-right",
		Boolean.FALSE,
		null,

		"border-bottom",
		Boolean.FALSE,
		null,

		"border-left",
		Boolean.FALSE,
		null,

		"border-top-color",
		Boolean.FALSE,
		null,

		"border-right-color",
		Boolean.FALSE,
		null,

		"border-bottom-color",
		Boolean.FALSE,
		null,

		"border-left-color",
		Boolean.FALSE,
		null,

		"border-top-style",
		Boolean.FALSE,
		null,

		"border-right-style",
		Boolean.FALSE,
		null,

		"border-bottom-style",
		Boolean.FALSE,
		null,

		"border-left-style",
		Boolean.FALSE,
		null,

		"border-top-width",
		Boolean.FALSE,
		null,

		"border-right-width",
		Boolean.FALSE,
		null,

		"border-bottom-width",
		Boolean.FALSE,
		null,

		"border-left-width",
		Boolean.FALSE,
		null,

		"border-width",
		Boolean.FALSE,
		null,

		"border",
		Boolean.FALSE,
		null,

		"bottom",
		Boolean.FALSE,
		null,

		"caption-side",
		Boolean.TRUE,
		"table-caption",

		"clear",
		Boolean.FALSE,
		"block,table",

		"clip",
		Boolean.FALSE,
		null,

		"color",
		Boolean.TRUE,
		null,

		"content",
		Boolean.FALSE,
		null,

		"counter-increment",
		Boolean.FALSE,
		null,

		"counter-reset",
		Boolean.FALSE,
		null,

		"cue-after",
		Boolean.FALSE,
		null,

		"cue-before",
		Boolean.FALSE,
		null,

		"cue",
		Boolean.FALSE,
		null,

		"cursor",
		Boolean.TRUE,
		null,

		"direction",
		Boolean.TRUE,
		null,

		"display",
		Boolean.FALSE,
		null,

		"elevation",
		Boolean.TRUE,
		null,

		"empty-cells",
		Boolean.TRUE,
		"table-cell",

		"float",
		Boolean.FALSE,
		null,

		"font-family",
		Boolean.TRUE,
		null,

		"font-size",
		Boolean.TRUE,
		null,

		"font-style",
		Boolean.TRUE,
		null,

		"font-variant",
		Boolean.TRUE,
		null,

		"font-weight",
		Boolean.TRUE,
		null,

		"font",
		Boolean.TRUE,
		null,

		"height",
		Boolean.FALSE,
		null,

		"left",
		Boolean.FALSE,
		null,

		"letter-spacing",
		Boolean.TRUE,
		null,

		"line-height",
		Boolean.TRUE,
		null,

		"list-style-image",
		Boolean.TRUE,
		"list-item,block",

		"list-style-position",
		Boolean.TRUE,
		"list-item,block",

		"list-style-type",
		Boolean.TRUE,
		"list-item,block",

		"list-style",
		Boolean.TRUE,
		"list-item,block",

		"margin-right",
		Boolean.FALSE,
		null,

		"margin-left",
		Boolean.FALSE,
		null,

		"margin-top",
		Boolean.FALSE,
		null,

		"margin",
		Boolean.FALSE,
		null,

		"max-height",
		Boolean.FALSE,
		null,

		"max-width",
		Boolean.FALSE,
		null,

		"min-height",
		Boolean.FALSE,
		null,

		"min-width",
		Boolean.FALSE,
		null,

		"orphans",
		Boolean.TRUE,
		"block,table-cell",

		"outline-color",
		Boolean.FALSE,
		null,

		"outline-style",
		Boolean.FALSE,
		null,

		"outline-width",
		Boolean.FALSE,
		null,

		"outline",
		Boolean.FALSE,
		null,

		"overflow",
		Boolean.FALSE,
		"block,table-cell",

		"padding-top",
		Boolean.FALSE,
		null,

		"padding-right",
		Boolean.FALSE,
		null,

		"padding-bottom",
		Boolean.FALSE,
		null,

		"padding-left",
		Boolean.FALSE,
		null,

		"padding",
		Boolean.FALSE,
		null,

		"page-break-after",
		Boolean.FALSE,
		null,

		"page-break-before",
		Boolean.FALSE,
		null,

		"page-break-inside",
		Boolean.FALSE,
		null,

		"pause-after",
		Boolean.FALSE,
		null,

		"pause-before",
		Boolean.FALSE,
		null,

		"pause",
		Boolean.FALSE,
		null,

		"pitch-range",
		Boolean.TRUE,
		null,

		"pitch",
		Boolean.TRUE,
		null,

		"play-during",
		Boolean.FALSE,
		null,

		"position",
		Boolean.FALSE,
		null,

		"quotes",
		Boolean.TRUE,
		null,

		"richness",
		Boolean.TRUE,
		null,

		"right",
		Boolean.FALSE,
		null,

		"speak-header",
		Boolean.TRUE,
		null,

		"speak-numeral",
		Boolean.TRUE,
		null,

		"speak-punctuation",
		Boolean.TRUE,
		null,

		"speak",
		Boolean.TRUE,
		null,

		"speech-rate",
		Boolean.TRUE,
		null,

		"stress",
		Boolean.TRUE,
		null,

		"table-layout",
		Boolean.FALSE,
		"table,inline-table",

		"text-align",
		Boolean.TRUE,
		"block,table-cell",

		"text-decoration",
		Boolean.FALSE,
		null,

		"text-indent",
		Boolean.TRUE,
		"list-item,block,table-cell",

		"text-transform",
		Boolean.TRUE,
		null,

		"top",
		Boolean.FALSE,
		null,

		"unicode-bidi",
		Boolean.FALSE,
		null,

		"vertical-align",
		Boolean.FALSE,
		"inline,table-cell",

		"visibility",
		Boolean.TRUE,
		null,

		"voice-family",
		Boolean.TRUE,
		null,

		"volume",
		Boolean.TRUE,
		null,

		"white-space",
		Boolean.TRUE,
		null,

		"widows",
		Boolean.TRUE,
		"block,table-cell",

		"width",
		Boolean.FALSE,
		null,

		"word-spacing",
		Boolean.TRUE,
		null,

		"z-index",
		Boolean.FALSE,
		null
	};

	/**
	 * Keyed by Name identity, so a lookup finds an entry only when given the same Name instance
	 * that Name.get returned here.
	 */
	private static final IdentityHashMap<Name, String> ELEMENT_NAME_TO_DISPLAY =
		new IdentityHashMap<Name, String>();

	/**
	 * An empty array means the property has no display restriction.
	 */
	private static final HashMap<String, String[]> PROP_NAME_TO_DISPLAYS =
		new HashMap<String, String[]>();

	private static final HashSet<String> INHERITED_PROP_NAMES =
		new HashSet<String>();

	static {
		// Each local name is qualified with the XHTML namespace, so elements in any other
		// namespace fall back to inline.
		for (int i = 0, len = LOCAL_NAME_TO_DISPLAY.length; i < len; i += 2) {
			Name name = Name.get(Namespace.XHTML, LOCAL_NAME_TO_DISPLAY[i]);
			ELEMENT_NAME_TO_DISPLAY.put(name, LOCAL_NAME_TO_DISPLAY[i + 1]);
		}

		// PROPERTY_INFO is read in triples of name, inherited flag and display list; a missing
		// cell misaligns every later row, and a repeated name keeps the last row's displays.
		for (int i = 0, len = PROPERTY_INFO.length; i < len; i += 3) {
			String prop = (String) PROPERTY_INFO[i];
			// The flag is compared by reference, so the column must hold the Boolean.TRUE constant
			// rather than some other Boolean object equal to true.
			boolean isInherited =
				((Boolean) PROPERTY_INFO[i + 1]) == Boolean.TRUE;
			String displays = (String) PROPERTY_INFO[i + 2];

			String[] a;
			if (displays == null) {
				a = StringUtil.EMPTY_LIST;
			} else {
				// A list such as list-item,block becomes two display values that are matched
				// exactly, so no spaces may follow the commas.
				a = StringUtil.split(displays, ',');
			}
			PROP_NAME_TO_DISPLAYS.put(prop, a);

			if (isInherited) {
				INHERITED_PROP_NAMES.add(prop);
			}
		}
	}

	/**
	 * Properties absent from the table report false.
	 */
	public static boolean isInherited(String prop)
	{
		return INHERITED_PROP_NAMES.contains(prop);
	}

	/**
	 * Example: text-align on an unlisted element such as span resolves to inline, which is not in
	 * block,table-cell, so the result is false; on p, whose display is block, it is true.
	 */
	public static boolean appliesTo(String prop, Name element)
	{
		String[] displays = PROP_NAME_TO_DISPLAYS.get(prop);

		// Unknown properties and unrestricted ones both skip the element lookup and apply
		// everywhere.
		if (displays != null && displays.length != 0) {
			String display = ELEMENT_NAME_TO_DISPLAY.get(element);
			if (display == null) {
				// unknown element, default display
				display = "inline";
			}

			// td and th give table-cell, so vertical-align applies to them as well as to inline
			// elements.
			return StringList.contains(displays, display);
		}

		return true;
	}
}
