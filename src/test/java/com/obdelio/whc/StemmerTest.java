/*
 * Checks that Stemmer.create chooses a stemmer from a language code, ignoring case and any region
 * part, and that it returns null for unknown, missing or unsupported codes.
 */
package com.obdelio.whc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class StemmerTest
{
    @Test
    void stemsWordsOfTheLanguageGivenByItsCode()
    {
        // "en-US" resolves through its primary subtag "en".
        Stemmer english = Stemmer.create("en-US");
        assertEquals("english", english.langName);
        assertEquals("run", english.stem("running"));

        // Upper-case "FR" still resolves, and langCode keeps it in lower case.
        Stemmer french = Stemmer.create("FR");
        assertEquals("fr", french.langCode);
        assertEquals("continuel", french.stem("continuellement"));
    }

    @Test
    void unknownOrMissingLanguageGivesNull()
    {
        assertNull(Stemmer.create("x"));
        assertNull(Stemmer.create("zz-ZZ"));
        assertNull(Stemmer.create(null));
        // Listed, but the stemmer package has no class for it.
        assertNull(Stemmer.create("ar"));
    }
}
