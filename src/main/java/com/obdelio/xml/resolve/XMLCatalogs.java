package com.obdelio.xml.resolve;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.catalog.Catalog;
import javax.xml.catalog.CatalogException;
import javax.xml.catalog.CatalogFeatures;
import javax.xml.catalog.CatalogManager;
import javax.xml.catalog.CatalogResolver;
import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import com.obdelio.util.URLUtil;

/**
 * The OASIS XML catalogs used by the whole application to map public identifiers, system
 * identifiers and URIs to other locations. The lookups are done by <code>javax.xml.catalog</code>.
 * <p>
 * No catalog is used until {@link #setCatalogs} is called: all the lookups then return null,
 * and URIs are simply resolved against their base URL.
 */
public final class XMLCatalogs
{
    /**
     * Only static members; never instantiated.
     */
    private XMLCatalogs()
    {
    }

    // -----------------------------------------------------------------------

    /**
     * Unmatched lookups return null instead of failing.
     */
    private static final CatalogFeatures FEATURES = CatalogFeatures.builder()
        .with(CatalogFeatures.Feature.RESOLVE, "continue")
        .build();

    /** Null when there is no catalog. */
    private static URI[] catalogs;
    /**
     * Set together with catalogs under the class lock: both are null or both are non-null.
     */
    private static CatalogResolver resolver;

    /**
     * Specifies the catalog files to be used, in lookup order. Files which do not exist are
     * ignored. Passing no files (or null) stops using catalogs.
     *
     * @exception IllegalArgumentException if a URL cannot be converted to an absolute URI
     */
    public static synchronized void setCatalogs(URL... files)
    {
        // Every URL is checked before anything is assigned, so an unusable URL throws and leaves
        // the previous catalogs in use.
        ArrayList<URI> uris = new ArrayList<URI>();
        if (files != null) {
            for (URL file : files) {
                URI uri = URLUtil.urlToURI(file);
                if (uri == null || !uri.isAbsolute()) {
                    throw new IllegalArgumentException("unusable catalog URL \"" + file + "\"");
                }
                uris.add(uri);
            }
        }

        // An empty argument list is handled like null: catalogs are turned off.
        if (uris.isEmpty()) {
            catalogs = null;
            resolver = null;
        } else {
            catalogs = uris.toArray(new URI[uris.size()]);
            resolver = CatalogManager.catalogResolver(FEATURES, catalogs);
        }
    }

    // -----------------------------------------------------------------------
    // Lookups
    // -----------------------------------------------------------------------

    /**
     * Maps the public and/or system identifier of an external entity (DTD, etc.) using the
     * <code>public</code>, <code>system</code> and related entries of the catalogs.
     *
     * @param publicId the public identifier; may be null
     * @param systemId the system identifier, as found in the document; may be null
     * @return the mapped location, or null if the catalogs have no mapping
     */
    public static synchronized String getResolvedEntity(String publicId, String systemId)
    {
        // Without catalogs, or with neither identifier, there is nothing to look up.
        if (resolver == null || (publicId == null && systemId == null)) {
            return null;
        }

        try {
            InputSource input = resolver.resolveEntity(publicId, systemId);
            return (input == null) ? null : input.getSystemId();
        } catch (CatalogException e) {
            // Any catalog failure, not only an unmatched lookup, is reported as "no mapping", so
            // the parser falls back to opening the entity itself.
            return null;
        }
    }

    /**
     * Maps a URI (schema, style sheet, script, included document, etc.) using the
     * <code>uri</code> and related entries of the catalogs, then, when these have no mapping, the
     * <code>system</code> and related entries.
     *
     * @param uri the URI, as found in the document
     * @return the mapped location, or null if the catalogs have no mapping
     */
    public static synchronized String resolveURI(String uri)
    {
        if (catalogs == null) {
            return null;
        }

        try {
            // A new catalog for each lookup: a catalog keeps its last rewrite match until the
            // JDK's own resolver resets it.
            Catalog catalog = CatalogManager.catalog(FEATURES, catalogs);
            // uri entries take precedence; system entries are only a fallback. For example, a URI
            // listed in both gets its uri mapping.
            String mapped = matchURI(catalog, uri);
            if (mapped == null) {
                mapped = matchSystem(catalog, uri);
            }
            return mapped;
        } catch (CatalogException e) {
            return null;
        }
    }

