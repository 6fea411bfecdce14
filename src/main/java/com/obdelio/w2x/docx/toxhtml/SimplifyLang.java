/*
 * Derives lang attributes from text volume and then removes those that repeat an inherited value.
 * For each paragraph, countLangInP sums the non-blank characters of its spans per language, and
 * setLang writes the winning language on the paragraph. setLangInP counts paragraphs per winning
 * language, and setLang on those counts chooses the body language. process then applies the
 * default or fallback language, copies the result to the root element, and factorizeLang strips
 * every lang equal to the one inherited from an ancestor.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;

import java.util.HashMap;
import java.util.Map;

final class SimplifyLang
{
    public static void process(Document doc, String defaultLang,
                               String fallbackDefaultLang)
    {
        Element root = doc.getRootElement();

        Element body = Util.findDescendant(root, Constants.BODY_ELEM, false);
        if (body == null) {
            return;
        }

        HashMap<String,LangCounter> langCounters = new HashMap<String,LangCounter>();

        // The body's own lang, read before any change, is the inherited default for every
        // paragraph.
        setLangInP(body, body.getAttribute(Name.LANG), langCounters);

        // Here counts are numbers of paragraphs, not characters: 3 English and 2 French paragraphs
        // give "en" whatever their lengths.
        String mostSignificantLang = setLang(body, langCounters);

        // A given default overrides the computed language on both body and root; the fallback
        // applies only when no paragraph yielded a language.
        if (defaultLang != null) {
            body.putAttribute(Name.LANG, defaultLang);
            mostSignificantLang = defaultLang;
        } else if (fallbackDefaultLang != null) {
            if (mostSignificantLang == null) {
                mostSignificantLang = fallbackDefaultLang;
            }
        }

        if (mostSignificantLang != null) {
            root.putAttribute(Name.LANG, mostSignificantLang);
        }

        // Starting with no inherited language keeps the root's lang and lets every descendant drop
        // an equal one.
        factorizeLang(root, null);
    }

    private static final class LangCounter
    {
        public final String lang;
        public int count;

        public LangCounter(String lang)
        {
            this.lang = lang;
        }

        @Override
        public String toString()
        {
            StringBuilder buf = new StringBuilder(lang);
            buf.append(':');
            buf.append(Integer.toString(count));
            return buf.toString();
        }
    }

    /**
     * Non-paragraph elements are searched with the same lang, so their own lang attributes are not
     * used as defaults. Paragraph contents are left to doSetLangInP.
     */
    private static void setLangInP(Element elem, String lang,
                                   Map<String,LangCounter> parentLangCounters)
    {
        // This map is reused across paragraphs: doSetLangInP clears it for each one.
        HashMap<String,LangCounter> langCounters = new HashMap<String,LangCounter>();

        for (Node child = elem.getFirstChild();
             child != null; child = child.getNextSibling()) {

            if (child.getType() == Node.Type.ELEMENT) {
                Element child2 = (Element) child;
                if (child2.getName() == Constants.P_ELEM) {
                    String instanceLang = doSetLangInP(child2, lang,
                                                       langCounters);
                    if (instanceLang != null) {
                        LangCounter langCounter = parentLangCounters.get(instanceLang);
                        if (langCounter == null) {
                            langCounter = new LangCounter(instanceLang);
                            parentLangCounters.put(instanceLang, langCounter);
                        }

                        // Each paragraph adds exactly 1 to the count of its winning language.
                        ++langCounter.count;
                    }
                } else {
                    // Paragraphs nested in non-paragraph elements count toward
                    // parentLangCounters too.
                    setLangInP(child2, lang, parentLangCounters);
                }
            }
        }
    }

    private static String doSetLangInP(Element p, String lang,
                                       Map<String,LangCounter> langCounters)
    {
        String langInP = p.getAttribute(Name.LANG);
        if (langInP == null) {
            langInP = lang;
        }

        langCounters.clear();
        countLangInP(p, langInP, langCounters);

        return setLang(p, langCounters);
    }

    /**
     * Every span descendant of the paragraph counts, at any depth. The recursion passes the
     * paragraph language, not an enclosing span's, so a span without lang gets the paragraph's
     * language.
     */
    private static void countLangInP(Element elem, String lang,
                                     Map<String,LangCounter> langCounters)
    {
        for (Node child = elem.getFirstChild();
             child != null; child = child.getNextSibling()) {

            if (child.getType() == Node.Type.ELEMENT) {
                Element child2 = (Element) child;
                if (child2.getName() == Constants.SPAN_ELEM) {
                    String instanceLang = child2.getAttribute(Name.LANG);

                    if (instanceLang == null) {
                        instanceLang = lang;

                        if (instanceLang != null) {
                            // The span inherits the language of the paragraph.
                            child2.putAttribute(Name.LANG, instanceLang);
                        }
                    }

                    int length = getTextLength(child2);

                    // A span with no counted characters, such as one holding an image or a nested
                    // span, loses any lang, even one it had before, and adds nothing.
                    if (length == 0) {
                        child2.removeAttribute(Name.LANG);
                        instanceLang = null;
                    }

                    if (instanceLang != null) {
                        LangCounter langCounter = langCounters.get(instanceLang);
                        if (langCounter == null) {
                            langCounter = new LangCounter(instanceLang);
                            langCounters.put(instanceLang, langCounter);
                        }

                        langCounter.count += length;
                    }
                }

                countLangInP(child2, lang, langCounters);
            }
        }
    }

    /**
     * Counts direct text characters other than space, no-break space, tab, LF and CR. Example: "
     * Hi there\n" gives 7.
     */
    private static int getTextLength(Element elem)
    {
        int length = 0;

        for (Node child = elem.getFirstChild();
             child != null; child = child.getNextSibling()) {

            switch (child.getType()) {
            case COMMENT:
            case PROCESSING_INSTRUCTION:
                // Ignore
                break;
            case TEXT: {
                char chars[] = ((Text) child).getTextChars();
                for (int i = 0, n = chars.length; i < n; ++i) {
                    char ch = chars[i];
                    switch (ch) {
                    case ' ':
                    case '\u00A0':
                    case '\t':
                    case '\n':
                    case '\r':
                        break;
                    default:
                        ++length;
                    }
                }
                break;
            }
            default:
                // Any child element, an image for example, makes this method
                // return 0, so that no counter is going to be created for
                // this element.
                return 0;
            }
        }

        return length;
    }

    /**
     * Picks the language with the largest count. Counters are only created with a positive count,
     * so a non-empty map always yields a language. Equal counts are decided by HashMap iteration
     * order. Example: {en:12, fr:5} sets lang="en".
     */
    private static String setLang(Element elem,
                                  Map<String,LangCounter> langCounters)
    {
        if (langCounters.size() == 0) {
            elem.removeAttribute(Name.LANG);
            return null;
        }

        String mostSignificantLang = null;
        int maxCount = 0;
        for (LangCounter langCounter : langCounters.values()) {
            if (langCounter.count > maxCount) {
                maxCount = langCounter.count;
                mostSignificantLang = langCounter.lang;
            }
        }

        if (mostSignificantLang != null) {
            elem.putAttribute(Name.LANG, mostSignificantLang);
        }

        return mostSignificantLang;
    }

    /**
     * A lang equal to the inherited one is removed, while a differing one is kept and becomes the
     * inherited value for its subtree. Example: html lang="en" > body lang="en" > p lang="fr" >
     * span lang="fr" keeps only the html and paragraph attributes.
     */
    private static void factorizeLang(Element elem, String parentLang)
    {
        String lang = elem.getAttribute(Name.LANG);
        if (lang == null) {
            lang = parentLang;
        } else {
            if (lang.equals(parentLang)) {
                elem.removeAttribute(Name.LANG);
            }
        }

        for (Node child = elem.getFirstChild();
             child != null; child = child.getNextSibling()) {

            if (child.getType() == Node.Type.ELEMENT) {
                factorizeLang((Element) child, lang);
            }
        }
    }
}
