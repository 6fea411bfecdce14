package com.obdelio.w2x.processor;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.util.HashSet;
import java.util.IdentityHashMap;

/**
 * The content model of XHTML 1.0 Transitional. Names are those of the XHTML namespace; any other
 * name is unknown here and every test on it returns false.
 */
final class HTMLElements
{
    private HTMLElements()
    {
    }

    // ---

    private static final String INLINE =
        "a br span bdo object applet img map iframe" +
        " tt i b u s strike big small font basefont" +
        " em strong dfn code q samp kbd var cite abbr acronym sub sup" +
        " input select textarea label button" +
        " ins del script";

    /**
     * form is not part of BLOCK, so it is added where it is allowed; the content of form leaves it
     * out, so a form may not contain another form.
     */
    private static final String BLOCK =
        "p h1 h2 h3 h4 h5 h6 div ul ol dl menu dir" +
        " pre hr blockquote address center noframes isindex fieldset table";

    /**
     * ins, del and script are in INLINE too; the duplicates collapse in the sets.
     */
    private static final String MISC = "noscript ins del script";

    /** The elements whose content is FLOW. */
    private static final String FLOW_ELEMENTS =
        "body div li dd td th blockquote center ins del noscript noframes iframe";

    /** #PCDATA, block, form, inline and misc. */
    private static final String FLOW = "#PCDATA " + BLOCK + " form " + INLINE + " " + MISC;

    /** #PCDATA, inline and misc.inline (which is part of INLINE). */
    private static final String INLINE_CONTENT = "#PCDATA " + INLINE;

    /**
     * Pairs: the local names of the elements, then the local names of the children they may
     * contain ("#PCDATA" for text). Elements not listed are empty.
     */
    private static final String[] CONTENT_MODEL = {
        "html", "head body",
        "head", "title base script style meta link object isindex",
        "title style script option textarea", "#PCDATA",
        FLOW_ELEMENTS, FLOW,
        "p h1 h2 h3 h4 h5 h6 dt caption legend label span bdo" +
        " tt i b u s strike big small font em strong dfn code q samp kbd var cite abbr acronym" +
        " sub sup", INLINE_CONTENT,
        "ul ol menu dir", "li",
        "dl", "dt dd",
        "address", INLINE_CONTENT + " p",
        "pre", "#PCDATA a br span bdo tt i b u s strike" +
        " em strong dfn code q samp kbd var cite abbr acronym" +
        " input select textarea label button ins del script",
        "a", "#PCDATA br span bdo object applet img map iframe" +
        " tt i b u s strike big small font basefont" +
        " em strong dfn code q samp kbd var cite abbr acronym sub sup" +
        " input select textarea label button ins del script",
        "object applet", FLOW + " param",
        "map", BLOCK + " form " + MISC + " area",
        "form", "#PCDATA " + BLOCK + " " + INLINE + " " + MISC,
        "fieldset", FLOW + " legend",
        "select", "optgroup option",
        "optgroup", "option",
        "button", "#PCDATA p h1 h2 h3 h4 h5 h6 div ul ol dl menu dir" +
        " pre hr blockquote address center noframes table br span bdo object applet img map" +
        " tt i b u s strike big small font basefont" +
        " em strong dfn code q samp kbd var cite abbr acronym sub sup " + MISC,
        "table", "caption col colgroup thead tfoot tbody tr",
        "thead tfoot tbody", "tr",
        "colgroup", "col",
        "tr", "th td",
    };

    private static final String PCDATA = "#PCDATA";

    private static final IdentityHashMap<Name, HashSet<String>> CHILDREN =
        new IdentityHashMap<Name, HashSet<String>>();
    private static final HashSet<String> INLINE_NAMES = new HashSet<String>();
    private static final HashSet<String> FLOW_NAMES = new HashSet<String>();

    static {
        for (int i = 0; i < CONTENT_MODEL.length; i += 2) {
            // One set is shared by all the parents of a pair (body, div, li... share one), so
            // these sets must not be changed after this block.
            HashSet<String> children = new HashSet<String>();
            // The lists are split on single spaces; a doubled or trailing space would add an empty
            // child name.
            for (String child : CONTENT_MODEL[i + 1].split(" ")) {
                children.add(child);
            }

            for (String parent : CONTENT_MODEL[i].split(" ")) {
                // IdentityHashMap compares keys by reference, so a parent is found only when it is
                // the same Name instance that Name.get returned here. A parent listed in two pairs
                // would keep only the last set.
                CHILDREN.put(Name.get(Namespace.XHTML, parent), children);
            }
        }

        for (String name : INLINE.split(" ")) {
            INLINE_NAMES.add(name);
        }

        for (String name : FLOW_ELEMENTS.split(" ")) {
            FLOW_NAMES.add(name);
        }
    }

    // ---

    /**
     * Tests whether the element may contain text, inline elements and block elements mixed,
     * body, div or td for example.
     */
    public static boolean isFlow(Name name)
    {
        // The sets hold bare local names, so the namespace is tested first; a non-XHTML "div" is
        // not flow.
        return name.namespace == Namespace.XHTML && FLOW_NAMES.contains(name.localPart);
    }

    /**
     * Tests whether the element is an inline element, span or img for example.
     */
    public static boolean isInline(Name name)
    {
        return name.namespace == Namespace.XHTML && INLINE_NAMES.contains(name.localPart);
    }

    /**
     * Tests whether the parent element may contain the child element.
     */
    public static boolean mayContain(Name parent, Name child)
    {
        // An unknown or non-XHTML parent gives false; so does a listed-but-empty element such as
        // br or img, since it has no entry.
        HashSet<String> children = CHILDREN.get(parent);
        return children != null && child.namespace == Namespace.XHTML &&
            children.contains(child.localPart);
    }

    /**
     * Tests whether the element may contain text.
     */
    public static boolean mayContainText(Name parent)
    {
        HashSet<String> children = CHILDREN.get(parent);
        // "#PCDATA" cannot be the local name of an element because '#' is not allowed in XML
        // names, so it never collides with a child.
        return children != null && children.contains(PCDATA);
    }
}
