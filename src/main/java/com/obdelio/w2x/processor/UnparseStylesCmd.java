package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.LinearHashtable;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.w2x.docx.toxhtml.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xed.Command;
import com.obdelio.xml.xed.Script;
import com.obdelio.xml.xpath.ExprContext;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
Xed command "unparse-styles".

<p>Turns the CSS rules, class properties and style properties stored by
ParseStylesCmd back into a style sheet and into class and style attributes.

<p>executeCommand() takes Xed arguments, passes them through
parseArguments() and invokes execute() with raw Java objects.

@exclude
*/
public final class UnparseStylesCmd extends Command
{
	// -----------------------------------------------------------------
	// fields
	// -----------------------------------------------------------------

	private static final String[] ARG_SPEC = {
		// Arguments...
		"css-uri", "String", "",
		"custom-styles-url-or-file", "String", "",
	};

	// -----------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------

	public UnparseStylesCmd()
	{
	}

	@Override
	public void executeCommand(Object[] args,
			XNode node, ExprContext xpc, Script script, Console console)
			throws Exception
	{
		Object[] parsedArgs = parseArguments(args, ARG_SPEC, "unparse-styles",
				node, xpc, script);

		// ---

		String customStyles = null;

		String cssUri = (String) parsedArgs[0];
		String customStylesUri = (String) parsedArgs[1];
		String v;

		if (customStylesUri != null &&
			(v = customStylesUri.trim()).length() > 0)
		{
			// A custom styles URI that is empty or blank is treated as absent.
			customStyles = loadCSS(v);
		}

		// From a script, an existing CSS file is always overwritten.
		boolean saveIfExists = true;

		execute((Document) node.document(),
			cssUri, customStyles, saveIfExists);
	}

	private static String loadCSS(String urlOrFileName)
		throws IllegalArgumentException, IOException
	{
		URL urlOrFile = URLUtil.urlOrFile(urlOrFileName);
		if (urlOrFile == null)
		{
			throw new IllegalArgumentException(Msg.msg("notAnURLOrFile",
				urlOrFileName));
		}

		return ParseStylesCmd.loadCSS(urlOrFile);
	}

	// -----------------------------------------------------------------

	/**
	Restores the class and style attributes stored by ParseStylesCmd and
	externalizes the CSS rules stored in <i>document</i>.

	<p>If <i>cssFile</i>, resolved against <i>document</i>.getSourceURL(),
	is a file, the CSS rules are saved to this file, unless the file
	already exists and <i>overwrite</i> is false. Otherwise the CSS rules
	are stored in the "head/style" element of <i>document</i>.</p>

	<p>In any case <i>customCss</i> (if non-null) is inserted after the
	compiled CSS rules.</p>

	@param cssFile something like "html/format.w2x.css".
	@return the compiled CSS rules + <i>customCss</i> (if non-null).
	*/
	public String execute(Document document,
		String cssFile, String customCss, boolean overwrite)
	{
		String csscr = null;

		CSSRules rules = ParseStylesCmd.removeRulesProperty(document);
		if (rules != null && rules.size() > 0)
		{
			csscr = rules.toString();
		}

		String v;

		if (customCss != null && (v = customCss.trim()).length() > 0)
		{
			if (csscr == null)
			{
				csscr = v;
			}
			else
			{
				csscr = csscr + "\n" + v;
			}
		}

		Element root = document.getRootElement();

		// When there are neither compiled rules nor custom CSS, no file or style element is
		// written, but attributes are still restored.
		if (csscr != null)
		{
			// Falls back to an inline head/style element when the path is empty, the document has
			// no source URL, the URL is not a file, or writing fails.
			if (!saveToFile(csscr, cssFile, overwrite, document))
			{
				saveToElement(csscr, root);
			}
		}

		process(root);

		return csscr;
	}

	private static boolean saveToFile(String text,
		String cssFile, boolean overwrite, Document document)
	{
		boolean done = false;

		if (cssFile != null)
		{
			String name = cssFile.trim();
			if (name.length() > 0)
			{
				URL sourceURL = document.getSourceURL();
				if (sourceURL != null)
				{
					File file = null; // Output file

					try
					{
						URL url = URLUtil.createURL(sourceURL, name);
						file = URLUtil.urlToFile(url);
					}
					catch (MalformedURLException e)
					{
					}

					if (file != null)
					{
						if (!overwrite && file.isFile())
						{
							// Counts as done so that an existing file is kept and nothing is
							// inlined into head.
							done = true; // and do nothing
						}
						else
						{
							StringBuilder buf = new StringBuilder();
							buf.append("@charset \"UTF-8\";\n");
							buf.append(text);
							String str = buf.toString();

							try
							{
								File parent = file.getParentFile();
								if (parent != null && !parent.exists())
								{
									FileUtil.checkedMkdirs(parent);
								}

								FileUtil.saveString(str, file, "UTF-8");
								done = true;
							}
							catch (IOException e)
							{
							}
						}
					}
				}
			}
		}

		return done;
	}

	private static boolean saveToElement(String text, Element root)
	{
		boolean done = false;

		Element head = com.obdelio.w2x.docx.toxhtml.Util.
			findDescendant(root, Constants.HEAD_ELEM);

		// Without a head element the CSS is silently dropped.
		if (head != null)
		{
			Element style = com.obdelio.w2x.docx.toxhtml.Util.
				findDescendant(head, Constants.STYLE_ELEM);

			if (style == null)
			{
				style = new Element(Constants.STYLE_ELEM);
				head.appendChild(style);
			}
			else
			{
				// An existing style element is replaced, not appended to.
				style.removeAllChildren();
			}

			style.putAttribute(Constants.TYPE_ATTR, "text/css");
			style.appendChild(new Text(text));
			done = true;
		}

		return done;
	}

	private static void process(Element element)
	{
		List<String> classes = ParseStylesCmd.removeClassProperty(element);
		int count;

		if (classes != null && (count = classes.size()) > 0)
		{
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < count; ++i)
			{
				if (i > 0)
				{
					buf.append(' ');
				}
				buf.append(classes.get(i));
			}

			// Adding to the existing class="" value.

			String value = element.getAttribute(Constants.CLASS_ATTR);
			String v;

			// The stored classes come first; existing class names are appended only if they are
			// not already present, which avoids duplicates. For example, stored [a, b] and
			// class="b c" give "a b c".
			if (value != null && (v = value.trim()).length() > 0)
			{
				String[] names = XMLText.splitList(v);
				for (String name : names)
				{
					if (!classes.contains(name))
					{
						buf.append(' ');
						buf.append(name);
					}
				}
			}

			element.putAttribute(Constants.CLASS_ATTR, buf.toString());
		}

		LinearHashtable styles = ParseStylesCmd.removeStyleProperty(element);

		if (styles != null && styles.size() > 0)
		{
			StringBuilder buf = new StringBuilder();
			CSSRule.toString(styles, ' ', buf);

			String value = element.getAttribute(Constants.STYLE_ATTR);
			String v;

			if (value != null && (v = value.trim()).length() > 0)
			{
				// Prepended to the existing style="" value.

				buf.append("; ");
				buf.append(v);
			}

			element.putAttribute(Constants.STYLE_ATTR, buf.toString());
		}

		// The recursion depth equals the element depth of the document.
		for (Node child = element.getFirstChild();
			child != null;
			child = child.getNextSibling())
		{
			if (child.getType() == Node.Type.ELEMENT)
			{
				process((Element) child);
			}
		}
	}
}
