/*
 * Runs one XSLT transformation as a processing step. The input in slot 0 of the in/out array is
 * either an in-memory Document or a File. It is transformed with the style sheet named by the
 * "xslt-url-or-file" parameter into the file named by "out-file", and slot 0 is then replaced by
 * that output file. The transformer comes from XSLTCache and receives every step parameter, a
 * catalog-based URI resolver and a console error listener. It reads its input through a SAX reader
 * whose entities go to NoEntityResolver.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.ProgressMonitorConsole;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.DocumentWriter;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class TransformStep extends ProcessStep
{
	public TransformStep(String stepName)
	{
		super(stepName);
	}

	@Override
	public void process(Object[] inoutArray, Map<String, String> parameters,
		int[] progressInfo, ProgressMonitor monitor)
		throws Exception
	{
		Document doc = null;
		File file = null;

		// Only these two input kinds are accepted; anything else, including null, is rejected
		// before any parameter is read.
		if (inoutArray[0] instanceof Document)
		{
			doc = (Document) inoutArray[0];
		}
		else if (inoutArray[0] instanceof File)
		{
			file = (File) inoutArray[0];
		}
		else
		{
			throw new IllegalArgumentException(
				"step \"" + stepName + "\": state[0] expected to contain " +
				"a Document or a File");
		}

		URL xsltURL = getURLParameter(parameters, "xslt-url-or-file", null);
		if (xsltURL == null)
		{
			missingParameter("xslt-url-or-file");
		}

		File outFile = getFileParameter(parameters, "out-file", null);
		if (outFile == null)
		{
			missingParameter("out-file");
		}

		{
			File outDir = outFile.getParentFile();
			// Missing parent directories are created first so that StreamResult can open the
			// output file.
			if (outDir != null && !outDir.isDirectory())
			{
				FileUtil.checkedMkdirs(outDir);
			}
		}

		progress(Msg.msg("transformStep", URLUtil.toLabel(xsltURL), outFile),
			progressInfo, monitor);
		debugParameters(parameters, monitor);

		// ---

		ProgressMonitorConsole console =
			new ProgressMonitorConsole(monitor);

		Transformer transformer = XSLTCache.newTransformer(xsltURL, console);

		// ---

		String[] stringParameters = getAllParameters(parameters);
		if (stringParameters != null)
		{
			// The array alternates name, value, name, value, so each pair becomes one style sheet
			// parameter.
			for (int i = 0; i < stringParameters.length; i += 2)
			{
				transformer.setParameter(
					stringParameters[i], stringParameters[i+1]);
			}
		}

		// ---

		URIResolver uriResolver = XMLCatalogs.getURIResolver();
		transformer.setURIResolver(uriResolver);

		ErrorListener errorListener = new ConsoleErrorListener(console);
		transformer.setErrorListener(errorListener);

		// ---

		SAXParser saxParser = XMLUtil.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();
		xmlReader.setEntityResolver(NoEntityResolver.INSTANCE);

		// ---

		InputStream in = null;
		URL inURL;
		InputSource inSource;

		if (doc != null)
		{
			// An in-memory document is serialized back to XML text and parsed again, because the
			// transformer is fed only a SAX source.
			inSource = new InputSource(new StringReader(docToString(doc)));

			inURL = doc.getSourceURL();
			if (inURL == null)
			{
				// Without a source URL, a file URL relative to the working directory still gives
				// the source a system ID for resolving relative references.
				inURL = FileUtil.fileToURL(new File("(string)"));
			}
		}
		else
		{
			inURL = FileUtil.fileToURL(file);
			in = inURL.openStream();
			inSource = new InputSource(in);
		}

		try
		{
			// inURL is never null here.

			String systemId = inURL.toExternalForm();

			inSource.setSystemId(systemId);
			SAXSource saxSource = new SAXSource(xmlReader, inSource);
			saxSource.setSystemId(systemId);

			transformer.transform(saxSource, new StreamResult(outFile));
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
		}

		// Slot 0 now holds the output file, whichever kind of input came in.
		inoutArray[0] = outFile;
	}

	protected static final String docToString(Document doc)
		throws Exception
	{
		StringWriter stringWriter = new StringWriter();
		DocumentWriter writer = new DocumentWriter(stringWriter);

		PrefixEntry[] entries = doc.getPrefixPreferences(true);

		if (entries != null)
		{
			int count = entries.length;
			if (count > 0)
			{
				// Skip non-empty prefixes bound to the default namespace.

				Namespace emptyNS = doc.prefixToNamespace("");

				PrefixEntry[] array = new PrefixEntry[count];
				count = 0;
				for (int i = 0; i < array.length; ++i)
				{
					PrefixEntry entry = entries[i];
					// Namespaces are compared by identity. For example, with default namespace X
					// and entries (""→X, "h"→X, "m"→Y), "h" is dropped and "" and "m" are kept,
					// giving a count of 2.
					if (entry.namespace != emptyNS || entry.prefix.length() == 0)
					{
						array[count++] = entry;
					}
				}

				// If every entry was dropped, no preferences are passed to the writer; the array
				// is trimmed only when some entries were skipped.
				if (count > 0)
				{
					if (count != array.length)
					{
						array = ArrayUtil.trimToSize(array, count);
					}

					writer.setPrefixPreferences(array);
				}
			}
		}

		stringWriter.write("<?xml version=\"1.0\"?>\n");
		writer.write(doc);
		writer.flush();
		return stringWriter.toString();
	}
}
