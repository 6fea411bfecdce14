/*
 * Static helpers for turning WordprocessingML markup into an XHTML tree, used from other classes
 * and sharing no mutable state beyond a Part reference kept on a Document. Tree helpers look up
 * ancestors, descendants and attributes by comparing Name objects by identity. Inline style
 * strings are edited in two ways: by scanning the raw attribute text, or by splitting it into
 * declarations with splitStyleProps and rejoining them with joinStyleProps. Unit helpers convert
 * EMU, CSS lengths, half-points and percentages into CSS values formatted by formatDouble.
 * Field-code helpers normalize codes and rewrite bookmark references, and counter helpers render
 * list numbers as letters or Roman numerals.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.w2x.docx.packaging.Part;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixPreferences;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Only static members; the private constructor keeps it from being instantiated.
 */
public final class Util
{
	private Util() {}

// -----------------------------------------------------------------------------

	/**
	 * Store a reference to a Part objet in the Document object property
	 * list.
	 *
	 * <p>This allows to later retrieve a Part object from any Node object
	 * via getPartProperty().</p>
	 */
	public static void setPartProperty(Document document, Part part)
	{
		document.putProperty(PART_PROP, part);
	}

	/**
	 * The Part is read from the node's owning Document, so any node of a document prepared with
	 * setPartProperty reaches it; a node with no document yields null.
	 */
	public static Part getPartProperty(Node node)
	{
		Part part = null;

		Document document = node.getDocument();
		if (document != null)
			part = (Part) document.getProperty(PART_PROP);

		return part;
	}

	/**
	 * Property key, built from the first entry of the relationships namespace array, that
	 * setPartProperty and getPartProperty must share.
	 */
	private static final Name PART_PROP =
		Name.get(Constants.RELATIONSHIPS_NS[0], "PART");

// -----------------------------------------------------------------------------

	public static void setDocumentType(Document document, XHTMLVersion version)
	{
		// The DOCTYPE is inserted before the current first child so it precedes the root element,
		// with "html" as its root name and the public and system ids of the given XHTML version.
		document.insertChild(document.getFirstChild(),
			new DocumentTypeDeclaration("html",
				version.getPublicId(), version.getSystemId(),
				null));
	}

// -----------------------------------------------------------------------------

	public static PrefixPreferences createPrefixPreferences(int version)
	{
		// The version argument indexes every namespace array, so it must be a valid index for all
		// of them; the VML and Office namespaces are single values and are mapped whatever the
		// version.
		PrefixPreferences prefs = new PrefixPreferences();
		prefs.add(Constants.WORDPROCESSINGML_NS[version], "w");
		prefs.add(Constants.RELATIONSHIPS_NS[version], "r");
		prefs.add(Constants.DRAWINGML_WORDPROCESSING_NS[version],
			"wp");
		prefs.add(Constants.DRAWINGML_MAIN_NS[version], "a");
		prefs.add(Constants.DRAWINGML_PICTURE_NS[version], "pic");
		prefs.add(Constants.DRAWINGML_SVG_NS[version], "asvg");
		prefs.add(Constants.CORE_PROPERTIES_NS[version], "cp");
		prefs.add(Constants.MATH_NS[version], "m");
		prefs.add(Constants.MARKUP_COMPATIBILITY_NS[version], "mc");

		prefs.add(Constants.VML_NS, "v");
		prefs.add(Constants.OFFICE_NS, "o");

		return prefs;
	}

// -----------------------------------------------------------------------------

	public static void appendText(String text, Element parent)
	{
		// Text is merged into a trailing Text child instead of adding a new node, so repeated
		// calls never leave two adjacent text nodes at the end of parent.
		Node child = parent.getLastChild();

		if (child != null && child.getType() == Node.Type.TEXT)
			((Text) child).appendText(text);
		else
			parent.appendChild(new Text(text));
	}

// -----------------------------------------------------------------------------

	/**
	 * Find ancestor.
	 *
	 * @return
	 * null if not found.
	 */
	public static Element findAncestor(Element elem, Name ancestorName)
	{
		Element ancestor = null;

		for (Element p = elem.getParentElement();
		     p != null;
		     p = p.getParentElement())
		{
			// Names are compared with ==, so a match needs the very same Name instance; the
			// element itself is never tested, only its parents upward.
			if (p.getName() == ancestorName)
			{
				ancestor = p;
				break;
			}
		}

		return ancestor;
	}

// -----------------------------------------------------------------------------

