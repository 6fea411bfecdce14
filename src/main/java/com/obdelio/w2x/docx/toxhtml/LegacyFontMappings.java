/*
 * Looks up codes in per-font tables of 256 ints, each loaded from a class resource on first use
 * and then kept in a static map. map chooses the table by font name, getMap loads and caches it
 * under a lock on that map, and loadMap parses the resource text. A result of 0 means no mapping,
 * whether the code is out of range, the font is not recognised or the table lacks that entry.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

// Maps the 8-bit character codes of legacy symbol fonts (Symbol, Wingdings,
// Dingbats) to Unicode characters, using the map files found in the
// "legacy_font_mapping" resource directory.

final class LegacyFontMappings
{
    private final static HashMap<String, int[]> maps =
        new HashMap<String, int[]>();

    private LegacyFontMappings()
    {
    }

    public static int map(String fontName, int code)
    {
        // Codes outside 0..255 cannot index a 256-entry table, so they return 0 at once.
        if (code < 0 || code > 0xff) {
            return 0;
        }

        int map = 0;

        // Matching ignores case; the first four names must match exactly, while any name
        // containing dingbats, such as Zapf Dingbats, uses the ZapfDingbats table.
        fontName = fontName.toLowerCase();
        if ("symbol".equals(fontName)) {
            map = getMap("Symbol")[code];
        } else if ("wingdings 3".equals(fontName)) {
            map = getMap("Wingdings3")[code];
        } else if ("wingdings 2".equals(fontName)) {
            map = getMap("Wingdings2")[code];
        } else if ("wingdings".equals(fontName)) {
            map = getMap("Wingdings")[code];
        } else if (fontName.indexOf("dingbats") >= 0) {
            map = getMap("ZapfDingbats")[code];
        }

        return map;
    }

    private static int[] getMap(String fontName)
    {
        synchronized (maps) {
            int[] map = maps.get(fontName);

            if (map == null) {
                try {
                    map = loadMap(fontName);
                } catch (IOException ignored) {
                    // ignored
                }

                // A missing resource or a read failure caches a 256-entry array of zeros, so the
                // load is not retried and every lookup for that font yields 0.
                if (map == null) {
                    map = new int[256]; // empty map
                }

                maps.put(fontName, map);
            }

            return map;
        }
    }

    private static int[] loadMap(String fontName)
        throws IOException
    {
        int[] map = null;

        // The name is relative and resolves against this class's package, e.g.
        // legacy_font_mapping/Symbol.map; a null URL makes loadMap return null.
        URL url = LegacyFontMappings.class.getResource(
                       "legacy_font_mapping/" + fontName + ".map");
        if (url != null) {
            String content = URLUtil.loadString(url, "US-ASCII");

            String[] lines = StringUtil.split(content, '\n');

            map = new int[256];

            for (String line : lines) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped. Other lines hold
                // tab-separated hex fields, Unicode value first and font code second, so 03B1, a
                // tab, then 61 sets map[0x61] to 0x03B1; a later line for the same code overwrites
                // an earlier one.
                if (line.length() != 0 && line.charAt(0) != '#') {
                    String[] fields = StringUtil.split(line, '\t');

                    if (fields.length >= 2) {
                        int unicode = -1;
                        int code = -1;

                        try {
                            unicode = Integer.parseInt(fields[0], 16);
                            code = Integer.parseInt(fields[1], 16);
                        } catch (NumberFormatException ignored) {
                            // ignored
                        }

                        // A field that fails to parse leaves -1 and the line is dropped, as are
                        // codes above 0xFF and Unicode values of 0xE000 or more.
                        if (code >= 0 && code < 256 &&
                            unicode >= 0 && unicode < 0xE000) {
                            map[code] = unicode;
                        }
                    }
                }
            }
        }

        return map;
    }
}
