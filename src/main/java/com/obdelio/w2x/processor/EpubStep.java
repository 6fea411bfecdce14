/*
 * Turns an XHTML document written by an earlier step into an EPUB 2 package. The document is split
 * into parts by the inherited splitting code, and each part is saved with any MathML wrapped in an
 * ops:switch. Then toc.ncx, an optional cover page, content.opf, mimetype and
 * META-INF/container.xml are written into the XHTML file's directory, and the whole directory is
 * zipped into "out-file". The order matters: the manifest in content.opf is built by listing the
 * files already on disk, so parts, TOC and cover must be saved before it. process removes the
 * working directory afterwards, whether or not the conversion succeeded.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.Zip;
import com.obdelio.w2x.docx.toxhtml.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.zip.ZipOutputStream;

/**
 * This pipeline step takes the XHTML file created by a previous step as input
 * and writes the final EPUB file specified by parameter "out-file".
 *
 * @see SplitStep
 */
public class EpubStep
	extends SplitStep
{
	public EpubStep(String progressCondition)
	{
		super(progressCondition);
	}

	//

	public void process(Object[] args, 
		Map<String, String> params, int[] progressState, ProgressMonitor monitor)
		throws Exception
	{
		// Only a Document is accepted as the first argument; anything else goes to illegalState.
		if (! (args[0] instanceof Document))
			illegalState(Document.class);

		Document xhtml = (Document) args[0];

		// Stays null when the document was not loaded from a URL, which leads to the
		// RuntimeException below.
		File xhtmlFile = null;
		{
			URL url = xhtml.getSourceURL();
			if (url != null)
				xhtmlFile = URLUtil.urlToFile(url);
		}

		// The source must be a local file with the extension "xhtml" in any case, because its
		// parent directory serves as the scratch area for every generated file.
		if (xhtmlFile != null &&
		    "xhtml".equalsIgnoreCase(FileUtil.getExtension(xhtmlFile)))
		{
			File epubFile;
			try {
				epubFile = doProcess(xhtml, xhtmlFile, 
					params, progressState, monitor);
			} finally {
				// The finally block deletes the whole parent directory of the XHTML file,
				// including parts, TOC and OPF, even when doProcess throws. An out-file placed
				// inside that directory would therefore be deleted too.
				File dir = xhtmlFile.getParentFile();
				if (dir != null && dir.isDirectory()) {
					try {
						FileUtil.deleteDir(dir);
					} catch (IOException ignored) {
					}
				}
			}
			
			// The EPUB file replaces the document in args, so the next step receives a File rather
			// than a Document.
			args[0] = epubFile;
		} else {
			throw new RuntimeException(
				"internal error: missing or unusable convert.xhtml-file");
		}
	}

	protected File doProcess(final Document doc, final File xhtmlFile, 
		Map<String, String> params, int[] progressState, ProgressMonitor monitor)
		throws Exception
	{
		// missingParameter throws, so epubFile is non-null from here on.
		final File epubFile = getFileParameter(params, "out-file", null);
		if (epubFile == null)
			missingParameter("out-file"); // throws

		progress(Msg.msg("epubStep", epubFile), progressState, monitor);

		debugParameters(params, monitor);

		//
		
		String identifier_ = getParameter(params, "identifier", null);
		String identifier;
		// A missing or all-whitespace identifier (for example "  ", which trims to length 0) is
		// replaced by a random "urn:uuid:" URN. The same value is used as dtb:uid in toc.ncx and
		// as dc:identifier in content.opf.
		if (identifier_ == null || (identifier=identifier_.trim()).length() == 0)
			identifier = "urn:uuid:" + UUID.randomUUID();
		
		final String defaultLang = getParameter(params, "default-lang", "en");
		final URL coverImage = getURLParameter(params, "cover-image-url-or-file", null);
		final boolean omitTocRoot = getBooleanParameter(params, "omit-toc-root", false);
		final int splitLevel = getIntParameter(params, "split-before-level", 0, 8, 0);
		final boolean allowLonelyHeading = getBooleanParameter(params, "allow-lonely-heading", false);
		final boolean indent = getBooleanParameter(params, "indent", false);

		//
		// Split XHTML into parts
		//

		List<Part> parts = new ArrayList<Part>();
		// Fills the parts list; each Part supplies the title, level, href, file, lang and
		// clientData that the TOC and OPF builders below read.
		splitDocument(doc, splitLevel, null, allowLonelyHeading, 
			xhtmlFile, parts, monitor);

		processParts(parts, doc);
		// Saving goes through the overridden saveDocument, so MathML wrapping happens for every
		// part file.
		saveParts(parts, indent, "UTF-8", xhtmlFile, monitor);

		//
		
		File dir = xhtmlFile.getParentFile();
		// toc.ncx
		saveTOC(parts, identifier, omitTocRoot, 
			new File(dir, "toc.ncx"), monitor);
		// cover
		String coverFileName = "__cover.xhtml";
		// coverFileName ends up null when there is no cover image or when saveCover declines it. A
		// null value suppresses every cover entry in content.opf: the meta, the manifest ids, the
		// itemref and the guide.
		String coverHref = null;
		if (coverImage != null) {
			coverHref = saveCover(coverImage, 
				new File(dir, coverFileName), monitor);
			if (coverHref == null)
				coverFileName = null;
		} else {
			coverFileName = null;
		}
		// content.opf
		saveContent(parts, coverFileName, coverHref, identifier, defaultLang, 
			doc, new File(dir, "content.opf"), monitor);

		// Must run last, since it zips everything written into dir above.
		createEpub(dir, epubFile, monitor);

		return epubFile;
	}

	//

	protected void saveDocument(Document doc, boolean indent,
		String encoding, File file, ProgressMonitor monitor)
		throws CanceledException, IOException
	{
		// The wrapping mutates the tree before the superclass serializes it.
		wrapMathML(doc.getRootElement());
		super.saveDocument(doc, indent, encoding, file, monitor);
	}

	private void wrapMathML(Element elem)
	{
		// Names are compared by identity, which relies on Name.get returning one instance per
		// name. The math element is first replaced in its parent by the new switch, which detaches
		// it, and only then re-attached inside ops:case. The resulting structure is
		// switch/case(required-namespace = MathML namespace)/math plus switch/default/span as an
		// empty fallback. Math elements are not searched further.
		if (elem.getName() == Name.MATH) {
			Element swtch = new Element(SWITCH_NAME);
			elem.getParent().replaceChild(elem, swtch);

			Element casE = new Element(CASE_NAME);
			swtch.appendChild(casE);
			casE.putAttribute(REQUIRED_NAMESPACE_NAME, 
				elem.getNamespace().uri);
			casE.appendChild(elem);

			Element default_ = new Element(DEFAULT_NAME);
			swtch.appendChild(default_);
			default_.appendChild(new Element(Constants.SPAN_ELEM));
		} else {
			// The next sibling is fetched first because the child may be
			// moved into a switch element.
			Node next;
			for (Node child = elem.getFirstChild(); 
			     child != null; child = next)
			{
				next = child.getNextSibling();
				if (child.getType() == Node.Type.ELEMENT)
					wrapMathML((Element) child);
			}
		}
	}

	//

	protected void saveTOC(List<Part> parts, String identifier, 
		boolean omitTocRoot, File file, ProgressMonitor monitor)
		throws CanceledException, IOException
	{
		creatingFile(file, monitor);

		SaveOptions options = new SaveOptions();
		options.encoding = "UTF-8";
		// The NCX namespace is emitted as the default namespace, and lines are never wrapped.
		options.preferredPrefixes = NCX_PREFIX_ENTRIES;
		options.useOriginalPrefixes = false;
		options.indent = 2;
		options.addOpenLines = false;
		options.maxLineLength = Integer.MAX_VALUE;

		SaveDocument.save(toTOC(parts, identifier, omitTocRoot), file, options);
	}

	/**
	 * Builds the NCX tree: a DOCTYPE, head metadata, a docTitle taken from the first part and a
	 * navMap nested by part level. An empty parts list gives an empty docTitle and navMap, and
	 * dtb:depth stays "0".
	 */
	protected Document toTOC(List<Part> parts, String identifier, boolean omitTocRoot)
	{
		Document toc = new Document();
		toc.appendChild(new DocumentTypeDeclaration(
			"ncx", // name
			"-//NISO//DTD ncx 2005-1//EN", // public-id
			"http://www.daisy.org/z3986/2005/ncx-2005-1.dtd", // system-id
			null)); // internal-subset
		//
		Element ncx = new Element(NCX_NAME);
		toc.appendChild(ncx);
		ncx.putAttribute(VERSION_NAME, "2005-1");
		//
		Element head = new Element(HEAD_NAME);
		ncx.appendChild(head);
		// dtb:uid
		head.appendChild(newMeta("dtb:uid", identifier));
		// dtb:depth
		Element depth = newMeta("dtb:depth", "0");
		head.appendChild(depth);
		// dtb:totalPageCount
		head.appendChild(newMeta("dtb:totalPageCount", "0"));
		// dtb:maxPageNumber
		head.appendChild(newMeta("dtb:maxPageNumber", "0"));
		//
		Element docTitle = new Element(DOC_TITLE_NAME);
		ncx.appendChild(docTitle);
		
		int bs = parts.size();
		if (bs > 0)
			docTitle.appendChild(newText(parts.get(0).title));

		//
		
		Element navMap = new Element(NAV_MAP_NAME);
		ncx.appendChild(navMap);
		if (bs > 0) {
			// The stack holds the chain of ancestors of the current part. Each new part pops
			// entries until the top has a lower level, then becomes a child of that entry's
			// navPoint. This relies on the first part having a lower level than every later part;
			// otherwise the stack empties and peek throws.
			Stack<Part> stack = new Stack<Part>();
			int maxDepth = 0;

			for (int k = 0; k < bs; ++k) {
				Part b = parts.get(k);
				Element navPoint = null;

				if (k > 0 || ! omitTocRoot) {
					navPoint = new Element(NAV_POINT_NAME);
					// playOrder starts at 1 in both modes: without omitTocRoot it is 1+k, and with
					// omitTocRoot part 0 is skipped, so k starts at 1.
					String playOrder = 
						Integer.toString(omitTocRoot ? k : 1 + k);
					navPoint.putAttribute(Constants.ID_ATTR, "navPoint-" + playOrder);
					navPoint.putAttribute(PLAY_ORDER_NAME, playOrder);
					// navLabel
					Element navLabel = new Element(NAV_LABEL_NAME);
					navPoint.appendChild(navLabel);
					navLabel.appendChild(newText(b.title));
					// content
					Element content = new Element(CONTENT_NAME);
					navPoint.appendChild(content);
					content.putAttribute(Constants.SRC_ATTR, b.href);

					// Remember this navPoint into the node of this part
					// (used for adding children to navPoint).
					b.clientData = navPoint;
				}

				// With omitTocRoot, part 0 gets no navPoint; navMap stands in as its clientData,
				// so its children land directly in navMap.
				if (k == 0) {
					if (omitTocRoot) {
						// Add children to navMap. (Reuse. Keep things
						// simple.)
						b.clientData = navMap;
					} else {
						navMap.appendChild(navPoint);
					}
				} else {
					// Trace for levels 0,1,2,1: part 1 goes under part 0 and part 2 under part 1.
					// For the last part, levels 2 and 1 are popped and it goes under part 0. The
					// stack reaches a maximum size of 3, so dtb:depth is 3.
					Part b2 = stack.peek();
					while (b2.level >= b.level) {
						stack.pop();
						b2 = stack.peek();
					}

					((Element) b2.clientData).appendChild(navPoint);
				}

				stack.push(b);

				int d = stack.size();
				if (d > maxDepth)
					maxDepth = d;
			}

			// The root part was counted in the stack size but has no navPoint of its own.
			if (omitTocRoot)
				--maxDepth;

			depth.putAttribute(Constants.CONTENT_ATTR, Integer.toString(maxDepth));
		}

		return toc;
	}

	/**
	 * Creates an NCX meta element carrying name and content attributes, as used in the TOC head.
	 */
	protected static final Element newMeta(String name, String content)
	{
		Element meta = new Element(META_NAME);
		meta.putAttribute(Constants.NAME_ATTR, name);
		meta.putAttribute(Constants.CONTENT_ATTR, content);
		return meta;
	}
	
	/**
	 * Wraps a string in an NCX text element, as used for docTitle and navLabel.
	 */
	protected static final Element newText(String text)
	{
		Element elem = new Element(TEXT_NAME);
		elem.appendChild(new Text(text));
		return elem;
	}

	//

	protected String saveCover(URL coverImage, File file, ProgressMonitor monitor)
		throws CanceledException, IOException
	{
		// A cover image without an extension cannot be named or typed, so the user is warned. If
		// monitor.message returns true, the cover is skipped by returning null; otherwise the
		// pipeline is cancelled.
		creatingFile(file, monitor);
		
		String ext = URLUtil.getExtension(coverImage);
		if (ext == null || ext.length() == 0) {
			if (monitor.message(Msg.msg("noFileExtension", 
				URLUtil.toLabel(coverImage)), Console.MessageType.WARNING))
			{
				return null;
			} else {
				throw new CanceledException(); // stop pipeline
			}
		}
		
		//

		String name = FileUtil.setExtension(file.getName(), null) + "_image." + ext;
		FileUtil.copyFile(coverImage, new File(file.getParentFile(), name));

		// The name is percent-quoted for use as an href. It is returned so that content.opf can
		// reference it.
		name = URIComponent.quotePath(name);

		FileUtil.saveString(
			StringUtil.replaceAll(COVER_HTML, "%I", name), 
			file, "UTF-8");

		return name;
	}

	/**
	 * "%I" is the placeholder that saveCover replaces with the quoted image href.
	 */
	protected final static String COVER_HTML =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
		"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\"\n" +
		"               \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n" + 
		"<html lang=\"en-US\" xmlns=\"http://www.w3.org/1999/xhtml\">\n" + 
		"  <head>\n" + 
		"    <title>Cover</title>\n" + 
		"    <style type=\"text/css\">img { max-width: 100%; }</style>\n" + 
		"  </head>\n" + 
		"  <body>\n" + 
		"    <div id=\"cover-image\">\n" + 
		"      <img src=\"%I\" alt=\"Cover image\"/>\n" + 
		"    </div>\n" + 
		"  </body>\n" + 
		"</html>\n";

	//

	protected static final Namespace OPF_NS = 
		Namespace.get("http://www.idpf.org/2007/opf");
	protected static final Namespace DC_NS = 
		Namespace.get("http://purl.org/dc/elements/1.1/");
	protected static final Namespace DCTERMS_NS = 
		Namespace.get("http://purl.org/dc/terms/");

	/**
	 * OPF is written as the default namespace, with dc and dcterms prefixes for metadata.
	 */
	protected static final PrefixEntry[] OPF_PREFIX_ENTRIES =
		new PrefixEntry[] {
		new PrefixEntry("", OPF_NS),
		new PrefixEntry("dc", DC_NS),
		new PrefixEntry("dcterms", DCTERMS_NS),
	};

	protected static final Name PACKAGE_NAME = Name.get(OPF_NS, "package");

	protected static final Name METADATA_NAME = Name.get(OPF_NS, "metadata");
	protected static final Name OPF_META_NAME = Name.get(OPF_NS, "meta");

	protected static final Name MANIFEST_NAME = Name.get(OPF_NS, "manifest");
	protected static final Name ITEM_NAME = Name.get(OPF_NS, "item");

	protected static final Name SPINE_NAME = Name.get(OPF_NS, "spine");
	protected static final Name ITEMREF_NAME = Name.get(OPF_NS, "itemref");

	protected static final Name GUIDE_NAME = Name.get(OPF_NS, "guide");
	protected static final Name REFERENCE_NAME = Name.get(OPF_NS, "reference");

	/**
	 * These attribute names have no namespace.
	 */
	protected static final Name UNIQUE_IDENTIFIER_NAME = 
		Name.get("unique-identifier");
	protected static final Name MEDIA_TYPE_NAME = 
		Name.get("media-type");
	protected static final Name TOC_NAME = 
		Name.get("toc");
	protected static final Name IDREF_NAME = 
		Name.get("idref");
	protected static final Name LINEAR_NAME = 
		Name.get("linear");

	//

	protected void saveContent(List<Part> parts, 
		String coverHtmlName, String coverHref, String identifier, 
		String defaultLang, Document doc, File file, ProgressMonitor monitor)
		throws CanceledException, IOException
	{
		creatingFile(file, monitor);

		SaveOptions options = new SaveOptions();
		options.encoding = "UTF-8";
		// The OPF output uses the same layout settings as saveTOC, but with OPF prefixes.
		options.preferredPrefixes = OPF_PREFIX_ENTRIES;
		options.useOriginalPrefixes = false;
		options.indent = 2;
		options.addOpenLines = false;
		options.maxLineLength = Integer.MAX_VALUE;

		SaveDocument.save(toContent(parts, coverHtmlName, coverHref,
			identifier, defaultLang, doc, file.getParentFile()), file, options);
	}

	/**
	 * Builds the OPF package: metadata, a manifest of every file under dir, a spine in part order
	 * and an optional guide. unique-identifier "__ID" points at the dc:identifier element, which
	 * is only added when parts is non-empty.
	 */
	protected Document toContent(List<Part> parts, 
		String coverHtmlName, String coverHref, String identifier, 
		String defaultLang, Document doc, File dir)
		throws IOException
	{
		Document opf = new Document();

		Element pakage = new Element(PACKAGE_NAME);
		opf.appendChild(pakage);
		pakage.putAttribute(VERSION_NAME, "2.0");
		pakage.putAttribute(UNIQUE_IDENTIFIER_NAME, "__ID");

		//

		Element metadata = new Element(METADATA_NAME);
		pakage.appendChild(metadata);

		int bs = parts.size();
		if (bs > 0) {
			Part b = parts.get(0); // first part
			// dc:title
			metadata.appendChild(newSimpleElement(DC_NS, "title", b.title));
			// dc:language
			String lang = b.lang;
			// The language of the first part takes precedence; the default-lang parameter applies
			// only when that part has none.
			if (lang == null)
				lang = defaultLang;
			metadata.appendChild(newSimpleElement(DC_NS, "language", lang));
			//
			Element id = newSimpleElement(DC_NS, "identifier", identifier);
			id.putAttribute(Constants.ID_ATTR, "__ID");
			metadata.appendChild(id);
			//
			addMeta(doc, metadata);
			// cover
			if (coverHtmlName != null) {
				// "cover-image" must match the manifest id given to the cover image file below.
				Element meta = new Element(OPF_META_NAME);
				metadata.appendChild(meta);
				meta.putAttribute(Constants.NAME_ATTR, "cover");
				meta.putAttribute(Constants.CONTENT_ATTR, "cover-image");
			}
		}

		//

		Element manifest = new Element(MANIFEST_NAME);
		pakage.appendChild(manifest);

		// Known files get fixed ids first, so addItems and the spine can refer to them. Parts get
		// "__PART"+index, toc.ncx gets "__TOC", and the cover page and image get "cover" and
		// "cover-image".
		Map<File, String> idMap = new HashMap<File, String>();
		// Figure out IDs for XHTML parts!
		for (int k = 0; k < bs; ++k) {
			Part b = parts.get(k);
			if (b.file != null)
				idMap.put(b.file, "__PART" + k);
		}

		idMap.put(new File(dir, "toc.ncx"), "__TOC");
		if (coverHtmlName != null) {
			idMap.put(new File(dir, coverHtmlName), "cover");
			idMap.put(new File(dir, coverHref), "cover-image");
		}
		// The length of the directory URL is cut off from each file URL, leaving hrefs relative to
		// content.opf. mimetype and META-INF/container.xml do not exist yet at this point, so they
		// are not listed.
		addItems(dir, FileUtil.fileToURL(dir).toExternalForm().length(),
			idMap, manifest);
		
		//

		Element spine = new Element(SPINE_NAME);
		pakage.appendChild(spine);
		// "__TOC" matches the id given to toc.ncx in idMap.
		spine.putAttribute(TOC_NAME, "__TOC");

		// The cover page comes first in the spine but is marked non-linear.
		if (coverHtmlName != null) {
			Element itemref = newItemref("cover");
			spine.appendChild(itemref);
			itemref.putAttribute(LINEAR_NAME, "no");
		}
		// Parts without a file are left out of the spine; the others keep the order of the parts
		// list.
		for (Part b : parts) {
			if (b.file != null) {
				String id = idMap.get(b.file);
				spine.appendChild(newItemref(id));
			}
		}

		//

		if (coverHtmlName != null) {
			Element guide = new Element(GUIDE_NAME);
			pakage.appendChild(guide);

			Element reference = new Element(REFERENCE_NAME);
			guide.appendChild(reference);
			reference.putAttribute(Constants.TYPE_ATTR, "cover");
			reference.putAttribute(Constants.TITLE_ATTR, "Cover");
			reference.putAttribute(Constants.HREF_ATTR, coverHtmlName);
		}

		return opf;
	}

	protected static final Element newSimpleElement(Namespace ns, 
		String localName, String text)
	{
		Element element = new Element(Name.get(ns, localName));
		element.appendChild(new Text(text));
		return element;
	}
	
	protected void addMeta(Document doc, Element metadata)
	{
		// The first child element of the root is taken to be the XHTML head. Each meta element
		// that has both a name and a content attribute is mapped to Dublin Core. For example,
		// "author" becomes dc:creator, and "dc.subject" becomes dc:subject by stripping the
		// 3-character prefix; the "dcterms." prefix is 8 characters long. Other names are ignored.
		for (Node nd = doc.getRootElement().getChildElement(0). // head
		     getFirstChild(); nd != null; nd = nd.getNextSibling())
		{
			if (nd.getType() != Node.Type.ELEMENT)
				continue;
			Element meta = (Element) nd;
			if (meta.getName() != Constants.META_ELEM)
				continue;

			Element elem = null;
			String name = meta.getAttribute(Constants.NAME_ATTR);
			String content = meta.getAttribute(Constants.CONTENT_ATTR);

			if (name == null || content == null)
				;
			else if ("author".equals(name)) {
				elem = newSimpleElement(DC_NS, "creator", content);
			} else if ("description".equals(name)) {
				elem = newSimpleElement(DC_NS, "description", content);
			} else if ("ms-ep-Company".equals(name)) {
				elem = newSimpleElement(DC_NS, "publisher", content);
			} else if (name.startsWith("dc.")) {
				name = name.substring(3);
				elem = newSimpleElement(DC_NS, name, content);
			} else if (name.startsWith("dcterms.")) {
				name = name.substring(8);
				elem = newSimpleElement(DCTERMS_NS, name, content);
			}

			if (elem != null)
				metadata.appendChild(elem);
		}
	}

	protected static final Element newItem(String id, String href,
		String mediaType)
	{
		Element item = new Element(ITEM_NAME);
		item.putAttribute(Constants.ID_ATTR, id);
		item.putAttribute(Constants.HREF_ATTR, href);
		item.putAttribute(MEDIA_TYPE_NAME, mediaType);
		return item;
	}
	
	protected void addItems(File dir, int prefixLength,
		Map<File, String> idMap, Element manifest)
		throws IOException
	{
		// Nothing is added when checkedListFiles returns null.
		File[] files = FileUtil.checkedListFiles(dir);
		if (files == null)
			return;

		for (File file : files) {
			if (file.isDirectory()) {
				addItems(file, prefixLength, idMap, manifest); // recursion
			} else {
				String id = idMap.get(file);
				// An unknown file gets "__ITEM" plus the current map size, and is then added to
				// the map. The size grows by one each time, so ids stay unique: with 3 parts and
				// toc.ncx the next ids are "__ITEM4", "__ITEM5" and so on.
				if (id == null) {
					// This automatically includes the images.
					id = "__ITEM" + idMap.size();
					idMap.put(file, id);
				}

				String extension = FileUtil.getExtension(file);
				manifest.appendChild(newItem(id, 
					// href relative to the dir containing content.opf
					FileUtil.fileToURL(file).toExternalForm().substring(prefixLength), 
					mediaType(extension)));
			}
		}
	}

	protected String mediaType(String extension)
	{
		// Matching is case-insensitive, and a null extension is treated as "". Any extension
		// starting with "xht" or containing "htm" (for example "XHTML" or "html") is XHTML.
		// Unlisted extensions fall back to application/octet-stream.
		String ext = (extension == null) ? "" : extension.toLowerCase();

		if (ext.startsWith("xht") || ext.indexOf("htm") >= 0)
			return "application/xhtml+xml";
		else if ("png".equals(ext))
			return "image/png";
		else if ("jpeg".equals(ext) || "jpg".equals(ext))
			return "image/jpeg";
		else if ("gif".equals(ext))
			return "image/gif";
		else if ("svg".equals(ext))
			return "image/svg+xml";
		else if ("wmf".equals(ext))
			return "image/x-wmf";
		else if ("emf".equals(ext))
			return "image/x-emf";
		else if ("css".equals(ext))
			return "text/css";
		else if ("js".equals(ext))
			return "text/javascript";
		else if ("ncx".equals(ext))
			return "application/x-dtbncx+xml";
		else
			return "application/octet-stream";
	}

	/**
	 * Creates a spine itemref whose idref must be one of the manifest ids.
	 */
	protected static final Element newItemref(String id)
	{
		Element itemref = new Element(ITEMREF_NAME);
		itemref.putAttribute(IDREF_NAME, id);
		return itemref;
	}

	//

	protected void createEpub(File dir, File file, ProgressMonitor monitor)
		throws CanceledException, IOException
	{
		// The mimetype file holds just the EPUB media type in US-ASCII.
		File mimetypeFile = new File(dir, "mimetype");
		creatingFile(mimetypeFile, monitor);
		FileUtil.saveString("application/epub+zip", 
			mimetypeFile, "US-ASCII");

		File containerXmlFile = 
			new File(new File(dir, "META-INF"), "container.xml");
		creatingFile(containerXmlFile, monitor);
		// The container descriptor points readers at content.opf at the archive root.
		FileUtil.saveString(CONTAINER_XML, containerXmlFile, "US-ASCII");

		creatingFile(file, monitor);
		zipEpub(dir, file);
	}

	private static final String CONTAINER_XML =
		"<?xml version=\"1.0\"?>\n" +
		"<container version=\"1.0\"\n" +
		"           xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n" +
		"  <rootfiles>\n" +
		"    <rootfile full-path=\"content.opf\"\n" +
		"              media-type=\"application/oebps-package+xml\"/>\n" +
		"  </rootfiles>\n" +
		"</container>\n";

	protected final static void zipEpub(File dir, File file)
		throws IOException
	{
		// The zip is closed in finally even if adding an entry fails.
		Zip.Archive zip = new Zip.Archive(new ZipOutputStream(
													 new FileOutputStream(file)));
		try {
			// "mimetype" must come first
			zip.add(new File(dir, "mimetype"), dir, true);

			for (String name : FileUtil.checkedList(dir)) {
				if ("mimetype".equals(name))
					continue;

				File c = new File(dir, name);
				// Subdirectories such as META-INF and image folders are added through addAll, and
				// plain files through add, both with dir as the base.
				if (c.isDirectory())
					zip.addAll(c, null, dir);
				else
					zip.add(c, dir);
			}
		} finally {
			zip.close();
		}
	}

	//

	protected static final Namespace OPS_NS = 
		Namespace.get("http://www.idpf.org/2007/ops");
	
	/**
	 * The OPS switch, case and default elements, and the unqualified required-namespace attribute,
	 * used by wrapMathML.
	 */
	protected static final Name SWITCH_NAME = Name.get(OPS_NS, "switch");
	protected static final Name CASE_NAME = Name.get(OPS_NS, "case");
	protected static final Name DEFAULT_NAME = Name.get(OPS_NS, "default");
	protected static final Name REQUIRED_NAMESPACE_NAME = 
		Name.get("required-namespace");

	//

	protected static final Namespace NCX_NS = 
		Namespace.get("http://www.daisy.org/z3986/2005/ncx/");

	/**
	 * Element names of the NCX table of contents, all in the NCX namespace.
	 */
	protected static final Name NCX_NAME = Name.get(NCX_NS, "ncx");

	protected static final Name HEAD_NAME = Name.get(NCX_NS, "head");

	protected static final Name META_NAME = Name.get(NCX_NS, "meta");

	protected static final Name DOC_TITLE_NAME = Name.get(NCX_NS, "docTitle");
	protected static final Name TEXT_NAME = Name.get(NCX_NS, "text");
	
	protected static final Name NAV_MAP_NAME = Name.get(NCX_NS, "navMap");

	protected static final Name NAV_POINT_NAME = Name.get(NCX_NS, "navPoint");
	protected static final Name NAV_LABEL_NAME = Name.get(NCX_NS, "navLabel");

	protected static final Name CONTENT_NAME = Name.get(NCX_NS, "content");

	/**
	 * Unqualified attributes: version is shared by the NCX and OPF roots, and playOrder is used on
	 * navPoint.
	 */
	protected static final Name VERSION_NAME = Name.get("version");

	protected static final Name PLAY_ORDER_NAME = Name.get("playOrder");

	/**
	 * The only prefix entry makes NCX the default namespace in toc.ncx.
	 */
	protected static final PrefixEntry[] NCX_PREFIX_ENTRIES = 
		new PrefixEntry[] {
		new PrefixEntry("", NCX_NS),
	};
}
