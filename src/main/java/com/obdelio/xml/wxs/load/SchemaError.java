/*
 * An immutable LoadError tied to the schema element it was raised on, holding a constraint code
 * and an already formatted message. The location comes from the element's source URL. Line and
 * column come from the element's line-column property, and each is -1 when that property is
 * absent. toString renders url:line:column: message [constraint], and getErrorMessage gives the
 * same text without the position.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.LoadError;

import java.net.URL;

public final class SchemaError implements LoadError
{
    public final Element element;

    /**
     * May be null, in which case no bracketed constraint is shown.
     */
    public final String constraint; 

    public final String message;

    public SchemaError(Element element, String constraint, String message)
    {
        this.element = element;
        this.constraint = constraint;
        this.message = message;
    }

    public URL getLocation()
    {
        return element.getSourceURL();
    }

    public int getLineNumber()
    {
        // The property holds an int pair: line at index 0 and column at index 1.
        int[] lineColumn = 
            (int[]) element.getProperty(Constants.LINE_COLUMN_PROPERTY);
        return (lineColumn == null) ? -1 : lineColumn[0];
    }

    public int getColumnNumber()
    {
        int[] lineColumn = 
            (int[]) element.getProperty(Constants.LINE_COLUMN_PROPERTY);
        return (lineColumn == null) ? -1 : lineColumn[1];
    }

    // Implements Object.
    // ---------------------------------------------------------------------

    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(getLocation());
        buf.append(':');
        int line = getLineNumber();
        // An unknown position is left empty but its colon is kept. With both unknown the text
        // reads like file.xsd::: message.
        if (line >= 0) {
            buf.append(line);
        }
        buf.append(':');
        int column = getColumnNumber();
        if (column >= 0) {
            buf.append(column);
        }
        buf.append(": ");
        buf.append(message);
        if (constraint != null) {
            buf.append(" [");
            buf.append(constraint);
            buf.append(']');
        }
        return buf.toString();
    }

    // Implements LoadError.
    // ---------------------------------------------------------------------

    public Type getErrorType()
    {
        // Schema errors are always reported as the DOCUMENT_TYPE kind.
        return Type.DOCUMENT_TYPE;
    }

    public URL getErrorLocation()
    {
        return getLocation();
    }

    public int getErrorLineNumber()
    {
        return getLineNumber();
    }

    public int getErrorColumnNumber()
    {
        return getColumnNumber();
    }

    public Node getNodeInError()
    {
        return element;
    }

    public String getErrorMessage()
    {
        if (constraint == null) {
            return message;
        } else {
            StringBuilder buf = new StringBuilder();
            buf.append(message);
            buf.append(" [");
            buf.append(constraint);
            buf.append(']');
            return buf.toString();
        }
    }
}
