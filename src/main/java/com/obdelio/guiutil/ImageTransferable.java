/*
 * Wraps one image for the clipboard or drag and drop, offering it either as the Image object
 * itself or as a PNG, JPEG or BMP byte stream. Both isDataFlavorSupported and getTransferData walk
 * DATA_FLAVORS, so that array decides what is advertised and what is accepted. Each stream request
 * converts the image to a BufferedImage of the needed type and encodes it into memory with
 * ImageIO; nothing is kept between calls.
 */
package com.obdelio.guiutil;

import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Transferable that encapsulates an image.

<p>The image is offered as a <tt>java.awt.Image</tt> and as
"image/png", "image/jpeg" and "image/bmp" streams.
*/
public final class ImageTransferable
    implements Transferable, ClipboardOwner
{
    public static final DataFlavor IMAGE_PNG_FLAVOR =
	new DataFlavor("image/png; class=java.io.InputStream", null);

    public static final DataFlavor IMAGE_JPEG_FLAVOR =
	new DataFlavor("image/jpeg; class=java.io.InputStream", null);

    public static final DataFlavor IMAGE_BMP_FLAVOR =
	new DataFlavor("image/bmp; class=java.io.InputStream", null);

    public static final DataFlavor[] DATA_FLAVORS = {
	DataFlavor.imageFlavor, 
        IMAGE_PNG_FLAVOR, IMAGE_JPEG_FLAVOR, IMAGE_BMP_FLAVOR
    };

    public final Image image;

    public ImageTransferable(Image image)
    {
	assert(image != null);
	this.image = image;
    }

    // Transferable

    public DataFlavor[] getTransferDataFlavors()
    {

	// A copy is returned so that a caller changing the array cannot alter DATA_FLAVORS, which the
	// lookups below depend on.
	return DATA_FLAVORS.clone();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
	for (DataFlavor f : DATA_FLAVORS) {
	    if (flavor.equals(f)) {
		return true;
	    }
	}

	return false;
    }

    public Object getTransferData(DataFlavor flavor)
        throws java.io.IOException, UnsupportedFlavorException
    {
	for (DataFlavor f : DATA_FLAVORS) {
	    if (flavor.equals(f)) {
		// The plain image flavor hands back the wrapped Image unchanged; every other listed flavor
		// is encoded into a stream.
		if (f.equals(DataFlavor.imageFlavor)) {
		    return image;
		}
		else {
		    return toInputStream(image, f);
		}
	    }
	}

	throw new UnsupportedFlavorException(flavor);
    }

    private static final InputStream toInputStream(Image image, DataFlavor flavor)
	throws IOException
    {
	String formatName;
	
	if (flavor.equals(IMAGE_PNG_FLAVOR)) {
	    formatName = "png";
	}
	else if (flavor.equals(IMAGE_JPEG_FLAVOR)) {
	    formatName = "jpeg";
	}
	else if (flavor.equals(IMAGE_BMP_FLAVOR)) {
	    formatName = "bmp";
	}
	else {
	    formatName = flavor.getMimeType();
	}

	// Only PNG keeps alpha; JPEG and BMP get opaque RGB, so an ARGB image asked for as JPEG is
	// converted to TYPE_INT_RGB first.
	int imageType = BufferedImage.TYPE_INT_RGB;
	if ("png".equals(formatName)) {
	    imageType = BufferedImage.TYPE_INT_ARGB;
	}

	Image bimage = image;
	// Conversion is skipped only when the image is already a BufferedImage of exactly that type.
	if (!(bimage instanceof BufferedImage) ||
	    ((BufferedImage) bimage).getType() != imageType) {
	    bimage = AWTUtil.toBufferedImage(image, imageType);
	}

	ByteArrayOutputStream bo = new ByteArrayOutputStream();
	// ImageIO.write returns false when no writer takes the format, which becomes an IOException
	// instead of an empty stream.
	if (!ImageIO.write((BufferedImage) bimage, formatName, bo)) {
	    throw new IOException(
		"\"" + formatName + "\", unsupported image format");
	}

	return new ByteArrayInputStream(bo.toByteArray());
    }

    // ClipboardOwner

    public void lostOwnership(Clipboard clipboard, Transferable oldContent)
    {
	// Nothing to do.
    }
}
