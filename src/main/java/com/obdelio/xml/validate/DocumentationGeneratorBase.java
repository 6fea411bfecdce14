/*
 * Abstract base for generators that write HTML documentation pages, holding the page options
 * (stylesheet, content-type meta, charset, navigation bars) and the namespace prefix preferences.
 * Each page is assembled in one StringBuilder in a fixed order: appendPageStart, then the title,
 * then appendPageMiddle, then the body, then appendPageEnd. The finished text, file name and title
 * are stored in a PageInfo. The internal prefixPreferences is filled lazily by namespaceToPrefixes
 * from the sub document type. When userPrefixPreferences is set, it replaces the internal
 * preferences both in namespaceToPrefixes and on the namespaces page.
 */
package com.obdelio.xml.validate;

import com.obdelio.util.SystemUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public abstract class DocumentationGeneratorBase implements NamespaceToPrefixes
{
    public static final String INDEX_PAGE_NAME = "index.html";
    public static final String NAMESPACES_PAGE_NAME = "namespaces.html";

    /**
     * Output record that the page generators fill in: the complete HTML text, the file name to
     * write it under, and the page title.
     */
    public static final class PageInfo
    {
        public String html;
        public String name;
        public String title;
    }

    /**
     * Written as is into the href of a stylesheet link in every page head; when null, no link is
     * emitted.
     */
    protected String css = null;
    protected boolean addContentMeta = true;
    /**
     * When null, the content-type meta falls back to SystemUtil.defaultEncoding().
     */
    protected String charset = null;
    protected PrefixPreferences userPrefixPreferences = null;
    /**
     * Starts empty and is seeded on the first namespaceToPrefixes call that finds it empty.
     */
    protected PrefixPreferences prefixPreferences = new PrefixPreferences();
    /**
     * Bit mask of TOP_NAVIGATION_BAR and BOTTOM_NAVIGATION_BAR; the default 3 shows both bars.
     */
    protected byte navigationBars = 3;

    public void setCSS(String css)
    {
	this.css = css;
    }

    public String getCSS()
    {
	return css;
    }

    public void setContentMetaAdded(boolean flag)
    {
	addContentMeta = flag;
    }

    public boolean isContentMetaAdded()
    {
	return addContentMeta;
    }

    public void setCharset(String charset)
    {
	this.charset = charset;
    }

    public String getCharset()
    {
	return charset;
    }

    public void setPrefixPreferences(PrefixPreferences prefs)
    {
	userPrefixPreferences = prefs;
    }

    public PrefixPreferences getPrefixPreferences()
    {
	return userPrefixPreferences;
    }

    public void setNavigationBars(int navigationBars)
    {
	// The cast keeps only the low 8 bits, and only the low two are tested later: 2 gives a bottom
	// bar only, and 0 gives none.
	this.navigationBars = (byte)navigationBars;
    }

    public int getNavigationBars()
    {
	return navigationBars;
    }

    public static final byte TOP_NAVIGATION_BAR    = 0x1;
    public static final byte BOTTOM_NAVIGATION_BAR = 0x2;
    public static final byte BOTH_NAVIGATION_BARS  = 0x3;

    public abstract void initSubDocumentType(SubDocumentType sdt);

    public abstract SubDocumentType getSubDocumentType();

    public abstract void generateAll(File dir)
	throws IOException;

    // Generate index.html.
    public abstract void generateIndexPage(PageInfo page);

    // Generate namespaces.html.
    public abstract void generateNamespacesPage(PageInfo page);

    public abstract ElementType getElementType(String qualifiedName);

    public abstract boolean
	generateElementPage(ElementType elementType, PageInfo page);

    /*-------------------------------------------------------------------
     | Internal methods.
     +------------------------------------------------------------------*/

    protected static final String indexPageTitle =
	Msg.msg("DG.indexPageTitle");

    protected static final String namespacesPageTitle =
	Msg.msg("DG.namespacesPageTitle");

    protected static final String namespacePrefixLabel =
	Msg.msg("DG.namespacePrefix");
    protected static final String namespaceURILabel =
	Msg.msg("DG.namespaceURI");
    protected static final String defaultNamespaceLabel =
	Msg.msg("DG.defaultNamespace");

    /**
     * Builds a table with the default namespace first (blank prefix cell), then every preference
     * entry in sorted order, then the predefined entries not already matched; the page links to
     * the index but not to itself.
     */
    protected void generateNamespacesPage(
	PrefixEntry[] predefined, PageInfo page)
    {
	PrefixPreferences prefs;

	if (userPrefixPreferences == null)
	    prefs = this.prefixPreferences;
	else
	    prefs = userPrefixPreferences;

	Namespace defns = prefs.getDefaultNamespace();
	PrefixEntry[] entries = prefs.getAll();

	// PrefixEntry must be comparable for this sort; the array from getAll is sorted in place.
	if (entries.length > 1)
	    Arrays.sort(entries);

	StringBuilder buf = new StringBuilder();

	appendPageStart(buf);

	buf.append("<title>");
	XMLText.escapeXML(namespacesPageTitle, buf);
	buf.append("</title>\n");

	// index yes, namespaces no
	appendPageMiddle(true, false, buf);
	buf.append("<h1>");
	XMLText.escapeXML(namespacesPageTitle, buf);
	buf.append("</h1>\n");

	buf.append("<table border='1'>\n");

	buf.append("<tr><th>");
	XMLText.escapeXML(namespacePrefixLabel, buf);
	buf.append("</th><th>");
	XMLText.escapeXML(namespaceURILabel, buf);
	buf.append("</th></tr>\n");

	if (defns != null) {
	    // The non-breaking space keeps the prefix cell non-empty for the default namespace row.
	    buf.append("<tr><td>&#160;</td><td><b>");
	    XMLText.escapeXML(defns.toString(), buf);
	    buf.append("</b> (");
	    XMLText.escapeXML(defaultNamespaceLabel, buf);
	    buf.append(")</td></tr>\n");
	}

	for (int i = 0; i < entries.length; ++i) {
	    PrefixEntry entry = entries[i];

	    buf.append("<tr><td>");
	    XMLText.escapeXML(entry.prefix, buf);

	    buf.append("</td><td>");
	    XMLText.escapeXML(entry.namespace.toString(), buf);
	    buf.append("</td></tr>\n");
	}

	if (predefined != null) {
	    for (int i = 0; i < predefined.length; ++i) {
		PrefixEntry entry = predefined[i];
		String prefix = prefs.get(entry.namespace);

		// A predefined entry is skipped only when prefs maps its namespace to that same prefix; if
		// prefs maps it to another prefix or to none, the predefined pairing gets its own row.
		if (prefix == null || !entry.prefix.equals(prefix)) {
		    buf.append("<tr><td>");
		    XMLText.escapeXML(entry.prefix, buf);

		    buf.append("</td><td>");
		    XMLText.escapeXML(entry.namespace.toString(), buf);
		    buf.append("</td></tr>\n");
		}
	    }
	}

	buf.append("</table>\n");

	appendPageEnd(true, false, buf);

	page.html = buf.toString();
	page.name = NAMESPACES_PAGE_NAME;
	page.title = namespacesPageTitle;
    }

    /**
     * Leaves the head open so the caller can append the title before appendPageMiddle closes it.
     */
    protected void appendPageStart(StringBuilder buf)
    {
	buf.append("<html>\n<head>\n");

	if (addContentMeta) {
	    buf.append("<meta http-equiv='Content-Type'");
	    buf.append(" content='text/html; charset=");

	    buf.append(charset == null ? SystemUtil.defaultEncoding() : charset);
	    buf.append("'>\n");
	}

	if (css != null) {
	    buf.append("<link href='");
	    buf.append(css);
	    buf.append("' rel='stylesheet' type='text/css'>\n");
	}
    }

    /**
     * Closes the head, opens the body and emits the top navigation bar when it is enabled.
     */
    protected void appendPageMiddle(
	boolean hasIndex, boolean hasNamespaces, StringBuilder buf)
    {
	buf.append("</head>\n<body text='black' bgcolor='white'>\n");
	appendNavigationBar(hasIndex, hasNamespaces, false, buf);
    }

    /**
     * Emits the bottom navigation bar when it is enabled, then closes body and html.
     */
    protected void appendPageEnd(
	boolean hasIndex, boolean hasNamespaces, StringBuilder buf)
    {
	appendNavigationBar(hasIndex, hasNamespaces, true, buf);
	buf.append("</body>\n</html>\n");
    }

    protected void appendNavigationBar(
	boolean hasIndex, boolean hasNamespaces, boolean bottom,
	StringBuilder buf)
    {
	// Returns early when the mask lacks this bar's bit; for example, navigationBars 1 with bottom
	// true gives 1 & 2 == 0, so nothing is written.
	if (bottom && (navigationBars & BOTTOM_NAVIGATION_BAR) == 0 ||
	    !bottom && (navigationBars & TOP_NAVIGATION_BAR) == 0) {
	    return;
	}

	// With neither link requested, nothing at all is written, not even the rule.
	if ((hasIndex || hasNamespaces)) {
	    if (bottom) {
		buf.append("<p></p>\n");
		buf.append("<hr>\n");
	    }

	    buf.append("<table border='0' cellpadding='0' cellspacing='0'>\n");
	    buf.append("<tr>\n");
	}

	if (hasIndex) {
	    buf.append("<td><small>");
	    buf.append("<a href='");
	    buf.append(INDEX_PAGE_NAME);
	    buf.append("'>");
	    XMLText.escapeXML(indexPageTitle, buf);
	    buf.append("</a>");
	    buf.append("</small></td>\n");
	}

	// The spacer cell appears only between two links.
	if (hasIndex && hasNamespaces)
	    buf.append("<td><small>&#160;&#160;&#160;&#160;</small></td>\n");

	if (hasNamespaces) {
	    buf.append("<td><small>");
	    buf.append("<a href='");
	    buf.append(NAMESPACES_PAGE_NAME);
	    buf.append("'>");
	    XMLText.escapeXML(namespacesPageTitle, buf);
	    buf.append("</a>");
	    buf.append("</small></td>\n");
	}

	if ((hasIndex || hasNamespaces)) {
	    buf.append("</tr>\n");
	    buf.append("</table>\n");

	    // The top bar is followed by a rule, and the bottom bar is preceded by one, so each rule
	    // sits between the bar and the content.
	    if (!bottom) {
		buf.append("<hr>\n");
		buf.append("<p></p>\n");
	    }
	}
    }

    /**
     * User preferences, when set, answer directly. Otherwise, getSubDocumentType must return
     * non-null on the call that finds the internal preferences empty.
     */
    public String[] namespaceToPrefixes(Namespace namespace)
    {
	if (userPrefixPreferences == null) {
	    if (prefixPreferences.size() == 0) {
		SubDocumentType sdt = getSubDocumentType();

		// Seeds the preferences with the schema-declared prefixes first, then picks a default
		// namespace.
		PrefixEntry[] entries = sdt.getSchemaDeclaredPrefixes();
		if (entries != null)
		    prefixPreferences.add(entries, true);

		Namespace[] ns = sdt.getTargetNamespaces();
		if (ns != null) {
		    for (int i = 0; i < ns.length; ++i) {
			Namespace namespace_ = ns[i];

			// The loop stops at the first target namespace for which add returns non-null, and
			// that namespace becomes the default.
			if (prefixPreferences.add(namespace_, null) != null) {
			    // First namespace wins.
			    prefixPreferences.setDefaultNamespace(namespace_);
			    break;
			}
		    }
		}
	    }

	    // Registers any namespace not yet known, so the final lookup always has an entry to work
	    // from.
	    if (prefixPreferences.get(namespace) == null) {
		// Unknown namespace: add it with no suggested prefix.
		prefixPreferences.add(namespace, null);
	    }

	    return prefixPreferences.namespaceToPrefixes(namespace);
	} else
	    return userPrefixPreferences.namespaceToPrefixes(namespace);
    }
}
