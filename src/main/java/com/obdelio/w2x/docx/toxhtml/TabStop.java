/*
 * Represents a tab stop, read from and written to the numbered properties -ms-tabN, -ms-tabN-pos
 * and -ms-tabN-leader of a property map. Equality, hashing and ordering use only the position in
 * points. Because of this, merge keeps one stop per position, and the character stop wins over the
 * paragraph stop at the same position.
 */
package com.obdelio.w2x.docx.toxhtml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

// Implements -ms-tab* CSS properties.

final class TabStop implements Comparable<TabStop>
{
    public final String val;
    public final double pos;
    public final String leader;

    public static final TabStop[] EMPTY_LIST = new TabStop[0];

    //--
    
    public TabStop(String val, String pos, String leader)
    {
        // Only positions ending in "pt" are parsed. Any other form, or a number that fails to
        // parse, gives 0.0.
        this(val, parsePos(pos), leader);
    }

    private static double parsePos(String pos)
    {
        double p = 0.0;
        
        if (pos != null && pos.endsWith("pt")) {
            try {
                p = Double.parseDouble(pos.substring(0, pos.length()-2));
            } catch (NumberFormatException e) {
                // ignored
            }
        }

        return p;
    }

    public TabStop(String val, double pos, String leader)
    {
        this.val = val;
        this.pos = pos;
        this.leader = leader;
    }

    public int hashCode()
    {
        // The hash is built from the same double that equals compares.
        long p = Double.doubleToLongBits(pos);
        return (int) (p ^ (p >>> 32));
    }

    public boolean equals(Object obj)
    {
        if (obj == null || obj instanceof TabStop == false)
            return false;

        TabStop ts = (TabStop) obj;
        return
          pos == ts.pos; // double
    }

    public int compareTo(TabStop ts)
    {
        // Only the sign of the difference is used, so no rounding is needed.
        double p = pos - ts.pos; // double

        if (p < 0.0)
            return -1;
        else if (p > 0.0)
            return 1;
        else
            return 0;
    }

    public static TabStop[] getFromProperties(Map<String, String> properties)
    {
        return listFromProperties(false, properties);
    }

    public static TabStop[] removeFromProperties(Map<String, String> properties)
    {
        return listFromProperties(true, properties);
    }

    private static TabStop[] listFromProperties(boolean remove, 
        Map<String, String> properties)
    {
        final int MAX_TAB_STOP_COUNT = 100;

        ArrayList list = new ArrayList();

        // Reads indices 0, 1, 2 and so on, stopping at the first missing -ms-tabN or after 100
        // entries. In remove mode the -pos and -leader entries are deleted too, even for stops
        // that are then dropped.
        for (int i = 0; i < MAX_TAB_STOP_COUNT; ++i) {
            String name = "-ms-tab" + Integer.toString(i);
            String val =
                remove ? properties.remove(name) : properties.get(name);
            if (val == null)
                break;
            String pos =
                remove ? properties.remove(name + "-pos") : properties.get(name + "-pos");
            String leader =
                remove ? properties.remove(name + "-leader") : properties.get(name + "-leader");

            TabStop ts = new TabStop(val, pos, leader);
            // For example, pos "36pt" keeps the stop at 36.0, while pos "1in" parses to 0.0 and
            // the stop is dropped.
            if (ts.pos > 0.0) {
                list.add(ts);
            }
        }

        return
            (TabStop[]) list.toArray(EMPTY_LIST);
    }

    public static TabStop[] merge(TabStop[] paragraphStops, 
        TabStop[] charStops)
    {
        // When one array is empty, the other array itself is returned rather than a new one.
        if (paragraphStops.length == 0)
            return charStops;
        if (charStops.length == 0)
            return paragraphStops;

        HashMap map = new HashMap();

        for (TabStop ts : paragraphStops)
            map.put(ts, ts);

        // HashMap.put replaces the value for an equal key, so a character stop replaces a
        // paragraph stop at the same position.
        for (TabStop ts : charStops)
            map.put(ts, ts);
        
        TabStop[] merged = new TabStop[map.size()];
        map.values().toArray(merged);

        // HashMap iteration order is unspecified, so the result is sorted by position.
        if (merged.length > 1)
            Arrays.sort(merged);

        return merged;
    }

    public static void addToProperties(TabStop[] tabStops, 
        Map<String, String> properties)
    {
        final int count = tabStops.length;
        // The caller's array is sorted in place, and the stops are numbered from 0 in position
        // order.
        if (count > 1)
            Arrays.sort(tabStops);

        //--

        for (int i = 0; i < count; ++i) {
            TabStop ts = tabStops[i];
            String name = "-ms-tab" + Integer.toString(i);

            properties.put(name, ts.val);
            // Must always use pt suffix when setting TabStop.pos in
            // *-pos CSS property.
            properties.put(name + "-pos", 
                Util.formatDouble(ts.pos) + "pt");

            if (ts.leader != null)
                properties.put(name + "-leader", ts.leader);
        }
    }
}
