/*
 * Turns one level of a Word list definition into CSS counters and marker rules. The level is the
 * last dash-separated part of the style name (0 to 9), and sibling levels are found by swapping
 * that part. finishTranslation must run after props and paragraphProps are filled and after every
 * level is in the styles map. It builds the marker text from the level text and sizes the marker
 * from tabs and indents. It then puts counter-increment on the marker and counter-reset on the
 * level itself.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Numbering extends Style {
    /**
     * Marker properties: finishTranslation writes content, float, width and counter-increment
     * here, and getLvlText may move font-family out of it.
     */
    public final HashMap<String, String> propsBefore;

    /**
     * Paragraph properties declared by the level itself; they give the sizing indents when no
     * numbered paragraph style supplies them, and their -ms-tab entries are read as tabs.
     */
    public final HashMap<String, String> paragraphProps;

    /**
     * Its name ends in 0, so getLevel returns level 0 for it, not -1.
     */
    public static final Numbering NO_NUMBERING = new Numbering("n-0-0");

    // ---------------------------------------------------------------------

    public Numbering(String name) {
        super(name);

        propsBefore = new HashMap<String, String>();
        paragraphProps = new HashMap<String, String>();
    }

    /**
     * Does nothing for names whose last part is not a level from 0 to 9.
     */
    public void finishTranslation(Map<String, Style> styles) {
        int level = getLevel();
        if (level < 0) return;

        // ---

        String content = null;

        // A picture bullet value wins over the level text and is used as given, without being
        // quoted.
        String s = props.get("-ms-lvlPicBullet");
        if (s != null) {
            content = s;
        } else {
            s = getLvlText();
            if (s != null && s.length() > 0) {
                content = parseLvlText(s, level, styles);
            }
        }

        // The suffix picks the separator: "tab" sizes a floated box, "space" appends a blank, and
        // any other value adds nothing.
        String suff = props.get("-ms-suff");
        if (suff == null) {
            suff = "tab";
        }

        if ("tab".equals(suff)) {
            String[] marginLeft_textIndent = new String[2];
            // The array gets margin-left and text-indent of the paragraph styles tied to this
            // level; when those styles disagree null is returned, but the array keeps the first
            // match's values.
            Style style = findNumberedStyle(styles, marginLeft_textIndent);

            String s1 = marginLeft_textIndent[0];
            if (s1 == null) {
                s1 = paragraphProps.get("margin-left");
            }
            String s2 = marginLeft_textIndent[1];
            if (s2 == null) {
                s2 = paragraphProps.get("text-indent");
            }

            // Missing values, or values not ending in "pt", become NaN and disable the
            // computed-width branch below.
            double ml = parsePt(s1);
            double ti = parsePt(s2);
            // Undo inversion of text-indent.
            ti = Double.isNaN(ti) ? ti : -ti;

            double first = Double.NaN;
            ArrayList<Tab> tabs = new ArrayList<Tab>();

            // Level tabs are added before style tabs, and Collections.sort is stable, so at an
            // equal position the style's tab sorts after the level's.
            getTabs(paragraphProps, tabs);
            if (style != null) {
                getTabs(style.props, tabs);
            }

            if (tabs.size() > 0) {
                if (tabs.size() > 1) {
                    Collections.sort(tabs);
                }

                // Walking from the end means a removal never shifts an index still to visit. A
                // "clear" tab is dropped and marks the tab just before it at the same position,
                // which the loop removes when it reaches it; e.g. a level tab num@36 followed by a
                // style tab clear@36 leaves nothing at 36.
                for (int i = tabs.size() - 1; i >= 0; --i) {
                    Tab tab = tabs.get(i);

                    if (tab.remove) {
                        tabs.remove(i);
                        continue;
                    }

                    if ("clear".equals(tab.align)) {
                        Tab next = null;
                        if (i - 1 >= 0) {
                            next = tabs.get(i - 1);
                        }

                        if (next != null
                            && !"clear".equals(next.align) &&
                            next.pos == tab.pos) {
                            next.remove = true;
                        }

                        tabs.remove(i);
                        continue;
                    }
                }
            }

            // Only the lowest remaining tab counts, and only if its alignment is "num".
            if (tabs.size() > 0) {
                Tab tab = tabs.get(0);
                if ("num".equals(tab.align)) {
                    first = tab.pos;
                }
            }

            // Example: first=72, ml=54, ti=18 gives 72 - (54 - 18) = 36; first=36 gives 0, so the
            // next check falls back to ti=18.
            double width = Double.NaN;
            if (!Double.isNaN(first) && first > 0.0 &&
                !Double.isNaN(ml) && ml > 0.0 &&
                !Double.isNaN(ti) && ti > 0.0) {
                width = first - (ml - ti);
            }
            if (Double.isNaN(width) || width <= 0.0) {
                width = ti;
            }

            // With no positive width the tab suffix becomes a space.
            if (!Double.isNaN(width) && width > 0.0) {
                propsBefore.put("float", "left");
                propsBefore.put("width", Util.formatDouble(width) + "pt");
            } else {
                suff = "space";
            }
        }

        if (content != null) {
            // Quoted content such as "1." becomes "1. "; content not ending in a quote, such as a
            // picture bullet, gets a separate " " string appended.
            if ("space".equals(suff)) {
                if (content.endsWith("\"")) {
                    content = content.substring(0, content.length()-1) +
                        " \"";
                } else {
                    content = content + " \" \"";
                }
            }
            propsBefore.put("content", content);
        }

        // ---

        content = getCounterIncrement();
        if (content != null) {
            propsBefore.put("counter-increment", content);
        }

        // Stored on the level's own props, not on the marker, so each item at this level resets
        // the deeper counters listed.
        content = collectRestarts(styles, level);
        if (content != null) {
            props.put("counter-reset", content);
        }
    }

    /**
     * Scans every "p-" style whose -ms-numPr names this level and returns the first only if all
     * share its margin-left and text-indent; null if there are none.
     */
    private Style findNumberedStyle(Map<String, Style> styles,
                                    String[] marginLeft_textIndent) {
        Style numbered = null;
        for (Style s : styles.values()) {
            if (s.name.startsWith("p-") && name.equals(s.get("-ms-numPr"))) {
                if (numbered == null) {
                    numbered = s;
                    marginLeft_textIndent[0] = s.get("margin-left");
                    marginLeft_textIndent[1] = s.get("text-indent");
                } else {
                    if (!ObjectUtil.equals(s.get("margin-left"),
                                           marginLeft_textIndent[0]) ||
                        !ObjectUtil.equals(s.get("text-indent"),
                                           marginLeft_textIndent[1])) {
                        numbered = null;
                        break;
                    }
                }
            }
        }
        return numbered;
    }

    // ---------------------------------------------------------------------

    private static final class Tab implements Comparable<Tab> {
        /**
         * In pt; never NaN, because getTabs skips positions it cannot parse.
         */
        public final double pos;
        public final String align;
        /**
         * Set while handling a "clear" tab so the same loop removes this tab when it reaches it.
         */
        public boolean remove;

        public Tab(double pos, String align) {
            this.pos = pos;
            this.align = align;
        }

        /**
         * Orders by position only, using the sign of the difference so fractional gaps still
         * compare correctly.
         */
        public int compareTo(Tab that) {
            double c = this.pos - that.pos;
            return (c < 0.0) ? -1 : (c > 0.0 ? 1 : 0);
        }

        public String toString() {
            StringBuilder buf = new StringBuilder();

            buf.append("Tab");

            buf.append('[');
            buf.append("pos=").append(pos);
            buf.append(", align=").append(align);
            buf.append(']');

            return buf.toString();
        }
    }

    /**
     * Reads -ms-tab0, -ms-tab1 and so on, stopping at the first missing alignment or after 100; a
     * tab whose -pos value is not in pt is skipped without ending the scan.
     */
    private static void getTabs(Map<String, String> props, List<Tab> tabs) {
        // Limit of 100 tabs.
        for (int i=0; i < 100; ++i) {
            String name = "-ms-tab" + Integer.toString(i);
            String align = props.get(name);
            if (align == null) {
                break;
            }

            double pos = parsePt(props.get(name + "-pos"));
            if (!Double.isNaN(pos)) {
                Tab tab = new Tab(pos, align);
                tabs.add(tab);
            }
        }
    }

    /**
     * Only values ending in "pt" parse: "12.5pt" gives 12.5, while "1in", null or a bad number
     * give NaN.
     */
    private static double parsePt(String length) {
        double pt = Double.NaN;

        if (length != null && length.endsWith("pt")) {
            try {
                pt = Double.parseDouble(
                    length.substring(0, length.length()-2));
            } catch (NumberFormatException ignored) {
            }
        }

        return pt;
    }

    // ---------------------------------------------------------------------

    // Returns -1 if not a numbering style.

    public int getLevel() {
        // Example: "n-3-2" gives 2; "n-3-12", "n-3-x" or a name without a dash give -1.
        int level = -1;

        int dash = name.lastIndexOf('-');
        if (dash >= 0) {
            try {
                level = Integer.parseInt(name.substring(dash+1));
                if (level < 0 || level > 9) {
                    level = -1;
                }
            } catch (NumberFormatException ignored) {
            }
        }

        return level;
    }

    /**
     * Only a value starting with a quote is accepted; anything else returns null.
     */
    private String getLvlText() {
        String lvlText = props.get("-ms-lvlText");

        String text = null;
        if (lvlText != null && lvlText.startsWith("\"")) {
            text = StringUtil.unquote(lvlText);

            // Map a local symbol font character to a Unicode
            // character.

            if (text.length() == 1 &&
                "bullet".equals(props.get("-ms-numFmt"))) {
                // Characters at or above 0xF000 are offset by 0xF000 before the font lookup. A
                // positive result replaces the character and moves the family from propsBefore to
                // props, so a later call finds no family and returns the raw character.
                char ch = text.charAt(0);
                if (ch >= 0xF000) {
                    int code = (ch - 0xF000);

                    String family = propsBefore.get("font-family");
                    if (family != null) {
                        int unicode = LegacyFontMappings.map(family, code);
                        if (unicode > 0) {
                            text = Character.toString((char) unicode);
                            propsBefore.remove("font-family");

                            props.put("-ms-lvlText-font-family", family);
                        }
                    }
                }
            }
        }

        return text;
    }

    /**
     * Example, for a level named n-5-1 with both levels decimal: "%1.%2." is first built as ""
     * counter(n-5-0) "." counter(n-5-1) "." and the cleanup leaves counter(n-5-0) "."
     * counter(n-5-1) ".".
     */
    private String parseLvlText(String lvlText, int level,
                                Map<String, Style> styles) {
        // Turns lvlText into a CSS content value: '"' is escaped and
        // "%N" is replaced by the counter of level N-1.

        StringBuilder buf = new StringBuilder();

        buf.append('"');
        for (int i=0, len=lvlText.length(); i < len; ++i) {
            char ch = lvlText.charAt(i);
            switch (ch) {
            case '"':
                buf.append("\\\"");
                break;

            case '%':
                // Only %1 up to %(level+1) are replaced, and only if a counter or text is found;
                // otherwise the '%' is copied and the digits follow as plain text.
                if (i+1 < len) {
                    int n = i+1;
                    while (n < len && Character.isDigit(lvlText.charAt(n))) {
                        ++n;
                    }
                    if (n > i+1) {
                        int lvl = -1;
                        try {
                            lvl = Integer.parseInt(
                                lvlText.substring(i+1, n)) - 1;
                        } catch (NumberFormatException ignored) {
                        }

                        if (lvl >= 0 && lvl <= level) {
                            String counter = null;

                            if (lvl == level) {
                                // The current level's isLgl also sets the format used for
                                // referenced levels.
                                counter = getCounter(isLgl());
                            } else {
                                Numbering ilvl = getNumbering(styles, lvl);
                                if (ilvl != null) {
                                    counter = ilvl.getCounter(isLgl());
                                }
                            }

                            if (counter != null) {
                                // A counter expression closes and reopens the quoted string around
                                // itself; bullet or none levels yield their raw level text,
                                // inserted as it is.
                                if (counter.startsWith("counter(")) {
                                    buf.append("\" ")
                                       .append(counter)
                                       .append(" \"");
                                } else {
                                    buf.append(counter);
                                }
                                // Moves i past the consumed digits; the loop's ++i then steps to
                                // the next character.
                                i = n-1;
                                continue;
                            }
                        }
                    }
                }
                // Fall through
            default:
                buf.append(ch);
                break;
            }
        }
        buf.append('"');

        // Remove empty "" strings.

        String s = buf.toString();
        // Each empty "" together with the whitespace around it collapses to one space, and the
        // trim then removes edge spaces.
        s = s.replaceAll("\\s*\"\"\\s*", " ");
        s = s.trim();
        return s;
    }

    private boolean isLgl() {
        // Only the exact string "true" counts.
        return "true".equals(props.get("-ms-isLgl"));
    }

    // Returns either the level text or a counter() expression.

    private String getCounter(boolean isLgl) {
        // Null means a bullet or none format, and then the level text itself is returned, which
        // may be null.
        String fmt = getCounterFormat(isLgl);
        if (fmt == null) {
            return getLvlText();
        }

        StringBuilder buf = new StringBuilder();
        buf.append("counter(");
        buf.append(name);
        // Decimal is omitted as the CSS default: counter(n-5-1) versus counter(n-5-1,
        // lower-roman).
        if (!"decimal".equals(fmt)) {
            buf.append(", ").append(fmt);
        }
        buf.append(')');
        return buf.toString();
    }

    private String getCounterFormat(boolean isLgl) {
        String numFmt = props.get("-ms-numFmt");
        if (numFmt == null) {
            // Default value.
            numFmt = "decimal";
        }

        // Bullet and none levels have no counter.
        if ("bullet".equals(numFmt) || "none".equals(numFmt)) {
            return null;
        }

        // Legal numbering forces decimal but keeps decimal variants, so decimalZero still maps to
        // decimal-leading-zero.
        if (isLgl) {
            if (!numFmt.startsWith("decimal")) {
                numFmt = "decimal";
            }
        }

        // Any numFmt not listed below, including unknown ones, maps to decimal.
        String fmt = "decimal";
        if ("lowerLetter".equals(numFmt)) {
            fmt = "lower-alpha";
        } else if ("upperLetter".equals(numFmt)) {
            fmt = "upper-alpha";
        } else if ("lowerRoman".equals(numFmt)) {
            fmt = "lower-roman";
        } else if ("upperRoman".equals(numFmt)) {
            fmt = "upper-roman";
        } else if ("decimalZero".equals(numFmt)) {
            fmt = "decimal-leading-zero";
        }

        return fmt;
    }

    public boolean hasCounter() {
        // isLgl only changes which format is chosen and never makes it null, so false is enough
        // here.
        return getCounterFormat(false) != null;
    }

    // ---------------------------------------------------------------------

    // Or null.

    public Numbering getNumbering(Map<String, Style> styles, int level) {
        // Example: on "n-5-2", level 0 looks up "n-5-0". A name without a dash or a missing entry
        // gives null, and an entry of another Style type makes the cast throw ClassCastException.
        int dash = name.lastIndexOf('-');
        if (dash < 0) {
            return null;
        }

        String neighbour = name.substring(0, dash+1) +
            Integer.toString(level);

        return (Numbering) styles.get(neighbour);
    }

    private String getCounterIncrement() {
        if (!hasCounter()) {
            return null;
        }

        // The counter takes the style's name, the same name used by counter() and counter-reset.
        return name;
    }

    /**
     * Collects "name value" pairs for deeper levels, up to 9, that have a counter and whose
     * restart level is olvl or shallower; e.g. olvl 0 with level 1 starting at 1 gives "n-5-1 0".
     * Returns null when no level qualifies.
     */
    private String collectRestarts(Map<String, Style> styles, int olvl) {
        StringBuilder buf = new StringBuilder();
        for (int lvl=olvl+1; lvl <= 9; ++lvl) {
            Numbering ilvl = getNumbering(styles, lvl);
            if (ilvl == null) {
                continue;
            }

            String counterReset = ilvl.getCounterReset();
            if (counterReset == null) {
                continue;
            }

            int restart = ilvl.getRestart();
            // A restart of -1 means the level never restarts, so it is left out.
            if (restart >= 0 && restart <= olvl) {
                buf.append(' ').append(counterReset);
            }
        }

        if (buf.length() == 0) {
            return null;
        }
        return buf.toString().trim();
    }

    private String getCounterReset() {
        if (!hasCounter()) {
            return null;
        }

        StringBuilder buf = new StringBuilder();
        buf.append(name).append(' ');
        // Resets to start-1 because counter-increment adds 1 before the first item is shown; a
        // missing -ms-start gives 0 and so -1.
        buf.append(Integer.toString(getStart()-1));

        return buf.toString();
    }

    public int getStart() {
        // A missing or unparsable -ms-start gives 0.
        int start = 0;

        String s = props.get("-ms-start");
        if (s != null) {
            try {
                start = Integer.parseInt(s);
            } catch (NumberFormatException ignored) {
            }
        }

        return start;
    }

    private int getRestart() {
        int level = getLevel();
        // Level 0, and names with no level, never restart.
        if (level <= 0) {
            return -1;
        }

        int restart = level - 1;

        // Example at level 3: "0" gives -1 (never), "2" gives 1, and "9" or "x" fall back to 2.
        String lvlRestart = props.get("-ms-lvlRestart");
        if (lvlRestart != null) {
            try {
                // Convert to a level starting at 0.
                restart = Integer.parseInt(lvlRestart) - 1;
                if (restart < -1 || restart >= level) {
                    restart = level - 1;
                }
            } catch (NumberFormatException ignored) {
                restart = level-1;
            }
        }

        return restart;
    }

    // Parser ------------------------------------------------------------

    // From name.

    public static boolean splitName(String name, int[] numId_ilvl) {
        // Both slots are set to -1 first, so any part that fails to parse stays -1.
        numId_ilvl[1] = -1;
        numId_ilvl[0] = -1;

        // Splits at the first two dashes: "n-5-2" gives 5 and 2, "n-5" gives 5 and -1, "n-5-x"
        // returns false with 5 and -1, and a name with no dash returns false.
        int dash = name.indexOf('-');
        if (dash < 0) {
            return false;
        }

        boolean ok = true;
        int end = name.indexOf('-', dash+1);
        try {
            if (end < 0) {
                numId_ilvl[0] = Integer.parseInt(name.substring(dash+1));
            } else {
                numId_ilvl[0] = Integer.parseInt(
                    name.substring(dash+1, end));
                numId_ilvl[1] = Integer.parseInt(
                    name.substring(end+1));
            }
        } catch (NumberFormatException e) {
            ok = false;
        }

        return ok;
    }
}