	/**
	 * Find descendant by following the given path of element-children
	 * names, starting from elem.
	 *
	 * @return
	 * null if not found.
	 */
	public static Element findDescendant(Element elem, Name... descendantNames)
	{
		Element descendant = null;

		for (int i = 0, last = descendantNames.length - 1;
		     i <= last;
		     ++i)
		{
			// Each step looks only at the direct element children of the previous match and takes
			// the first one with the name, with no backtracking: for path (A, B) a B under a later
			// A sibling is not found if the first A has no B child. An empty path returns null.
			elem = findDescendant(elem, descendantNames[i], false);
			if (elem == null)
				break;

			if (i == last)
			{
				descendant = elem;
				break;
			}
		}

		return descendant;
	}

	/**
	 * Find descendant. Perform a depth-first lookup among all
	 * element-children of elem.
	 *
	 * @return
	 * null if not found.
	 */
	public static Element findDescendant(Element elem, Name descendantName,
		boolean recursive)
	{
		for (Node child = elem.getFirstChild();
		     child != null;
		     child = child.getNextSibling())
		{
			if (child.getType() == Node.Type.ELEMENT)
			{
				Element childElem = (Element) child;

				// A child is tested before its own subtree, making the lookup a depth-first
				// pre-order search; when recursive is false only direct children are tested.
				if (childElem.getName() == descendantName)
					return childElem;

				if (recursive)
				{
					Element descendant =
						findDescendant(childElem,
							descendantName, true);

					if (descendant != null)
						return descendant;
				}
			}
		}

		return null;
	}

	/**
	 * Find all descendants. Perform a depth-first lookup among all
	 * element-children of elem.
	 */
	public static void findAllDescendants(Element elem, Name descendantName,
		boolean recursive, List<Element> descendants)
	{
		for (Node child = elem.getFirstChild();
		     child != null;
		     child = child.getNextSibling())
		{
			if (child.getType() == Node.Type.ELEMENT)
			{
				Element childElem = (Element) child;

				// Matches are appended to the caller's list in document order; with recursive set,
				// a matching element is also searched, so nested matches are collected too.
				if (childElem.getName() == descendantName)
					descendants.add(childElem);

				if (recursive)
				{
					findAllDescendants(childElem, descendantName,
						true, descendants);
				}
			}
		}
	}

// -----------------------------------------------------------------------------

	public static String getAnyAttribute(Element elem, Name... attributeNames)
	{
		String value = null;

		// Names are tried in order and the first present attribute wins, even if its value is
		// empty; null means none is present.
		for (Name attributeName: attributeNames)
		{
			value = elem.getAttribute(attributeName);
			if (value != null)
				break;
		}

		return value;
	}

// -----------------------------------------------------------------------------

	public static String getNonEmptyAttribute(Element elem, Name attributeName)
	{
		String s = elem.getAttribute(attributeName);
		if (s != null)
		{
			// Only leading and trailing white space is removed; a value that is blank after
			// trimming counts as absent.
			s = s.trim();
			if (s.length() == 0)
				s = null;
		}

		return s;
	}

	public static String getNonEmptyTokenAttribute(Element elem,
		Name attributeName)
	{
		String s = elem.getAttribute(attributeName);
		if (s != null)
		{
			// Unlike getNonEmptyAttribute, inner runs of white space are collapsed as well, which
			// suits token values.
			s = XMLText.collapseWhiteSpace(s);
			if (s.length() == 0)
				s = null;
		}

		return s;
	}

	public static long getLengthAttribute(Element elem, Name attributeName,
		long defaultValue)
	{
		long value = defaultValue;

		String s = elem.getAttribute(attributeName);
		if (s != null)
		{
			try
			{
				// The attribute is read as EMU and converted to pixels; defaultValue is returned
				// unconverted when the attribute is missing or not a whole number.
				value = Long.parseLong(s.trim());
				value = emuToPx(value);
			}
			catch (NumberFormatException e)
			{	
			}
		}

		return value;
	}

	/**
	 * 914400 EMU make one inch, which is 96 px; adding 914399 before dividing rounds up for
	 * non-negative input, so 914400 gives 96 and 1 gives 1.
	 */
	public static long emuToPx(long emu)
	{
		// Rounded up.
		return (emu * 96 + 914400 - 1) / 914400;
	}

// -----------------------------------------------------------------------------

