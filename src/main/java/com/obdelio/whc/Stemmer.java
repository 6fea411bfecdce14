/*
 * Wraps a Snowball stemmer chosen from a language code. create maps the code to a Snowball
 * language name through LANGUAGES, loads the matching stemmer class by reflection and returns null
 * when either step fails; stem then runs words through that one stateful stemmer.
 */
package com.obdelio.whc;

import org.tartarus.snowball.SnowballStemmer;

final class Stemmer {
    public final String langCode;

    public final String langName;
    
    private final SnowballStemmer stemmer;

    /**
     * Flat pairs: the Snowball language name at each even index and its two-letter code at the
     * next odd index.
     */
    private final static String[] LANGUAGES = new String[] {
        "arabic",   "ar",
        "basque",   "eu",
        "catalan",  "ca",
        "danish",   "da",
        "dutch",    "nl",
        "english",  "en",
        "finnish",  "fi",
        "french",   "fr",
        "german",   "de",
        "greek",    "el",
        "hindi",    "hi",
        "hungarian","hu",
        "indonesian","id",
        "irish",    "ga",
        "italian",  "it",
        "lithuanian","lt",
        "nepali",   "ne",
        "norwegian","no",
        "portuguese","pt",
        "romanian", "ro",
        "russian",  "ru",
        "serbian",  "sr",
        "spanish",  "es",
        "swedish",  "sv",
        "tamil",    "ta",
        "turkish",  "tr"
    };

    public static Stemmer create(String langCode) {
        String langName = null;
        SnowballStemmer stemmer = null;
        
        if (langCode != null) {
            // Only the first two letters count, so "fr-CA" becomes "fr", maps to "french" and
            // loads org.tartarus.snowball.ext.frenchStemmer.
            if (langCode.length() > 2)
                langCode = langCode.substring(0, 2);
            langCode = langCode.toLowerCase();
            
            for (int i = 0; i < LANGUAGES.length; i += 2) {
                if (LANGUAGES[i + 1].equals(langCode)) {
                    langName = LANGUAGES[i];
                    break;
                }
            }
        }
        
        if (langName != null) {
            // Any failure to load or construct the class is swallowed, and create then returns
            // null, just as for a null or unlisted code.
            try {
                stemmer = (SnowballStemmer) Class.forName("org.tartarus.snowball.ext." + langName + "Stemmer").getDeclaredConstructor().newInstance();
            } catch (Throwable e) {
            }
        }
        
        if (stemmer != null)
            return new Stemmer(langCode, langName, stemmer);
        else
            return null;
    }

    private Stemmer(String langCode, String langName, SnowballStemmer stemmer) {
        this.langCode = langCode;
        this.langName = langName;
        this.stemmer = stemmer;
    }
    
    public String stem(String word) {
        // These three calls share the stemmer's current buffer, so they must run in this order
        // with no other stem call on the same instance in between.
        stemmer.setCurrent(word);
        stemmer.stem();
        return stemmer.getCurrent();
    }
}
