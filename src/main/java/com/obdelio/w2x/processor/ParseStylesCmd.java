/*
 * XED command "parse-styles" that turns CSS in an XHTML-like document into document and element
 * properties. It first gives the document an empty rule set. It then gathers the text of style
 * elements and of stylesheet links in the root's first child element, removing those elements, and
 * parses that CSS into one rule per selector. Finally it walks the whole tree, replacing each
 * element's class and style attributes with a class-name list and a property table. A syntax error
 * in the gathered CSS throws with an excerpt, while a bad style attribute is only reported through
 * the console and dropped.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.util.LinearHashtable;
import com.obdelio.util.LoadText;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.w2x.docx.toxhtml.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xed.Command;
import com.obdelio.xml.xed.Script;
import com.obdelio.xml.xpath.ExprContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ParseStylesCmd extends Command
{
    /**
     * Properties are stored under names in this namespace, so the parsed data sit beside the
     * document without becoming attributes.
     */
    private static final Namespace STYLE_NAMESPACE =
        Namespace.get("urn:x-mlmind:namespace:style");

    private static final Name RULES_PROP =
        Name.get(STYLE_NAMESPACE, "rules");

    private static final Name STYLE_PROP =
        Name.get(STYLE_NAMESPACE, "style");

    private static final Name CLASS_PROP =
        Name.get(STYLE_NAMESPACE, "class");

    private static final Pattern CHARSET_REGEX =
        Pattern.compile("@charset[^;]*;", Pattern.DOTALL);

    private static final Pattern COMMENT_REGEX =
        Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);

    /**
     * Splits a selector group on commas and the white space around them, so "h1 , p.x" gives "h1"
     * and "p.x".
     */
    private static final Pattern MULTI_SELECTOR_REGEX =
        Pattern.compile("\\s*,\\s*", Pattern.DOTALL);

    public ParseStylesCmd()
    {
    }

    // ---

    @Override
    public void executeCommand(Object[] out, XNode context,
        ExprContext ectx, Script script, Console console)
        throws Exception
    {
        // The command takes no arguments, hence the empty argument list.
        parseArguments(out, StringUtil.EMPTY_LIST, "parse-styles",
            context, ectx, script);

        Document doc = (Document) context.document();
        execute(doc, console);
    }

    // ---

    public void execute(Document doc, Console console)
        throws Exception
    {
        // The rule set is attached before any CSS is read, so the document has one, possibly
        // empty, even when no CSS is found.
        CSSRules rules = newRulesProperty(doc);

        Element root = doc.getRootElement();

        String css = getCSS(root);
        if (css != null)
            parseRules(css, rules);

        process(root, console);
    }

    // Collects the CSS of the style and stylesheet link elements found in
    // the first child of the root, removing these elements.

    private static String getCSS(Element root)
        throws Exception
    {
        StringBuilder css = new StringBuilder();

        // The first child element of the root is treated as the head; when it is absent, no CSS is
        // collected.
        Element head = 
        root.getChildElement(0);

        if (head != null) {
            for (Node nd = head.getFirstChild(); nd != null; ) {
                // Careful when removing children while iterating.
                Node nextChild = nd.getNextSibling();

                if (nd.getType() == Node.Type.ELEMENT) {
                    Element e = (Element) nd;
                    Name name = e.getName();
                    String temp = null;

                    if (name == Constants.STYLE_ELEM) {
                        temp = e.getText();
                        head.removeChild(e);
                    }
                    else if (name == Constants.LINK_ELEM &&
                             "stylesheet".equals(e.getAttribute(Constants.REL_ATTR)) &&
                             "text/css".equals(e.getAttribute(Constants.TYPE_ATTR))) {
                        URL url = null;
                        String href = e.getAttribute(Constants.HREF_ATTR);

                        if (href != null) {
                            try {
                                url = URLUtil.createURL(e.getBaseURL(), href);
                            } catch (MalformedURLException ee) {
                            }
                        }

                        // The link element is removed before the URL is checked, so it is gone
                        // even when the error below is thrown.
                        head.removeChild(e);

                        // A missing href and one that URLUtil cannot turn into a URL both end
                        // here; a missing href is shown as an empty string in the message.
                        if (url == null) {
                            if (href == null)
                                href = "";
                            throw new RuntimeException(Msg.msg("missingOrInvalidAttr",
                                    href, "href"));
                        }

                        try {
                            temp = loadCSS(url);
                        } catch (IOException ee) {
                            throw ee;
                        }
                    }

                    if (temp != null) {
                        // A newline separates the CSS of consecutive elements, keeping their order
                        // in the head.
                        if (css.length() > 0) // arbitrary separator
                            css.append('\n');
                        css.append(temp);
                    }
                }

                nd = nextChild;
            }
        }

        // ---

        String result;

        // Returning null when nothing was collected lets execute skip parsing.
        if (css.length() > 0)
            result = css.toString();
        else
            result = null;

        return result;
    }

    // ---

    static String loadCSS(URL url)
        throws IOException
    {
        String css;

        try {
            // The stylesheet is decoded with UTF-8 as the given encoding and the CSS charset
            // detector, then cleaned so that parseRules only sees selector blocks.
            css = LoadText.loadText(
                url, "UTF-8", null, LoadText.CSS_CHARSET_DETECTOR);

        } catch (IOException e) {
            throw new IOException(Msg.msg("cannotLoad",
                URLUtil.toLabel(url), ThrowableUtil.reason(e)));
        }

        // ---

        Matcher m = CHARSET_REGEX.matcher(css);
        // The parser knows only "selector { ... }" blocks, so an @charset rule left in the text
        // would be taken as part of the next selector.
        css = m.replaceAll("");

        // ---

        m = COMMENT_REGEX.matcher(css);
        css = m.replaceAll("");

        // ---

        if (css.indexOf("\r\n") >= 0)
            css = StringUtil.replaceAll(css, "\r\n", "\n");
        // Cannot be bothered with "\r" EOL's.

        return css.trim();
    }

    // ---

    private void parseRules(String css, CSSRules rules) 
    throws RuntimeException
    {
        int len = css.length();
        int pos = 0;
        boolean error = false;

        // ---

        int[] startPos = new int[1];

        while (pos < len) {
            // Parse a selector.

            int openCurly = css.indexOf('{', pos);
            // No further '{' makes indexOf return -1 and ends the loop; text after the last block
            // that has no '{' raises no error.
            if (openCurly < pos)
                break;

            String selector = css.substring(pos, openCurly).trim();
            if (selector.length() == 0) {
                error = true;
                break;
            }

            // Parse style properties within { ... }.

            startPos[0] = openCurly + 1;
            // startPos is both input and output: it enters just after '{', and on return
            // startPos[0] - 1 is expected to be the closing '}', which the check below verifies.
            String[] style = 
                com.obdelio.w2x.docx.toxhtml.Util.splitStyleProps(css, startPos);

            int i = startPos[0] - 1;
            if (i < 0 || i >= len || css.charAt(i) != '}') {
                error = true;
                break;
            }

            // ---

            boolean havePropertyRule = false;

            // Each comma-separated selector gets its own rule with the same properties, so "h1, h2
            // { color: red }" adds two rules.
            for (String s : MULTI_SELECTOR_REGEX.split(selector, 0)) {
                if (s.length() > 0) {
                    CSSRule rule = new CSSRule(s);

                    if (!CSSRule.addProperties(style, rule.properties)) {
                        error = true;
                        break;
                    }

                    rules.put(rule);
                    havePropertyRule = true;
                }
            }

            // A selector made only of commas adds no rule and counts as an error too.
            if (error || !havePropertyRule) {
                error = true;
                break;
            }

            // The next selector starts right after the closing '}'.
            pos = startPos[0];
        }

        if (error) {
            // Report an excerpt around the error position.

            int start = pos > 30 ? pos - 30 : 0;
            int end = Math.min(start + 60, len);

            String excerpt = css.substring(start, end);
            excerpt = XMLText.collapseWhiteSpace(excerpt);

            throw new RuntimeException(Msg.msg("cssParseError", excerpt));
        }
    }

    // ---

    private static void process(Element e, Console console)
    {
        // Convert class to a CSS class.
        String classList = e.removeAttribute(Constants.CLASS_ATTR);
        if (classList != null) {
            String[] classes = XMLText.splitList(classList);
            if (classes.length > 0) {
                List<String> clazz = newClassProperty(e);
                Collections.addAll(clazz, classes);
            }
        }

        // Convert style to inline CSS properties.
        String style = e.removeAttribute(Constants.STYLE_ATTR);
        if (style != null) {
            String[] styleProperties = 
                com.obdelio.w2x.docx.toxhtml.Util.splitStyleProps(style);
            if (styleProperties.length > 0) {
                LinearHashtable<String,String> properties = 
                        newStyleProperty(e);
                // On any invalid declaration the element's whole style property is dropped and an
                // error is shown. Unlike parseRules, processing then goes on.
                if (!CSSRule.addProperties(styleProperties, properties)) { // Discard
                    removeStyleProperty(e);

                    console.showMessage(Msg.msg("cssParseError", style),
                        Console.MessageType.ERROR);
                }
            }
        }

        // ---

        for (Node nd = e.getFirstChild(); nd != null; nd = nd.getNextSibling()) {
            if (nd.getType() == Node.Type.ELEMENT)
                process((Element) nd, console);
        }
    }

    // ---

    public static CSSRules newRulesProperty(XNode node)
    { 
        Document doc = (Document) node.document();
        if (doc == null)
            return null;

        CSSRules rules = new CSSRules();
        doc.putProperty(RULES_PROP, rules);
        return rules;
    }

    public static CSSRules getRulesProperty(XNode node)
    { 
        Document doc = (Document) node.document();
        if (doc == null)
            return null;

        return (CSSRules) doc.getProperty(RULES_PROP);
    }

    public static CSSRules removeRulesProperty(XNode node)
    {
        Document doc = (Document) node.document();
        if (doc == null)
            return null;

        return (CSSRules) doc.removeProperty(RULES_PROP);
    }

    // ---

    @SuppressWarnings("unchecked")
    public static LinearHashtable<String,String> newStyleProperty(Element e)
    {
        // A new table replaces any style property already on the element.
        LinearHashtable<String,String> properties = 
                new LinearHashtable<String,String>();
        e.putProperty(STYLE_PROP, properties);
        return properties;
    }

    @SuppressWarnings("unchecked")
    public static LinearHashtable<String,String> getStyleProperty(Element e)
    { 
        return (LinearHashtable<String,String>) e.getProperty(STYLE_PROP); 
    }

    @SuppressWarnings("unchecked")
    public static LinearHashtable<String,String> removeStyleProperty(Element e)
    {
        return (LinearHashtable<String,String>) e.removeProperty(STYLE_PROP);
    }

    // ---

    // The class property is the list of the class names found in the
    // class attribute of an element.

    @SuppressWarnings("unchecked")
    public static List<String> newClassProperty(Element e)
    {
        // The list starts empty and replaces any class property already on the element; process
        // fills it in attribute order.
        List<String> properties = new ArrayList<String>();
        e.putProperty(CLASS_PROP, properties);
        return properties;
    }

    @SuppressWarnings("unchecked")
    public static List<String> getClassProperty(Element e)
    { 
        return (List<String>) e.getProperty(CLASS_PROP);
    }

    @SuppressWarnings("unchecked")
    public static List<String> removeClassProperty(Element e)
    {
        return (List<String>) e.removeProperty(CLASS_PROP);
    }
}

// end of file