	/**
	 * @param defaultValue
	 * Value [0.0,100.0]
	 */
	public static double getPercentageAttribute(Element elem,
		Name attributeName, double defaultValue)
	{
		double value = defaultValue;

		String s = elem.getAttribute(attributeName);
		if (s != null)
		{
			s = s.trim();

			try
			{
				// A trailing percent sign means a plain percentage: "50%" gives 50.0.
				if (s.endsWith("%"))
				{
					// <w:uHeight w:val="50%"/>
					value = Double.parseDouble(s.substring(0, s.length() - 1));
				}
				else
				{
					// Without a percent sign the value is taken as thousandths of a percent:
					// "50000" gives 50.0. Parse failures leave defaultValue.
					value = Integer.parseInt(s) / 1000d;
				}
			}
			catch (NumberFormatException e)
			{	
			}
		}

		return value;
	}

// -----------------------------------------------------------------------------

	public static String checkIntAttribute(Element elem, Name attributeName)
	{
		// Delegates with the full int range, so only parseability is checked.
		return checkIntAttribute(elem, attributeName,
			Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public static String checkIntAttribute(Element elem, Name attributeName,
		int minValue, int maxValue)
	{
		String checkedValue = null;

		String value = elem.getAttribute(attributeName);
		if (value != null)
		{
			try
			{
				int n = Integer.parseInt(value);

				// The range is inclusive, and the returned string is the reformatted integer, so
				// "+05" yields "5"; surrounding white space makes the parse fail and the result
				// null.
				if (n >= minValue && n <= maxValue)
					checkedValue = Integer.toString(n);
			}
			catch (NumberFormatException e)
			{	
			}
		}

		return checkedValue;
	}

// -----------------------------------------------------------------------------

	public static void putStyleProperty(Element elem, String key, String value)
	{
		String style = elem.getAttribute(Constants.STYLE_ATTR);

		// With no style attribute a null value means nothing to remove, so the element is left
		// untouched; otherwise a single "key: value;" declaration is created.
		if (style == null)
		{
			if (value == null)
				return;

			StringBuilder buf = new StringBuilder(key);
			buf.append(": ");
			buf.append(value);
			buf.append(';');

			style = buf.toString();
		}
		else
			style = putStyleProperty(style, key, value);

		elem.putAttribute(Constants.STYLE_ATTR, style);
	}

	public static String putStyleProperty(String style, String key, String value)
	{
		String prefix = key + ':';

		// A missing property with a null value means there is nothing to delete, so the style is
		// returned unchanged.
		int start = indexOfStyleProperty(style, prefix);
		int end = -1;

		if (start < 0)
		{
			if (value == null)
				return style;
		}
		else
		{
			// The range to replace runs from the property name through its terminating ';'
			// inclusive, or to the end of the string when the last declaration has no ';'.
			end = style.indexOf(';', start + prefix.length());
			if (end < 0)
				end = style.length();
			else
				++end;
		}

		if (start >= 0)
		{
			// The old declaration is deleted and, if value is not null, "key: value;" is inserted
			// in its place; inserts at the same index are done in reverse order. A null value
			// simply removes it, and the final trim drops spacing left at either end.
			StringBuilder buf = new StringBuilder(style);
			buf.delete(start, end);

			if (value != null)
			{
				buf.insert(start, ';');
				buf.insert(start, value);
				buf.insert(start, ' ');
				buf.insert(start, prefix);

				// A separating space is added only when the declaration does not start the string.
				if (start > 0)
					buf.insert(start, ' ');
			}

			style = buf.toString().trim();
		}
		else
		{
			// A new property is added as a "key: value;" entry placed at the position
			// Arrays.binarySearch reports among the split declarations, replacing an equal entry,
			// then everything is rejoined.
			StringBuilder buf = new StringBuilder();
			buf.append(prefix);
			buf.append(' ');
			buf.append(value);
			buf.append(';');
			String prop = buf.toString();

			String[] properties = splitStyleProps(style);

			int pos = Arrays.binarySearch(properties, prop);
			if (pos >= 0)
				properties[pos] = prop;
			else
				properties = StringList.insertAt(properties, prop, -(pos + 1));

			style = joinStyleProps(properties);
		}

		return style;
	}

	public static String getStyleProperty(Element elem, String key)
	{
		String style = elem.getAttribute(Constants.STYLE_ATTR);

		return (style == null) ? null : getStyleProperty(style, key);
	}

	public static String getStyleProperty(String style, String key)
	{
		String prefix = key + ':';

		int k = indexOfStyleProperty(style, prefix);
		if (k < 0)
			return null;

		// The value runs from after the colon to the next ';' or the end, trimmed; for "color:
		// red; margin: 0" and key "color" it is "red". A blank value gives null.
		int begin = k + prefix.length();
		int end = style.indexOf(';', begin);

		String value;

		if (end < 0)
			value = style.substring(begin);
		else
			value = style.substring(begin, end);

		value = value.trim();
		if (value.length() == 0)
			value = null;

		return value;
	}

	/**
	 * @return
	 * Index of the declaration that starts with prefix (the property and ':') or -1 if not found.
	 * A match within a longer property, such as color: in background-color:, is skipped.
	 */
	private static int indexOfStyleProperty(String style, String prefix)
	{
		int k = style.indexOf(prefix);
		// A match only counts at index 0 or after ';' or white space, so for "background-color:
		// red; color: blue" and prefix "color:" the hit inside background-color is skipped and the
		// second is returned.
		while (k > 0 && style.charAt(k - 1) != ';' && !Character.isWhitespace(style.charAt(k - 1)))
			k = style.indexOf(prefix, k + 1);

		return k;
	}

// -----------------------------------------------------------------------------

	public static String checkBorderWidth(String s)
	{
		try
		{
			double px = convertLengthToPx(s);

			// A width strictly between 0 and 1 px is raised to "1px": "0.5pt" is about 0.67 px and
			// becomes "1px". Every other value, and one that fails to parse, is returned as given.
			if (px > 0.0 && px < 1.0)
				return "1px";
		}
		catch (NumberFormatException e)
		{	
		}

		return s;
	}

	public static int lengthToPx(String s)
	{
		int px = -1;

		try
		{
			// Math.rint rounds half to even, so 0.5 gives 0 and 1.5 gives 2; -1 signals a string
			// that could not be parsed.
			px = (int) Math.rint(convertLengthToPx(s));
		}
		catch (NumberFormatException e)
		{	
		}

		return px;
	}

	private static double convertLengthToPx(String s)
		throws NumberFormatException
	{
		// The unit is identified by the last two characters and converted at 96 px per inch, so
		// "12pt" gives 16.0 and "1in" 96.0; a unitless string is read as pixels. Parse failures
		// propagate as NumberFormatException.
		double px;

		// "pt": 1 pt = 1/72 in (PostScript point)
		// "pc": 1 pc = 12 pt (Pica point; US extension used in small)

		if (s.endsWith("in"))
			px = parseLength(s) * 96;
		else if (s.endsWith("cm"))
			px = parseLength(s) / 2.54 * 96;
		else if (s.endsWith("mm"))
			px = parseLength(s) / 25.4 * 96;
		else if (s.endsWith("pt"))
			px = parseLength(s) / 72 * 96;
		else if (s.endsWith("pc"))
			px = parseLength(s) / 6 * 96;
		else if (s.endsWith("px"))
			px = parseLength(s);
		else
			px = Double.parseDouble(s);

		return px;
	}

	private static double parseLength(String s)
		throws NumberFormatException
	{
		// Drops the last two characters, which callers have already matched as a unit suffix.
		return Double.parseDouble(s.substring(0, s.length()-2));
	}

	public static boolean hasUnit(String s)
	{
		// Recognizes the units that doParsePt converts to points; null returns false.
		return (s != null &&
			(s.endsWith("pt") ||
			 s.endsWith("in") ||
			 s.endsWith("mm") ||
			 s.endsWith("cm") ||
			 s.endsWith("pc") ||
			 s.endsWith("pi")));
	}

// -----------------------------------------------------------------------------
// Font size
// -----------------------------------------------------------------------------

	/**
	 * Font size.
	 *
	 * @param halfOfPt
	 * If greater than 1 divide XML value by this value in order to get a
	 * value expressed in pt.
	 *
	 * @return
	 * null in case of an error.
	 */
	public static String parsePt(String s, int halfOfPt)
	{
		return parsePt(s, halfOfPt, false);
	}

	/**
	 * Font size.
	 *
	 * @param halfOfPt
	 * If greater than 1 divide XML value by this value in order to get a
	 * value expressed in pt.
	 *
	 * @param negate
	 * Negate output value.
	 *
	 * @return
	 * null in case of an error.
	 */
	public static String parsePt(String s, int halfOfPt, boolean negate)
	{
		double pt = doParsePt(s, halfOfPt, negate);
		return (Double.isNaN(pt)) ? null : (formatDouble(pt) + "pt");
	}

	/**
	 * Font size.
	 *
	 * @param halfOfPt
	 * If greater than 1 divide XML value by this value in order to get a
	 * value expressed in pt.
	 *
	 * @param negate
	 * Negate output value.
	 *
	 * @return
	 * NaN in case of an error.
	 */
	public static double doParsePt(String s, int halfOfPt, boolean negate)
	{
		double pt = Double.NaN;

		try
		{
			int len = s.length();

			// A string ending in a digit is a bare number, divided by halfOfPt when it exceeds 1:
			// "24" with halfOfPt 2 gives 12.0.
			if (len > 0 && Character.isDigit(s.charAt(len-1)))
			{
				pt = Double.parseDouble(s);
				if (halfOfPt > 1)
					pt /= halfOfPt;
			}
			else if (len > 2)
			{
				// Otherwise the last two characters are treated as a unit and stripped; "pt" needs
				// no scaling, and "1in" gives 72.0. A number followed by any other two-letter
				// suffix is kept unscaled.
				pt = Double.parseDouble(s.substring(0, len-2));

				if (!s.endsWith("pt"))
				{
					// CSS 2 reference:
					// "pt": 1 pt = 1/72 in (PostScript point)
					// "pc": 1 pc = 12 pt (Pica point; US extension used in small)
					// "pi": 1 pi = 1 pc (Pica)

					if (s.endsWith("in"))
						pt *= 72;
					else if (s.endsWith("mm"))
						pt = pt / 25.4 * 72;
					else if (s.endsWith("cm"))
						pt = pt / 2.54 * 72;
					else if (s.endsWith("pc") || s.endsWith("pi"))
						pt *= 12;
				}
			}
		}
		catch (NumberFormatException e)
		{
		}

		// Negation is skipped for NaN so errors stay detectable by Double.isNaN; a null string is
		// not caught here.
		if (!Double.isNaN(pt) && negate)
			pt = -pt;	

		return pt;
	}

	/**
	 * US symbols make the decimal separator a dot whatever the default locale; "0.##" keeps at
	 * most two decimals and drops trailing zeros, so 2.0 gives "2" and 33.3333 gives "33.33".
	 */
	private static final DecimalFormat LENGTH_FORMAT =
		new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));

