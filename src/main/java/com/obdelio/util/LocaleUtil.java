package com.obdelio.util;

import java.util.Locale;

/**
 * Helpers for language tags.
 */
public final class LocaleUtil
{
    private LocaleUtil()
    {
    }

    /**
     * Normalizes a language tag, for example a value of
     * <code>xml:lang</code>, to the usual case of its subtags: "EN_us"
     * gives "en-US", "zh-hant-tw" gives "zh-Hant-TW". '_' is replaced by
     * '-'. The language and the subtags following a singleton (such as
     * "x") are in lower case, a 4-letter script in title case and a 2-letter
     * region in upper case.
     */
    public static String normalizeLang(String lang)
    {
        // A blank or empty lang gives no subtags, so the result is "".
        String[] subtags = StringUtil.split(lang.trim().replace('_', '-'), '-');

        StringBuilder buf = new StringBuilder();
        boolean afterSingleton = false;
        for (int i = 0; i < subtags.length; ++i) {
            String subtag = subtags[i].toLowerCase(Locale.ROOT);
            if (i > 0) {
                buf.append('-');

                // After a singleton every later subtag stays in lower case, so "en-x-ab" keeps
                // "ab" and does not give "AB".
                if (!afterSingleton) {
                    if (subtag.length() == 1) {
                        afterSingleton = true;
                    } else if (subtag.length() == 2) {
                        subtag = subtag.toUpperCase(Locale.ROOT);
                    } else if (subtag.length() == 4 &&
                               Character.isLetter(subtag.charAt(0))) {
                        // A 4-character subtag starting with a digit is a variant, not a script,
                        // and stays in lower case.
                        subtag = Character.toUpperCase(subtag.charAt(0)) +
                            subtag.substring(1);
                    }
                }
            } else if (subtag.length() == 1) {
                // "x-..." or "i-...".
                afterSingleton = true;
            }
            buf.append(subtag);
        }
        return buf.toString();
    }
}
