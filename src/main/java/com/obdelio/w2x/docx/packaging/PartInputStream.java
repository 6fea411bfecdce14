/*
 * Presents a part stored as one or more zip entries as a single stream, reading the entries in
 * array order. Only one entry stream is open at a time, and each is closed before the next is
 * opened.
 */
package com.obdelio.w2x.docx.packaging;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class PartInputStream
    extends InputStream
{
    public final ZipFile zip;
    public final ZipEntry[] zipEntries;

    private int currentIndex;
    private InputStream currentStream;

    public PartInputStream(ZipFile zip, ZipEntry[] zipEntries)
        throws IOException
    {
        this.zip = zip;
        this.zipEntries = zipEntries;

        currentIndex = 0;
        // The first entry is opened at once, so zipEntries must hold at least one element.
        currentStream = zip.getInputStream(zipEntries[currentIndex]);
    }

    public int read()
        throws IOException
    {
        int r = currentStream.read();

        // A loop rather than a single test, so that empty entries, which return -1 immediately,
        // are passed over as well. End of stream is reported only after the last entry.
        while (r < 0 && currentIndex+1 < zipEntries.length) {
            currentStream.close();
            ++currentIndex;

            currentStream = zip.getInputStream(zipEntries[currentIndex]);
            r = currentStream.read();
        }

        return r;
    }

    public int read(byte[] buffer, int offset, int length)
        throws IOException
    {
        int r = currentStream.read(buffer, offset, length);

        // A request for zero bytes returns 0, not -1, so it never advances to the next entry.
        while (r < 0 && currentIndex+1 < zipEntries.length) {
            currentStream.close();
            ++currentIndex;

            currentStream = zip.getInputStream(zipEntries[currentIndex]);
            r = currentStream.read(buffer, offset, length);
        }

        return r;
    }

    /**
     * Skipping, available and close act only on the entry currently open.
     */
    public long skip(long length)
        throws IOException
    {
        return currentStream.skip(length);
    }

    public int available()
        throws IOException
    {
        return currentStream.available();
    }

    public void close()
        throws IOException
    {
        currentStream.close();
    }
}
