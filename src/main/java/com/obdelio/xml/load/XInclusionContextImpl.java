/*
 * Serves documents to inclusions. A request for the preloaded document's source URL returns that
 * document directly; any other URL goes through a document cache built on first use, and its
 * IOException becomes an InclusionException. Element lookup by id uses the document's type and the
 * xptrSemantics flag.
 */
package com.obdelio.xml.load;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.validate.DocumentTypeUtil;

import java.io.IOException;
import java.net.URL;

/**
 * Concrete XInclusionContext.
*/

public class XInclusionContextImpl implements XInclusionContext
{
    public final boolean xptrSemantics;

    public final Document preloadedDoc;

    protected DocumentCache docCache;

    public XInclusionContextImpl(boolean xptrSemantics, Document preloadedDoc)
    {
        this.xptrSemantics = xptrSemantics;

        this.preloadedDoc = preloadedDoc;
    }

    public Document getDocument(URL systemId) throws InclusionException
    {
        if (preloadedDoc != null &&
            systemId.equals(preloadedDoc.getSourceURL())) {
            return preloadedDoc;
        }

        // The cache is built lazily, so a context that only ever returns the preloaded document
        // never creates one; subclasses supply their own cache by overriding createDocumentCache.
        if (docCache == null)
            docCache = createDocumentCache();

        try {
            return docCache.get(systemId);
        } catch (IOException e) {
            throw new InclusionException
                (Msg.msg("XICI.cannotLoadDocument",
                         URLUtil.toLabel(systemId),
                         ThrowableUtil.reason(e)));
        }
    }

    protected DocumentCache createDocumentCache()
    {
        return new DocumentCache(3, 4352);
    }

    public Element findElementById(Document doc, String id)
    {
        Element[] foundElems =
            DocumentTypeUtil.findElementById(
                DocumentTypeUtil.getDocumentType(doc), doc.getRootElement(), 
                id, xptrSemantics);
        // When several elements match the id, only the first is returned; null means no match.
        if (foundElems != null && foundElems.length > 0)
            return foundElems[0];

        return null;
    }
}