	public static String formatDouble(double d)
	{
		return LENGTH_FORMAT.format(d);
	}

// -----------------------------------------------------------------------------
// Integer value (quantity)
// -----------------------------------------------------------------------------

	/**
	 * Indent.
	 *
	 * @param divisor
	 * If greater than 1 divide XML value by this value in order to get a
	 * value expressed in em.
	 *
	 * @return
	 * null in case of an error.
	 */
	public static String parseEm(String s, int divisor)
	{
		return parseEm(s, divisor, false);
	}

	/**
	 * Indent.
	 *
	 * @param divisor
	 * If greater than 1 divide XML value by this value in order to get a
	 * value expressed in em.
	 *
	 * @param negate
	 * Negate output value.
	 *
	 * @return
	 * null in case of an error.
	 */
	public static String parseEm(String s, int divisor, boolean negate)
	{
		try
		{
			// The value is divided by divisor when it exceeds 1: "480" with divisor 240 gives
			// "2em"; an unparsable string yields null.
			double em = Double.parseDouble(s);

			if (divisor > 1)
				em /= divisor;

			if (negate)
				em = -em;	

			return formatDouble(em) + "em";
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

// -----------------------------------------------------------------------------
// CSS utilities
// -----------------------------------------------------------------------------

	public static String toCSSString(String string)
	{
		StringBuilder buf = new StringBuilder();
		buf.append('"');

		// Double quotes inside are escaped with a backslash before wrapping, so a"b becomes
		// "a\"b".
		if (string.indexOf('"') >= 0)
			string = StringUtil.replaceAll(string, "\"", "\\\"");

		buf.append(string);
		buf.append('"');

		return buf.toString();
	}

	public static String toCSSURL(String s)
	{
		StringBuilder buf = new StringBuilder();
		// The argument is inserted as is, without quotes or escaping.
		buf.append("url(");
		buf.append(s);
		buf.append(')');

		return buf.toString();
	}

// -----------------------------------------------------------------------------
// Class handling
// -----------------------------------------------------------------------------

	public static void addClass(Element elem, String class_)
	{
		addClass(elem, class_, false);
	}

	public static void addClass(Element elem, String class_,
		boolean first)
	{
		String value = elem.getAttribute(Constants.CLASS_ATTR);

		if (value == null)
			value = class_;
		else
		{
			String[] classes = XMLText.splitList(value);
			// A class already present is not added again; a new one goes to the front when first
			// is set, otherwise to the end. The attribute is rewritten in both cases.
			if (StringList.indexOf(classes, class_) < 0)
			{
				if (first)
					classes = StringList.prepend(classes, class_);
				else
					classes = StringList.append(classes, class_);

				value = StringUtil.join(' ', classes);
			}
		}

		elem.putAttribute(Constants.CLASS_ATTR, value);
	}

	public static void removeClass(Element elem, String class_)
	{
		String value = elem.getAttribute(Constants.CLASS_ATTR);
		if (value == null)
			return;

		String[] classes = XMLText.splitList(value);
		int k = StringList.indexOf(classes, class_);
		if (k < 0)
			return;

		// Only the first occurrence is removed, and the attribute disappears when no class is
		// left.
		classes = StringList.removeAt(classes, k);
		if (classes.length == 0)
			elem.removeAttribute(Constants.CLASS_ATTR);
		else
		{
			value = StringUtil.join(' ', classes);
			elem.putAttribute(Constants.CLASS_ATTR, value);
		}
	}

// -----------------------------------------------------------------------------
// Style handling
// -----------------------------------------------------------------------------

	/**
	 * @param prop
	 * E.g.: color or background-color.
	 *
	 * @param value
	 * E.g.: red or #FF0000.
	 */
	public static void addStyleProp(Element elem, String prop, String value)
	{
		StringBuilder buf = new StringBuilder(prop);
		buf.append(": ");
		buf.append(value);
		String declaration = buf.toString();

		String style = elem.getAttribute(Constants.STYLE_ATTR);
		String[] properties;

		if (style == null)
			properties = new String[] {declaration};
		else
		{
			properties = splitStyleProps(style);
			// An existing declaration of prop is kept as it is; otherwise the new one is placed at
			// the position Arrays.binarySearch reports, replacing an equal entry. The attribute is
			// always rewritten through joinStyleProps.
			if (indexOfStyleProp(properties, prop) < 0)
			{
				int pos = Arrays.binarySearch(properties, declaration);
				if (pos >= 0)
					properties[pos] = declaration;
				else
					properties = StringList.insertAt(properties, declaration, -(pos + 1));
			}
		}

		style = joinStyleProps(properties);
		elem.putAttribute(Constants.STYLE_ATTR, style);
	}

	public static String[] splitStyleProps(String style)
	{
		return splitStyleProps(style, null);
	}

	/**
	 * @param replaces
	 * 1-entry array.
	 */
	public static String[] splitStyleProps(String style, int[] replaces)
	{
		ArrayList<String> declarations = new ArrayList<String>();

		char quoteChar = 0;
		StringBuilder buf = null;

		int len = style.length();

		// When replaces is given, its single entry is the index to start scanning from, and on
		// return it holds the index where scanning stopped.
		int i = (replaces == null) ? 0 : replaces[0];

		loop:
		for (; i < len; ++i)
		{
			char ch = style.charAt(i);

			switch (ch)
			{
			case '"':
			case '\'':
				// A matching quote closes the string unless the previous buffered character is a
				// backslash; the quote itself is still appended to the declaration below.
				if (quoteChar != 0)
				{
					if (ch == quoteChar)
					{
						int k = buf.length() - 1;
						if (k < 0 || buf.charAt(k) != '\\')
							quoteChar = 0;
					}
				}
				else
					quoteChar = ch;
				break;

			case ';':
			case '}':
				// Inside quotes ';' and '}' are ordinary characters, so content: "a;b" stays in
				// one declaration.
				if (quoteChar != 0)
				{
					buf.append(ch);
					continue;
				}

				if (buf != null)
				{
					String declaration = buf.toString().trim();
					if (declaration.length() > 0)
						declarations.add(declaration);

					buf = null;

					// A '}' that ends a pending declaration also ends the scan, and i is moved
					// past it so a caller using replaces can resume after the block.
					if (ch == '}')
					{
						++i;
						break loop;
					}
				}

				// Separators are not part of declarations.
				continue;
			}

			if (buf == null)
				buf = new StringBuilder();

			buf.append(ch);
		}

		// The stop index is reported before the trailing declaration is flushed, which does not
		// move it.
		if (replaces != null)
			replaces[0] = i;

		if (buf != null)
		{
			String declaration = buf.toString().trim();
			if (declaration.length() > 0)
				declarations.add(declaration);
		}

		return declarations.toArray(new String[declarations.size()]);
	}

	/**
	 * @return
	 * Index of the declaration of prop or -1 if not found.
	 */
	private static int indexOfStyleProp(String[] declarations, String prop)
	{
		String start = prop + ':';

		for (int i = 0, len = declarations.length; i < len; ++i)
		{
			// Declarations are trimmed when split, so matching at their start never hits a longer
			// name such as background-color for color; a space before the colon prevents a match.
			if (declarations[i].startsWith(start))
				return i;
		}

		return -1;
	}

	private static String joinStyleProps(String... properties)
	{
		StringBuilder buf = new StringBuilder();
		boolean first = true;

		// Each declaration gets a ';' and they are separated by one space: {"a: 1", "b: 2"} gives
		// "a: 1; b: 2;".
		for (String declaration: properties)
		{
			if (first)
				first = false;
			else
				buf.append(' ');

			buf.append(declaration);
			buf.append(';');
		}

		return buf.toString();
	}

	public static String getStyleProp(Element elem, String prop)
	{
		String style = elem.getAttribute(Constants.STYLE_ATTR);
		if (style == null)
			return null;

		String[] declarations = splitStyleProps(style);

		int pos = indexOfStyleProp(declarations, prop);
		if (pos < 0)
			return null;

		// The value starts right after the colon of the first matching declaration; a blank value
		// gives null.
		String value = declarations[pos].substring(prop.length() + 1).trim();
		if (value.length() == 0)
			value = null;

		return value;
	}

	public static void removeStyleProp(Element elem, String prop)
	{
		String style = elem.getAttribute(Constants.STYLE_ATTR);
		if (style == null)
			return;

		String[] declarations = splitStyleProps(style);

		int pos = indexOfStyleProp(declarations, prop);
		if (pos < 0)
			return;

		// Only the first matching declaration is removed, and the style attribute is dropped when
		// none remain.
		declarations = StringList.removeAt(declarations, pos);
		if (declarations.length == 0)
			elem.removeAttribute(Constants.STYLE_ATTR);
		else
		{
			style = joinStyleProps(declarations);
			elem.putAttribute(Constants.STYLE_ATTR, style);
		}
	}

// -----------------------------------------------------------------------------
// Field code handling
// -----------------------------------------------------------------------------

	/**
	 * Upper case the name of the field code (first word) if necessary.
	 */
	public static String normalizeFieldCode(String code)
	{
		code = trimLeft(code);

		String name, switches;

		// The name is the text up to the first space; switches keep that space and their original
		// case, so " hyperlink \l x" becomes "HYPERLINK \l x".
		int k = code.indexOf(' ');
		if (k < 0)
		{
			name = code;
			switches = null;
		}
		else
		{
			name = code.substring(0, k);
			switches = code.substring(k);
		}

		// A name already in upper case returns the left-trimmed code unchanged, avoiding a new
		// string.
		String upperCase = name.toUpperCase(Locale.US);
		if (upperCase.equals(name))
			return code;

		code = upperCase;
		if (switches != null)
			code += switches;

		return code;
	}

	public static final String trimLeft(String s)
	{
		// Only space characters are stripped, not tabs or other white space; a string not starting
		// with a space is returned as is.
		if (s.indexOf(' ') != 0)
			return s;

		StringBuilder buf = new StringBuilder(s);
		while (buf.length() > 0 && buf.charAt(0) == ' ')
			buf.deleteCharAt(0);

		return buf.toString();
	}

// -----------------------------------------------------------------------------

	public static String processFieldCodeIdref(String code,
		Map<String, String> bookmarkToAnchor)
	{
		// Pairs of field name and the switch that precedes the identifier; a null switch means the
		// identifier is the first argument, as in "REF bm1 \h". Only the first name the code
		// starts with is processed.
		String[] fieldNames = {
			"HYPERLINK", "\\l",
			"NOTEREF", null,
			"PAGEREF", null,
			"REF", null
		};

		for (int i = 0; i < fieldNames.length; i += 2)
		{
			String name = fieldNames[i];
			String switch_ = fieldNames[i + 1];

			if (!code.startsWith(name))
				continue;

			String[] tokens = StringUtil.splitArguments(code);

			// startsWith can match a longer word, so the first token must equal the name exactly;
			// otherwise, or with no arguments, the code is returned unchanged.
			if (tokens.length < 2 || !tokens[0].equals(name))
				return code;

			int idIndex = -1;

			if (switch_ == null)
				idIndex = 1;
			else
			{
				// For HYPERLINK the identifier is the token after "\l"; if the switch is missing
				// or last, the bounds check below returns the code unchanged.
				idIndex = StringList.indexOf(tokens, switch_);
				if (idIndex > 0)
					++idIndex;
			}

			if (idIndex <= 0 || idIndex >= tokens.length)
				return code;

			// With a map, only bookmarks it knows are replaced by their anchors; without one, the
			// identifier is passed through XMLText.checkId.
			if (bookmarkToAnchor != null)
			{
				String anchor = bookmarkToAnchor.get(tokens[idIndex]);
				if (anchor != null)
					tokens[idIndex] = anchor;
			}
			else
				tokens[idIndex] = XMLText.checkId(tokens[idIndex]);

			code = StringUtil.joinArguments(tokens);
			break;
		}

		return code;
	}

// -----------------------------------------------------------------------------
// Misc utilities
// -----------------------------------------------------------------------------

	/**
	 * Unwrap an Element, i.e. replace an Element with its children.
	 *
	 * @param elem
	 * The element node to unwrap.
	 *
	 * @return
	 * The first child of elem after its unwrapping or null if elem has no
	 * children.
	 */
	public static Node unwrapElement(Element elem)
	{
		Node firstChild = null;

		Tree parent = elem.getParent();
		if (parent != null)
		{
			// The next sibling is captured before removal so the children can be placed where the
			// element stood, each inserted before it and so kept in their original order. An
			// element with no parent is left as it is and null is returned.
			Node nextSibling = elem.getNextSibling();
			parent.removeChild(elem);

			for (Node child = elem.getFirstChild(); child != null; )
			{
				Node next = child.getNextSibling();

				elem.removeChild(child);
				// A child is detached from elem before being inserted into parent so it belongs to
				// one tree at a time.
				parent.insertChild(nextSibling, child);

				if (firstChild == null)
					firstChild = child;

				child = next;
			}
		}

		return firstChild;
	}

// -----------------------------------------------------------------------------

	public static void numberToAlpha(int n, boolean lowercase, StringBuilder buf)
	{
		// Zero and negative numbers have no letter form and are written in decimal.
		if (n <= 0)
		{
			buf.append(Integer.toString(n));
			return;
		}

		int len = buf.length();

		while (n > 0)
		{
			// Bijective base 26: 1 is A, 26 is Z, 27 is AA. For 28, (27 % 26) gives B and (27 /
			// 26) leaves 1, which gives A, producing AB.
			char ch = (char) ('A' + ((n - 1) % 26));	
			if (lowercase)
				ch = Character.toLowerCase(ch);
			// Letters are produced from least significant to most, so each is inserted at the
			// original buffer length, ahead of those already written, without touching earlier
			// buffer content.
			buf.insert(len, ch);

			n = ((n - 1) / 26);
		}
	}

// -----------------------------------------------------------------------------

	private static final int[] ROMAN_SPECIAL_NUMBERS =
		{ 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };

	/**
	 * Letter tables are parallel to ROMAN_SPECIAL_NUMBERS, entry for entry, including the
	 * subtractive pairs such as CM for 900.
	 */
	private static final String[] ROMAN_UPPER_CASE_LETTERS =
		{ "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX",  "V", "IV",  "I" };

	private static final String[] ROMAN_LOWER_CASE_LETTERS =
		{ "m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix",  "v", "iv",  "i" };

	public static void numberToRoman(int n, boolean lowercase, StringBuilder buf)
	{
		if (n <= 0)
		{
			buf.append(Integer.toString(n));
			return;
		}

		String[] letters =
			(lowercase) ? ROMAN_LOWER_CASE_LETTERS : ROMAN_UPPER_CASE_LETTERS; 

		// Greedy subtraction from the largest value down: 1994 gives M, CM, XC, IV, that is
		// MCMXCIV.
		for (int i = 0; i < ROMAN_SPECIAL_NUMBERS.length; ++i)
		{
			while (n >= ROMAN_SPECIAL_NUMBERS[i])
			{
				buf.append(letters[i]);
				n -= ROMAN_SPECIAL_NUMBERS[i];
			}
		}
	}

// -----------------------------------------------------------------------------
}
