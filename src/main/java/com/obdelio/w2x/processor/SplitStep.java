/*
 * Splits one XHTML Document into several part files at heading or outline-level boundaries, then
 * writes a table-of-contents page and a two-frame page that shows the contents beside the first
 * part. process drives the steps in a fixed order. splitDocument fills an ordered list of Part
 * records. Parts with their own document become files; parts without one are anchors inside the
 * nearest earlier file. processParts then rewrites counters, footnotes and internal links across
 * the part documents. After that the contents page, the part files and the frameset are saved, and
 * the Document argument is replaced by the output file.
 */
package com.obdelio.w2x.processor;

import static com.obdelio.w2x.docx.toxhtml.Constants.*;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.ProgressMonitorConsole;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.XMLText;
import com.obdelio.w2x.docx.toxhtml.SaveXHTML;
import com.obdelio.w2x.docx.toxhtml.XHTMLVersion;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SplitStep extends ProcessStep {
    /**
     * Element and attribute names used only by createFrameset; the attributes are in no namespace,
     * as plain XHTML attributes are.
     */
    protected static final Name FRAMESET_ELEM =
	Name.get(Namespace.XHTML, "frameset");

    protected static final Name FRAME_ELEM =
	Name.get(Namespace.XHTML, "frame");

    protected static final Name COLS_ATTR =
	Name.get(Namespace.NONE, "cols");

    protected static final Name SCROLLING_ATTR =
	Name.get(Namespace.NONE, "scrolling");

    public SplitStep(String name)
    {
	super(name);
    }

    @Override
    public void process(Object[] args, Map<String, String> parameters, 
	int[] progressState, ProgressMonitor progressMonitor) throws Exception
    {
	// Only a Document argument is accepted; on success args[0] is overwritten with the frameset
	// file, so the caller receives a File instead of the Document.
	if (! (args[0] instanceof Document))
	    illegalState(Document.class);

	Document document = (Document) args[0];

	File outFile = getFileParameter(parameters, "out-file", null);
	if (outFile == null)
	    missingParameter("out-file");			       

	progress(Msg.msg("splitStep", outFile), progressState, progressMonitor);
	debugParameters(parameters, progressMonitor);

	// A heading whose outline level is at most this value may start a new file; deeper headings
	// become anchors in the current file. The arguments 0, 8 and 0 match the 0–8 levels that
	// getOutlineLevel yields.
	int splitLevel = getIntParameter(parameters, "split-before-level",
	    0, 8, 0);
	boolean useIdAsFilename = getBooleanParameter(parameters, 
	    "use-id-as-filename", false);
	boolean allowLonelyHeading = getBooleanParameter(parameters,
	    "allow-lonely-heading", false);

	boolean indent = getBooleanParameter(parameters, "indent",
	    false);

	List<Part> parts = new ArrayList<Part>();
	
	Set<String> usedFileNames = null;
	// The output file's base name is reserved first, so an element id equal to it cannot claim
	// that name. For example, with out-file "book.html", the reserved name is "book", and an id
	// "book" falls back to a numbered file.
	if (useIdAsFilename) {
	    usedFileNames = new HashSet<String>();
	    // Simple-minded.
	    usedFileNames.add(FileUtil.setExtension(outFile.getName(), null));
	}

	// The first element of parts is always the content before the first heading, and it always has
	// its own document.
	splitDocument(document, splitLevel, usedFileNames, allowLonelyHeading,
	    outFile, parts, progressMonitor);

	// Must run before any saving, because it edits the part documents in place and sets
	// Part.resetCounters, which saveParts reads.
	processParts(parts, document);

	// The charset comes from the source head's meta; when none is found the files are written as
	// UTF-8, and no charset meta is put in the contents page.
	String charset = findCharset(document);
	String encoding = (charset == null) ? "UTF-8" : charset;

	Document toc = toTOC(parts, charset);
	// With out-file "book.html" this is normally "book-TOC.html"; newOutFile picks a different
	// name only if that file already exists.
	File tocFile = newOutFile(outFile, "-TOC");
	saveDocument(toc, indent, encoding, tocFile, progressMonitor);

	saveParts(parts, indent, encoding, outFile,
	    progressMonitor);

	String tocSrc = URIComponent.quotePath(tocFile.getName());
	// The content frame shows the first part; the placeholder is kept only when no parts were
	// produced, which happens when the source lacks a head or body.
	String contentSrc = "???";

	if (parts.size() > 0)
	    contentSrc = parts.get(0).href;

	Document frameset = createFrameset(document, charset,
	    tocSrc, contentSrc);
	// The frameset is written last, under the out-file name itself, so the part files and contents
	// page sit beside it.
	saveDocument(frameset, indent, encoding, outFile, progressMonitor);

	args[0] = outFile;
    }

    protected static final String findCharset(Document document)
    {
	// The head is taken to be the first child element of the root; a document with no head yields
	// null.
	Element head = document.getRootElement().getChildElement(0);
	if (head != null) {
	    String[] charset = new String[1];
	    if (findCharsetMeta(head, charset) != null) {
		return charset[0];
	    }
	}

	return null;
    }

    protected static final Element findCharsetMeta(Element head, 
	String[] charset)
    {
	if (charset != null)
	    charset[0] = null;

	for (Node child = head.getFirstChild();
	       child != null; child = child.getNextSibling()) {
	    if (child.getType() == Node.Type.ELEMENT) {
		Element meta = (Element) child;
		if (meta.getName() == META_ELEM) {
		    String value = meta.getAttribute(CHARSET_ATTR);
		    if (value == null) {
			if ("content-type".equalsIgnoreCase(
				meta.getAttribute(HTTP_EQUIV_ATTR))) {
			    value = meta.getAttribute(CONTENT_ATTR);
			    int i = (value != null) ?
				value.indexOf("charset=") : -1;
			    value = (i >= 0) ? value.substring(i + 8) : null;
			}
		    }

		    if (value != null) {
			value = value.trim();
			if (value.length() > 0) {
			    if (charset != null)
				charset[0] = value;
			    return meta;
			}
		    }
		}
	    }
	}

	return null;
    }

    protected File newOutFile(File outFile, int i)
    {
	// Numbered sibling name, for example "book.html" with 3 gives "book-3.html".
	return newOutFile(outFile, "-" + i);
    }

    protected static final File newOutFile(File outFile, String tail)
    {
	// Inserts tail before the last period, or appends it when there is no period or the only
	// period is the first character. When the candidate already exists, "-2" is added to the tail
	// and the name is tried again. For example, "book-TOC.html" is followed by "book-TOC-2.html".
	// With a null tail, the first try is the unchanged name. After 100 tries, the last candidate
	// is returned even if it exists.
	File file = null;

	String name = outFile.getName();
	int lastPeriod = name.lastIndexOf('.');

	for (int i = 0; i < 100; ++i) {
	    if (i > 0) {
		if (tail == null)
		    tail = "";
		tail += "-" + Integer.toString(1 + i);
	    }
	    
	    String newName = name;
	    if (tail != null) {
		if (lastPeriod <= 0)
		    newName += tail;
		else
		    newName = name.substring(0, lastPeriod) + 
			tail + name.substring(lastPeriod);
	    }
	    
	    file = new File(outFile.getParentFile(), newName);
	    if (! file.exists())
		break;
	}

	return file;
    }

    protected void splitDocument(Document document, int splitLevel, 
	Set<String> usedFileNames, boolean allowLonelyHeading, File outFile,
	List<Part> parts, ProgressMonitor monitor) throws Exception
    {
	ParseStylesCmd parseStylesCmd = new ParseStylesCmd();
	// Styles are parsed on the source document before the template and every part copy are taken
	// from it, and before any outline level is looked up.
	parseStylesCmd.execute(document, new ProgressMonitorConsole(monitor));

	Document partTemplate = createPartTemplate(document);
	// Without a head and body there is no template, and parts stays empty.
	if (partTemplate == null)
	    return;

	// A level of -1 with no heading element always yields a part with its own document, because -1
	// never exceeds splitLevel and a null old body never keeps the same chunk.
	Part part = addPart(-1, splitLevel, usedFileNames, allowLonelyHeading,
	    null, null, outFile, partTemplate, parts);
	Element body = part.document.getRootElement().getChildElement(1);

	// Every child node of the source body, including text and the headings themselves, is copied
	// into whichever part body is current.
	for (Node child = document.getRootElement().getChildElement(1).getFirstChild();
	       child != null; child = child.getNextSibling()) {
	    if (child.getType() == Node.Type.ELEMENT) {
		Element childElem = (Element) child;
		int outlineLevel = getOutlineLevel(childElem);
		// addPart runs before the heading is copied, so an id it generates on the source element
		// is carried into the copy, and links and the contents page can target it.
		if (outlineLevel >= 0) {
		    part = addPart(outlineLevel, splitLevel, usedFileNames,
			allowLonelyHeading, childElem, body, outFile,
			partTemplate, parts);

		    // An anchor part has no document, so the heading stays in the previous file and body
		    // is left unchanged.
		    if (part.document != null) {
			body = part.document.getRootElement().getChildElement(1);
		    }
		}
	    }
	    
	    body.appendChild(child.copy());
	}
    }

    protected static final int getOutlineLevel(Element elem)
    {
	int level = -1;

	Element child = getBoxFirstChildElement(elem);
	if (child != null)
	    elem = child;

	Name name = elem.getName();
	if (name == P_ELEM) {
	    String outlineLvl = XPathFunctions.lookupStyle(elem, "-ms-outlineLvl");
	    if (outlineLvl != null) {
		try {
		    level = Integer.parseInt(outlineLvl);
		    if (level < 0 || 8 < level)
			level = -1;
		} catch (NumberFormatException e) {
		}
	    }
	} else if (name == H1_ELEM) {
	    level = 0;
	} else if (name == H2_ELEM) {
	    level = 1;
	} else if (name == H3_ELEM) {
	    level = 2;
	} else if (name == H4_ELEM) {
	    level = 3;
	} else if (name == H5_ELEM) {
	    level = 4;
	} else if (name == H6_ELEM) {
	    level = 5;
	}

	if (level >= 0) {
	    // A heading with no visible text (getAllText returns null for whitespace only) or with a
	    // role-bridgehead class never starts a part.
	    if (getAllText(elem, true) == null ||
		XPathFunctions.getClass(elem, "/^role-bridgehead/") != null) {
		level = -1;
	    }
	}

	return level;
    }

    protected static final Element getBoxFirstChildElement(Element element)
    {
	Element child = null;
	if (element.getName() == DIV_ELEM &&
	    XPathFunctions.getClass(element, "role-box") != null) {
	    child = element.getChildElement(0);
	}

	return child;
    }

    protected Document createPartTemplate(Document document) throws Exception
    {
	// The copy keeps the root element and its attributes, such as lang, which addPart reads for
	// the first part.
	Document docCopy = (Document) document.copy();

	Element head = docCopy.getRootElement().getChildElement(0);
	Element body = docCopy.getRootElement().getChildElement(1);

	if (! (head != null && body != null))
	    return null;

	// Remove all elements from head except 
	//  * charset meta element if any,
	//  * title element if any,
	//  * first script element if any.

	Element charsetMeta = findCharsetMeta(head, null);
	Element title =
	    com.obdelio.w2x.docx.toxhtml.Util.findDescendant(head, TITLE_ELEM);
	Element script =
	    com.obdelio.w2x.docx.toxhtml.Util.findDescendant(head, SCRIPT_ELEM);

	// The saved head elements are appended back after the head is emptied, so each part file
	// starts with only these.
	head.removeAllChildren();
	if (charsetMeta != null)
	    head.appendChild(charsetMeta);
	if (title != null)
	    head.appendChild(title);
	if (script != null)
	    head.appendChild(script);

	// Remove all elements from body.
	body.removeAllChildren();

	return docCopy;
    }

    protected Part addPart(int level, int splitLevel, Set<String> usedFileNames,
	boolean allowLonelyHeading, Element tagElem, Element oldBody, 
	File outFile, Document partTemplate, List<Part> parts)
    {
	Part part = new Part();
	part.level = level;

	boolean idAddedByUs = false;

	if (tagElem != null) {
	    Element tagElem2 = null;
	    Element child = getBoxFirstChildElement(tagElem);
	    // For a role-box div, the title comes from the whole box text, while the id and counter
	    // are read from the box's first child.
	    if (child != null) {
		tagElem2 = tagElem;
		tagElem = child;
	    }

	    if (tagElem2 != null)
		part.title = getAllText(tagElem2, true);
	    else
		part.title = getAllText(tagElem, true);
	    if (part.title == null)
		part.title = "???";

	    part.id = tagElem.getAttribute(ID_ATTR);
	    // A generated id uses the current part count, for example "__PAGE3__" for the fourth part.
	    // It is written onto the source element so the copied heading carries it.
	    if (part.id == null) {
		StringBuilder sb = new StringBuilder("__PAGE");
		sb.append(Integer.toString(parts.size()));
		sb.append("__");
		part.id = sb.toString();

		tagElem.putAttribute(ID_ATTR, part.id);
		idAddedByUs = true;
	    }
	    
	    Object[] counter = parseCounterPI(tagElem, null);
	    // A counter processing instruction with a label prefixes the title; label "2.1" and title
	    // "Scope" give "2.1 Scope".
	    if (counter != null && counter[0] != null) {
		StringBuilder sb = new StringBuilder((String) counter[0]);
		sb.append(' ');
		sb.append(part.title);
		part.title = sb.toString();
	    }

	    part.lang = tagElem.lookupAttribute(com.obdelio.xml.name.Name.LANG);
	} else {
	    part.title = null;
	    Element title = findTitle(partTemplate);
	    if (title != null)
		part.title = getAllText(title, true);
	    if (part.title == null)
		part.title = "???";

	    part.id = null;

	    part.lang = partTemplate.getRootElement().getAttribute(com.obdelio.xml.name.Name.LANG);
	}

	// Anchor case: the level is deeper than splitLevel, or useSameChunk keeps the heading with the
	// preceding content. For example, with splitLevel 1, h1 and h2 can start files and h3 becomes
	// "book-2.html#sec" when book-2.html is the latest file. part.id is non-null here, because
	// only the leading part has a null id, and that part never takes this branch.
	if (! (level <= splitLevel && !useSameChunk(allowLonelyHeading, oldBody))) {
	    part.document = null;

	    part.file = null;
	    part.href =  "#" + URIComponent.quoteFragment(part.id);
	    
	    // findParentPart runs before this part is added, so it finds the latest file part.
	    Part parentPart = findParentPart(parts);
	    if (parentPart != null)
		part.href = parentPart.href + part.href;

	    parts.add(part);
	    return part;
	}

	// A new file part gets a fresh copy of the template, with the title element text replaced by
	// the heading title.
	part.document = (Document) partTemplate.copy();
	
	Element title = findTitle(part.document);
	if (title != null)
	    title.forceText(part.title);

	// Id-based names are used only when the option is on, the id came from the source, it is a
	// plain file name, and it is unused. For example, id "intro" with out-file "book.html" gives
	// "intro.html". Otherwise the name is numbered by the part count, such as "book-3.html".
	if (usedFileNames != null && part.id != null && !idAddedByUs &&
	    isPlainFileName(part.id) &&
	    !usedFileNames.contains(part.id)) {
	    usedFileNames.add(part.id);
	    
	    String filename = part.id;
	    String extension = FileUtil.getExtension(outFile);
	    if (extension != null)
		filename += "." + extension;
			
	    part.file = new File(outFile.getParentFile(), filename);
	    part.file = newOutFile(part.file, null);
	} else {
	    part.file = newOutFile(outFile, parts.size());
	}

	// A file part's href is just its quoted file name, and anchor parts build on it.
	part.href = URIComponent.quotePath(part.file.getName());

	parts.add(part);
	return part;
    }

    private static boolean isPlainFileName(String name)
    {
	// Rejects names that are empty, ".", "..", or contain either slash, the platform separator or
	// path separator, or NUL, so the id cannot point outside the output directory.
	if (name.length() == 0 || ".".equals(name) || "..".equals(name))
	    return false;

	return name.indexOf('/') < 0 && name.indexOf('\\') < 0 &&
	    name.indexOf(File.separatorChar) < 0 &&
	    name.indexOf(File.pathSeparatorChar) < 0 &&
	    name.indexOf('\0') < 0;
    }

    protected static final Object[] parseCounterPI(Element element, 
	ProcessingInstruction[] pi)
    {
	if (pi != null)
	    pi[0] = null;

	for (Node child = element.getFirstChild(); child != null;
	       child = child.getNextSibling()) {
	    if (child.getType() == Node.Type.PROCESSING_INSTRUCTION) {
		ProcessingInstruction pi2 = (ProcessingInstruction) child;
		if ("counter".equals(pi2.getTarget())) {
		    if (pi != null)
			pi[0] = pi2;

		    Object[] result = new Object[3];
		    String[] attrs =
			ProcessingInstruction.parsePseudoAttributes(pi2.getText());
		    if (attrs != null) {
			for (int i = 0, length = attrs.length; i < length; i += 2) {
			    String attrName = attrs[i];
			    String attrValue = attrs[i + 1];
			    
			    if ("label".equals(attrName)) {
				result[0] = attrValue;
			    } else if ("name".equals(attrName)) {
				result[1] = attrValue;
			    } else if ("value".equals(attrName)) {
				try {
				    result[2] = Integer.valueOf(attrValue);
				} catch (NumberFormatException e) {
				}
			    }
			}
		    }

		    if (result[1] == null || result[2] == null)
			result = null;

		    return result;
		}
	    }
	}

	return null;
    }

    protected static final Element findTitle(Document document)
    {
	// Searches below the head, not only its direct children.
	Element title = null;

	Element head = document.getRootElement().getChildElement(0);
	if (head != null)
	    title = com.obdelio.w2x.docx.toxhtml.Util.findDescendant(head,
		TITLE_ELEM);

	return title;
    }

    protected static final Part findParentPart(List<Part> parts)
    {
	// Returns the latest part that owns a document; index 0 always qualifies once the leading part
	// exists.
	for (int i = parts.size() - 1; i >= 0; --i) {
	    Part part2 = parts.get(i);
	    if (part2.document != null)
		return part2;
	}

	return null;
    }

    protected boolean useSameChunk(boolean allowLonelyHeading, Element oldBody)
    {
	if (oldBody == null)
	    return false;

	Node last = oldBody.getLastChild();

	if (last == null)
	    return true;

	if (! allowLonelyHeading) {
	    while (last != null &&
		last.getType() == Node.Type.ELEMENT &&
		((Element) last).getName() == P_ELEM &&
		getAllText((Element) last, true) == null)
		last = last.getPreviousSibling();

	    if (last == null)
		return true;

	    if (last.getType() == Node.Type.ELEMENT)
		return getOutlineLevel((Element) last) >= 0;
	}

	return false;
    }

    protected void processParts(List<Part> parts, Document document)
    {
	// Notes run before links, so note copies placed into each part have their ids and references
	// included when links are rewritten.
	processCounters(parts);
	processNotes(parts, document);
	processLinks(parts);
    }

    protected void processCounters(List<Part> parts)
    {
	// counters0 holds the latest value seen for each counter name across all files so far.
	// counters holds, for the current file only, one less than the first value of each name. For
	// example, if the first file ends with h1 at 2 and the next file starts with h1 at 3, the next
	// file gets "h1 2", so its CSS counter continues at 3.
	Map<String, Integer> counters0 = new HashMap<String, Integer>();
	Map<String, Integer> counters = new HashMap<String, Integer>();
	
	for (int i = 0, n = parts.size(); i < n; ++i) {
	    Part part = parts.get(i);
	    if (part.document == null)
		continue;
	    
	    Element body = part.document.getRootElement().getChildElement(1);
	    // Index 0 is always the leading part and always has a document. Without a body
	    // counter-reset rule, the method returns at once and leaves the counter instructions in
	    // place.
	    if (i == 0) {
		String counterReset = XPathFunctions.getRule(part.document,
		    "body", "counter-reset");
		if (counterReset != null) 
		    parseCounterReset(counterReset, counters0);

		if (counters0.size() == 0)
		    return;

		collectCounters(body, counters0, counters);
	    } else {
		counters.clear();
		collectCounters(body, counters0, counters);

		part.resetCounters = resetCounters(counters0, counters);
	    }
	}
    }

    protected static final void parseCounterReset(String counterReset,
	Map<String, Integer> counters)
    {
	// Tokens are taken in name/value pairs, and an odd trailing token is dropped. For example, "h1
	// 0 h2 0" gives {h1=0, h2=0}, and pairs whose value is not an integer are skipped.
	String[] tokens = StringUtil.split(counterReset);
	int length = tokens.length / 2 * 2;

	for (int i = 0; i < length; i += 2) {
	    String name = tokens[i];
	    String value = tokens[i + 1];
	    try {
		counters.put(name, Integer.valueOf(value));
	    } catch (NumberFormatException e) {
	    }
	}
    }

    protected static final void collectCounters(Element element,
	Map<String, Integer> counters0, Map<String, Integer> counters)
    {
	// Only p elements carry counters. Their counter instruction is removed from the part document,
	// and the search does not descend into the p.
	if (element.getName() == P_ELEM) {
	    ProcessingInstruction[] pi = new ProcessingInstruction[1];
	    Object[] counter = parseCounterPI(element, pi);
	    if (pi[0] != null)
		element.removeChild(pi[0]);
	    if (counter != null) {
		String name = (String) counter[1];
		Integer value = (Integer) counter[2];

		counters0.put(name, value);
		if (!counters.containsKey(name))
		    counters.put(name, value.intValue() - 1);
	    }
	    
	    return;
	}

	for (Node child = element.getFirstChild(); child != null;
	       child = child.getNextSibling()) {
	    if (child.getType() == Node.Type.ELEMENT) {
		collectCounters((Element) child, counters0, counters);
	    }
	}
    }

    protected static final String resetCounters(Map<String, Integer> counters0,
	Map<String, Integer> counters)
    {
	// Builds a CSS rule from every known counter, using this file's starting value when the name
	// occurs in it and the latest earlier value otherwise. Entries are sorted, so output order
	// does not depend on HashMap order. For example, {h2=0, h1=2} gives "counter-reset: h1 2 h2
	// 0;". The result is null when no counters exist.
	List<String> list = new ArrayList<String>();
	StringBuilder sb = new StringBuilder();

	for (Map.Entry<String, Integer> entry : counters0.entrySet()) {
	    String name = entry.getKey();

	    Integer value = counters.get(name);
	    if (value == null)
		value = entry.getValue();

	    sb.setLength(0);
	    sb.append(name);
	    sb.append(' ');
	    sb.append(Integer.toString(value.intValue()));

	    list.add(sb.toString());
	}

	int n = list.size();
	if (n > 1) {
	    // Sort alphabetically.
	    Collections.sort(list);
	}

	sb.setLength(0);
	for (int i = 0; i < n; ++i) {
	    if (i > 0)
		sb.append(' ');
	    sb.append(list.get(i));
	}

	if (sb.length() == 0)
	    return null;

	sb.insert(0, "\nbody {\n    counter-reset: ");
	sb.append(";\n}\n");

	return sb.toString();
    }

    // ------------------------------------------------------------------------
    // <Footnotes/Endnotes: strategy 1>
    // ------------------------------------------------------------------------
    
    // Strategy 1 for footnotes/endnotes: Copy the <div class="role-footnotes"/>
    // and <div class="role-endnotes"/> elements to each part.

    protected void processNotes(List<Part> parts, Document document)
    {
	// Each notes container is looked up among the source body's direct children, once for
	// footnotes and once for endnotes. Every file part then gets an emptied copy holding only its
	// leading hr, if any, plus a copy of each note its own references point to. A file without
	// such references loses the container. Strategy 2 runs only when neither container exists.
	int nStrategy1 = 0;
	Element body = document.getRootElement().getChildElement(1);

	String[] classes = new String[] {
	    "role-footnotes", "role-footnote-ref",
	    "role-endnotes", "role-endnote-ref"
	};

	for (int i = 0; i < classes.length; i += 2) {
	    String notesClass = classes[i];
	    String refClass = classes[i + 1];

	    Element notes = findNotes(notesClass, body);
	    if (notes == null)
		continue;

	    ++nStrategy1;

	    for (Part part : parts) {
		if (part.document == null)
		    continue;		

		Element notesCopy = (Element) notes.copy();
		
		Element separator = notesCopy.getChildElement(0);
		if (separator != null && separator.getName() != HR_ELEM)
		    separator = null;

		// The copy keeps the container element and its attributes; only its children are replaced.
		notesCopy.removeAllChildren();
		if (separator != null)
		    notesCopy.appendChild(separator);

		Element partBody = part.document.getRootElement().getChildElement(1);
		copyNotes(refClass, partBody, notes, notesCopy);
		// If nothing was appended, the last child is still the separator, or both are null when
		// there is no separator, and the container is dropped from this file.
		if (notesCopy.getLastChild() == separator)
		    notesCopy = null;

		setNotes(notesClass, notesCopy, partBody);
	    }
	}

	if (nStrategy1 == 0)
	    processNotes2(body, parts, document);
    }

    protected static final Element findNotes(String notesClass, Element element)
    {
	for (Node child = element.getFirstChild(); child != null;
	       child = child.getNextSibling()) {
	    if (child.getType() == Node.Type.ELEMENT) {
		Element child2 = (Element) child;
		if (child2.getName() == DIV_ELEM && 
		    XPathFunctions.getClass(child2, notesClass) != null) {
		    return child2;
		}
	    }
	}

	return null;
    }

    protected void copyNotes(String refClass, Element elem, 
	Element notes, Element notesCopy)
    {
	if (elem.getName() == A_ELEM &&
	    XPathFunctions.getClass(elem, refClass) != null) {
	    String href = elem.getAttribute(HREF_ATTR);
	    if (href != null && href.startsWith("#")) {
		Element note = findById(notes, href.substring(1));
		if (note != null) {
		    notesCopy.appendChild((Element) note.copy());
		}
	    }

	    return;
	}

	for (Node child = elem.getFirstChild(); child != null;
	       child = child.getNextSibling()) {
	    if (child.getType() == Node.Type.ELEMENT)
		copyNotes(refClass, (Element) child, notes, notesCopy);
	}
    }

    protected static final Element findById(Element element, String id)
    {
	// Depth-first search that includes the starting element; the first match wins.
	if (id.equals(element.getAttribute(ID_ATTR)))
	    return element;

	for (Node child = element.getFirstChild(); child != null;
	       child = child.getNextSibling()) {
	    if (child.getType() == Node.Type.ELEMENT) {
		Element child2 = findById((Element) child, id);
		if (child2 != null)
		    return child2;
	    }
	}

	return null;
    }

    protected static final void setNotes(String notesClass, Element notes, 
	Element body)
    {
	// The part may already hold a copy of the full container taken from the source, so it is
	// replaced in place or removed; otherwise the new container is appended.
	Element oldNotes = findNotes(notesClass, body);

	if (notes != null) {
	    if (oldNotes != null)
		body.replaceChild(oldNotes, notes);
	    else
		body.appendChild(notes);
	} else {
	    if (oldNotes != null)
		body.removeChild(oldNotes);
	}
    }
    
    // ------------------------------------------------------------------------
    // </Footnotes/Endnotes: strategy 1>
    // ------------------------------------------------------------------------
    
    // ------------------------------------------------------------------------
    // <Footnotes/Endnotes: strategy 2>
    // ------------------------------------------------------------------------
    
    // Strategy 2 for footnotes/endnotes: Move footnote/endnote references and
    // corresponding footnotes/endnotes to the same chunk.

    protected void processNotes2(Element body, List<Part> parts, Document document)
    {
	// Notes are collected by id from the whole source body. In each file part, every existing note
	// and separator is deleted. Copies of the notes referenced there are then appended to the end
	// of that part's body, with a fresh separator. The counter array is new for each part, so each
	// file gets its own separator.
	Map<String, Element> notes = new HashMap<String, Element>();

	collectNotes(body, notes);
	if (notes.size() == 0)
	    return;

	for (Part part : parts) {
	    if (part.document == null)
		continue;
		
	    Element body2 = part.document.getRootElement().getChildElement(1);

	    deleteNotes(body2);
	    copyNotes2(body2, notes, new int[1], body2);
	}
    }

    protected void deleteNotes(Element elem)
    {
	Name name = elem.getName();
	
	if ((name == DIV_ELEM && isNote(elem)) ||
	    (name == HR_ELEM  && isNoteSeparator(elem))) {
	    elem.getParent().removeChild(elem);
	    return;
	}

	// The next sibling is read before recursing, because the recursion may remove the child.
	for (Node child = elem.getFirstChild(); child != null; ) {
	    Node next = child.getNextSibling();
	    
	    if (child.getType() == Node.Type.ELEMENT)
		deleteNotes((Element) child);

	    child = next;
	}
    }
    
    protected static final boolean isNote(Element note)
    {
	return XPathFunctions.getClass(note, "role-footnote") != null ||
	    XPathFunctions.getClass(note, "role-endnote") != null;
    }

    protected static final boolean isNoteSeparator(Element sep)
    {
	return XPathFunctions.getClass(sep, "role-footnote-separator") != null;
    }
    
    protected void collectNotes(Element elem, Map<String, Element> notes)
    {
	// A note without an id cannot be matched and is ignored; a later note with a duplicate id
	// replaces the earlier one in the map.
	if (elem.getName() == DIV_ELEM && isNote(elem)) {
	    String id = elem.getAttribute(ID_ATTR);
	    if (id != null)
		notes.put(id, elem);

	    return;
	}

	for (Node child = elem.getFirstChild(); child != null;
	       child = child.getNextSibling()) {
	    if (child.getType() == Node.Type.ELEMENT)
		collectNotes((Element) child, notes);
	}
    }
    
    // Appends to currentElem a copy of each note referenced from elem,
    // preceded by a note separator before the first one.
    protected void copyNotes2(Element elem, Map<String, Element> notes, 
	int[] idx, Element currentElem)
    {
	if (elem.getName() == A_ELEM && isNoteRef(elem)) {
	    String href = elem.getAttribute(HREF_ATTR);
	    if (href != null && href.startsWith("#")) {
		Element note = notes.get(href.substring(1));
		if (note != null) {
		    // idx[0] counts the notes appended to this part across the whole recursion, so the
		    // separator is added only before the first.
		    if (idx[0] == 0) {
			Element sep = new Element(HR_ELEM);
			sep.putAttribute(CLASS_ATTR, "role-footnote-separator");

			currentElem.appendChild(sep);			
		    }

		    currentElem.appendChild((Element) note.copy());
		    ++idx[0];
		}
	    }

	    return;
	}

	for (Node child = elem.getFirstChild(); child != null;
	       child = child.getNextSibling()) {
	    if (child.getType() == Node.Type.ELEMENT)
		copyNotes2((Element) child, notes, idx, currentElem);
	}
    }

    protected static final boolean isNoteRef(Element elem)
    {
	return XPathFunctions.getClass(elem, "role-footnote-ref") != null ||
	    XPathFunctions.getClass(elem, "role-endnote-ref") != null;
    }
    
    // ------------------------------------------------------------------------
    // </Footnotes/Endnotes: strategy 2>
    // ------------------------------------------------------------------------
    
    // ------------------------------------------------------------------------
    // <Hyperlinks>
    // ------------------------------------------------------------------------

    protected void processLinks(List<Part> parts)
    {
	// Two passes are needed: every id's location must be known before any link is rewritten, since
	// a link may point forward to a later file.
	Map<String, String[]> idLocations = new HashMap<String, String[]>();

	for (Part part : parts) {
	    if (part.document == null)
		continue;
		
	    collectIds(part.document.getRootElement().getChildElement(1), 
		part.href, idLocations);
	}

	for (Part part : parts) {
	    if (part.document == null)
		continue;
		
	    fixLinks(part.document.getRootElement().getChildElement(1), 
		part.href, idLocations);
	}
    }
    
    protected static final void collectIds(Element elem, String src, 
	Map<String, String[]> result)
    {
	// Records, for each id, the hrefs of the files containing it, without duplicates.
	String id = elem.getAttribute(ID_ATTR);
	if (id != null) {
	    String[] sources = result.get(id);
	    if (sources == null) {
		sources = new String[] { src };
	    } else {
		if (! StringList.contains(sources, src))
		    sources = StringList.append(sources, src);
	    }

	    result.put(id, sources);
	}

	for (Node child = elem.getFirstChild(); child != null;
	       child = child.getNextSibling()) {
	    if (child.getType() == Node.Type.ELEMENT)
		collectIds((Element) child, src, result);
	}
    }

    protected static final void fixLinks(Element elem, String src, 
	Map<String, String[]> idLocations)
    {
	String href;

	// A "#id" link is rewritten only when its target is not in the current file, using the first
	// file that holds it. For example, "#fig1" in book-2.html with the target in book-3.html
	// becomes "book-3.html#fig1". Unknown ids and non-fragment links stay as they are.
	if (elem.getName() == A_ELEM &&
	    (href = elem.getAttribute(HREF_ATTR)) != null &&
	    href.startsWith("#")) {
	    String[] src2 = idLocations.get(href.substring(1));
	    if (src2 != null && !StringList.contains(src2, src))
		elem.putAttribute(HREF_ATTR, src2[0] + href);

	    return;
	}
	
	for (Node child = elem.getFirstChild(); child != null;
	       child = child.getNextSibling()) {
	    if (child.getType() == Node.Type.ELEMENT)
		fixLinks((Element) child, src, idLocations);
	}
    }

    // ------------------------------------------------------------------------
    // </Hyperlinks>
    // ------------------------------------------------------------------------
    
    protected void saveParts(List<Part> parts, boolean indent,
	String charset, File outFile, ProgressMonitor monitor) throws Exception
    {
	// All parts share one stylesheet named after the out-file, for example "book.css". The last
	// argument to execute is true only for the first part in the list. A counter-reset style is
	// added only when a stylesheet link is added, and it comes after the link so it wins over
	// equal rules in the sheet.
	UnparseStylesCmd unparseStylesCmd = new UnparseStylesCmd();
	String cssSrc = URIComponent.quotePath(
	    FileUtil.setExtension(outFile, "css").getName());

	for (int i = 0, n = parts.size(); i < n; ++i) {
	    Part part = parts.get(i);
	    // Anchor parts have no file of their own.
	    if (part.document == null)
		continue;

	    String css = unparseStylesCmd.execute(part.document, cssSrc,
		null, i == 0);
	    if (css != null) {
		Element head = part.document.getRootElement().getChildElement(0);
		if (head != null) {
		    Element link = new Element(LINK_ELEM);
		    link.putAttribute(HREF_ATTR, cssSrc);
		    link.putAttribute(REL_ATTR, "stylesheet");
		    link.putAttribute(TYPE_ATTR, "text/css");
		    head.appendChild(link);

		    if (part.resetCounters != null) {
			Element style = new Element(STYLE_ELEM);
			style.putAttribute(TYPE_ATTR, "text/css");
			style.appendChild(new Text(part.resetCounters));

			head.appendChild(style);
		    }
		}
	    }

	    saveDocument(part.document, indent, charset, part.file, monitor);
	}
    }

    protected void saveDocument(Document document, boolean indent,
	String charset, File outFile, ProgressMonitor monitor) 
	throws CanceledException, IOException
    {
	// Directory creation and the cancel check happen before the file is written.
	creatingFile(outFile, monitor);
	SaveXHTML.save(document, indent, charset, outFile);
    }

    protected static final void creatingFile(File outFile,
	ProgressMonitor monitor) throws CanceledException, IOException
    {
	// A false return from the monitor means the user cancelled, and it is turned into
	// CanceledException. Missing parent directories are created.
	if (!monitor.message(Msg.msg("creatingFile", outFile),
		Console.MessageType.VERBOSE))
	    throw new CanceledException();

	File parentDir = outFile.getParentFile();
	if (parentDir != null && !parentDir.isDirectory())
	    FileUtil.checkedMkdirs(parentDir);
    }

    // ========================================================================
    // toTOC
    // ========================================================================

    protected static final String TOC_CSS =
	".toc-entry-0,\n" +
	".toc-entry-1,\n" +
	".toc-entry-2,\n" +
	".toc-entry-3,\n" +
	".toc-entry-4,\n" +
	".toc-entry-5,\n" +
	".toc-entry-6,\n" +
	".toc-entry-7,\n" +
	".toc-entry-8,\n" +
	".toc-entry-9 {\n" +
	"    margin: 0.25em 0px;\n" +
	"}\n" +
	"\n" +
	".toc-entry-1 { margin-left: 4ex; }\n" +
	".toc-entry-2 { margin-left: 8ex; }\n" +
	".toc-entry-3 { margin-left: 12ex; }\n" +
	".toc-entry-4 { margin-left: 16ex; }\n" +
	".toc-entry-5 { margin-left: 20ex; }\n" +
	".toc-entry-6 { margin-left: 24ex; }\n" +
	".toc-entry-7 { margin-left: 28ex; }\n" +
	".toc-entry-8 { margin-left: 32ex; }\n" +
	".toc-entry-9 { margin-left: 36ex; }\n";

    protected Document toTOC(List<Part> parts, String charset)
    {
	Document toc = new Document();

	toc.appendChild(new DocumentTypeDeclaration("html",
	    XHTMLVersion.V1_0_Transitional.getPublicId(),
	    XHTMLVersion.V1_0_Transitional.getSystemId(),
	    null));
	Element root = new Element(HTML_ELEM);
	toc.appendChild(root);

	Element head = new Element(HEAD_ELEM);
	root.appendChild(head);

	String defaultLang = null;
	if (parts.size() > 0)
	    defaultLang = (parts.get(0)).lang;
	if (defaultLang != null)
	    root.putAttribute(com.obdelio.xml.name.Name.LANG, defaultLang);

	if (charset != null)
	    head.appendChild(createCharsetMeta(charset));

	Element title = new Element(TITLE_ELEM);
	head.appendChild(title);
	title.appendChild(new Text("Contents"));

	head.appendChild(createTOCStyle(parts));

	Element body = new Element(BODY_ELEM);
	root.appendChild(body);

	for (Part part : parts) {
	    Element p = new Element(P_ELEM);
	    body.appendChild(p);

	    String lang = part.lang;
	    if (lang != null && !lang.equals(defaultLang))
		p.putAttribute(com.obdelio.xml.name.Name.LANG, lang);

	    p.putAttribute(CLASS_ATTR, "toc-entry-" + (1 + part.level));

	    Element a = new Element(A_ELEM);
	    p.appendChild(a);
	    a.putAttribute(HREF_ATTR, part.href);
	    a.putAttribute(TARGET_ATTR, "contentFrame");
	    a.appendChild(new Text(part.title));
	}

	return toc;
    }

    protected Element createTOCStyle(List<Part> parts)
    {
	Element style = new Element(STYLE_ELEM);
	style.putAttribute(TYPE_ATTR, "text/css");

	String css = TOC_CSS;

	String fontFamily = null;
	String fontSize = null;

	if (parts.size() > 0) {
	    Document document = (parts.get(0)).document;
	    fontFamily = XPathFunctions.getRule(document, "p", "font-family");
	    if (fontFamily == null)
		fontFamily = XPathFunctions.getRule(document, "body", "font-family");

	    fontSize = XPathFunctions.getRule(document, "p", "font-size");
	    if (fontSize == null)
		fontSize = XPathFunctions.getRule(document, "body", "font-size");
	}

	if (fontFamily != null || fontSize != null) {
	    int i = css.indexOf("margin:");
	    if (i >= 0) {
		StringBuilder sb = new StringBuilder(css);
		
		if (fontSize != null) {
		    sb.insert(i, ";\n    ");
		    sb.insert(i, fontSize);
		    sb.insert(i, "font-size: ");
		}
		if (fontFamily != null) {
		    sb.insert(i, ";\n    ");
		    sb.insert(i, fontFamily);
		    sb.insert(i, "font-family: ");
		}

		css = sb.toString();
	    }
	}

	style.appendChild(new Text(css));
	return style;
    }

    protected static final Element createCharsetMeta(String charset)
    {
	// For example, "UTF-8" gives content "text/html;charset=UTF-8".
	Element meta = new Element(META_ELEM);
	meta.putAttribute(HTTP_EQUIV_ATTR, "content-type");
	meta.putAttribute(CONTENT_ATTR, "text/html;charset=" + charset);

	return meta;
    }
    
    // ========================================================================
    // createFrameset
    // ========================================================================

    protected Document createFrameset(Document document, String charset,
	String tocSrc, String contentSrc)
    {
	// Builds an XHTML 1.0 Frameset page whose head is a copy of the source head, reduced to title
	// and meta elements. The source root must have a first child element. The frameset has a
	// contents frame on the left and a content frame on the right.
	Document frameset = new Document();

	frameset.appendChild(new DocumentTypeDeclaration("html",
	    XHTMLVersion.V1_0_Frameset.getPublicId(),
	    XHTMLVersion.V1_0_Frameset.getSystemId(),
	    null));
	Element root = new Element(HTML_ELEM);
	frameset.appendChild(root);

	Element root0 = document.getRootElement();

	String defaultLang = root0.getAttribute(com.obdelio.xml.name.Name.LANG);
	if (defaultLang != null)
	    root.putAttribute(com.obdelio.xml.name.Name.LANG, defaultLang);

	Element head = (Element) root0.getChildElement(0).copy();
	root.appendChild(head);

	// Remove all elements from head except 
	//  * meta elements,
	//  * title element.
	{
	    Node child = head.getFirstChild();
	    while (child != null) {
		Node next = child.getNextSibling();
		
		if (child.getType() == Node.Type.ELEMENT) {
		    Name name = ((Element) child).getName();
		    if (! (name == TITLE_ELEM || name == META_ELEM))
			head.removeChild((Element) child);
		}
		
		child = next;
	    }
	    
	    // Replace/Insert correct charset. Insert as the first child.

	    if (charset != null) {
		// Any existing charset meta is replaced by one matching the charset used for the parts,
		// placed first in the head.
		Element meta = findCharsetMeta(head, null);
		if (meta != null)
		    head.removeChild(meta);

		head.insertChild(head.getFirstChild(), createCharsetMeta(charset));
	    }
	}

	Element tagElem = new Element(FRAMESET_ELEM);
	root.appendChild(tagElem);

	// The contents frame gets 30% of the width; the frame names are the targets used by the
	// contents links.
	tagElem.putAttribute(COLS_ATTR, "30%,70%");

	Element childElem = new Element(FRAME_ELEM);
	tagElem.appendChild(childElem);
	childElem.putAttribute(NAME_ATTR, "tocFrame");
	childElem.putAttribute(ID_ATTR, "tocFrame");
	childElem.putAttribute(SRC_ATTR, tocSrc);
	childElem.putAttribute(SCROLLING_ATTR, "yes");

	childElem = new Element(FRAME_ELEM);
	tagElem.appendChild(childElem);
	childElem.putAttribute(NAME_ATTR, "contentFrame");
	childElem.putAttribute(ID_ATTR, "contentFrame");
	childElem.putAttribute(SRC_ATTR, contentSrc);

	return frameset;
    }

    // ========================================================================
    // Miscellaneous.
    // ========================================================================

    protected static final String getAllText(Element element, boolean collapseSpaces)
    {
	// Concatenates all descendant text. With collapsing on, whitespace-only text gives null as
	// well as no text does, which callers use to detect empty headings and paragraphs.
	String s = null;

	StringBuilder sb = new StringBuilder();
	getAllText(element, sb);

	if (sb.length() > 0) {
	    s = sb.toString();

	    if (collapseSpaces) {
		s = XMLText.collapseWhiteSpace(s);
		if (s.length() == 0)
		    s = null;
	    }
	}

	return s;
    }

    private static final void getAllText(Element element, StringBuilder sb)
    {
	// NOTE: Ignore index term markers.
	if (element.getName() == SPAN_ELEM &&
	    XPathFunctions.getClass(element, "/role-index-term(-start)?/") != 
		null) {
	    return;
	}

	// Only text nodes and element children contribute; processing instructions and other nodes are
	// skipped.
	for (Node child = element.getFirstChild(); child != null;
	       child = child.getNextSibling()) {
	    switch (child.getType()) {
	    case TEXT:
		sb.append(((Text) child).getTextChars());
		break;
	    case ELEMENT:
		getAllText((Element) child, sb);
		break;
	    default:
		break;
	    }
	}
    }

    /**
     * One entry per split point. level is -1 only for the leading part. document and file are null
     * for anchor parts, whose href is the parent file's href plus "#id". id is null only for the
     * leading part. resetCounters holds an inline CSS rule, or null.
     */
    protected static final class Part
    {
	public int level;
	public String id;
	public String title;
	public String lang;

	public Document document;
	public File file;
	public String href;
	public String resetCounters;

	public Object clientData;
    }
}
