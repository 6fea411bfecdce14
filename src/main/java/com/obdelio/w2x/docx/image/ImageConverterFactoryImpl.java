/*
 * Works out, once at construction, which image conversions the default ImageIO registry can
 * perform, and then performs them. Every file suffix known to an image reader becomes an input.
 * Outputs are jpg and jpeg when some writer advertises image/jpeg, and png when some writer
 * advertises image/png. Each converter from createImageConverter decodes whatever ImageIO can read
 * and looks up a writer by the output suffix on every call. The static cropImage helper stands
 * apart: it crops or pads an image by percentage margins.
 */
package com.obdelio.w2x.docx.image;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.spi.ServiceRegistry;
import javax.imageio.stream.FileImageOutputStream;

public final class ImageConverterFactoryImpl implements ImageConverterFactory
{
    /**
     * Flat list of pairs: entry 2k is the input suffix and 2k+1 the output suffix, sorted by
     * input. For example, readers offering gif and png plus PNG and JPEG writers give gif,jpg,
     * gif,jpeg, gif,png, png,jpg, png,jpeg.
     */
    private final String[] conversions;

    public ImageConverterFactoryImpl()
    {
        // The registry is read only here, so providers registered later are not reflected in the
        // conversions.
        IIORegistry registry = IIORegistry.getDefaultInstance();

        // image/* type specified as file extensions.
        HashSet extensions = new HashSet();

        Iterator providers = null;

        // getServiceProviders throws IllegalArgumentException when the category is not registered;
        // catching it leaves providers null, so the extension set stays empty.
        try {
            // Collect file extensions of image reader providers.
            providers = registry.getServiceProviders(
                ImageReaderSpi.class,
                true);
		} catch (IllegalArgumentException e) {
			// No providers.
		}

        if (providers != null) {
            while (providers.hasNext()) {
                ImageReaderSpi rs = (ImageReaderSpi) providers.next();
                String[] fileSuffixes = rs.getFileSuffixes();
                if (fileSuffixes != null) {
                    for (int i = 0; i < fileSuffixes.length; ++i) {
                        // Suffixes are normalized by dropping one leading dot and lowercasing, so
                        // ".PNG" and "png" collapse to one set entry; an empty result is skipped.
                        final String fs = fileSuffixes[i];
                        String f = fs;

                        if (f.startsWith(".")) {
                            f = f.substring(1);
                        }
                        if (f.length() > 0) {
                            extensions.add(f.toLowerCase());
                        }
                    }
                }
            }
        }

        // Whether "PNG", "JPEG" image/* type is supported.
        boolean hasPNG = false;
        boolean hasJPEG = false;

        // Reset so that, if the writer lookup throws, the loop below does not reuse the already
        // exhausted reader iterator.
        providers = null;

        try {
            // Look at the MIME types of image writer providers.
            providers = registry.getServiceProviders(
                ImageWriterSpi.class,
                true);
		} catch (IllegalArgumentException e) {
			// No providers.
		}

        if (providers != null) {
            while (providers.hasNext()) {
                ImageWriterSpi ws = (ImageWriterSpi) providers.next();
                String[] mimeTypes = ws.getMIMETypes();
                if (mimeTypes != null) {
                    for (int i = 0; i < mimeTypes.length; ++i) {
                        // MIME types compare case-insensitively, so they are lowercased before
                        // matching.
                        String type = mimeTypes[i].toLowerCase();
                        if ("image/png".equals(type)) {
                            hasPNG = true;
                        } else if ("image/jpeg".equals(type)) {
                            hasJPEG = true;
                        }
                    }
                }
            }
        }

        ArrayList conversion_list = new ArrayList();
        {
            String[] ext = (String[])
                extensions.toArray(StringUtil.EMPTY_LIST);
            // HashSet order is unspecified; sorting makes the conversion list the same from run to
            // run.
            Arrays.sort(ext);

            for (int i = 0; i < ext.length; ++i) {
                String x = ext[i];

                // No conversion is offered from a JPEG suffix to itself; every other suffix gets
                // both JPEG spellings as outputs.
                if (hasJPEG &&
                    !"jpg".equals(x) &&
                    !"jpeg".equals(x)) {

                    conversion_list.add(x);
                    conversion_list.add("jpg");
                    conversion_list.add(x);
                    conversion_list.add("jpeg");
                }

                // As with JPEG, png is not listed as convertible to itself.
                if (hasPNG &&
                    !"png".equals(x)) {

                    conversion_list.add(x);
                    conversion_list.add("png");
                }
            }
        }

        this.conversions = (String[])
            conversion_list.toArray(StringUtil.EMPTY_LIST);
    }

