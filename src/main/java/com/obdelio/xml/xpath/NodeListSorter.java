/*
 * Drains a node iterator into a growable array, sorts the array with the given comparator, and
 * returns it as an array-backed iterator.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

import java.util.Arrays;
import java.util.Comparator;

class NodeListSorter
{
    private NodeListSorter()
    {}

    public static NodeIterator sort(NodeIterator iter, Comparator<XNode> comp)
        throws EvalException
    {
        XNode[] nodes = new XNode[10];
        int count = 0;

        while (true) {
            XNode n = iter.next();
            if (n != null) {
                // A full array doubles its capacity, so the eleventh node grows it from 10 to 20
                // slots.
                if (count == nodes.length) {
                    XNode[] newarray = new XNode[nodes.length * 2];
                    System.arraycopy(nodes, 0, newarray, 0, nodes.length);
                    nodes = newarray;
                }

                nodes[count++] = n;
            } else {
                break;
            }
        }

        // Only the first count slots are sorted, and Arrays.sort on objects is stable, so nodes
        // the comparator finds equal keep their input order.
        Arrays.sort(nodes, 0, count, comp);
        return new ArrayNodeIterator(nodes, 0, count);
    }
}
