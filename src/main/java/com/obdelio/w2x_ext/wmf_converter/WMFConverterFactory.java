/*
 * Registers SVG conversion for EMF and WMF images and bounds the size of the SVG it writes. A
 * converter parses the whole input file into an SvgGdi before it opens the output file. It then
 * writes the SVG through LimitedOutputStream whenever the byte limit is positive. The limit sits
 * in a one-element array that is also its lock, so setLimit, getLimit and setParameter("maxsize",
 * ...) can run while conversions do, and each conversion reads the current value afresh.
 */
package com.obdelio.w2x_ext.wmf_converter;

import com.obdelio.w2x.docx.image.ImageConverter;
import com.obdelio.w2x.docx.image.ImageConverterFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.arnx.wmf2svg.gdi.emf.EmfParser;
import net.arnx.wmf2svg.gdi.svg.SvgGdi;
import net.arnx.wmf2svg.gdi.wmf.WmfParser;
import net.arnx.wmf2svg.io.Parser;

public final class WMFConverterFactory implements ImageConverterFactory {
    public WMFConverterFactory() { 
	super();
    }

    // --- Parameters -----------------------------------------------------
    
    public void setParameter(String name, String value)
        throws IllegalArgumentException, NumberFormatException {
        if ("maxsize".equals(name)) {
            // A null or blank value restores the default of 4 MiB (4194304 bytes); a non-numeric
            // value makes parseLong throw NumberFormatException to the caller.
            long maxSize = DEFAULT_LIMIT;
            if (value != null) {
                value = value.trim();
                if (value.length() > 0)
                    maxSize = Long.parseLong(value);
            }

            setLimit(maxSize);
        } else {
            throw new IllegalArgumentException("'" + name + 
                "', unknown parameter");
        }
    }

    public String getParameter(String name) {
        if ("maxsize".equals(name))
            return Long.toString(getLimit());
        else
            return null;
    }

    private static final long DEFAULT_LIMIT = 4*1024*1024L;

    /**
     * The limit is kept in an array so the final field can be the lock that setLimit and getLimit
     * share, and converter threads see the latest value.
     */
    private final long[] limit = { DEFAULT_LIMIT };

    public void setLimit(long maxSize) {
        // Negative sizes become 0, and convertImage treats 0 as no limit at all, skipping the
        // stream wrapper.
        if (maxSize < 0)
            maxSize = 0L;

        synchronized (limit) {
            limit[0] = maxSize;
        }
    }

    public long getLimit() {
        synchronized (limit) {
            return limit[0];
        }
    }

    // --- Conversions ----------------------------------------------------
    
    private static final String[] CONVERSIONS = {
        "emf",  "svg",
        "wmf",  "svg"
    };

    public String[] getImageConversions() {
        return CONVERSIONS;
    }

    /**
     * fromExt and toExt are not consulted; the parser is picked from the input file name on each
     * call.
     */
    public ImageConverter createImageConverter(String fromExt, String toExt)
        throws Exception {
        return new ImageConverter() {
                public void convertImage(File wmfOrEmf, File svg)
                    throws Exception {
                    Parser parser;
                    SvgGdi gdi;
                    InputStream is;
                    OutputStream os;
                    long maxSize;
                    
                    // Only names ending in ".emf", in any letter case, get the EMF parser; every
                    // other name is parsed as WMF.
                    if (wmfOrEmf.getName().toLowerCase().endsWith(".emf"))
                        parser = new EmfParser();
                    else
                        parser = new WmfParser()::parse;

                    gdi = new SvgGdi(false);
                    gdi.setReplaceSymbolFont(true);
                
                    is = new FileInputStream(wmfOrEmf);
                    try {
                        parser.parse(is, gdi);
                    } finally {
                        is.close();
                    }
                    
                    // The output file is opened only after parsing has succeeded, so it is not
                    // created or truncated when parsing fails.
                    os = new FileOutputStream(svg);
                    maxSize = WMFConverterFactory.this.getLimit();
                    if (maxSize > 0) {
                        os = new LimitedOutputStream(os, maxSize);
                    }
                    
                    try {
                        gdi.write(os);
                    } finally {
                        os.close();
                    }
                }
            };
    }

    private static final class LimitedOutputStream extends FilterOutputStream {
        public final long limit;

        private long count;

        public LimitedOutputStream(OutputStream os, long limit) {
            super(os);
            
            this.limit = limit;
            this.count = 0L;
        }

        /**
         * The count is checked before writing, so the byte that would push the total past the
         * limit is never passed on.
         */
        public void write(int b) throws IOException {
            ++count;
            if (count > limit) {
                throw new IOException(Long.toString(limit) + 
                      "bytes limit exceeded");
            }
            
            out.write(b);
        }
        
        public void write(byte[] b, int off, int len) throws IOException {
            // The whole chunk is charged before the check: with a limit of 10 and 8 bytes written,
            // a 3-byte write makes count 11 and throws without writing any of the 3 bytes.
            count += (long) len;
            if (count > limit) {
                throw new IOException(Long.toString(limit) + 
                      "bytes limit exceeded");
            }
            
            out.write(b, off, len); 
        }
    }
}
