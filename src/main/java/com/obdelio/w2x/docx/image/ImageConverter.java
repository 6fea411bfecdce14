package com.obdelio.w2x.docx.image;

import java.io.File;

public interface ImageConverter
{
    /*
     * Convert image inputFile to the format indicated by the extension
     * of outputFile.
     *
     * Throws an exception if conversion failed.
     */
    public void convertImage(File inputFile, File outputFile)
        throws Exception;
}
