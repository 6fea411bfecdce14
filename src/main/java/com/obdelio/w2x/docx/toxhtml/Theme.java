package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.w2x.docx.packaging.Part;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixPreferences;

import java.io.IOException;
import java.util.HashMap;

/**
 * The colors and fonts of the theme part of a DOCX package, used to resolve the
 * <code>w:themeColor</code> and <code>w:*Theme</code> attributes found in styles.
 */
final class Theme
{
    /**
     * Returned for the color "auto". Styles compares colors with this very object (==) to tell an
     * automatic color from an explicit black, so it must not be built at run time.
     */
    private static final String AUTO = "#000000";

    // color scheme element local name ("dk1", "accent1", "hlink"...) -> "RRGGBB"
    private HashMap<String,String> schemeColors;

    // a:latin/@typeface of a:majorFont and a:minorFont; null if not found.
    private String majorFont;
    private String minorFont;

    /**
     * @param themePart may be <code>null</code>, in which case theme colors and fonts are unknown
     * and only the explicit values are used.
     * @param docxVersion 0 for transitional, 1 for strict (see {@link Constants}).
     */
    public Theme(Part themePart, int docxVersion)
        throws IOException
    {
        // Must run first: the name_ fields used below stay null until it sets them.
        initialize(docxVersion);

        schemeColors = new HashMap<>();

        if (themePart != null) {
            Document document = themePart.getDocument();
            Util.setPartProperty(document, themePart);
            Element root = document.getRootElement();

            Element clrScheme = Util.findDescendant(
                root, name_a_themeElements, name_a_clrScheme);
            if (clrScheme != null) {
                for (Node child = clrScheme.getFirstChild(); 
                     child != null;
                     child = child.getNextSibling()) {
                    // Text and comment children are skipped.
                    if (child.getType() != Node.Type.ELEMENT) continue;
                    Element element = (Element) child;

                    String rgb = parseSchemeColor(element);
                    if (rgb != null) {
                        // Keyed by local name only. An entry without a valid color is absent, so
                        // that theme color falls back to the plain color attribute.
                        schemeColors.put(element.getLocalName(), rgb);
                    }
                }
            }

            Element fontScheme = Util.findDescendant(
                root, name_a_themeElements, name_a_fontScheme);
            if (fontScheme != null) {
                majorFont = getTypeface(fontScheme, name_a_majorFont);
                minorFont = getTypeface(fontScheme, name_a_minorFont);
            }
        }
    }

