package com.obdelio.w2x.docx.toxhtml;

import java.util.HashMap;

/**
 * Maps localized style IDs to canonical ones, so that the class names generated for styles do not
 * depend on the language of the user interface of the word processor which saved the document.
 * <p>
 * For example, the style having ID "Titre1" and name (<code>w:name</code>) "heading 1" in a
 * document created by a French word processor has canonical ID "Heading1", like the same style in
 * a document created by an English one.
 */
final class Unlocalizer
{
    // style ID -> canonical style ID
    private HashMap<String,String> canonicalIds;

    // style ID -> the name from which its canonical ID has been derived
    private HashMap<String,String> localStyleNames;

    /**
     * Both maps always receive the same keys, so getLocalStyleName returns non-null exactly for
     * the IDs that toCanonicalId changes.
     */
    public Unlocalizer()
    {
        canonicalIds = new HashMap<>();
        localStyleNames = new HashMap<>();
    }

    /**
     * Registers the style having ID <code>id</code> and name <code>wName</code>.
     * <p>
     * Built-in styles are named in English whatever the language of the document, so a name
     * made only of ASCII letters, digits and spaces gives the canonical ID: each word is
     * capitalized and the spaces are removed ("heading 1" gives "Heading1"). Other names leave
     * the ID as it is.
     *
     * @param always if <code>true</code>, <code>wName</code> is the name of the paragraph style
     * to which the character style <code>id</code> is linked. The canonical ID is then always
     * derived from this name and followed by "Char" ("heading 1" gives "Heading1Char").
     */
    public void addLocalStyleId(String id, String wName, boolean always)
    {
        // A name with any other character, an accented letter for example, registers nothing, so
        // toCanonicalId then returns the ID unchanged.
        if (!always && !isASCIIName(wName)) {
            return;
        }

        String canonicalId = toId(wName);
        // A name without any letter or digit, such as " - ", gives an empty ID; the style is then
        // left unregistered rather than mapped to "".
        if (canonicalId.length() == 0) {
            return;
        }
        if (always) {
            canonicalId += "Char";
        }

        // Registering the same ID again replaces both earlier entries.
        canonicalIds.put(id, canonicalId);
        localStyleNames.put(id, wName);
    }

    /**
     * Returns the name of the style having ID <code>id</code> if this ID has a canonical form;
     * <code>null</code> otherwise.
     */
    public String getLocalStyleName(String id)
    {
        return localStyleNames.get(id);
    }

    /**
     * Returns the canonical form of style ID <code>id</code>; <code>id</code> itself if it has
     * none.
     */
    public String toCanonicalId(String id)
    {
        String canonicalId = canonicalIds.get(id);
        return (canonicalId == null)? id : canonicalId;
    }

    private static boolean isASCIIName(String name)
    {
        for (int i = 0, len = name.length(); i < len; ++i) {
            char c = name.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || 
                  (c >= '0' && c <= '9') || c == ' ')) {
                return false;
            }
        }
        return true;
    }

    private static String toId(String name)
    {
        StringBuilder sb = new StringBuilder();
        boolean wordStart = true;

        for (int i = 0, len = name.length(); i < len; ++i) {
            char c = name.charAt(i);
            // Any other character, '-' or '_' included, is dropped and starts a new word: "Table -
            // Grid" gives "TableGrid". Only the first character of a word is upper-cased; the
            // others keep their case.
            if (Character.isLetterOrDigit(c)) {
                sb.append(wordStart ? Character.toUpperCase(c) : c);
                wordStart = false;
            } else {
                wordStart = true;
            }
        }

        return sb.toString();
    }
}
