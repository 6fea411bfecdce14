package com.obdelio.xml.xpointer;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses an XPointer: a shorthand pointer (a bare ID) or a sequence of
 * pointer parts in the <code>element()</code>, <code>xpointer()</code> and
 * <code>xmlns()</code> schemes. Parts in other schemes are skipped.
 * <p>
 * Examples:
 * <pre>
 * intro
 * element(/1/2)
 * element(intro/3)
 * xmlns(d=http://docbook.org/ns/docbook) xpointer(id('intro')/d:para[2])
 * </pre>
 * Within the data of a part, parentheses must balance unless escaped, and 
 * <code>^(</code>, <code>^)</code> and <code>^^</code> stand for 
 * <code>(</code>, <code>)</code> and <code>^</code>.
 */
public final class XPointer
{
    private XPointer()
    {
    }

    /**
     * Returns the pointer parts of <code>pointer</code> which can be
     * evaluated, in the order they are to be tried. The <code>xmlns()</code>
     * parts are not returned: they bind prefixes for the
     * <code>xpointer()</code> parts which follow them.
     *
     * @exception XPointerException if <code>pointer</code> is not a valid
     * XPointer or contains no supported pointer part
     */
    public static SimpleXPointer[] parse(String pointer)
        throws XPointerException
    {
        // Like XIncludeScheme.elementXPointer, which writes the pointers, IDs
        // are accepted when they are XML names, even with a colon.
        if (XMLText.isName(pointer)) {
            // Shorthand pointer.
            return new SimpleXPointer[] { new ElementXPointer(pointer, null) };
        }

        // Parts are kept in pointer order, which is the order they are tried.
        ArrayList<SimpleXPointer> list = new ArrayList<SimpleXPointer>();
        // Starts with no prefix bound except xml.
        Bindings bindings = new Bindings(null);

        int length = pointer.length();
        // Leading whitespace is skipped. A pointer of only whitespace is reported as empty.
        int pos = skipSpace(pointer, 0);
        if (pos == length) {
            throw new XPointerException("empty XPointer");
        }

        while (pos < length) {
            int open = pointer.indexOf('(', pos);
            if (open < 0) {
                throw new XPointerException("invalid XPointer '" + pointer + 
                                            "'");
            }
            // Text between the part start and '(' must be a QName, so "element (/1)" is rejected
            // for its space.
            String scheme = pointer.substring(pos, open);
            if (!isQName(scheme)) {
                throw new XPointerException("invalid scheme name '" + scheme +
                                            "' in XPointer '" + pointer + "'");
            }

            // Unescape the scheme data up to the matching parenthesis.
            StringBuilder data = new StringBuilder();
            int nesting = 0;
            int i = open + 1;
            for (; i < length; ++i) {
                char c = pointer.charAt(i);
                if (c == '^') {
                    // A '^' at the very end has no next character and is rejected.
                    // "xpointer(id('a^)'))" gives the data "id('a)')".
                    char next = (i + 1 < length) ? pointer.charAt(i + 1) : 0;
                    if (next != '(' && next != ')' && next != '^') {
                        throw new XPointerException("invalid escape in " + 
                                                    "XPointer '" + pointer + 
                                                    "'");
                    }
                    data.append(next);
                    ++i;
                } else if (c == '(') {
                    ++nesting;
                    data.append(c);
                } else if (c == ')') {
                    if (nesting == 0) {
                        // Only an unescaped ')' at nesting 0 ends the part.
                        break;
                    }
                    --nesting;
                    data.append(c);
                } else {
                    data.append(c);
                }
            }
            // Reaching the end means the closing parenthesis of this part was never found.
            if (i == length) {
                throw new XPointerException("missing ')' in XPointer '" + 
                                            pointer + "'");
            }

            if ("xmlns".equals(scheme)) {
                // Binds prefixes for the xpointer() parts that follow only, because the bindings
                // are replaced, not changed.
                bindings = parseXmlns(data.toString(), bindings);
            } else if ("element".equals(scheme)) {
                list.add(parseElement(data.toString()));
            } else if ("xpointer".equals(scheme)) {
                list.add(new XPointerXPointer(data.toString(), bindings));
            }
            // Otherwise, an unsupported scheme: skipped.

            pos = skipSpace(pointer, i + 1);
        }

        // Reached, for example, when the pointer has only xmlns() parts or only unknown schemes.
        if (list.size() == 0) {
            throw new XPointerException("no supported pointer part in " + 
                                        "XPointer '" + pointer + "'");
        }
        return list.toArray(new SimpleXPointer[list.size()]);
    }

    private static int skipSpace(String s, int pos)
    {
        while (pos < s.length() && " \t\r\n".indexOf(s.charAt(pos)) >= 0) {
            ++pos;
        }
        return pos;
    }

    private static boolean isQName(String s)
    {
        int colon = s.indexOf(':');
        if (colon < 0) {
            return XMLText.isNCName(s);
        } else {
            // Split at the first colon: "a:b:c" fails because "b:c" is not an NCName.
            return XMLText.isNCName(s.substring(0, colon)) && 
                XMLText.isNCName(s.substring(colon + 1));
        }
    }

    // xmlns(prefix=uri)
    private static Bindings parseXmlns(String data, Bindings bindings)
        throws XPointerException
    {
        int equals = data.indexOf('=');
        String prefix = (equals < 0) ? "" : data.substring(0, equals).trim();
        if (!XMLText.isNCName(prefix)) {
            throw new XPointerException("invalid scheme data 'xmlns(" + 
                                        data + ")'");
        }
        // Spaces around the prefix and the URI are trimmed, so "xmlns( d = uri )" is accepted.
        String uri = data.substring(equals + 1).trim();

        // A new object: the xpointer() parts already parsed keep the bindings
        // which were in scope for them.
        Bindings newBindings = new Bindings(bindings);
        // A later xmlns() for the same prefix overrides it for the parts after it only.
        newBindings.map.put(prefix, Namespace.get(uri));
        return newBindings;
    }

    // element(ID), element(ID/1/2) or element(/1/2)
    private static ElementXPointer parseElement(String data)
        throws XPointerException
    {
        // Limit -1 keeps trailing empty strings. "intro/" then has an empty step and is rejected
        // rather than ignored. "/1/3" splits into "", "1", "3".
        String[] steps = data.split("/", -1);
        String id = steps[0];
        if (id.length() == 0) {
            id = null;
        } else if (!XMLText.isName(id)) {
            throw new XPointerException("invalid ID in 'element(" + data + 
                                        ")'");
        }
        if (id == null && steps.length == 1) {
            throw new XPointerException("empty 'element()' pointer");
        }

        int[] childSequence = new int[steps.length - 1];
        for (int i = 1; i < steps.length; ++i) {
            String step = steps[i];
            int index = 0;
            // A step must be a decimal without a leading zero and at most 9 digits long. 999999999
            // fits in an int, so the sum cannot overflow.
            if (step.length() > 0 && step.length() < 10 && 
                step.charAt(0) != '0') {
                for (int j = 0; j < step.length(); ++j) {
                    char c = step.charAt(j);
                    if (c < '0' || c > '9') {
                        // A non-digit resets the index to 0, which is rejected below.
                        index = 0;
                        break;
                    }
                    index = 10*index + (c - '0');
                }
            }
            if (index <= 0) {
                throw new XPointerException("invalid child sequence in " + 
                                            "'element(" + data + ")'");
            }
            childSequence[i - 1] = index;
        }

        return new ElementXPointer(id, childSequence);
    }

    // -----------------------------------------------------------------------

    /**
     * The prefixes bound by the xmlns() parts seen so far. Prefix xml is
     * always bound.
     */
    private static final class Bindings implements PrefixToNamespace
    {
        /**
         * Each Bindings has its own map, copied from the inherited one.
         */
        public final HashMap<String,Namespace> map;

        public Bindings(Bindings inherited)
        {
            map = (inherited == null) ? new HashMap<String,Namespace>()
                                      : new HashMap<String,Namespace>(inherited.map);
        }

        public Namespace prefixToNamespace(String prefix)
        {
            // An explicit binding of xml is checked first and wins over Namespace.XML. Other
            // unbound prefixes give null.
            Namespace ns = map.get(prefix);
            if (ns == null && "xml".equals(prefix)) {
                ns = Namespace.XML;
            }
            return ns;
        }
    }
}