    private void initialize(int docxVersion)
    {
        PrefixPreferences prefs = Util.createPrefixPreferences(docxVersion);

        try {
            // Each qname must have a matching field named "name_" + qname with ':' replaced by
            // '_'.
            for (String qname : QNAMES) {
                // Prefixes are resolved with the preferences chosen for docxVersion.
                Name name = Name.parse(qname, true, prefs);
                if (name == null) {
                    throw new RuntimeException("'" + qname + "', not a Name");
                }

                // For example, "a:srgbClr" sets field name_a_srgbClr.
                String fieldName = "name_" + qname.replace(':', '_');
                // A QNAMES entry with no matching field throws NoSuchFieldException. That field
                // and every later name then stay null.
                Theme.class.getDeclaredField(fieldName).set(this, name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the "RRGGBB" of a color scheme entry such as
     * <code>&lt;a:dk1>&lt;a:sysClr val="windowText" lastClr="000000"/>&lt;/a:dk1></code>, or
     * null.
     */
    private String parseSchemeColor(Element element)
    {
        String rgb = null;

        // srgbClr is preferred. A sysClr gives its lastClr attribute instead.
        Element color = Util.findDescendant(element, name_a_srgbClr, false);
        if (color != null) {
            rgb = color.getAttribute(name_val);
        } else {
            color = Util.findDescendant(element, name_a_sysClr, false);
            if (color != null) {
                rgb = color.getAttribute(name_lastClr);
            }
        }

        // Upper-casing makes "ff0000" and "FF0000" stored alike.
        return isRGB(rgb) ? rgb.toUpperCase() : null;
    }

    private String getTypeface(Element fontScheme, Name fontName)
    {
        Element latin = Util.findDescendant(fontScheme, fontName, name_a_latin);
        if (latin == null) {
            return null;
        }

        String typeface = latin.getAttribute(name_typeface);
        // A blank typeface counts as absent, so getFontFamily falls back to the explicit font.
        if (typeface != null && (typeface = typeface.trim()).length() == 0) {
            typeface = null;
        }
        return typeface;
    }

    private static boolean isRGB(String value)
    {
        if (value == null || value.length() != 6) {
            return false;
        }

        for (int i = 0; i < 6; ++i) {
            if (Character.digit(value.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    // -----------------------------------------------------------------------

    /**
     * Returns the CSS color ("#RRGGBB") specified by the attributes of <code>element</code>.
     * <p>
     * A theme color (attribute <code>themeColor</code>), modified by
     * <code>themeShade</code> or <code>themeTint</code>, wins over the plain color (attribute
     * <code>color</code>), which may be "RRGGBB", "auto" or a highlight color name such as
     * "yellow". <code>themeColor</code>, <code>themeShade</code> and <code>themeTint</code>
     * may be <code>null</code>.
     *
     * @return <code>null</code> if no color is specified (or the color is "none"). The color
     * "auto" gives the constant string "#000000", which callers compare with <code>==</code>;
     * any other color, including an explicit black, is a new string.
     */
    public String getColor(Element element, Name themeColor, Name themeShade, 
                           Name themeTint, Name color)
    {
        // The theme color wins only when it resolves to a scheme entry. Otherwise the plain color
        // attribute is used.
        if (themeColor != null) {
            String rgb = getThemeColor(element.getAttribute(themeColor));

            if (rgb != null) {
                String shade = (themeShade == null)? null : 
                    element.getAttribute(themeShade);
                String tint = (themeTint == null)? null : 
                    element.getAttribute(themeTint);

                // A missing or invalid shade or tint parses to -1 and is ignored.
                return "#" + applyShadeTint(rgb, parseByte(shade), parseByte(tint));
            }
        }

        String value = element.getAttribute(color);
        if (value == null || (value = value.trim()).length() == 0) {
            return null;
        }

        if ("auto".equals(value)) {
            return AUTO;
        }

        if (isRGB(value)) {
            // Concatenation builds a new string, so an explicit "000000" never equals AUTO under
            // ==.
            return "#" + value.toUpperCase();
        }

        String rgb = HIGHLIGHT_COLORS.get(value);
        // "none" and unknown names give null.
        return (rgb == null)? null : "#" + rgb;
    }

    private String getThemeColor(String name)
    {
        if (name == null) {
            return null;
        }

        // w:themeColor values are mapped to color scheme entries as the default
        // w:clrSchemeMapping does: text is dark and background is light.
        String key;
        if ("dark1".equals(name) || "text1".equals(name)) {
            key = "dk1";
        } else if ("light1".equals(name) || "background1".equals(name)) {
            key = "lt1";
        } else if ("dark2".equals(name) || "text2".equals(name)) {
            key = "dk2";
        } else if ("light2".equals(name) || "background2".equals(name)) {
            key = "lt2";
        } else if ("hyperlink".equals(name)) {
            key = "hlink";
        } else if ("followedHyperlink".equals(name)) {
            key = "folHlink";
        } else {
            // Names outside the scheme give null from the map.
            key = name; // accent1 ... accent6
        }

        return schemeColors.get(key);
    }

    /**
     * Like a word processor, modifies the luminance of the color in the HSL color space: a shade
     * darkens it (luminance times shade/255) and a tint lightens it (the distance to white times
     * tint/255). A negative shade or tint means none.
     */
    private static String applyShadeTint(String rgb, int shade, int tint)
    {
        // With neither shade nor tint, the color is returned unchanged and avoids rounding through
        // HSL.
        if (shade < 0 && tint < 0) {
            return rgb;
        }

        int value = Integer.parseInt(rgb, 16);
        double r = ((value >> 16) & 0xFF) / 255.0;
        double g = ((value >> 8) & 0xFF) / 255.0;
        double b = (value & 0xFF) / 255.0;

        // RGB to HSL.
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double l = (max + min) / 2;
        double h = 0, s = 0;
        if (max > min) {
            double d = max - min;
            // Only reached when max > min, so l is strictly between 0 and 1 and the divisor is
            // never zero.
            s = d / (1 - Math.abs(2 * l - 1));
            if (max == r) {
                h = (g - b) / d;
            } else if (max == g) {
                h = (b - r) / d + 2;
            } else {
                h = (r - g) / d + 4;
            }
            // h is a sextant index in [0, 6). Its integer part selects the case below.
            if (h < 0) h += 6;
        }

        if (shade >= 0) {
            // For example, FF0000 has h 0, s 1 and l 0.5. Shade BF (191) gives l 0.3745 and the
            // result BF0000.
            l = l * shade / 255.0;
        }
        if (tint >= 0) {
            // The luminance moves toward 1. For example, tint 99 (153) on l 0.5 gives 0.5*0.6 +
            // 0.4 = 0.7.
            l = l * tint / 255.0 + (1 - tint / 255.0);
        }

        // HSL to RGB.
        double c = (1 - Math.abs(2 * l - 1)) * s;
        double x = c * (1 - Math.abs(h % 2 - 1));
        double[] rgb1;
        switch ((int) h) {
        case 0: rgb1 = new double[] { c, x, 0 }; break;
        case 1: rgb1 = new double[] { x, c, 0 }; break;
        case 2: rgb1 = new double[] { 0, c, x }; break;
        case 3: rgb1 = new double[] { 0, x, c }; break;
        case 4: rgb1 = new double[] { x, 0, c }; break;
        // Covers sextant 5.
        default: rgb1 = new double[] { c, 0, x }; break;
        }
        double m = l - c / 2;

        StringBuilder sb = new StringBuilder();
        for (double channel : rgb1) {
            // The epsilon keeps a value just under an integer from truncating one step low. The
            // clamp holds every channel in 0..255.
            int i = (int) ((channel + m) * 255 + 1E-6);
            sb.append(String.format("%02X", Math.max(0, Math.min(255, i))));
        }
        return sb.toString();
    }

    /**
     * Parses a hexadecimal byte such as "BF". Returns -1 if value is null or invalid.
     */
    private static int parseByte(String value)
    {
        if (value != null) {
            try {
                int i = Integer.parseInt(value.trim(), 16);
                // Only one byte, 00 to FF, is accepted; anything else gives -1.
                if (i >= 0 && i <= 255) {
                    return i;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    /**
     * Returns the font family specified by the attributes of <code>rFonts</code>.
     * <p>
     * A theme font (attribute <code>themeFontAttr</code>, e.g. "minorHAnsi" or "majorAscii") is
     * the typeface of the minor or major font of the theme; otherwise the value of attribute
     * <code>fontAttr</code> is returned.
     *
     * @return <code>null</code> if no font is specified.
     */
    public String getFontFamily(Element rFonts, Name themeFontAttr, Name fontAttr)
    {
        String themeFont = rFonts.getAttribute(themeFontAttr);
        if (themeFont != null) {
            String family = null;
            // "majorHAnsi", "minorAscii" and the like are matched by prefix. A theme without that
            // typeface falls back to fontAttr.
            if (themeFont.startsWith("major")) {
                family = majorFont;
            } else if (themeFont.startsWith("minor")) {
                family = minorFont;
            }

            if (family != null) {
                return family;
            }
        }

        return rFonts.getAttribute(fontAttr);
    }

    // -----------------------------------------------------------------------

    // w:highlight values -> "RRGGBB".
    private static final HashMap<String,String> HIGHLIGHT_COLORS = 
        new HashMap<>();
    static {
        // Name and value alternate, so the array must have an even length.
        String[] pairs = {
            "black", "000000",
            "blue", "0000FF",
            "cyan", "00FFFF",
            "green", "00FF00",
            "magenta", "FF00FF",
            "red", "FF0000",
            "yellow", "FFFF00",
            "white", "FFFFFF",
            "darkBlue", "000080",
            "darkCyan", "008080",
            "darkGreen", "008000",
            "darkMagenta", "800080",
            "darkRed", "800000",
            "darkYellow", "808000",
            "darkGray", "808080",
            "lightGray", "C0C0C0"
        };
        for (int i = 0; i < pairs.length; i += 2) {
            HIGHLIGHT_COLORS.put(pairs[i], pairs[i + 1]);
        }
    }

    /**
     * Each entry needs a field named "name_" plus the qname with ':' turned into '_'.
     */
    private static final String[] QNAMES = new String[] {
        "a:clrScheme",
        "a:fontScheme",
        "a:latin",
        "a:majorFont",
        "a:minorFont",
        "a:srgbClr",
        "a:sysClr",
        "a:themeElements",
        "lastClr",
        "typeface",
        "val"
    };

    /**
     * These fields are assigned only by reflection in initialize. They must keep their names and
     * stay non-final, or Field.set fails.
     */
    private Name name_a_clrScheme;
    private Name name_a_fontScheme;
    private Name name_a_latin;
    private Name name_a_majorFont;
    private Name name_a_minorFont;
    private Name name_a_srgbClr;
    private Name name_a_sysClr;
    private Name name_a_themeElements;
    private Name name_lastClr;
    private Name name_typeface;
    private Name name_val;
}
