/*
 * A package exception whose message is prefixed with the location of the element that caused it.
 */
package com.obdelio.w2x.docx.packaging;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;

/**
 * Thrown when a parsing error occurs while analyzing for example the
 * <a href='http://en.wikipedia.org/wiki/Package_format#OOXML'>zipped
 * package</a> <code>[Content_Types].xml</code> part.
 */
public class ParseException
    extends PackageException
{
    public ParseException(Element thisElement, String message)
    {
        super(prependElementLocation(thisElement, message));
    }

    private static String prependElementLocation(Element thisElement,
                                                 String message)
    {
        if (thisElement != null) {
            final StringBuilder buf = new StringBuilder();
            String systemId = null;

            Document doc = thisElement.getDocument();

            if (doc != null) {
                systemId = (String) doc.getProperty(Util.SYSTEM_ID_PROPERTY);
            }

            if (systemId != null) {
                buf.append(systemId);
            }

            buf.append(':');

            int[] lineColumn =
                (int[]) thisElement.getProperty(Constants.LINE_COLUMN_PROPERTY);

            // LINE_COLUMN_PROPERTY may be absent from the element.

            if (lineColumn != null && lineColumn[0] > 0) {
                // Line and column numbers of zero or less are treated as unknown and left out.
                buf.append(Integer.toString(lineColumn[0]));
            }

            buf.append(':');

            if (lineColumn != null && lineColumn[1] > 0) {
                buf.append(Integer.toString(lineColumn[1]));
            }

            buf.append(": ");
            buf.append(message);

            message = buf.toString();
        }

        return message;
    }
}
