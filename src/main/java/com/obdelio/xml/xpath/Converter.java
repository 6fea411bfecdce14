package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;

import java.math.BigDecimal;

/**
 * The conversions between the XPath data types.
 */
public final class Converter
{
    private Converter() {} // never instantiated

    /**
     * Returns the string-value of specified node: all the text of an
     * element or a document, the data of the other nodes.
     */
    public static String toString(XNode node)
    {
        String s;

        switch (node.type()) {
        case ELEMENT:
            s = ((Element) node).getAllText(false);
            break;
        case DOCUMENT:
            {
                Element root = ((Document) node).getRootElement();
                // A document without a root element has the empty string as its string-value.
                s = (root == null) ? null : root.getAllText(false);
            }
            break;
        default:
            s = node.data();
        }

        return (s == null) ? "" : s;
    }

    /**
     * Converts a number to a string: "NaN", "Infinity", "-Infinity", an
     * integer without a decimal point, otherwise a decimal number without
     * an exponent.
     */
    public static String toString(double number)
    {
        if (Double.isNaN(number)) {
            return "NaN";
        }
        if (Double.isInfinite(number)) {
            return (number > 0) ? "Infinity" : "-Infinity";
        }
        if (number == 0) {
            return "0"; // Also -0.
        }
        // Integral values print without a point, e.g. 3.0 gives "3" and -42.0 gives "-42". Values
        // from 1e15 upward go to BigDecimal below.
        if (number == Math.rint(number) && Math.abs(number) < 1e15) {
            return Long.toString((long) number);
        }

        // BigDecimal.valueOf uses the shortest decimal form of the double, and toPlainString
        // avoids the exponent: 0.1 gives "0.1" and 1e15 gives "1000000000000000".
        return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
    }

    /**
     * Converts a string to a number as the XPath <code>number()</code>
     * function does: optional white space, an optional minus sign, digits
     * with an optional decimal point. Anything else gives NaN.
     */
    public static double toNumber(String s)
    {
        int start = 0;
        int end = s.length();
        // Only the four characters accepted by isSpace are trimmed.
        while (start < end && isSpace(s.charAt(start))) {
            ++start;
        }
        while (end > start && isSpace(s.charAt(end-1))) {
            --end;
        }

        int i = start;
        // Only a minus sign is allowed, so "+1" gives NaN.
        if (i < end && s.charAt(i) == '-') {
            ++i;
        }

        int digits = 0;
        boolean dot = false;
        for (; i < end; ++i) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                ++digits;
            } else if (c == '.' && !dot) {
                dot = true;
            } else {
                return Double.NaN;
            }
        }

        // Rejects "", "-", "." and "-."; "5." and ".5" are accepted.
        if (digits == 0) {
            return Double.NaN;
        }

        // The checks above keep Double.parseDouble from seeing exponents, "Infinity" or "NaN",
        // which it would accept. "-0" gives -0.0.
        return Double.parseDouble(s.substring(start, end));
    }

    public static boolean toBoolean(double number)
    {
        // NaN and both zeros are false.
        return (number != 0 && !Double.isNaN(number));
    }

    static boolean isSpace(char c)
    {
        return (c == ' ' || c == '\t' || c == '\n' || c == '\r');
    }
}
