package com.obdelio.guiutil;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.border.Border;

/** An image preview pane to be used inside file choosers.

Also <tt>ImagePreview</tt> provides a cache of image previews.
*/
public class ImagePreview 
    extends JComponent
    implements PropertyChangeListener
{
    /** @see #setPreviewFactory */
    public interface PreviewFactory {
	/** Returns a non-null <i>context</i> object if this preview factory
	can create a preview for the specified image, <tt>null</tt>
	otherwise.
	*/
	public Object canCreatePreview(URL imageURL);

	/** Creates and returns a preview for the specified image.
	
	@param context The object previously returned by
	<tt>canCreatePreview</tt>. It must be non-null.

	@param imageURL An absolute URL. Must denote an
	image readable by the preview factory. Must not be null.

	@param maxWidth The maximum width of the preview image.
	
	@param maxHeight The maximum height of the preview image.

	@return A non-null image if the preview could be
	successfully generated; null otherwise.
	*/
	public Image createPreview(
	    Object context, URL imageURL, int maxWidth, int maxHeight);
    };

    /**
     * Default factory: picks the first ImageIO reader registered for the URL's lower-cased
     * extension and uses it as the context object.
     */
    protected static final class PreviewFactoryImpl
	implements PreviewFactory 
    {
	public Object canCreatePreview(URL imageURL) {
	    Object context = null;

	    String extension = URLUtil.getExtension(imageURL);
	    if (extension != null) {
		extension = extension.toLowerCase();
		ImageReader reader = null;

		// The reader found here is handed back as the context and is disposed after one use in
		// loadImage, so each call to canCreatePreview must create a fresh reader.
		Iterator iter = ImageIO.getImageReadersBySuffix(extension);
		if (iter.hasNext()) {
		    reader = (ImageReader) iter.next();
		    context = reader;
		}
	    }

	    return context;
	}

	public Image createPreview(
	    Object context, URL imageURL, int maxWidth, int maxHeight) {
	    Image image = null;

	    try {
		// Any failure while reading, including unchecked exceptions from a malformed file, leaves
		// image null, so the preview is simply not shown.
		image = loadImage((ImageReader) context, imageURL);
	    }
	    // Unchecked exceptions, such as
	    // java.lang.IndexOutOfBoundsException, may be thrown and
	    // are ignored here.
	    catch (Throwable ignored) {
	    }
	    
	    if (image != null) {
		int w0 = image.getWidth(null);
		int h0 = image.getHeight(null);
		if (w0 > 0 && h0 > 0) {
		    // Scale proportionally.
		    double rx = Math.min(w0, maxWidth)/(double) w0;
		    double ry = Math.min(h0, maxHeight)/(double) h0;
		    double r = Math.min(rx, ry); 

		    int w1 = (int) Math.rint(w0*r);
		    // Rounding can yield 0 for a very thin image; a dimension is never allowed below 1
		    // pixel.
		    if (w1 <= 0) {
			w1 = 1;
		    }
		    int h1 = (int) Math.rint(h0*r);
		    if (h1 <= 0) {
			h1 = 1;
		    }

		    // Scaling is skipped when the image already fits inside the limits.
		    if (w1 != w0 || h1 != h0) {
			image = AWTUtil.getScaledImage(image, w1, h1, true);
		    }
		}
	    }

	    return image;
	}

	private Image loadImage(ImageReader reader, URL imageURL)
	    throws Exception
	{
	    Image image;

	    try {
		BufferedImage bimage;

		// The stream is opened without caching so that a modified file is read again rather than
		// served stale.
		InputStream istream = URLUtil.openStreamNoCache(imageURL);
		try {
		    ImageInputStream imgistream = 
			ImageIO.createImageInputStream(istream);
		    if (imgistream != null) {
			try {
			    ImageReadParam iparam = 
				reader.getDefaultReadParam();

			    // The reader is set to seek forward only and to ignore metadata; only image 0 is
			    // read.
			    reader.setInput(imgistream, true, true);

			    bimage = reader.read(0, iparam);
			}
			finally {
			    imgistream.close();
			}
		    }
		    else {
			throw new RuntimeException(
			    "cannot create an ImageInputStream out of " +
			    "a java.io.InputStream");
		    }
		}
		finally {
		    istream.close();
		}

		image = bimage;
	    }
	    finally {
		// The reader is disposed even when reading fails, so the context returned by
		// canCreatePreview cannot be reused afterwards.
		reader.dispose();
	    }
	    
	    return image;
	}
    };

    protected static PreviewFactory previewFactory = new PreviewFactoryImpl();

    public static void setPreviewFactory(PreviewFactory pf)
    {
	// Passing null restores the default ImageIO-based factory, so previewFactory is never null.
	if (pf == null) {
	    pf = new PreviewFactoryImpl();
	}

	previewFactory = pf;
    }

    public static PreviewFactory getPreviewFactory()
    {
	return previewFactory;
    }

    // Cache I: preview images.

    protected static final class Cached
	implements Comparable<Cached>
    {
        public final Image image;
	public final long imageDate;
	private long fetchDate;

	public Cached(Image image, long imageDate)
	{
	    this.image = image;
	    this.imageDate = imageDate;

	    touch();
	}

        public void touch()
	{
	    fetchDate = System.currentTimeMillis();
	}
        
        // Implement Comparable.

	public int compareTo(Cached other) 
        {
	    // Orders entries by last fetch time, oldest first, which drives the eviction in
	    // cachePreview.
	    long ms$ = fetchDate - other.fetchDate;
	
	    if (ms$ < 0) {
		return -1;
	    }
	    else if (ms$ > 0) {
		return 1;
	    }
	    else {
		return 0;
	    }
	}
    }

    /**
     * Weak keys let an entry vanish once its URL is no longer referenced elsewhere, so size() may
     * shrink on its own.
     */
    protected static WeakHashMap<URL,Cached> cache =
	new WeakHashMap<URL,Cached>();

    /** Default capacity (i.e. default maximum number of preview images
	kept in the cache).
	
	@see #cacheCapacity
    */
    public static final int DEFAULT_CACHE_CAPACITY = 100;

    /** Maximum capacity: maximum number of preview images kept in the cache.
	
	@see #DEFAULT_CACHE_CAPACITY
	@see #setCacheCapacity
    */
    protected static int cacheCapacity = DEFAULT_CACHE_CAPACITY;

    public static void setCacheCapacity(int capacity)
    {
	// Capacity is at least 1. Changing it empties the cache rather than trimming it.
	if (capacity < 1) {
	    capacity = 1;
	}

	if (capacity != cacheCapacity) {
	    cacheCapacity = capacity;

	    cache.clear();
	}
    }

    public static int getCacheCapacity()
    {
	return cacheCapacity;
    }

    protected static Image fetchPreview(URL imageURL)
    {
	Image image = null;

	Cached cached = cache.get(imageURL);
	if (cached != null) {
	    // An entry is used only if the resource still reports the same positive modification date;
	    // otherwise it is dropped and regenerated.
	    if (cached.imageDate <= 0L || 
		cached.imageDate != URLUtil.lastModified(imageURL)) {
		// Either the image URL does not support a last
		// modification date, or the image has been modified.
		cache.remove(imageURL);
		cached = null;
	    }

	    if (cached != null) {
		image = cached.image;
		cached.touch();
	    }
	}

	return image;
    }

    protected static void cachePreview(URL imageURL, Image image)
    {
	// n is the number of entries to evict so that the cache holds at most cacheCapacity entries
	// after the put. For example, with size 100 and capacity 100, n=1.
	int n = (cache.size() + 1) - cacheCapacity;

	if (n > 0) {
	    // Remove oldest entries.

	    Object[] entries = cache.entrySet().toArray();
            Arrays.sort(
		entries, 
		new Comparator<Object>() {
		    public int compare(Object o1, Object o2) {
			java.util.Map.Entry<URL,Cached> e1 =
			    (java.util.Map.Entry<URL,Cached>) o1;
			java.util.Map.Entry<URL,Cached> e2 =
			    (java.util.Map.Entry<URL,Cached>) o2;
			
			Cached c1 = e1.getValue();
			Cached c2 = e2.getValue();

			return c1.compareTo(c2);
		    }
		});

	    // Removes the n least recently fetched entries.
	    for (int i = 0; i < n; ++i) {
		java.util.Map.Entry<URL,Cached> entry = 
                    (java.util.Map.Entry<URL,Cached>) entries[i];
		URL oldURL = entry.getKey();
		cache.remove(oldURL);
	    }
	}

	cache.put(imageURL, new Cached(image, URLUtil.lastModified(imageURL)));
    } 

    // Cache II: component size.

    protected static int preferredPreviewSize = 0;

    // Values less than 16 are replaced by 16.
    public static void setPreviewSize(int size)
    {
	if (size < 16) {
	    size = 16;
	}

	// Cached previews were made for the old size, so they are discarded.
	if (size != preferredPreviewSize) {
	    preferredPreviewSize = size;
	    cache.clear();
	}
    }

    public static int getPreviewSize()
    {
	if (preferredPreviewSize == 0) {
	    // Initialized lazily to 128 pixels adjusted by AWTUtil.px for the display.
	    preferredPreviewSize = AWTUtil.px(128);
	}

	return preferredPreviewSize;
    }

    protected Component fileChooser;

    protected URL previewImageURL;

    protected Image previewImage;

    public ImagePreview()
    {
	// An outer compound border is used to prevent this preview
	// pane from touching the dialog border. An inner compound
	// border consists of outerMost=TitledBorder and
	// innerMost=EmptyBorder.

	Border border = DialogUtil.pxEmptyBorder(0, 2, 0, 0);
	Border titledBorder = BorderFactory.createTitledBorder(
	    (String) null);
	Border emptyBorder = DialogUtil.pxEmptyBorder(3, 3, 3, 3);
	setBorder(BorderFactory.createCompoundBorder(
		      border, 
		      BorderFactory.createCompoundBorder(
			  titledBorder, emptyBorder)));

	Dimension size = new Dimension();
	// The preferred size is a square preview area plus the border insets, so the area itself stays
	// getPreviewSize() pixels wide.
	size.width = size.height = getPreviewSize();

	Insets insets = getInsets(); 
	size.width += insets.left + insets.right;
	size.height += insets.top + insets.bottom;

	setPreferredSize(size);
    }

    public void setFileChooser(Component fileChooser)
    {
	// Clears any current preview and detaches from the previous chooser before attaching to the
	// new one.
	preview(null);

	if (this.fileChooser != null) {
	    this.fileChooser.removePropertyChangeListener(this);
	    this.fileChooser = null;
	}

	if (fileChooser != null) {
	    this.fileChooser = fileChooser;
	    this.fileChooser.addPropertyChangeListener(this);
	}
    }

    public Component getFileChooser()
    {
	return fileChooser;
    }

    // Implement PropertyChangeListener.

    public void propertyChange(PropertyChangeEvent event)
    {
	String prop = event.getPropertyName();

	if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals( prop )) {
	    Object newValue = event.getNewValue();
	    if (newValue == null) {
		preview(null);
	    }
	    else {
		URL imageURL = null;

		if (newValue instanceof File) {
		    File file = (File) newValue;
		    // Directories and missing files are not previewed; the old preview then stays
		    // displayed.
		    if (file.isFile()) {
			imageURL = FileUtil.fileToURL(file);
		    }
		}
		else if (newValue instanceof URL) {
		    imageURL = (URL) newValue;
		    String ext = URLUtil.getRawExtension(imageURL);
		    if (ext == null || ext.length() == 0) {
			// No extension: not previewed.
			imageURL = null;
		    }
		}

		if (imageURL != null) {
		    preview(imageURL);
		}
	    }
	}
	else if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals( prop )) {
	    preview(null);
	}
    }

    // Preview.

    protected void preview(URL imageURL)
    {
	// The URL is recorded even when no preview can be produced; previewImage stays null in that
	// case.
	previewImageURL = imageURL;
	previewImage = null;

	if (imageURL != null) {
	    previewImage = fetchPreview(imageURL);
	    if (previewImage == null) {
                Object context = previewFactory.canCreatePreview(imageURL);
                if (context != null) {
		    int previewSize = getPreviewSize();
		    previewImage = previewFactory.createPreview(
                        context, imageURL, previewSize, previewSize);
		    if (previewImage != null) {
			// Only successful previews are cached, so failed images are attempted again on the
			// next selection.
			cachePreview(imageURL, previewImage);
		    }
                }
	    }
	}

	repaint();
    }

    // Draws the preview image centered inside the insets.
    
    protected void paintComponent(Graphics g)
    {
	Image image = previewImage;
	if (image != null) {
	    Insets insets = getInsets();

	    // Centering uses integer division; an image larger than the area gets a negative offset
	    // and is clipped.
	    int x = insets.left + 
		(getWidth() - (insets.left + insets.right) - 
		 image.getWidth(null))/2;
	    int y = insets.top + 
		(getHeight() - (insets.top + insets.bottom) - 
		 image.getHeight(null))/2;

            ImageResource.drawImage( g, image, x, y );
	}
    }
}
