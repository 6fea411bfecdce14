package com.obdelio.netutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * A {@link FileContent} read from a local file.
 */
public final class FileContentImpl implements FileContent {
    public final File file;
    public final String contentType;

    /**
     * @param file the local file
     * @param contentType the MIME type of the file contents. May be null,
     *        in which case it is guessed from the file name extension
     *        (<code>application/octet-stream</code> if it cannot be guessed).
     */
    public FileContentImpl(File file, String contentType) {
        this.file = file;
        this.contentType = contentType;
    }

    public String getName() {
        return file.getName();
    }

    public String getContentType() {
        if (contentType != null) {
            return contentType;
        }

        // Guessed on every call from the name alone; for example, "logo.png" gives "image/png". An
        // unknown extension falls back to octet-stream.
        String guessed = URLConnection.guessContentTypeFromName(file.getName());
        return (guessed != null) ? guessed : "application/octet-stream";
    }

    public InputStream openStream()
        throws IOException {
        // Opens a new stream at the start of the file on every call. A missing file throws
        // FileNotFoundException.
        return new FileInputStream(file);
    }
}
