package com.obdelio.netutil;

import java.io.IOException;
import java.io.InputStream;

/**
 * The contents of a file sent as a part of a multi-part POST HTTP request.
 *
 * @see PostRequest#addParameter
 * @see MultipartWriter#writePart(String, FileContent)
 */
public interface FileContent {
    /**
     * Returns the name of the file, without a directory;
     * sent as the "filename" of the part.
     */
    public String getName();

    /**
     * Returns the MIME type of the file contents (e.g. "image/png").
     */
    public String getContentType();

    /**
     * Returns a new stream reading the file contents from the start.
     * The caller closes it.
     */
    public InputStream openStream()
        throws IOException;
}
