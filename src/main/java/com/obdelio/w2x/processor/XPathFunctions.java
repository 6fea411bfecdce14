package com.obdelio.w2x.processor;

import com.obdelio.util.LinearHashtable;
import com.obdelio.util.XMLText;
import com.obdelio.w2x.docx.toxhtml.CSSProperties;
import com.obdelio.w2x.docx.toxhtml.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.NodeIterator;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Functions giving the classes and the CSS styles of the elements of an XHTML document. They are
 * used by the steps and may be called from XPath expressions as extension functions
 * (<code>java:com.obdelio.w2x.processor.XPathFunctions</code>, e.g.
 * <code>get-class(., 'role-box')</code>).
 * <p>
 * The styles are those parsed by command <code>parse-styles</code>.
 */
public final class XPathFunctions
{
    private XPathFunctions()
    {
    }

    // ---

    /**
     * Returns the first class of the specified element which matches <code>spec</code>; null if
     * none matches. <code>spec</code> is either a class name or a regular expression written
     * <code>/regex/</code> or <code>^regex$</code>; a regular expression matches a class
     * when it is found anywhere in it.
     */
    public static String getClass(Element element, String spec)
    {
        List<String> classes = getClasses(element);
        if (classes == null)
            return null;

        // A null matcher means spec is a plain class name, compared with equals. The same matcher
        // is reset for each class.
        Matcher matcher = Util.toMatcher(spec);
        for (String className : classes) {
            if (matcher == null) {
                if (className.equals(spec))
                    return className;
            } else {
                matcher.reset(className);
                // find, not matches: a pattern without anchors matches part of a class name, so
                // "/box/" matches "role-box".
                if (matcher.find())
                    return className;
            }
        }

        return null;
    }

    /**
     * Same as {@link #getClass(Element, String)} for the first node of a node-set, as passed by
     * an XPath expression; null if this node is not an element.
     */
    public static String getClass(NodeIterator nodes, String spec)
        throws EvalException
    {
        Element element = firstElement(nodes);
        return (element == null) ? null : getClass(element, spec);
    }

    private static Element firstElement(NodeIterator nodes)
        throws EvalException
    {
        // Only the first node of the node-set counts. A null node is not an Element, so null is
        // returned for it too.
        XNode node = nodes.next();
        return (node instanceof Element) ? (Element) node : null;
    }

    // The class property once the styles have been parsed, otherwise the class attribute.
    private static List<String> getClasses(Element element)
    {
        // Once styles are parsed, the class property wins over the attribute. Arrays.asList gives
        // a fixed-size list; callers only read it.
        List<String> classes = ParseStylesCmd.getClassProperty(element);
        if (classes == null) {
            String classList = element.getAttribute(Constants.CLASS_ATTR);
            if (classList != null)
                classes = Arrays.asList(XMLText.splitList(classList));
        }
        return classes;
    }

    /**
     * Returns the value of CSS property <code>property</code> for the specified element; null
     * if this property is not specified. The value is looked up in the style of the element, then
     * in the rules of its classes (the last class first), then in the rule of its element name.
     * An inherited property not found this way is looked up on the ancestors of the element.
     */
    public static String lookupStyle(Element element, String property)
    {
        String value = doLookupStyle(element, property);

        // Only inherited properties walk up: a color set on body is found for a nested span, a
        // margin is not.
        if (value == null && CSSProperties.isInherited(property)) {
            do {
                element = element.getParentElement();
                if (element == null)
                    break;
                value = doLookupStyle(element, property);
            } while (value == null);
        }

        return value;
    }

    /**
     * Same as {@link #lookupStyle(Element, String)} for the first node of a node-set, as passed
     * by an XPath expression; null if this node is not an element.
     */
    public static String lookupStyle(NodeIterator nodes, String property)
        throws EvalException
    {
        Element element = firstElement(nodes);
        return (element == null) ? null : lookupStyle(element, property);
    }

    private static String doLookupStyle(Element element, String property)
    {
        // The element's own style is looked up before any rule.
        LinearHashtable<String,String> style = ParseStylesCmd.getStyleProperty(element);
        if (style != null) {
            String value = style.get(property);
            if (value != null)
                return value;
        }

        CSSRules rules = ParseStylesCmd.getRulesProperty(element);
        // Without parsed rules, classes and element name are not consulted at all.
        if (rules == null)
            return null;

        List<String> classes = getClasses(element);
        if (classes != null) {
            // With class="a b" and rules .a and .b both setting color, the value of .b is
            // returned.
            for (int i = classes.size() - 1; i >= 0; --i) {
                String value = getProperty(rules, "." + classes.get(i), property);
                if (value != null)
                    return value;
            }
        }

        // The selector is the bare local name, so only a rule whose selector is exactly "p", say,
        // applies to a p element.
        return getProperty(rules, element.getLocalName(), property);
    }

    /**
     * Returns the value of CSS property <code>property</code> in the rule of the document having
     * the specified selector; null if there is no such rule or property.
     */
    public static String getRule(Document document, String selector, String property)
    {
        CSSRules rules = ParseStylesCmd.getRulesProperty(document);
        return (rules == null) ? null : getProperty(rules, selector, property);
    }

    /**
     * Same as {@link #getRule(Document, String, String)} for the document of the first node of a
     * node-set, as passed by an XPath expression.
     */
    public static String getRule(NodeIterator nodes, String selector, String property)
        throws EvalException
    {
        XNode node = nodes.next();
        XNode document = (node == null) ? null : node.document();
        // The node returned by document() is cast to Document.
        return (document == null) ? null : getRule((Document) document, selector, property);
    }

    private static String getProperty(CSSRules rules, String selector, String property)
    {
        // Selectors are matched as exact strings: ".box" does not find "div.box".
        CSSRule rule = rules.get(selector);
        return (rule == null) ? null : rule.getProperty(property);
    }
}