    public void setParameter(String name, String value)
    {
        // Nothing to do.
    }

    public String getParameter(String name)
    {
        // No parameters.
        return null;
    }

    public String[] getImageConversions()
    {
        return conversions;
    }

    public ImageConverter createImageConverter(
        final String in, final String out) throws Exception
    {
        return new ImageConverter() {
                public void convertImage(File inputFile, File outputFile)
                    throws Exception
                {
                    // ImageIO chooses the reader from the file content, so the input is decoded
                    // whatever its suffix.
                    BufferedImage bi = ImageIO.read(inputFile);

                    // The writer must be able to encode this particular decoded image type, not
                    // just the format, so a format that cannot hold it makes the lookup return
                    // null and the exception below fire.
                    ImageWriter iw = ImageConverterFactoryImpl.getImageWriter(
                        ImageTypeSpecifier.createFromRenderedImage(bi), out);

                    if (iw == null) {
                        throw new RuntimeException(
                            "don't know how to convert the image read from " +
                            inputFile + " to format " + out.toUpperCase());
                    }

                    try {
                        // FileImageOutputStream writes through a RandomAccessFile opened "rw",
                        // which does not truncate, so an older, longer file would otherwise keep
                        // trailing bytes.
                        outputFile.delete();

						FileImageOutputStream fios =
							new FileImageOutputStream(outputFile);
						// The inner finally closes the stream even when encoding fails; the outer
						// one disposes the writer after the stream is closed.
						try {
							iw.setOutput(fios);
							iw.write(bi);
							fios.flush();
						} finally {
							fios.close();
						}
                    } finally {
                        iw.dispose();
                    }
                }
            };
    }

    /**
     * Returns a fresh writer from the first provider that passes the filter, or null. The caller
     * owns the writer and must dispose it.
     */
    private static ImageWriter getImageWriter(final ImageTypeSpecifier type,
                                              final String fileSuffix)
        throws IOException
    {
        ImageWriter iw = null;
        IIORegistry registry = IIORegistry.getDefaultInstance();

        Iterator providers = null;

        try {
            // Find a writer provider able to encode this image type
            // to a file having this suffix.
            providers = registry.getServiceProviders(
                ImageWriterSpi.class,

                new ServiceRegistry.Filter() {
                    public boolean filter(Object provider)
                    {
                        ImageWriterSpi ws =
                            (ImageWriterSpi) provider;
                        
                        // The cheaper type check runs first; the suffix is compared only for
                        // providers able to encode the image.
                        if (!ws.canEncodeImage(type)) {
                            return false;
                        }

                        String[] fileSuffixes = ws.getFileSuffixes();
                        for (int i = 0; i < fileSuffixes.length; ++i) {
                            // Case-insensitive, so a provider declaring "PNG" matches a requested
                            // "png".
                            if (fileSuffixes[i].equalsIgnoreCase(fileSuffix)) {
                                return true;
                            }
                        }

                        return false;
                    }
                },
                true);
		} catch (IllegalArgumentException e) {
			// No providers.
		}

        if (providers != null && providers.hasNext()) {
            iw = ((ImageWriterSpi) providers.next()).createWriterInstance();
        }

        return iw;
    }

