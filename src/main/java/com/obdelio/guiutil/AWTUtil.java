/*
 * Works out the display scaling the UI uses and converts sizes between logical and device pixels
 * with it. It also holds helpers for rendering hints, rectangle union, image scaling and
 * conversion, recursive focus setting, font family lists, hex colors and HSB color tweaks. A
 * positive scaling above 100 means this code enlarges sizes itself, and a value below -100 means
 * the system already scales the display. The scaling, screen resolution, bug flags and font family
 * list are computed on first use and then kept in static fields. setDisplayScaling can be called
 * before any px call to pick a scaling; otherwise getDisplayScaling falls back to the system
 * value. editHSB and convertToGray share one static scratch array.
 */
package com.obdelio.guiutil;

import com.obdelio.util.SystemUtil;
import com.obdelio.util.VersionNumber;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public final class AWTUtil
{
    private AWTUtil() {}

    /**
     * Read once at class load; every scaling query checks it first.
     */
    public final static boolean isHeadless = GraphicsEnvironment.isHeadless();

    /**
     * Zero means no scaling has been chosen yet. getDisplayScaling treats zero as the cue to
     * compute one, so headless mode has to preset it.
     */
    private static int displayScaling;
    /**
     * Only assigned in headless mode, which is the only case in which getSystemDisplayScaling
     * reads it.
     */
    private static int systemDisplayScaling;
    /**
     * Zero means not yet computed; getScreenResolution fills it on first call.
     */
    private static double screenResolution;

    static {
        // Headless mode gets fixed values up front, because setDisplayScaling and
        // getScreenResolution never change them there.
        if (isHeadless) {
            systemDisplayScaling = 100;
            displayScaling = 100;
            screenResolution = 96.0;
        }
    }

    /**
     * Returns the scaling now in effect. In headless mode the argument is ignored and 100 is
     * returned.
     */
    public static int setDisplayScaling(int scaling) {
        if (!isHeadless) {
            scaling = checkDisplayScaling(scaling);

            // Only reached when this code does the scaling itself (a value above 100); system
            // scaling leaves the property untouched.
            if (scaling > 100 && SystemUtil.javaVersionNumber().compareTo(JAVA_20_0_0) < 0) {
                // Before Java 20, turn off Prism's own hi-DPI handling.
                System.setProperty("prism.allowhidpi", "false");
            }

            displayScaling = scaling;
        }

        return displayScaling;
    }

    /**
     * Maps a requested scaling to a usable one. Values from 100 to 400 are kept, -100 becomes 100,
     * and -400 to -101 are flipped to positive. Anything else, such as -1, 50 or 500, yields the
     * system value. A system scaling below -100 wins over any request. Examples: with system 100,
     * 250 gives 250 and -250 gives 250; with system -200, any request gives -200.
     */
    public static int checkDisplayScaling(int scaling) {
        int system = getSystemDisplayScaling();

        if (system < -100) { // high-DPI bitmaps
            return system;
        }

        if (scaling == -100) {
            scaling = 100; // typical of "auto"
        }

        if (scaling >= 100 && scaling <= 400) {
            return scaling;
        }

        if (scaling < -100 && scaling >= -400) {
            return -scaling; // high-DPI bitmaps
        }

        return system;
    }

    // Return a positive number (a real display scaling) or a negative
    // number (the system itself scales the display).
    public static int getSystemDisplayScaling() {
        // Headless mode answers the preset 100 without touching the toolkit.
        if (isHeadless) {
            return systemDisplayScaling; // 100
        }

        int scaling = 100;
        Toolkit toolkit = Toolkit.getDefaultToolkit();

        if (SystemUtil.javaVersionNumber().compareTo(SystemUtil.JAVA_9_0_0) >= 0 && 
            !"false".equals(System.getProperty("sun.java2d.uiScale.enabled"))) {
            // Hi-DPI scaling is enabled.

            AffineTransform tx = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getDefaultScreenDevice().getDefaultConfiguration().
                getDefaultTransform();
            // Scale factors are truncated toward zero: 2.0 gives -200 and 1.25 gives -125, while
            // 1.0 gives -100 and is turned into 100 just below.
            double sx = tx.getScaleX();
            double sy = tx.getScaleY();

            // Negative: scaling is done by the system.
            scaling = (int) (sx * -100);
            if (scaling == -100) {
                scaling = 100; // typical of "auto"
            }
        } else if (SystemUtil.IS_MAC_OS) {
            // Read the private "scale" field of the screen device.
            GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getDefaultScreenDevice();

            // Any failure, such as a missing field or denied access, is swallowed and leaves the
            // scaling at 100. An integer scale of 2 gives -200.
            try {
                Field field = device.getClass().getDeclaredField("scale");

                if (field != null) {
                    field.setAccessible(true);

                    Object obj = field.get(device);
                    if (obj != null && obj instanceof Integer) {
                        scaling = ((Integer) obj).intValue() * -100;
                        if (scaling == -100) {
                            scaling = 100; // typical of "auto"
                        }
                    }
                }
            } catch (Exception ex) {
            }
        } else if (SystemUtil.IS_WINDOWS) {
            // Derives the scaling from the DPI with integer division: 144 gives 150, 120 gives
            // 125, 110 gives 114. At 96 or below the scaling stays 100.
            int resolution = toolkit.getScreenResolution();

            if (resolution > 96) {
                scaling = resolution * 100/96;
            }
        }

        // A screen this tall is assumed to be a hi-DPI display.
        final int HIDPI_HEIGHT = 2000;

        // Applies on every platform, including after the hi-DPI branch found a scale of 1.0, but
        // never overrides a value another branch already set.
        if (scaling == 100 && toolkit.getScreenSize().height >= HIDPI_HEIGHT) {
            scaling = 150;
        }

        return scaling;
    }

    /**
     * -1 falls outside every range checkDisplayScaling accepts, so the first call settles on the
     * system scaling.
     */
    public static int getDisplayScaling() {
        if (!isHeadless && displayScaling == 0) {
            setDisplayScaling(-1);
        }
        return displayScaling;
    }

    /**
     * Cached after the first call. With scaling 150 the result is px(96.0) = 144.0; with system
     * scaling or none, the toolkit's own DPI is used. Headless mode returns the preset 96.0.
     */
    public static double getScreenResolution() {
        if (!isHeadless && screenResolution == 0.0) {
            if (getDisplayScaling() > 100) {
                // Scaled logical resolution of 96dpi.
                screenResolution = px(96.0);
            } else {
                screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
            }
        }

        return screenResolution;
    }

    /**
     * Only scalings above 100 change the value, because a negative scaling means the system
     * already enlarges the output. Integer math truncates: 15 at 150 gives 2250/100 = 22.
     */
    public static int px(int v) {
        int scaling = getDisplayScaling();

        if (scaling > 100)
            v = v*scaling/100;

        return v;
    }

    public static float px(float v) {
        int scaling = getDisplayScaling();

        if (scaling > 100)
            v = v*scaling/100f;

        return v;
    }

    public static double px(double v) {
        int scaling = getDisplayScaling();

        if (scaling > 100)
            v = v*scaling/100.0;

        return v;
    }

    /**
     * Inverse of px, also truncating, so round trips can lose a pixel: px(15) = 22 at 150, but
     * vpx(22) = 2200/150 = 14.
     */
    public static int vpx(int v) {
        int scaling = getDisplayScaling();

        if (scaling > 100)
            v = v*100/scaling;

        return v;
    }

    public static double vpx(double v) {
        int scaling = getDisplayScaling();

        if (scaling > 100)
            v = v*100/(double) scaling;

        return v;
    }

    /**
     * The new size comes from derivedFontSize, so it is clamped and scaled the same way as
     * pxFontSize.
     */
    public static Font pxDeriveFont(Font font, int style, int sizeDelta) {
        return font.deriveFont(style, (float) derivedFontSize(font, sizeDelta));
    }

    /**
     * Treats the delta as logical points. With scaling above 100 the size is turned back into
     * logical points, the delta is added, and the result is scaled up again and rounded up.
     * Example at 150: 18 becomes 12.0, 12 + 2 = 14, and 14 becomes 21.0. Only a nonzero delta
     * causes clamping to 4..144, so a delta of 0 returns the font size unchanged even outside that
     * range.
     */
    private static double derivedFontSize(Font font, int sizeDelta) {
        final double MIN_SIZE = 4;
        final double MAX_SIZE = 144;

        double size = font.getSize();

        if (sizeDelta != 0) {
            if (getDisplayScaling() > 100) {
                size =  Math.ceil(px(vpx(size) + sizeDelta));
            } else {
                size += sizeDelta;
            }

            if (size < MIN_SIZE) {
                size = MIN_SIZE;
            } else if (size > MAX_SIZE) {
                size = MAX_SIZE;
            }
        }

        return size;
    }

    public static int pxFontSize(Font font, int sizeDelta) {
        // rint rounds halves to the even neighbour, so 20.5 gives 20.
        return (int) Math.rint(derivedFontSize(font, sizeDelta));
    }

    //--------------------------------------------------------------------------
    // Java 2D P&F bugs
    //--------------------------------------------------------------------------

    private static boolean bugsDetected;
    /**
     * Both flags are set together by detectBugs on the first query of either one and never
     * refreshed, so they reflect the scaling in effect at that moment.
     */
    private static boolean drawThinRectBug;
    private static boolean drawUnscaledImageBug;

    /**
     * Both flags can only be true when the system scales the display by more than 100 percent.
     */
    private static void detectBugs() {
        // Graphics.drawRect with unscaled graphics is assumed to be broken.
        drawThinRectBug = (getDisplayScaling() < -100);

        // Graphics.drawImage with unscaled graphics is assumed to be broken,
        // except on the Mac.
        drawUnscaledImageBug = !SystemUtil.IS_MAC_OS && (getDisplayScaling() < -100);
    }

    public static boolean hasDrawThinRectBug() {
        // The shared guard is set before detection, so detection runs once for both flags.
        if (!bugsDetected) {
            bugsDetected = true;
            detectBugs();
        }

        return drawThinRectBug;
    }

    public static boolean hasDrawUnscaledImageBug() {
        if (!bugsDetected) {
            bugsDetected = true;
            detectBugs();
        }

        return drawUnscaledImageBug;
    }

    //--------------------------------------------------------------------------
    // Graphics
    //--------------------------------------------------------------------------

    private static final VersionNumber JAVA_20_0_0 = new VersionNumber(20, 0, 0);

    /**
     * Fractional metrics are turned off on every Graphics passed to setTextAntialiasing.
     */
    private static final Object FRACTIONALMETRICS_FLAG =
        RenderingHints.VALUE_FRACTIONALMETRICS_OFF;

    private static final Object TEXT_ANTIALIAS_FLAG;

    static {
        // Starts from plain antialiasing. A desktop hint replaces it unless that hint is absent or
        // turns antialiasing off, so text is never drawn unantialiased through
        // setTextAntialiasing.
        Object flag = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;

        // See if there is a desktop hint for this.
        Map map =
            (Map) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");

        if (map != null) {
            Object value = map.get(RenderingHints.KEY_TEXT_ANTIALIASING);
            if (value != null &&
                value != RenderingHints.VALUE_TEXT_ANTIALIAS_OFF) {
                flag = value;
            }
        }

        TEXT_ANTIALIAS_FLAG = flag;
    }

    public static void setTextAntialiasing(Graphics g) {
        // The cast requires a Graphics2D and throws ClassCastException otherwise; the same holds
        // for setLineAntialiasing.
        Graphics2D g2d = (Graphics2D) g;

        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, TEXT_ANTIALIAS_FLAG);
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, FRACTIONALMETRICS_FLAG);
    }

    public static void setLineAntialiasing(Graphics g, boolean enable) {
        Graphics2D g2d = (Graphics2D) g;

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            (enable) ?
            RenderingHints.VALUE_ANTIALIAS_ON :
            RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    //--------------------------------------------------------------------------
    // union
    //--------------------------------------------------------------------------

    // Grows r to include ptRect. Empty rectangles are ignored.
    public static void union(Rectangle r, Rectangle ptRect) {
        // Widths or heights of zero or less count as empty. Example: r = (0,0,10,10) and ptRect =
        // (5,5,10,10) give r = (0,0,15,15).
        if (ptRect.width <= 0 || ptRect.height <= 0) {
            return;
        }

        // An empty r copies ptRect rather than stretching to include its own origin.
        if (r.width <= 0 || r.height <= 0) {
            r.x = ptRect.x;
            r.y = ptRect.y;
            r.width = ptRect.width;
            r.height = ptRect.height;
            return;
        }

        int left = Math.min(r.x, ptRect.x);
        int right = Math.max(r.x+r.width, ptRect.x+ptRect.width);
        int top = Math.min(r.y, ptRect.y);
        int bottom = Math.max(r.y+r.height, ptRect.y+ptRect.height);

        r.x = left;
        r.y = top;
        r.width = right-left;
        r.height = bottom-top;
    }

    //--------------------------------------------------------------------------
    // getScaledImage
    //--------------------------------------------------------------------------

    public static Image getScaledImage(Image image, int width, int height, 
                                       final boolean smooth) {
        // With a null observer these return -1 when the size is not yet known, and the checks
        // below then return the image as it is.
        final int imageW = image.getWidth(null);
        final int imageH = image.getHeight(null);

        // Non-positive target sizes, unknown source sizes and an unchanged size all return the
        // original image without copying.
        if (width <= 0 || height <= 0 ||
            imageW <= 0 || imageH <= 0 ||
            (width == imageW && height == imageH)) {
            return image;
        }

        // Create a scaled instance of image.

        final int ARGB = BufferedImage.TYPE_INT_ARGB;
        // The scaled image remembers the size of the original image
        // (see getUnscaledImageSize).
        BufferedImage scaledImage = new BufferedImage(width, height, ARGB) {
                // Only this subclass answers the size key, which is how getUnscaledImageSize tells
                // images from this method apart.
                public Object getProperty(String name) {
                    if (UNSCALED_IMAGE_SIZE_PROP.equals(name)) {
                        return new int[]{imageW, imageH};
                    } else {
                        return super.getProperty(name);
                    }
                }
            };

        // Per-axis factors, so the aspect ratio follows the requested size: 32x32 to 48x24 gives
        // sx 1.5 and sy 0.75.
        final double sx = width/(double) imageW;
        final double sy = height/(double) imageH;

        AffineTransform transform = AffineTransform.getScaleInstance(sx, sy);

        Graphics2D g2d = scaledImage.createGraphics();
        try {
            Object interpolationHint;

            // Smooth scaling uses bicubic interpolation when either axis grows and bilinear when
            // both shrink; otherwise nearest neighbour is used.
            if (smooth) {
                if ((sx >= 1 || sy >= 1)) {
                    interpolationHint =
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC;
                } else {
                    interpolationHint = 
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR;
                }
            } else {
                interpolationHint = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
            }

            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                 interpolationHint);

            if (image instanceof RenderedImage) {
                g2d.drawRenderedImage((RenderedImage) image, transform);
            } else {
                g2d.drawImage(image, transform, null);
            }
        } finally {
            // Disposed in finally so the graphics context is released even if drawing throws.
            g2d.dispose();
        }

        return scaledImage;
    }

    private final static String UNSCALED_IMAGE_SIZE_PROP =
        "com.obdelio.guiutil.AWTUtil.unscaledImageSize";

    /**
     * Returns null for null input and for any image that does not answer the key with an int
     * array, that is, one not made by getScaledImage. Each call on a scaled image yields a fresh
     * {width, height} array.
     */
    public static int[] getUnscaledImageSize(Image scaledImage) {
        int[] size = null;

        if (scaledImage != null && scaledImage instanceof RenderedImage) {
            Object prop = ((RenderedImage) scaledImage).
                getProperty(UNSCALED_IMAGE_SIZE_PROP);

            if (prop != null && prop instanceof int[]) {
                size = (int[]) prop;
            }
        }

        return size;
    }

    //--------------------------------------------------------------------------
    // BufferedImage utilities
    //--------------------------------------------------------------------------

    public static BufferedImage toBufferedImage(Image image) {
        return toBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * The image size must already be known; a -1 width or height makes the BufferedImage
     * constructor throw.
     */
    public static BufferedImage toBufferedImage(Image image, int type) {
        int width = image.getWidth(null);
        int height = image.getHeight(null);

        BufferedImage bufferedImage = new BufferedImage(width, height, type);
        Graphics g = bufferedImage.createGraphics();

        try {
            // Opaque image types get a white background first; otherwise transparent source pixels
            // would show the buffer's initial black.
            if (bufferedImage.getColorModel().getTransparency() == 
                                                      Transparency.OPAQUE) {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, width, height);
            }

            g.drawImage(image, 0, 0, null);
        } finally {
            g.dispose();
        }

        return bufferedImage;
    }

    //--------------------------------------------------------------------------
    // Others
    //--------------------------------------------------------------------------

    public static void setFocusable(Component comp, boolean focusable) {
        // Sets the component itself and then walks every nested child depth first.
        comp.setFocusable(focusable);

        if (comp instanceof Container) {
            Container container = (Container) comp;

            for (int i = 0, n = container.getComponentCount(); i < n; ++i) {
                setFocusable(container.getComponent(i), focusable);
            }
        }
    };

    //--------------------------------------------------------------------------
    // getFontFamilies
    //--------------------------------------------------------------------------

    private static String[] fontFamilies;

    /**
     * Only the list for the default locale is cached, and the cached array itself is returned. The
     * Locale overload queries the environment on every call.
     */
    public static String[] getFontFamilies() {
        if (fontFamilies == null) {
            fontFamilies = getFontFamilies(null);
        }

        return fontFamilies;
    }

    public static String[] getFontFamilies(Locale locale) {
        // On any exception the public GENERIC_FONT_FAMILIES array itself is returned unsorted.
        String[] families = GENERIC_FONT_FAMILIES;

        try {
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();

            if (locale == null) {
                families = env.getAvailableFontFamilyNames();
            } else {
                families = env.getAvailableFontFamilyNames(locale);
            }

            if (families.length > 1) {
                // Natural String order, so the sort is case-sensitive.
                Arrays.sort(families);
            }
        } catch (Exception ex) {
        }

        return families;
    }

    public static final String[] GENERIC_FONT_FAMILIES = {
        "Monospaced", "SansSerif", "Serif"
    };

    //--------------------------------------------------------------------------
    // Color conversions
    //--------------------------------------------------------------------------

    public static String toHexString(Color color) {
        // Produces "#RRGGBB" with uppercase digits padded to two characters, dropping alpha:
        // Color(10, 200, 255) gives "#0AC8FF".
        StringBuilder sb = new StringBuilder();

        sb.append('#');

        String s = Integer.toHexString(color.getRed()).toUpperCase();
        if (s.length() < 2) {
            sb.append('0');
        }
        sb.append(s);

        s = Integer.toHexString(color.getGreen()).toUpperCase();
        if (s.length() < 2) {
            sb.append('0');
        }
        sb.append(s);

        s = Integer.toHexString(color.getBlue()).toUpperCase();
        if (s.length() < 2) {
            sb.append('0');
        }
        sb.append(s);
 
        return sb.toString();
    }

    public static Color fromHexString(String str) {
        if (str != null) {
            str = str.trim();
            // Accepts only exactly seven characters after trimming and reads digits at positions
            // 1-6; any other length, or digits that do not parse, give null.
            if (str.length() == 7) {
                try {
                    int r = Integer.parseInt(str.substring(1, 3), 16);
                    int g = Integer.parseInt(str.substring(3, 5), 16);
                    int b = Integer.parseInt(str.substring(5, 7), 16);

                    return new Color(r, g, b);
                } catch (NumberFormatException ignored) {
                }
            }
        }

        return null;
    }

    //--------------------------------------------------------------------------
    // Color conversions (intermediate)
    //--------------------------------------------------------------------------

    public static Color editHSB(Color c, int hue, float saturationRatio, 
                                float brightnessRatio, boolean highDarkSensitive) {
        // RGBtoHSB fills the shared HSB array, so the steps below edit it in place before building
        // the result.
        Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), HSB);

        // A negative hue keeps the original one; values above 360 are capped and then mapped to
        // 0..1.
        if (hue >= 0) {
            if (hue > 360) hue = 360;
            HSB[0] = hue/360f;
        }

        if (saturationRatio != 0f) {
            // The ratio is added, not multiplied, then clamped to 0..1.
            HSB[1] += saturationRatio;
            if (HSB[1] < 0f) {
                HSB[1] = 0f;
            } else if (HSB[1] > 1f) {
                HSB[1] = 1f;
            }
        }

        if (brightnessRatio != 0f) {
            // With highDarkSensitive, colors darker than half brightness move the opposite way. A
            // shadow step of -0.2 turns brightness 0.8 into 0.6, but turns 0.3 into 0.5.
            if (highDarkSensitive) {
                if (HSB[2] < 0.5) {
                    brightnessRatio = -brightnessRatio;
                }
            }
            HSB[2] += brightnessRatio;

            if (HSB[2] < 0f) {
                HSB[2] = 0f;
            } else if (HSB[2] > 1f) {
                HSB[2] = 1f;
            }
        }

        return Color.getHSBColor(HSB[0], HSB[1], HSB[2]);
    }

    /**
     * Scratch buffer shared by editHSB and convertToGray; each call overwrites it before reading
     * it.
     */
    private static final float[] HSB = new float[3];

    public static Color toHighlightColor(Color c) {
        return editHSB(c, -1, 0f, 0.03f, true);
    }

    public static Color toShadowColor(Color c) {
        return editHSB(c, -1, 0f, -0.03f, true);
    }

    public static Color toDarkShadowColor(Color c) {
        return editHSB(c, -1, 0f, -0.06f, true);
    }

    /**
     * Same brightness step as toSeparatorColor, so both give the same color for the same input.
     */
    public static Color toBorderColor(Color c) {
        return editHSB(c, -1, 0f, -0.2f, true);
    }

    public static Color toSeparatorColor(Color c) {
        return editHSB(c, -1, 0f, -0.2f, true);
    }

    /**
     * The gray level is the HSB brightness, the largest RGB component, so pure red (255,0,0) has
     * brightness 1.0 and becomes white. With a ratio of -0.2 and highDarkSensitive, 1.0 drops to
     * 0.8, giving gray 204.
     */
    public static Color convertToGray(Color c, float luminosityRatio,
                                      boolean highDarkSensitive) {
        Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), HSB);

        float s = HSB[2];

        if (luminosityRatio != 0f) {
            if (highDarkSensitive) {
                if (s < 0.5) {
                    luminosityRatio = -luminosityRatio;
                }
            }

            s += luminosityRatio;

            if (s < 0f) {
                s = 0f;
            } else if (s > 1f) {
                s = 1f;
            }
        }

        // Hue and saturation of zero make all three RGB components equal.
        return Color.getHSBColor(0f, 0f, s);
    }
}