    /**
     * Depth first: first the entries of this catalog, then each nested catalog in order. The first
     * non-null match wins.
     */
    private static String matchURI(Catalog catalog, String uri)
    {
        String mapped = catalog.matchURI(uri);

        // The next catalogs.
        Iterator<Catalog> iter = catalog.catalogs().iterator();
        while (mapped == null && iter.hasNext()) {
            mapped = matchURI(iter.next(), uri);
        }
        return mapped;
    }

    private static String matchSystem(Catalog catalog, String systemId)
    {
        String mapped = catalog.matchSystem(systemId);

        Iterator<Catalog> iter = catalog.catalogs().iterator();
        while (mapped == null && iter.hasNext()) {
            mapped = matchSystem(iter.next(), systemId);
        }
        return mapped;
    }

    /**
     * Returns the URL which <code>uri</code> stands for: its mapping by the catalogs (see
     * {@link #resolveURI(String)}) if any, otherwise <code>uri</code> resolved against
     * <code>base</code>.
     *
     * @param uri the URI, as found in the document
     * @param base the base URL; may be null, in which case <code>uri</code> must be absolute
     * @exception MalformedURLException if no URL can be made
     */
    public static URL resolveURI(String uri, URL base)
        throws MalformedURLException
    {
        // This overload is not synchronized itself; the lock is taken by the one-argument
        // resolveURI.
        String mapped = resolveURI(uri);
        if (mapped != null) {
            return URLUtil.createURL(mapped);
        } else {
            // Without a mapping, base may be null only if uri is absolute.
            return URLUtil.createURL(base, uri);
        }
    }

    // -----------------------------------------------------------------------
    // Resolvers
    // -----------------------------------------------------------------------

    /**
     * Returns a SAX entity resolver which uses {@link #getResolvedEntity}. It returns null, which
     * lets the parser open the entity itself, when the catalogs have no mapping.
     */
    public static EntityResolver getEntityResolver()
    {
        // The resolver reads the current catalogs at each lookup, so a later setCatalogs also
        // affects resolvers handed out earlier.
        return new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId)
            {
                String mapped = getResolvedEntity(publicId, systemId);
                if (mapped == null) {
                    return null;
                }

                // Only the system id is replaced by the mapped location; the public id is kept for
                // the parser.
                InputSource input = new InputSource(mapped);
                input.setPublicId(publicId);
                return input;
            }
        };
    }

    /**
     * Returns a URI resolver, used by XSLT processors for <code>xsl:include</code>,
     * <code>xsl:import</code> and <code>document()</code>, which uses {@link #resolveURI(String)}
     * on the reference as written, then on the reference resolved against its base. It returns
     * null, which lets the processor resolve the reference itself, when the catalogs have no
     * mapping.
     */
    public static URIResolver getURIResolver()
    {
        return new URIResolver() {
            public Source resolve(String href, String base)
            {
                // The raw href is tried first, so that entries written for relative references
                // match. Only then is the absolute form tried.
                String mapped = resolveURI(href);
                if (mapped == null && base != null) {
                    // A malformed base or href means "no mapping" here, and the processor then
                    // resolves the reference itself.
                    try {
                        mapped = resolveURI(URLUtil.createURL(URLUtil.newURL(base), href)
                                            .toExternalForm());
                    } catch (MalformedURLException ignored) {
                    }
                }

                return (mapped == null) ? null : new StreamSource(mapped);
            }
        };
    }
}
