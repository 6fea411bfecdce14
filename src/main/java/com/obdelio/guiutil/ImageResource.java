package com.obdelio.guiutil;

import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.IdentityHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.UIManager;

/** Support for image resources.

<p>An image may be available at two resolutions: normal resolution
(say image.png) and double resolution (image@x2.png). Depending on
<tt>AWTUtil.getDisplayScaling()</tt>, the double-resolution version is
used when available and the loaded image is rescaled as needed.

@see AWTUtil#getDisplayScaling
*/
public final class ImageResource
{
    private ImageResource() {
    }

    private static final HashMap<URL,BufferedImage> imageCache =
	new HashMap<URL,BufferedImage>();

    /**
     * Identity set of images loaded at double resolution, which must be drawn at half size. Keys
     * are compared by reference and never removed.
     */
    private static final IdentityHashMap<Image,Image> doubleSizeImages =
        new IdentityHashMap<Image,Image>();

    /** Loads the image resource <i>imageName</i> relative to
	<i>clazz</i>. Returns null if the resource is not found.

	@see #get(java.net.URL)
    */
    public static BufferedImage get(Class<?> clazz, String imageName)
    {
	BufferedImage image = null;

	URL imageURL = clazz.getResource(imageName);
	if (imageURL != null) {
	    image = get(imageURL);
	}

	return image;
    }


    /** Loads an image, taking the display scaling into account.
	When the display scaling is high, a double-resolution version
	of the image (e.g. image@x2.png for image.png) is loaded if it
	exists in the same directory. Loaded images are cached.

	@see java.lang.Class#getResource(java.lang.String)
    */
    public static BufferedImage get(URL imageURL)
    {
	BufferedImage image = null;

	// The lock on imageCache also guards doubleSizeImages in every method that touches it.
	synchronized (imageCache) {
	    image = imageCache.get(imageURL);
	    if (image == null) {
		boolean makeDoubleSizeImage = false;
		double scaleFactor = 0;

		int pct = AWTUtil.getDisplayScaling();

		// pct is treated as a percentage; a value at or below -145 is handled as a request for a
		// double-size image rather than a rescale.
		if (pct <= -145 || pct >= 145) {
		    // Try to load a double-sized image whose URL
                        // contains "@x2" before the extension.
		    image = read( insertAtX2(imageURL) );
		}

                if (image != null) {
                        // Negative scaling keeps the @x2 image unscaled and marks it to be drawn
                        // at half size.
                        if (pct <= -145) {
			makeDoubleSizeImage = true;
		    }
		    else if (pct != 200) {
			// Rescales the @x2 image, which already represents 200%, to the target. For example,
			// pct=150 gives factor 0.75.
			scaleFactor = 1 + ((double) pct - 200)/200;
		    }
		}
                else {
                    image = read( imageURL );
		    // Without an @x2 image, the normal image is enlarged when pct is above 100. For
		    // example, pct=150 gives factor 1.5.
		    if (pct > 100) {
			scaleFactor = (double) pct/100;
		    }
		}

		if (image != null) {
		    if (scaleFactor > 0) {
			image = rescaleImage(image, scaleFactor);
		    }

		    // The cache key is always the normal-resolution URL, even when the @x2 file was
		    // loaded.
		    imageCache.put(imageURL, image);

		    if (makeDoubleSizeImage) {
			doubleSizeImages.put(image, image);
		    }
		}
	    }
	}

	return image;
    }

    public static URL insertAtX2(URL url)
    {
	try {
	    url = URLUtil.newURL( insertAtX2(url.toExternalForm()) );
	}
	catch (MalformedURLException ignored) {
	}

	return url;
    }

    public static String insertAtX2(String pathname)
    {
	int i = pathname.lastIndexOf('.');
	if (i >= 0) {
	    StringBuilder buf = new StringBuilder();

	    buf.append( pathname.substring(0, i) );
	    buf.append( "@x2" );
	    buf.append( pathname.substring(i) );

	    pathname = buf.toString();
	}

	return pathname;
    }

    static BufferedImage read(URL url)
    {
	BufferedImage image = null;

	try {
	    // Unreadable or missing resources yield null instead of an exception.
	    InputStream istream = url.openStream();
	    try {
                image = ImageIO.read( istream );
	    }
	    finally {
                istream.close();
	    }
	}
	catch (IOException ignored) {
	}

	return image;
    }

    static BufferedImage rescaleImage(BufferedImage src, double factor)
    {
        int w = (int) Math.rint( src.getWidth()*factor );
        int h = (int) Math.rint( src.getHeight()*factor );

	BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

	AffineTransform t = AffineTransform.getScaleInstance(factor, factor);

	Graphics2D g = dst.createGraphics();
	try {
	    // Magnification: bicubic. Minification: bilinear.

	    Object method = (factor >= 1) ?
		RenderingHints.VALUE_INTERPOLATION_BICUBIC :
		RenderingHints.VALUE_INTERPOLATION_BILINEAR;
	    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, method);

            g.drawRenderedImage(src, t);
	}
	finally {
	    g.dispose();
	}

