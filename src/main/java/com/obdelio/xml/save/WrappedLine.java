/*
 * Collects a paragraph of XML output as a list of words, collapsed space markers, elements and
 * inclusions, and writes it out in flush, wrapping at spaces. The add methods build the current
 * word in endString, which addSpace ends so the next character starts a new word. flush writes
 * words verbatim and turns each space marker into either a single space or a line break indented
 * to lineFirst, depending on the output column and the width of the next word. Elements and
 * inclusions are handed back to the LineWriter at their place in the list.
 */
package com.obdelio.xml.save;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

// A "wrapping" text buffer used to output XML in a pretty form.
final class WrappedLine
{
    // -------------------------------------------------------------------------
    // Fields and constructor
    // -------------------------------------------------------------------------

    // Essential state =========================================================    

    public WrappedLine(LineWriter out, int lineFirst, int lineEnd)
    {
        this.out = out;
        this.lineFirst = lineFirst;
        this.lineEnd = lineEnd;

        // Entries are StringBuilder words, Boolean.TRUE space markers, Element objects and
        // Inclusion objects; flush dispatches on these four types.
        list = new ArrayList<Object>();
    }

    // Private fields ==========================================================    

    // LineWriter used to output content.
    private final LineWriter out;

    // Used for wrapping a text node.
    private final int lineFirst;
    // Used for wrapping a text node.    
    private final int lineEnd;

    // -------------------------------------------------------------------------
    // Add
    // -------------------------------------------------------------------------

    private ArrayList<Object> list;
    private StringBuilder endString;

    public void add(char c)
    {
        // An empty list always starts a fresh word, so a leftover endString is never appended to.
        if (list.size() == 0) {
            endString = new StringBuilder();
            endString.append(c);

            list.add(endString);
        }
        else if (endString != null) {
            // Still inside the current word: characters accumulate in the same StringBuilder that
            // the list holds, so that list entry grows in place.
            endString.append(c);
        }
        else {
            endString = new StringBuilder();
            endString.append(c);

            list.add(endString);
        }
    }

    // Never space, newline or tab.
    public void add(String str)
    {
        if (list.size() == 0) {
            endString = new StringBuilder(str);

            list.add(endString);
        }
        else if (endString != null) {
            endString.append(str);
        }
        else {
            endString = new StringBuilder(str);

            list.add(endString);
        }
    }

    public void addSpace()
    {
        int size = list.size();

        // Only Boolean.TRUE is used as a space marker, so the identity test detects a preceding
        // space; "a  b" thus yields a word, one marker and a word.
        if (size == 0 || list.get(size - 1) != Boolean.TRUE) {
            // Collapse consecutive spaces.
            list.add(Boolean.TRUE);
        }

        // Ending the word here makes the next add start a new list entry after the marker.
        endString = null;
    }

    public void addAll(String str)
    {
        // Delimiters are returned as tokens, so each whitespace character reaches addSpace, and
        // "\r\n" gives two calls collapsed into one marker. Example: "a  b\n" becomes [a, space,
        // b, space].
        StringTokenizer st = new StringTokenizer(str, " \n\r\t", true);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // A one-character token may be a delimiter or a one-letter word; longer tokens are
            // always words.
            if (token.length() == 1) {
                // Single character token: may be a delimiter.
                switch (token.charAt(0)) {
                case ' ' :
                case '\n' :
                case '\r' :
                case '\t' :
                    addSpace();
                    break;
                default :
                    add(token);
                    break;
                }
            }
            else {
                add(token);
            }
        }
    }

    public void addElement(Element elem)
    {
        list.add(elem);
    }

    public void addInclusion(Inclusion incl)
    {
        list.add(incl);
    }

    // Output ==================================================================

    public void flush()
        throws IOException
    {
        int size = list.size();
        if (size <= 0) {
            return;
        }

        for (int i = 0; i < size; ++i) {
            Object obj = list.get(i);

            if (obj instanceof StringBuilder) {
                StringBuilder str = (StringBuilder) obj;
                out.write(str.toString());
                continue;
            }

            if (obj instanceof Boolean) {
                // A space.

                // Break line when current length (position) of the line is
                // greater than lineFirst and when the next word does not fit
                // before lineEnd.
                StringBuilder nextWord = null;

                // Looks past elements and inclusions to the next word; if only non-words follow,
                // nextWord stays null and a plain space is written.
                for (int j = i+1; j < size; ++j) {
                    obj = list.get(j);

                    if (obj instanceof StringBuilder) {
                        nextWord = (StringBuilder) obj;
                        break;
                    }
                }

                if (nextWord != null) {
                    int length = out.getColumnNumber();

                    // Example with lineFirst 4 and lineEnd 72: at column 68 a 5-character word
                    // gives 68+1+5 = 74 > 72, so the line breaks; at column 3 there is no break
                    // whatever the word's width, since 3 is not past lineFirst.
                    if (length > lineFirst &&
                        length + 1 + nextWord.length() > lineEnd) {
                        out.writeIndent(lineFirst);
                    }
                    else {
                        out.write(' ');
                    }    
                }
                else {
                    out.write(' ');
                }
            }
            else if (obj instanceof Element) {
                out.writingElement((Element) obj);
            }
            else {
                out.writingInclusion((Inclusion) obj);
            }
        }

        // Clearing both the list and endString lets the same instance collect the next paragraph.
        list.clear();
        endString = null;
    }
}
