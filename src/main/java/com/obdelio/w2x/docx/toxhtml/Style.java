/*
 * Holds a named set of CSS property values and sorts styles by name prefix: tables, then rows,
 * cells, table paragraphs, paragraphs, notes and "c-" styles, then everything else. Table
 * conditional suffixes and cell border variants refine the order within each group, and equal
 * weights fall back to name order.
 */
package com.obdelio.w2x.docx.toxhtml;

import java.util.HashMap;

class Style implements Comparable<Style>
{
    public final String name;
    public final HashMap<String, String> props;

    public Style(String name)
    {
        this.name = name;
        this.props = new HashMap<String, String>();
    }
    
    /**
     * Arguments are taken as name, value pairs. An odd trailing element is ignored:
     * put("color","red","x") stores only color.
     */
    public void put(String... property)
    {
        final int count = property.length/2;

        for (int i = 0, j = 0; j < count; ++j, i += 2) {
            props.put(property[i], property[i+1]);
        }
    }

    public String get(String property)
    {
        return props.get(property);
    }

    //--
    
    public int compareTo(Style style)
    {
        // Order styles according to:
        //
        //   1/ t- (tables)
        //   2/ tr- (table rows)
        //   3/ tc- (table cells)
        //   4/ tp- (table paragraphs)
        //   5/ p- (paragraphs)
        //   6/ n- (notes)
        //   7/ c-
        //   8/ etc.

        int weight1 = weight(name);
        int weight2 = weight(style.name);
        
        // Weights lie between 100 and 1000, so the subtraction cannot overflow.
        if (weight1 == weight2)
            return name.compareTo(style.name);
        else
            return weight1 - weight2;
    }

    protected static final int PARAGRAPH_STYLE_WEIGHT = 600;

    protected static int weight(String name)
    {
        int r;

        if (name.startsWith("t-"))
            r = 100;
        else if (name.startsWith("tr-"))
            r = 200 + weight2(name);
        else if (name.startsWith("tc-")) {
            boolean border = false;

            // A cell border variant weighs one less than its base name. For example,
            // "tc-x-firstRow--bt" gives 300 + 50 - 1 = 349, which sorts just before
            // "tc-x-firstRow" at 350.
            if (name.endsWith("--bt") ||
                name.endsWith("--bb") ||
                name.endsWith("--bl") ||
                name.endsWith("--br")) {
                int n = name.length();
                name = name.substring(0, n-4);
                border = true;
            }

            r = 300 + weight2(name) - (border ? 1 : 0);
        } else if (name.startsWith("tp-"))
            r = 400 + weight2(name);
        else if (name.startsWith("p-"))
            r = 500;
        else if (name.startsWith("n-"))
            r = 600;
        else if (name.startsWith("c-"))
            r = 700;
        else
            r = 1000;

        return r;
    }

    private static int weight2(String name)
    {
        // Corner cells weigh most, then last and first rows, columns, bands and wholeTable. For
        // example, "tr-g-firstRow" weighs 250.
        if (name.endsWith("-seCell"))
            return 75;
        else if (name.endsWith("-swCell"))
            return 70;
        else if (name.endsWith("-neCell"))
            return 65;
        else if (name.endsWith("-nwCell"))
            return 60;
        else if (name.endsWith("-lastRow"))
            return 55;
        else if (name.endsWith("-firstRow"))
            return 50;
        else if (name.endsWith("-lastCol"))
            return 45;
        else if (name.endsWith("-firstCol"))
            return 40;
        else if (name.endsWith("-band2Horz"))
            return 35;
        else if (name.endsWith("-band1Horz"))
            return 30;
        else if (name.endsWith("-band2Vert"))
            return 25;
        else if (name.endsWith("-band1Vert"))
            return 20;
        else if (name.endsWith("-wholeTable"))
            return 10;
        else
            return 0;
    }
}
