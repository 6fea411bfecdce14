package com.obdelio.xml.xed;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.save.DocumentIndenter;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.StringExpr;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public final class Templates
{
    private Templates()
    {
    }

    /**
     * One code character and what it stands for: either a parsed expression with its source text
     * or, when expr is null, an escaped brace. Equality and hashing use only the code, so a
     * reusable probe entry with its code changed can find the real entry in a map whose keys and
     * values are the same entries.
     */
    private static final class ExprEntry
    {
        public char code;
        public StringExpr expr;
        public String stringForm;

        public ExprEntry(char code, StringExpr expr, String stringForm) {
            this.code = code;
            this.expr = expr;
            this.stringForm = stringForm;
        }

        public int hashCode() {
            return code;
        }

        public boolean equals(Object object) {
            return object != null && (object instanceof ExprEntry) &&
                code == ((ExprEntry) object).code;
        }
    }

    /**
     * The two brace entries take the first codes, and expression codes start just after them.
     */
    private static final ExprEntry OPEN_BRACE =
        new ExprEntry('\uE000', null, "{{");

    private static final ExprEntry CLOSE_BRACE =
        new ExprEntry('\uE001', null, "}}");

    /**
     * Property under which prepare stores the code-to-entry map on a prepared tree; getMap reads
     * it back.
     */
    private static final Name EXPR_MAP_PROPERTY = 
        Name.get(com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "Templates.exprMap");

    public static Tree prepare(Tree srcTree, PrefixToNamespace prefToNS)
        throws ParseException
    {
        Map strToEntry = new HashMap();
        Map codeToEntry = new HashMap();
        // nextCode is a one-element array so every recursive call shares and advances the same
        // counter; strToEntry lets identical expression text reuse one code.
        int[] nextCode = new int[] { '\uE002' };

        Tree tree = copyTree(srcTree);

        prepare(tree, prefToNS, strToEntry, nextCode, codeToEntry);

        // A tree with no expressions and no escaped braces gets no map, and the caller gets the
        // source tree back instead of the copy.
        if (codeToEntry.size() > 0) {
            // Associate the map with the tree that it's supposed to format.
            tree.putProperty(EXPR_MAP_PROPERTY, codeToEntry);
            return tree;
        } else {
            return srcTree;
        }
    }

    private static Tree copyTree(Tree tree)
    {
        Tree copy = (Tree) tree.copy();

        // Just in case...
        copy.removeProperty(EXPR_MAP_PROPERTY);

        return copy;
    }

    private static void prepare(Tree tree, PrefixToNamespace prefToNS, 
                                Map strToEntry, int[] nextCode, Map codeToEntry)
        throws ParseException
    {
        // Only an element has attributes to rewrite; the descendants of both elements and
        // documents are walked below.
        if (tree.getType() == Node.Type.ELEMENT) {
            Element element = (Element) tree;
            for (Attribute attr : element.getAllAttributes()) {
                String value = attr.value;
                String newValue = prepare(value, prefToNS, 
                                          strToEntry, nextCode, codeToEntry);
                // prepare(String) returns the same instance when nothing changed, so an identity
                // comparison is enough to skip needless writes.
                if (newValue != value) {
                    element.putAttribute(attr.name, newValue);
                }
            }
        }

        Node child = tree.getFirstChild();
        while (child != null) {
            // Text, comment and processing-instruction content is rewritten and child elements are
            // recursed into; other child kinds are left alone.
            switch (child.getType()) {
            case TEXT:
            case COMMENT:
            case PROCESSING_INSTRUCTION: {
                TextNode text = (TextNode) child;
                String value = text.getText();
                String newValue = prepare(value, prefToNS,
                                          strToEntry, nextCode, codeToEntry);
                if (newValue != value) {
                    text.setText(newValue);
                }
                break;
            }

            case ELEMENT:
                prepare((Element) child, prefToNS,
                        strToEntry, nextCode, codeToEntry);
                break;

            default:
                break;
            }

            child = child.getNextSibling();
        }
    }

    private static String prepare(String str, PrefixToNamespace prefToNS, 
                                  Map strToEntry, int[] nextCode, Map codeToEntry)
        throws ParseException
    {
        int index;
        // Without a '{' followed somewhere by a '}' there is nothing to do, and the string is
        // returned as is, including any "{{" it holds.
        if ((index = str.indexOf('{')) < 0 || 
            str.indexOf('}', index+1) < 0) {
            return str; // Optimization.
        }

        int braceStart = -1;

        StringBuilder sb = new StringBuilder();
        // braceCount tracks nesting inside an expression, so "{a{b}c}" yields the single
        // expression "a{b}c"; braceStart is -1 outside any expression.
        int braceCount = 0;

        int end = str.length();
        for (index = 0; index < end; index++) {
            char c = str.charAt(index);

            if (c == '{') {
                if (braceStart >= 0) {
                    ++braceCount;
                } else if (index+1 < end) {
                    char next = str.charAt(index+1);
                    if (next == '{') {
                        codeToEntry.put(OPEN_BRACE, OPEN_BRACE);
                        sb.append(OPEN_BRACE.code);
                        ++index; // skip next '{'.
                    } else {
                        braceStart = index;
                        ++braceCount;
                    }
                } else {
                    // A lone '{' at the very end is kept as text.
                    sb.append(c);
                }
            } else if (c == '}') {
                if (braceStart >= 0) {
                    if (--braceCount == 0) {
                        ExprEntry entry = addEntry(
                            str.substring(braceStart+1, index), prefToNS,
                            strToEntry, nextCode, codeToEntry);

                        sb.append(entry.code);

                        braceStart = -1;
                    }
                } else if (index+1 < end && str.charAt(index+1) == '}') {
                    codeToEntry.put(CLOSE_BRACE, CLOSE_BRACE);
                    sb.append(CLOSE_BRACE.code);
                    ++index; // skip next '}'.
                } else {
                    sb.append(c);
                }
            } else  {
                // Characters inside an expression are dropped here; they reach the entry through
                // the substring taken at the closing brace.
                if (braceStart < 0) {
                    sb.append(c);
                }
            }
        }

        // An expression still open at the end of the string, as in "a{b", is a parse error.
        if (braceStart != -1) {
            throw new ParseException("missing '}'");
        }

        return sb.toString();
    }

    private static ExprEntry addEntry(
        String exprStr, PrefixToNamespace prefToNS,
        Map strToEntry, int[] nextCode, Map codeToEntry)
        throws ParseException
    {
        // Expression text is parsed only the first time it is seen; a ParseException leaves no
        // entry behind and does not advance nextCode.
        ExprEntry entry = (ExprEntry) strToEntry.get(exprStr);
        if (entry == null) {
            ExprParser parser = createExprParser(exprStr, prefToNS);
            StringExpr expr = parser.parseStringExpr();

            entry = new ExprEntry((char) nextCode[0]++, expr, exprStr);

            codeToEntry.put(entry, entry);
            strToEntry.put(exprStr, entry);
        }

        return entry;
    }

    private static ExprParser createExprParser(String str, PrefixToNamespace prefToNS)
    {
        ExprParser parser = new ExprParser(str, 0, str.length(), prefToNS);
        parser.setUnescapeLiterals(false);
        parser.setAllowDefaultNS(true);
        return parser;
    }

    public static String format(Tree tree, boolean indent, PrefixEntry[] context)
    {
        // A tree that was never prepared has no map and is written as is.
        Map codeToEntry = getMap(tree);
        if (codeToEntry != null) {
            // Work with a copy.
            tree = copyTree(tree);

            // Replace all exprEntry #(codeToEntry map.key) by their string
            // form, without evaluating any expression (no context).

            ExprEntry entry = new ExprEntry('\0', null, null);

            try {
                // With a null evalCtx, expand only restores braced text, so no expression is
                // evaluated and EvalException cannot arise.
                expand(tree, codeToEntry, entry, null, null);
            } catch (EvalException e) {
                // Never happens.
            }
        }

        // When indent is true a DocumentIndenter writes the output, otherwise a plain
        // DocumentWriter; context, if not null, is passed as prefix preferences.
        StringWriter w = new StringWriter();
        DocumentWriter docWriter;
        if (indent) {
            DocumentIndenter ind = new DocumentIndenter(w);
            ind.setAddOpenLines(true);
            docWriter = ind;
        } else {
            docWriter = new DocumentWriter(w);
        }
        if (context != null) {
            docWriter.setPrefixPreferences(context);
        }

        try {
            if (tree.getType() == Node.Type.ELEMENT) {
                docWriter.write((Element) tree);
            } else {
                docWriter.write((Document) tree);
            }
            docWriter.flush();

            return w.toString();
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }
    }

    private static Map getMap(Tree tree)
    {
        return (Map) tree.getProperty(EXPR_MAP_PROPERTY);
    }

    public static Tree expand(Tree srcTree,
                              XNode contextNode, ExprContext evalCtx)
        throws EvalException
    {
        // Work with a copy.
        Tree tree = copyTree(srcTree);

        // The map is read from the source because copyTree removes the property from the copy.
        Map codeToEntry = getMap(srcTree);
        if (codeToEntry != null) {
            // Replace all exprEntry #(codeToEntry map.key) always evaluating its
            // exprEntry.expr (if not null), using contextNode and evalCtx.

            ExprEntry entry = new ExprEntry('\0', null, null);

            // entry is a probe reused for every lookup during this walk.
            expand(tree, codeToEntry, entry, contextNode, evalCtx);
        }

        return tree;
    }

    private static void expand(Tree tree, Map codeToEntry, ExprEntry keyEntry, 
                               XNode contextNode, ExprContext evalCtx)
        throws EvalException
    {
        // Walks the same node kinds as the tree form of prepare, so every place a code could have
        // been written is visited.
        if (tree.getType() == Node.Type.ELEMENT) {
            Element element = (Element) tree;
            for (Attribute attr : element.getAllAttributes()) {
                String value = attr.value;
                String newValue = expand(value, codeToEntry, keyEntry, contextNode, evalCtx);
                if (newValue != value) {
                    element.putAttribute(attr.name, newValue);
                }
            }
        }

        Node child = tree.getFirstChild();
        while (child != null) {
            switch (child.getType()) {
            case TEXT:
            case COMMENT:
            case PROCESSING_INSTRUCTION: {
                TextNode text = (TextNode) child;
                String value = text.getText();
                String newValue = expand(value, codeToEntry, keyEntry, contextNode, evalCtx);
                if (newValue != value) {
                    text.setText(newValue);
                }
                break;
            }

            case ELEMENT:
                expand((Element) child, codeToEntry, keyEntry, contextNode, evalCtx);
                break;

            default:
                break;
            }

            child = child.getNextSibling();
        }
    }

    private static String expand(String str, Map codeToEntry, ExprEntry keyEntry,
                                 XNode contextNode, ExprContext evalCtx)
        throws EvalException
    {
        boolean expand = false;

        int end = str.length();
        for (int index = 0; index < end; index++) {
            char c = str.charAt(index);
            // The first pass only checks for any code character, so strings without one come back
            // as the same instance.
            if (c >= '\uE000') {
                expand = true;
                break;
            }
        }

        if (!expand) {
            return str;
        }

        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < end; index++) {
            char c = str.charAt(index);

            if (c >= '\uE000') {
                // Check if c is either OPEN_BRACE.code, CLOSE_BRACE.code, or 
                // exprEntry (exprEntry.expr != null).
                keyEntry.code = c;
                ExprEntry entry = (ExprEntry) codeToEntry.get(keyEntry);
                if (entry == null) {
                    // Oops.
                    sb.append(c);
                } else if (entry.expr == null) {
                    // Either OPEN_BRACE.code or CLOSE_BRACE.code.
                    if (evalCtx == null) {
                        sb.append(entry.stringForm);
                    } else {
                        // Identity comparison works because prepare stores the static OPEN_BRACE
                        // instance as both key and value.
                        char brace = (entry == OPEN_BRACE)? '{' : '}';
                        sb.append(brace);
                    }
                } else if (evalCtx == null) {
                    c = '{';
                    sb.append(c);
                    sb.append(entry.stringForm);
                    c = '}';
                    sb.append(c);
                } else {
                    // At this point it doesn't matter that the contextNode and 
                    // evalCtx are those that were used for preparing the 
                    // template or not.
                    String value = entry.expr.eval(contextNode, evalCtx);
                    sb.append(value);
                }
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Expands given template string.
     * 
     * <P/>This method just calls following methods:
     * 
     * <BLOCKQUOTE><PRE>
     * Map strToEntry = new HashMap();
     * Map codeToEntry = new HashMap();
     * int[] nextCode = new int[] { '\uE002' };
     * 
     * template = Templates.prepare(template, prefToNS,
     *     strToEntry, nextCode, codeToEntry);
     * template = Templates.expand(template, codeToEntry, 
     *     new ExprEntry('\0', null, null), contextNode, evalCtx);
     * </PRE></BLOCKQUOTE>
     * 
     * so it may be less efficient than repeatedly calling prepare/expand if
     * given template is subject to be repeatedly formatted.
     *
     * @param template template to expand.
     * @param prefToNS prefix table used to parse the expressions contained
     *     in <CODE>template</CODE>.
     * @param contextNode the node from where to start evaluating the
     *     expressions contained in the <CODE>template</CODE>. Passed directly 
     *     to the <CODE>exprEntry.expr.eval</CODE> method.
     * @param evalCtx the expression evaluation context. Passed directly 
     *     to the <CODE>exprEntry.expr.eval</CODE> method.
     *
     * @exception ParseException if an expression could not be parsed.
     * @exception EvalException if an expression could not be evaluated.
     */
    public static String expand(String template, PrefixToNamespace prefToNS,
                                XNode contextNode, ExprContext evalCtx)
        throws ParseException, EvalException
    {
        Map strToEntry = new HashMap();
        Map codeToEntry = new HashMap();
        int[] nextCode = new int[] { '\uE002' };

        // Each call parses afresh, and a string without braced expressions passes through both
        // steps unchanged.
        template = prepare(template, prefToNS,
                           strToEntry, nextCode, codeToEntry);
        template = expand(template, codeToEntry, 
                          new ExprEntry('\0', null, null), contextNode, evalCtx);

        return template;
    }
}
