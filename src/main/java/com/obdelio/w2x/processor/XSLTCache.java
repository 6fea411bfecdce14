package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.net.URL;
import java.util.HashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Compiles XSLT style sheets once and keeps them for the next transforms.
 */
final class XSLTCache
{
    private XSLTCache()
    {
    }

    /**
     * Keyed by the external form of the URL and guarded by locking on itself. Entries are never
     * removed.
     */
    private static final HashMap<String, Templates> cache = new HashMap<String, Templates>();

    /**
     * Returns a new transformer for the style sheet at the specified URL. The style sheet is
     * compiled on first use; its modules are found through the XML catalogs and the errors found
     * while compiling it are reported on <code>console</code>.
     */
    public static Transformer newTransformer(URL xsltURL, Console console)
        throws Exception
    {
        String key = xsltURL.toExternalForm();

        // Lookup and compile both happen under one lock, so each style sheet is compiled at most
        // once. Other callers wait meanwhile, even for other style sheets.
        synchronized (cache) {
            Templates templates = cache.get(key);
            if (templates == null) {
                TransformerFactory factory = TransformerFactory.newInstance();
                factory.setURIResolver(XMLCatalogs.getURIResolver());
                factory.setErrorListener(new ConsoleErrorListener(console));

                // If compiling throws, nothing is cached, so the next call compiles again.
                templates = factory.newTemplates(new StreamSource(key));
                cache.put(key, templates);
            }

            // Callers share the compiled templates, but each call gets its own transformer, since
            // a transformer is not meant for concurrent use.
            return templates.newTransformer();
        }
    }
}