    /**
     * Margins are percentages of the input size: positive values cut pixels away, negative values
     * add a blank border. Returns false when the output file has no extension or the input cannot
     * be decoded; otherwise returns ImageIO.write's result.
     */
    public static boolean cropImage(File inputFile,
                                    // top, right, bottom, left
                                    double pt, double pr, 
                                    double pb, double pl,
                                    File outputFile)
        throws IOException
    {
        // The output format name comes from the output file's extension, e.g. "png".
        String format = FileUtil.getExtension(outputFile);
        if (format == null || (format = format.trim()).length() == 0) {
            return false;
        }
        format = format.toLowerCase();

        BufferedImage bi;
        {
            bi = ImageIO.read(inputFile);
            if (bi == null) {
                return false;
            }
        }

        int w = bi.getWidth();
        int h = bi.getHeight();

        // Input-image-relative margins, specified as percentages of the
        // dimensions of the input image. Insets *may* be negative.
        int ml = (int)  Math.rint(w * pl / 100.0);
        // Math.rint rounds half to even. For example, w=200 and pl=10 give ml=20, and pl=-5 gives
        // ml=-10.
        int mt = (int)  Math.rint(h * pt / 100.0);
        int mr = (int)  Math.rint(w * pr / 100.0);
        int mb = (int)  Math.rint(h * pb / 100.0);

        // Output-image-relative margins derived from the input-image-relative
        // margins.

        // top-left corner x
        int x;
        // top-left corner y.
        int y;
        // Width and height of output image.
        int width;
        int height;

        // mr, ml: + means inset, - means outset

        int dx0;
    	// A negative left margin keeps every source column, widens the output and shifts the
    	// drawing right by -ml. A positive one starts the source at column ml.
    	if (ml < 0) {
    	    x = 0;

    	    width = w + (-ml);
    	    dx0 = -ml;
    	} else {
    	    x = ml;

    	    width = w - ml;
    	    dx0 = 0;
    	}

        int dy0;
    	// Same scheme vertically: a negative top margin pads above the image, a positive one skips
    	// mt source rows.
    	if (mt < 0) {
    	    y = 0;

    	    height = h + (-mt);
    	    dy0 = -mt;
    	} else {
    	    y = mt;

    	    height = h - mt;
    	    dy0 = 0;
    	}

    	int xr;
        int dx1;
    	// With w=200, ml=20 and mr=10: x=20, width 180 then 170, xr=189, dx1=169, so source
    	// columns 20..189 map onto destination 0..169. With ml=mr=-10: dx0=10, xr=199, dx1=209,
    	// width=220.
    	if (mr < 0) {
    	    xr = w - 1;
    	    dx1 = width - 1;
    	    width += (-mr);
    	} else {
    	    width -= mr;
    	    xr = w - mr - 1;
    	    dx1 = width - 1;
    	}

    	int yb;
        int dy1;
    	if (mb < 0) {
    	    yb = h - 1;
    	    dy1 = height - 1;
    	    height += (-mb);
    	} else {
    	    // If the margins add up to the full size or more, width or height ends up at zero or
    	    // below, and the BufferedImage constructor throws IllegalArgumentException.
    	    height -= mb;
    	    yb = h - mb - 1;
    	    dy1 = height - 1;
    	}

        // Only TRANSLUCENT input keeps an alpha channel; BITMASK input is drawn onto an opaque RGB
        // image, where its transparent pixels show the white fill.
        boolean opaque =
            (bi.getTransparency() == Transparency.TRANSLUCENT) ?
            false : true;

    	// There probably exist faster ways of doing this ;-)

        BufferedImage img = new BufferedImage(
            width, height,
            opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = img.createGraphics();
        try {
            // The fill colours the padding added by negative margins: white for RGB, fully
            // transparent white for ARGB.
            g.setColor(opaque ? Color.white : new Color(255, 255, 255, 0));
            g.fillRect(0, 0, width, height);

            // Both rectangles are given as corner pairs, so the source region is scaled onto the
            // destination region. With the offsets computed above, their sizes match, so no
            // scaling happens. The second corners of drawImage are exclusive, hence the + 1.
            g.drawImage(bi,
                        dx0, dy0, dx1 + 1, dy1 + 1,
                        x, y, xr + 1, yb + 1, null);
        } finally {
            g.dispose();
        }

        // ImageIO.write returns false when no writer is registered for the format name.
        return ImageIO.write(img, format, outputFile);
    }
}