	return dst;
    }

    /** Loads an image resource relative to <i>clazz</i> and recolors it.
	Returns null if the resource is not found.
	
	@see #get(java.lang.Class, java.lang.String)
	@see #get(java.net.URL, java.awt.Color, java.awt.Color)
    */
    public static BufferedImage get(Class<?> clazz, String imageName, 
				    Color leafColor, Color seedColor)
    {
	BufferedImage image = null;

	URL imageURL = clazz.getResource(imageName);
	if (imageURL != null) {
	    image = get(imageURL, leafColor, seedColor);
	}

	return image;
    }

    /** Loads an image and recolors it.
	
	@param imageURL an absolute URL. The recolored image is cached
	using a URL such as
	"<i>imageURL</i>?fg=<i>abcdef</i>&bg=<i>123456</i>". This URL
	is never accessed.

	<p>Same as <tt>get(imageURL)</tt> if both <i>leafColor</i> and 
	<i>seedColor</i> are null.
	
	@see #get(java.net.URL)
    */
    public static BufferedImage get(URL imageURL, Color leafColor, 
				    Color seedColor)
    {
	if (leafColor == null && seedColor == null) {
	    return get(imageURL);
	}

	URL baseImageURL = imageURL;
	String baseImagePathname = imageURL.toExternalForm();
	// Any existing query is stripped so that the base image and the cache key never stack color
	// parameters.
	int i = baseImagePathname.lastIndexOf('?');
	if (i >= 0) {
	    baseImagePathname = baseImagePathname.substring(0, i);
	    try {
		baseImageURL = URLUtil.newURL(baseImagePathname);
	    }
	    catch (MalformedURLException ignored) {
	    }
	}

	StringBuilder buf = new StringBuilder(baseImagePathname);
	buf.append('?');
	if (leafColor != null) {
	    buf.append("fg="); 
	    buf.append(AWTUtil.toHexString(leafColor));
	}
	if (seedColor != null) {
	    if (leafColor != null) {
		buf.append('&');
	    }
	    buf.append("bg="); 
	    buf.append(AWTUtil.toHexString(seedColor));
	}

	// If the colored URL is malformed, the key falls back to imageURL and could collide with the
	// uncolored entry for the same URL.
	URL colorizedImageURL = imageURL;
	try {
	    colorizedImageURL = URLUtil.newURL(buf.toString());
	}
	catch (MalformedURLException ignored) {
	}

	BufferedImage image = null;

	synchronized (imageCache) {
	    image = imageCache.get(colorizedImageURL);
	    if (image == null) {
		BufferedImage baseImage = get(baseImageURL);
		if (baseImage != null) {
		    image = colorizeImage(baseImage, leafColor, seedColor);
		    imageCache.put(colorizedImageURL, image);
		    
		    // The colored copy inherits double-size status so it is also drawn at half size.
		    if (doubleSizeImages.containsKey(baseImage)) {
			doubleSizeImages.put(image, image);
		    }
		}
	    }
	}

	return image;
    }

    /** Recolors an image: non-transparent pixels get <i>leafColor</i>
	(keeping their alpha) and the image is drawn over a
	<i>seedColor</i> background. Either color may be null.
    */
    public static BufferedImage colorizeImage(
	BufferedImage image, Color leafColor, Color seedColor)
    {
	BufferedImage img = AWTUtil.toBufferedImage(
	    image, BufferedImage.TYPE_INT_ARGB);

	int width = image.getWidth();
	int height = image.getHeight();

	// Draw leaves.

	if (leafColor != null) {
	    int rgb = ((leafColor.getRed() << 16) |
		       (leafColor.getGreen() << 8) | leafColor.getBlue());

	    int[] pixels = 
		img.getRGB(0, 0, width, height, null, 0, width);

	    int pixelCount = pixels.length;
	    assert pixelCount == width*height;
			
	    for (int i = 0; i < pixelCount; ++i) {
		int alpha = (pixels[i] & 0xff000000);
		if (alpha != 0) {
		    // Replaces RGB but keeps alpha, so antialiased edges keep their partial transparency.
		    pixels[i] = alpha | rgb;
		}
	    }

	    img.setRGB(0, 0, width, height, pixels, 0, width);
	}

	// Draw seeds.

	if (seedColor != null) {
	    image = new BufferedImage(
		width, height, BufferedImage.TYPE_INT_ARGB);

	    Graphics2D g = image.createGraphics();
	    try {
		g.setColor(seedColor);
		g.fillRect(0, 0, width, height);
		g.drawImage(img, 0, 0, null);
	    }
	    finally {
		g.dispose();
	    }

	    img = image;
	}

	return img;
    }

    // Image utilities.

    /** Appends to buf a HTML img element that loads an image.

	<p>Same rules of lookup apply for (<i>clazz</i>,
	<i>imageName</i>), <i>imageURL</i> passed to get().

	@param buf a buffer where to append
    */
    public static void appendHTMLImg(Class<?> clazz, String imageName,
				     StringBuilder buf)
    {
	URL imageURL = clazz.getResource(imageName);
	appendHTMLImg(imageURL, buf);
    }

    /** Appends to buf a HTML img element that loads an image.
	Does nothing if <i>imageURL</i> is null.
	
	<p>When the display scaling is high, the "@x2" version of the
	image is referenced if it exists.

	@param buf a buffer where to append
    */
    public static void appendHTMLImg(URL imageURL, StringBuilder buf)
    {
	if (imageURL != null) {
	    buf.append( "<img border=\"0\" src=" );

	    URL quotedURL = imageURL;
	    boolean representAsX2Image = false;
	    int pct = AWTUtil.getDisplayScaling();
		
		if ( pct >= 145 ) {
		    URL x2URL = insertAtX2( imageURL ); 
                    if( URLUtil.exists( x2URL ) ) {
			representAsX2Image = true;
			quotedURL = x2URL; // with the "@x2" suffix.
                    }
		}

		XMLText.quoteXML( quotedURL.toExternalForm(), buf );

		// Gives the HTML size when the image is scaled: pct above 100, unless an @x2 file exactly
		// matches 200%. The size is that of the image returned by get().
		if (pct > 100 && !(pct == 200 && representAsX2Image) ) {
		    // Specify the size of the scaled image.
		    Image image = get( imageURL );
		    if( image != null ) {
			buf.append( " width=\"" );
                        buf.append( image.getWidth(null) );
	    	    	buf.append( "\" height=\"" );
                        buf.append( image.getHeight(null) );
			buf.append( '"' );
		    }
	    }

	    buf.append( " >" );
	}
    }

    /** Returns the width of the image, halved for a double-size image.
    */
    public static int getImageWidth(Image img)
    {
	int width = img.getWidth(null);

	if (isDoubleSizeImage(img)) {
	    width /= 2;
	}

	return width;
    }

    /** Returns the height of the image, halved for a double-size image.
    */
    public static int getImageHeight(Image img)
    {
	int height = img.getHeight(null);

	if (isDoubleSizeImage(img)) {
	    height /= 2;
	}

	return height;
    }

    /** Draws <i>img</i> at (x, y). A double-size image is drawn at
	half its size.
    */
    public static void drawImage(Graphics g, Image img, int x, int y)
    {
	if (isDoubleSizeImage(img)) {
	    drawDoubleSizeImage(g, img, x, y);
	}
	else {
	    g.drawImage(img, x, y, null);
	}
    }

    public static boolean isDoubleSizeImage(Image img)
    {
        boolean yes = false;

        synchronized (imageCache) {
            yes = doubleSizeImages.containsKey(img);
        }

        return yes;
    }

    public static Image downscaleDoubleSizeImage(Image img)
    {
	assert isDoubleSizeImage(img);
	return rescaleImage((BufferedImage) img, 0.5);
    }

    public static void drawDoubleSizeImage(Graphics g, Image img, int x, int y)
    {
	assert isDoubleSizeImage(img);

	Graphics2D g2 = (Graphics2D) g.create();

	// Always downscaling to half the size.
	g2.setRenderingHint(
	    RenderingHints.KEY_INTERPOLATION,
	    RenderingHints.VALUE_INTERPOLATION_BILINEAR);

	g2.translate(x, y);
	g2.scale(0.5, 0.5);
	g2.drawImage(img, 0, 0, null);

	g2.dispose();
    }

    public static void drawPattern(Graphics g, Image img, 
				   int x, int y, int w, int h)
    {
	if (isDoubleSizeImage(img)) {
	    // Tiles the half-size copy; this rescales on every call.
	    img = downscaleDoubleSizeImage(img);
	}

	int iw = img.getWidth(null);
	int ih = img.getHeight(null);

        for (int i = 0; i < h; i += ih) {
            int ah = Math.min(ih, h - i);

            for (int j = 0; j < w; j += iw) {
		int aw = Math.min(iw, w - j);

		g.drawImage(img, 
			    x + j, y + i, x + j + aw, y + i + ah, 
			    0, 0, aw, ah, null);
            }
        }
    }

    public static Image createDisabledImage(Image src)
    {
	Image result = src;

	synchronized (imageCache) {
	    ImageIcon srcIcon = new ImageIcon(src);
	    Icon dstIcon = UIManager.getLookAndFeel().getDisabledIcon(
		new JButton(), srcIcon);

	    if (dstIcon != null && dstIcon instanceof ImageIcon) {
		ImageIcon dstImageIcon = (ImageIcon) dstIcon;
		result = dstImageIcon.getImage();
	    }

            // The disabled variant keeps the double-size status of its source.
            if( doubleSizeImages.containsKey( src ) ) {
		doubleSizeImages.put(result, result);
	    }
	}

	return result;
    }

    public static Image horizontalFlipImage(Image src)
    {
	int width = src.getWidth(null);
	int height = src.getHeight(null);

	BufferedImage dst = 
            new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );

	// Mirrors about the vertical axis; the translate by -width brings the flipped image back into
	// 0..width.
	AffineTransform at = AffineTransform.getScaleInstance(-1, 1);
	at.translate(-width, 0);

	Graphics2D g2 = dst.createGraphics();
	try {
	    g2.drawImage(src, at, null);
	}
	finally {
	    g2.dispose();
	}

	return dst;
    }
}
