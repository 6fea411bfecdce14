package com.obdelio.xml.load;

import com.obdelio.xml.validate.SubDocumentType;

import java.io.IOException;
import java.net.URL;

/**
 * Abstract base interface for objects capable to load SubDocumentType's
 * from a schema (DTD, W3C XML Schema, RELAX NG, etc.).
*/
public interface SubDocumentTypeLoader
{
    /**
     * Loads a sub-document type.
    */
    public SubDocumentType loadSubDocumentType(URL baseURL) throws IOException;

    /**
     * Errors collected by the last load; kept apart from warnings so that callers can tell them
     * apart.
     */
    public LoadError[] getLoadErrors();
    public LoadError[] getLoadWarnings();
}
