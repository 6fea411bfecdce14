/*
 * Converts Office math to MathML with an XSLT stylesheet, either the bundled omml2mml.xsl or one
 * named by a system property. The stylesheet text is loaded once, and its namespace URIs are
 * rewritten to those actually used by the math element and its parent. The result is compiled and
 * cached per namespace pair. Each converter owns one Transformer: the element is serialized to a
 * string, transformed, parsed back, and the resulting mml:math root is detached and returned.
 */
package com.obdelio.w2x.docx.math;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.DocumentWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

public final class MathConverterFactoryImpl
	implements MathConverterFactory
{
    /**
     * Maps key "mathNS\nparentNS" to compiled Templates. Its monitor also serializes the lazy
     * loading of the stylesheet and the transformer factory, which are only reached inside that
     * lock.
     */
    private HashMap/*<String,Templates>*/ cache = new HashMap();

    private TransformerFactory transformerFactory;

    private URL stylesheetURL;
    /**
     * Loaded once. stylesheetURL is set with it and serves as the base system ID and as the label
     * in toString.
     */
    private String stylesheet;

    public MathConverter createMathConverter(Element m_oMath)
        throws Exception
    {
        // Templates are shared, but each converter gets its own Transformer, since JAXP
        // Transformers are not thread-safe. Null means the stylesheet is disabled.
        final Transformer transformer = newTransformer(m_oMath);
        if (transformer == null) {
            return null;
        }

        return new MathConverter() {
                public Element convertMath(Element m_oMath)
                    throws Exception
                {
                    String systemId;
                    {
                        URL url = m_oMath.getSourceURL();
                        // The source URL, when known, is given as the system ID so relative
                        // references and error locations resolve against the original document.
                        systemId = (url == null) ? null : url.toExternalForm();
                    }

                    Source source = new StreamSource(
                        new StringReader(MathConverterFactoryImpl.elementToString(m_oMath)),
                        systemId);

                    StringWriter writer = new StringWriter();
                    Result result = new StreamResult(writer);

                    transformer.transform(source, result);

                    return elementFromString(writer.toString());
                }

                public String toString()
                {
                    StringBuilder b = new StringBuilder();

                    b.append(getClass().getName());
                    b.append('[');
                    b.append(URLUtil.toLabel(stylesheetURL));
                    b.append(']');

                    return b.toString();
                }
            };
    }

    private Transformer newTransformer(Element m_oMath)
        throws Exception
    {
        String m = m_oMath.getNamespace().uri;
        // Without a parent element, the standard WordprocessingML namespace is assumed.
        String w = NS_DOCUMENT;

		Element wDocument = m_oMath.getParentElement();
        if (wDocument != null) {
            w = wDocument.getNamespace().uri;
        }

        // The newline separator keeps distinct namespace pairs from producing the same key.
        String key = m + '\n' + w;

        synchronized (cache) {
            Templates templates = (Templates) cache.get(key);
            if (templates == null) {
                String text = loadStylesheet();
                if (text == null) {
                    return null;
                }

                // Plain text replacement, so the stylesheet matches documents that use non-default
                // namespace URIs.
                text = StringUtil.replaceAll(
                    text, NS_DOCUMENT, w);
                text = StringUtil.replaceAll(
                    text, NS_MATH, m);

                // The stylesheet URL is the base for resolving its includes and imports.
                templates = getTransformerFactory().newTemplates(
                    new StreamSource(
                        new StringReader(text),
                        stylesheetURL.toExternalForm()));
                cache.put(key, templates);
            }

            return templates.newTransformer();
        }
    }

    private String loadStylesheet()
        throws IOException
    {
        if (stylesheet == null) {
            stylesheetURL = null;

            // An empty or blank value falls back to the bundled resource; "-" disables conversion;
            // any other value is resolved as a URL or a file path.
            String path = System.getProperty("W2X_MATH_CONVERTER_XSLT");
            if (path != null && (path = path.trim()).length() > 0) {
                System.err.print("W2X_MATH_CONVERTER_XSLT=" + path);

                // Because stylesheet stays null here, the property is read again on each later
                // call.
                if ("-".equals(path)) {
                    // Disables Open XML Math to MathML conversion.
                    System.err.println();
                    return null;
                }

                stylesheetURL = URLUtil.urlOrFile(path);
                System.err.println(" (" + stylesheetURL + ")");
            }

            if (stylesheetURL == null) {
                // Looked up relative to this class's package.
                stylesheetURL = MathConverterFactoryImpl.class.getResource(
                    "omml2mml.xsl");
                if (stylesheetURL == null) {
                    throw new FileNotFoundException(
                        "resource \"omml2mml.xsl\" not found");
                }
            }

            stylesheet = URLUtil.loadString(stylesheetURL, "UTF-8");
        }

        return stylesheet;
    }

    private TransformerFactory getTransformerFactory()
        throws Exception
    {
        if (transformerFactory == null) {
            // The named factory class is tried first. Any Throwable, including class-loading
            // errors, leaves the field null and falls back to the default JAXP lookup.
            try {
                // Prefer the com.icl.saxon transformer when available.
                transformerFactory = TransformerFactory.newInstance(
                    "com.icl.saxon.TransformerFactoryImpl", null);
            } catch (Throwable t) {
                // Faulty classloader or not found.
            }

            if (transformerFactory == null) {
                transformerFactory = TransformerFactory.newInstance();
            }

            // Resolves URIs referenced during stylesheet compilation and transformation through
            // the XML catalogs.
            URIResolver resolver = XMLCatalogs.getURIResolver();
            transformerFactory.setURIResolver(resolver);

			// Warnings and errors are only printed and processing continues; fatal errors are
			// printed and rethrown, which aborts the transform.
			ErrorListener listener = new ErrorListener() {
					public void warning(TransformerException te)
						throws TransformerException
					{
						System.err.println("WARNING: " +
										   te.getMessageAndLocation());
					}

					public void error(TransformerException te)
						throws TransformerException
					{
						System.err.println("ERROR: " +
										   te.getMessageAndLocation());
					}

					public void fatalError(TransformerException te)
						throws TransformerException
					{
						System.err.println("FATAL ERROR: " +
										   te.getMessageAndLocation());
						throw te;
					}
				};
			transformerFactory.setErrorListener(listener);
        }

        return transformerFactory;
    }

    private static String elementToString(Element element)
        throws IOException
    {
        StringWriter writer = new StringWriter();
        DocumentWriter documentWriter = new DocumentWriter(writer);

        // Prefers the prefix m for the element's namespace and, if there is a parent, w for the
        // parent's namespace.
        PrefixEntry[] prefEntries = {
            new PrefixEntry("m", element.getNamespace())
        };

        Element parent = element.getParentElement();
        if (parent != null) {
            prefEntries =
                ArrayUtil.append(prefEntries,
                                 new PrefixEntry("w",
                                                 parent.getNamespace()));
        }

        documentWriter.setPrefixPreferences(prefEntries);

        documentWriter.write(element);
        return writer.toString();
    }

    private static Element elementFromString(String text)
        throws Exception
    {
        InputSource source = new InputSource(new StringReader(text));
        Document document = new DocumentLoader().load(source);

        Element root = document.getRootElement();
        // Any other root element is rejected, so callers always receive an mml:math element.
        if (root == null || root.getName() != Name.MATH) {
            throw new RuntimeException("converted element not a mml:math");
        }

        // Detach this element from its document.
        document.removeChild(root);
        return root;
    }

	private static final String NS_DOCUMENT =
		"http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	private static final String NS_MATH =
		"http://schemas.openxmlformats.org/officeDocument/2006/math";
}
