package com.obdelio.xml.save;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A <code>java.io.FilterWriter</code> that keeps track of the line number and
 * the column number of a write operation.
 *
 * @see DocumentWriter
 */
public class LineWriter extends FilterWriter {
    /**
     * Both counters start at 0. Columns count chars, not code points, and reset to 0 after each
     * '\n'.
     */
    protected int lineNumber;

    protected int columnNumber;

    public LineWriter(Writer out)
    {
        super(out);
    }

    /**
     * Called during a save operation with the element being saved.
     *
     * <p>The default implementation of this method does nothing.
     *
     * @param elem element being saved.
     */
    public void writingElement(Element elem)
    {
    }

    /**
     * Called during a save operation with the inclusion being saved.
     *
     * <p>The default implementation of this method does nothing.
     *
     * @param inclusion inclusion being saved.
     */
    public void writingInclusion(Inclusion inclusion)
    {
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    public int getColumnNumber()
    {
        return columnNumber;
    }

    public void write(int ch)
        throws IOException
    {
        // The write is delegated first, so the counters are unchanged if it throws.
        out.write(ch);

        if (ch == '\n') {
            ++lineNumber;
            columnNumber = 0;
        } else {
            ++columnNumber;
        }
    }

    public void write(char buf[], int offset, int len)
        throws IOException
    {
        out.write(buf, offset, len);

        final int end = offset + len;
        for (int i = offset; i < end; ++i) {
            if (buf[i] == '\n') {
                ++lineNumber;
                columnNumber = 0;
            } else {
                ++columnNumber;
            }
        }
    }

    /**
     * Writer.write(String) and write(char[]) route through these overrides, so every write path
     * updates the counters.
     */
    public void write(String str, int offset, int len)
        throws IOException
    {
        out.write(str, offset, len);

        final int end = offset + len;
        for (int i = offset; i < end; ++i) {
            if (str.charAt(i) == '\n') {
                ++lineNumber;
                columnNumber = 0;
            } else {
                ++columnNumber;
            }
        }
    }

    public void flush()
        throws IOException
    {
        out.flush();
    }

    public void close()
        throws IOException
    {
        out.close();
    } // close()

    /**
     * Writes a newline followed by the given number of spaces. Zero or a negative value writes
     * only the newline. Going through write(int) keeps the counters correct.
     */
    public void writeIndent(int indentation)
        throws IOException
    {
        write('\n');

        while (indentation > 0) {
            write(' ');
            --indentation;
        }
    }
}
