/*
 * Turns XPath 1.0 expression text and XSLT pattern text into trees of expression and pattern
 * objects. A scanner, next(), reads one token at a time into the shared fields token, value,
 * tokenStart and pos. It uses the previous token to decide whether '*' and the names and, or, mod
 * and div are operators. Recursive-descent methods, one per precedence level from or down to
 * primary expressions, read those fields and build ConvertibleExpr nodes, converting operands to
 * boolean, number, variant or node-set form as each operator needs. Patterns reuse the scanner,
 * the node-test parser and the predicate parser, but link their steps with parent and ancestor
 * patterns. Each entry point resets pos and token before the first next() call, and QName prefixes
 * are resolved through the PrefixToNamespace given at construction.
 */
package com.obdelio.xml.xpath;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses XPath 1.0 expressions and XSLT 1.0 patterns.
 * <p>
 * Besides the XPath 1.0 core functions, the parser knows the XSLT
 * functions <code>current()</code>, <code>document()</code>,
 * <code>key()</code>, <code>format-number()</code>,
 * <code>generate-id()</code>, <code>function-available()</code>,
 * <code>element-available()</code>, <code>system-property()</code>,
 * <code>unparsed-entity-uri()</code> and a few extensions:
 * <code>pow()</code>, <code>property()</code>, <code>serialize()</code>,
 * <code>replace()</code>, <code>resolve-uri()</code> and
 * <code>relativize-uri()</code>.
 * <p>
 * A function whose namespace URI is <code>java:</code><i>class name</i>
 * calls a Java method (see {@link ExtensionFunctions}). Other functions
 * are looked up in the {@link SimpleFunctionTable}, if any.
 * <p>
 * Comments <code>(: ... :)</code> are allowed wherever white space is.
 */
public final class ExprParser
{
    // Token types.
    private static final int NONE          = -1;
    /**
     * Token codes kept in the token field; NONE is only the value set before the first read, and
     * it is not an operator context, so a leading '*' scans as a name test.
     */
    private static final int EOF           = 0;
    private static final int LPAR          = 1;  // (
    private static final int RPAR          = 2;  // )
    private static final int LBRA          = 3;  // [
    private static final int RBRA          = 4;  // ]
    private static final int DOT           = 5;  // .
    private static final int DOTDOT        = 6;  // ..
    private static final int AT            = 7;  // @
    private static final int COMMA         = 8;  // ,
    private static final int COLONCOLON    = 9;  // ::
    private static final int SLASH         = 10; // /
    private static final int DSLASH        = 11; // //
    private static final int PIPE          = 12; // |
    private static final int PLUS          = 13; // +
    private static final int MINUS         = 14; // -
    private static final int EQ            = 15; // =
    private static final int NEQ           = 16; // !=
    private static final int LT            = 17; // <
    private static final int LTE           = 18; // <=
    private static final int GT            = 19; // >
    private static final int GTE           = 20; // >=
    private static final int MULTIPLY      = 21; // *
    /**
     * AND, OR, MOD and DIV are produced only when those names follow an operand token (see
     * isOperatorContext); elsewhere they scan as ordinary names.
     */
    private static final int AND           = 22;
    private static final int OR            = 23;
    private static final int MOD           = 24;
    private static final int DIV           = 25;
    /**
     * LITERAL, NUMBER, VARIABLE and the four name tokens keep their text in value; the fixed
     * tokens leave value null.
     */
    private static final int LITERAL       = 26;
    private static final int NUMBER        = 27;
    private static final int VARIABLE      = 28; // $QName
    private static final int FUNCTION_NAME = 29; // QName followed by (
    private static final int NODE_TYPE     = 30; // node, text... followed by (
    private static final int AXIS_NAME     = 31; // NCName followed by ::
    private static final int NAME_TEST     = 32; // *, NCName:*, QName

    /**
     * Functions reachable by an unprefixed name. The table is shared by all parsers, filled once
     * in the static block, and afterwards only read by isFunctionAvailable and parseFunctionCall.
     */
    private static final HashMap<String,Function> FUNCTIONS =
        new HashMap<String,Function>();
    static {
        // Each object's makeCallExpr checks the arguments and builds the call expression for that
        // name.
        FUNCTIONS.put("boolean", new BooleanFunction());
        FUNCTIONS.put("ceiling", new CeilingFunction());
        FUNCTIONS.put("concat", new ConcatFunction());
        FUNCTIONS.put("contains", new ContainsFunction());
        FUNCTIONS.put("count", new CountFunction());
        FUNCTIONS.put("current", new CurrentFunction());
        FUNCTIONS.put("document", new DocumentFunction());
        FUNCTIONS.put("element-available", new ElementAvailableFunction());
        FUNCTIONS.put("false", new FalseFunction());
        FUNCTIONS.put("floor", new FloorFunction());
        FUNCTIONS.put("format-number", new FormatNumberFunction());
        FUNCTIONS.put("function-available", new FunctionAvailableFunction());
        FUNCTIONS.put("generate-id", new GenerateIdFunction());
        FUNCTIONS.put("id", new IdFunction());
        FUNCTIONS.put("key", new KeyFunction());
        FUNCTIONS.put("lang", new LangFunction());
        FUNCTIONS.put("last", new LastFunction());
        FUNCTIONS.put("local-name", new LocalNameFunction());
        FUNCTIONS.put("name", new NameFunction());
        FUNCTIONS.put("namespace-uri", new NamespaceUriFunction());
        FUNCTIONS.put("normalize-space", new NormalizeSpaceFunction());
        FUNCTIONS.put("not", new NotFunction());
        FUNCTIONS.put("number", new NumberFunction());
        FUNCTIONS.put("position", new PositionFunction());
        FUNCTIONS.put("pow", new PowFunction());
        FUNCTIONS.put("property", new PropertyFunction());
        FUNCTIONS.put("relativize-uri", new RelativizeURIFunction());
        FUNCTIONS.put("replace", new ReplaceFunction());
        FUNCTIONS.put("resolve-uri", new ResolveURIFunction());
        FUNCTIONS.put("round", new RoundFunction());
        FUNCTIONS.put("serialize", new SerializeFunction());
        FUNCTIONS.put("starts-with", new StartsWithFunction());
        FUNCTIONS.put("string", new StringFunction());
        FUNCTIONS.put("string-length", new StringLengthFunction());
        FUNCTIONS.put("substring", new SubstringFunction());
        FUNCTIONS.put("substring-after", new SubstringAfterFunction());
        FUNCTIONS.put("substring-before", new SubstringBeforeFunction());
        FUNCTIONS.put("sum", new SumFunction());
        FUNCTIONS.put("system-property", new SystemPropertyFunction());
        FUNCTIONS.put("translate", new TranslateFunction());
        FUNCTIONS.put("true", new TrueFunction());
        FUNCTIONS.put("unparsed-entity-uri", new UnparsedEntityUriFunction());
    }

    /**
     * source, start and end delimit the scanned text, with end exclusive; pos and tokenStart index
     * source directly, not the sub-range, and at() converts them for messages.
     */
    private final String source;
    private final int start;
    private final int end;
    /**
     * May be null: resolveName and resolvePrefix check for it, and then only the xml prefix
     * resolves.
     */
    private final PrefixToNamespace prefixToNS;

    /**
     * These three settings are read while parsing, so they must be set before an entry point is
     * called.
     */
    private boolean unescapeLiterals;
    private boolean allowDefaultNS;
    private SimpleFunctionTable simpleFunctionTable;

    // Scanner state.
    private int pos;        // Next character to be scanned.
    /**
     * Overwritten by every next() call, so parse methods copy token, tokenStart or value into
     * locals before calling next() whenever they still need them.
     */
    private int token;      // Current token.
    private int tokenStart; // Where the current token starts.
    private String value;   // Name, literal or number of the current token.

    /**
     * Parses the <code>length</code> characters of <code>source</code>
     * starting at <code>offset</code>.
     *
     * @param prefixToNS resolves the prefixes of the QNames
     */
    public ExprParser(String source, int offset, int length,
                      PrefixToNamespace prefixToNS)
    {
        this.source     = source;
        this.start      = offset;
        // With offset 3 and length 5, characters 3 to 7 are scanned, and at() reports character 3
        // as "at character 1".
        this.end        = offset + length;
        this.prefixToNS = prefixToNS;
    }

    /**
     * If true, the string literals are XML-unescaped: a literal may
     * contain <code>&amp;quot;</code>, <code>&amp;apos;</code>, etc.
     * Default: false.
     */
    public void setUnescapeLiterals(boolean unescapeLiterals)
    {
        this.unescapeLiterals = unescapeLiterals;
    }

    /**
     * If true, unprefixed element names in node tests are in the default
     * namespace (the namespace of prefix ""). Default: false, they are in
     * no namespace, as in XPath 1.0.
     */
    public void setAllowDefaultNS(boolean allowDefaultNS)
    {
        this.allowDefaultNS = allowDefaultNS;
    }

    /**
     * Specifies where to look up the functions which are neither built-in
     * nor Java methods. Default: none.
     */
    public void setSimpleFunctionTable(SimpleFunctionTable table)
    {
        // Consulted in parseFunctionCall only after the built-in table and the java: namespace
        // have not matched.
        this.simpleFunctionTable = table;
    }

    /**
     * Returns the position in the source where scanning stopped: just after
     * the last token read, or on the character which caused an
     * {@link IllegalCharacterException}.
     */
    public int getSourceFirst()
    {
        // After a successful parse this equals end, because EOF is only reached when skipSpace
        // stops there. After an unexpected-token error it is just past the offending token.
        return pos;
    }

    // -----------------------------------------------------------------------
    // Entry points
    // -----------------------------------------------------------------------

    public VariantExpr parseVariantExpr()
        throws ParseException
    {
        // parseAll builds a tree whose result type is still open; makeVariantExpr fixes it as a
        // variant.
        return parseAll().makeVariantExpr();
    }

    public StringExpr parseStringExpr()
        throws ParseException
    {
        // Same parse, but the result is converted to a string expression.
        return parseAll().makeStringExpr();
    }

    public static VariantExpr parseVariantExpr(String s,
                                               PrefixToNamespace prefixToNS)
        throws ParseException
    {
        // The static helpers parse the whole string with default settings: literals are not
        // unescaped, unprefixed element names are in no namespace, and there is no simple function
        // table.
        return new ExprParser(s, 0, s.length(), prefixToNS).parseVariantExpr();
    }

    public static StringExpr parseStringExpr(String s,
                                             PrefixToNamespace prefixToNS)
        throws ParseException
    {
        return new ExprParser(s, 0, s.length(), prefixToNS).parseStringExpr();
    }

    public static BooleanExpr parseBooleanExpr(String s,
                                               PrefixToNamespace prefixToNS)
        throws ParseException
    {
        return new ExprParser(s, 0, s.length(), prefixToNS)
            .parseAll().makeBooleanExpr();
    }

    public static NodeSetExpr parseNodeSetExpr(String s,
                                               PrefixToNamespace prefixToNS)
        throws ParseException
    {
        ExprParser parser = new ExprParser(s, 0, s.length(), prefixToNS);
        // Passing 0 as the position makes a conversion failure report "at character 1", the start
        // of the whole expression.
        return parser.toNodeSet(parser.parseAll(), 0);
    }

    /**
     * Parses an XSLT pattern.
     */
    public static PathPattern parsePattern(String s,
                                           PrefixToNamespace prefixToNS)
        throws ParseException
    {
        // Uses the pattern grammar instead of parseAll, so only the pattern subset of XPath is
        // accepted at top level.
        return new ExprParser(s, 0, s.length(), prefixToNS).parsePattern();
    }

    /**
     * Tells if a function having specified name can be called: a built-in
     * function or a method of a Java class.
     */
    public static boolean isFunctionAvailable(Name name)
    {
        // Unprefixed names are checked only against the built-in table; the simple function table
        // is not consulted here.
        if (name.namespace == Namespace.NONE) {
            return FUNCTIONS.containsKey(name.localPart);
        }

        String uri = name.namespace.uri;
        // For java:ClassName the text after the five-character prefix is loaded as a class; a
        // class that cannot be found or linked makes the function unavailable rather than raising
        // an error.
        if (uri.startsWith("java:")) {
            try {
                Class<?> cls = Class.forName(uri.substring(5));
                // The local part is turned into a Java identifier by ExtensionFunctions.camelCase;
                // the result "new" asks for at least one public constructor.
                String methodName = ExtensionFunctions.camelCase(name.localPart);
                if (methodName.equals("new")) {
                    return (cls.getConstructors().length > 0);
                }
                // Any public method with that name, inherited or not, static or not, with any
                // number of parameters, counts as available.
                for (Method method : cls.getMethods()) {
                    if (method.getName().equals(methodName)) {
                        return true;
                    }
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // Not available.
            }
        }

        // Names in any namespace other than java: are reported unavailable.
        return false;
    }

    // -----------------------------------------------------------------------
    // Expressions
    // -----------------------------------------------------------------------

    private ConvertibleExpr parseAll()
        throws ParseException
    {
        // Resets the scanner so each call parses from offset. With token set to NONE, the first
        // next() sees no operator context.
        pos = start;
        token = NONE;
        next();

        ConvertibleExpr expr = parseExpr();
        // Text left after a complete expression, such as the ')' in "a)", is reported at that
        // token.
        if (token != EOF) {
            throw unexpected();
        }
        return expr;
    }

    private ConvertibleExpr parseExpr()
        throws ParseException
    {
        // Lowest precedence level. Operands are converted to boolean only once an or is seen, so a
        // lone operand keeps its open type for the caller.
        ConvertibleExpr expr = parseAndExpr();
        while (token == OR) {
            next();
            ConvertibleExpr expr2 = parseAndExpr();
            // Left-associative: "a or b or c" builds OrExpr(OrExpr(a, b), c).
            expr = new OrExpr(expr.makeBooleanExpr(), expr2.makeBooleanExpr());
        }
        return expr;
    }

    private ConvertibleExpr parseAndExpr()
        throws ParseException
    {
        ConvertibleExpr expr = parseEqualityExpr();
        while (token == AND) {
            next();
            ConvertibleExpr expr2 = parseEqualityExpr();
            // Same shape as or, one level tighter, so "a or b and c" groups as a or (b and c).
            expr = new AndExpr(expr.makeBooleanExpr(), expr2.makeBooleanExpr());
        }
        return expr;
    }

    private ConvertibleExpr parseEqualityExpr()
        throws ParseException
    {
        ConvertibleExpr expr = parseRelationalExpr();
        while (token == EQ || token == NEQ) {
            // The relation is chosen before next() replaces token.
            Relation relation = (token == EQ) ?
                new EqualsRelation() : new NotEqualsRelation();
            next();
            ConvertibleExpr expr2 = parseRelationalExpr();
            // Both operands become variants, leaving the comparison to the Relation at evaluation
            // time.
            expr = new RelationExpr(relation, expr.makeVariantExpr(),
                                    expr2.makeVariantExpr());
        }
        return expr;
    }

    private ConvertibleExpr parseRelationalExpr()
        throws ParseException
    {
        ConvertibleExpr expr = parseAdditiveExpr();
        while (token == LT || token == LTE || token == GT || token == GTE) {
            // op is saved because next() overwrites token.
            int op = token;
            next();
            ConvertibleExpr expr2 = parseAdditiveExpr();

            // a < b is b > a, a <= b is b >= a.
            Relation relation = (op == LT || op == GT) ?
                new GreaterThanRelation() : new GreaterThanEqualsRelation();
            // Only greater-than relations are built, so for less-than forms the operands are
            // swapped; for example 1 <= 2 becomes GreaterThanEquals(2, 1).
            if (op == LT || op == LTE) {
                expr = new RelationExpr(relation, expr2.makeVariantExpr(),
                                        expr.makeVariantExpr());
            } else {
                expr = new RelationExpr(relation, expr.makeVariantExpr(),
                                        expr2.makeVariantExpr());
            }
        }
        return expr;
    }

    private ConvertibleExpr parseAdditiveExpr()
        throws ParseException
    {
        ConvertibleExpr expr = parseMultiplicativeExpr();
        while (token == PLUS || token == MINUS) {
            // Operands are converted to numbers; chaining is left-associative, so 5 - 2 - 1 is (5
            // - 2) - 1 = 2.
            int op = (token == PLUS) ?
                ArithmeticExpr.ADD : ArithmeticExpr.SUBTRACT;
            next();
            ConvertibleExpr expr2 = parseMultiplicativeExpr();
            expr = new ArithmeticExpr(op, expr.makeNumberExpr(),
                                      expr2.makeNumberExpr());
        }
        return expr;
    }

    private ConvertibleExpr parseMultiplicativeExpr()
        throws ParseException
    {
        ConvertibleExpr expr = parseUnaryExpr();
        while (token == MULTIPLY || token == DIV || token == MOD) {
            // The operator code is read before next() overwrites token.
            int op = (token == MULTIPLY) ? ArithmeticExpr.MULTIPLY :
                (token == DIV) ? ArithmeticExpr.DIVIDE : ArithmeticExpr.MODULO;
            next();
            ConvertibleExpr expr2 = parseUnaryExpr();
            expr = new ArithmeticExpr(op, expr.makeNumberExpr(),
                                      expr2.makeNumberExpr());
        }
        return expr;
    }

    private ConvertibleExpr parseUnaryExpr()
        throws ParseException
    {
        // Unary minus recurses, so "- - 3" is Negate(Negate(3)). It binds looser than union, so
        // "-a|b" negates the union.
        if (token == MINUS) {
            next();
            return new NegateExpr(parseUnaryExpr().makeNumberExpr());
        }
        return parseUnionExpr();
    }

    private ConvertibleExpr parseUnionExpr()
        throws ParseException
    {
        ConvertibleExpr expr = parsePathExpr();
        while (token == PIPE) {
            // first is the position of the '|', used to place a conversion error for either
            // operand.
            int first = tokenStart;
            next();
            ConvertibleExpr expr2 = parsePathExpr();
            // Both sides must be node-sets; for "1|a" makeNodeSetExpr fails on the number, and the
            // error is rethrown with the position.
            expr = new UnionExpr(toNodeSet(expr, first),
                                 toNodeSet(expr2, first));
        }
        return expr;
    }

    private ConvertibleExpr parsePathExpr()
        throws ParseException
    {
        switch (token) {
        // A lone '/' selects the root itself, built as RootExpr over the self axis; "/a" roots a
        // relative path.
        case SLASH:
            next();
            if (isStepStart()) {
                return new RootExpr(parseRelativePath(parseStep(false)));
            } else {
                return new RootExpr(new SelfAxisExpr());
            }

        // After '//' a step is required; parseStep(true) adds the descendant-or-self part.
        case DSLASH:
            next();
            return new RootExpr(parseRelativePath(parseStep(true)));

        case VARIABLE:
        case LPAR:
        case LITERAL:
        case NUMBER:
        case FUNCTION_NAME:
            {
                // Primary expressions; a following '/' or '//' turns the filter result into a
                // node-set and continues as a path, as in $x/a.
                int first = tokenStart;
                ConvertibleExpr expr = parseFilterExpr();
                if (token == SLASH || token == DSLASH) {
                    return parseRelativePath(toNodeSet(expr, first));
                }
                return expr;
            }

        default:
            // Otherwise the expression is a relative location path such as a/b or ./@id.
            if (isStepStart()) {
                return parseRelativePath(parseStep(false));
            }
            throw unexpected();
        }
    }

    private boolean isStepStart()
    {
        // Tokens that can open a step. After '/' this decides whether the path goes on, so "/ | a"
        // is the root alone united with a.
        switch (token) {
        case DOT:
        case DOTDOT:
        case AT:
        case AXIS_NAME:
        case NAME_TEST:
        case NODE_TYPE:
            return true;
        default:
            return false;
        }
    }

    /**
     * Parses the steps <code>/step</code> or <code>//step</code> which
     * follow <code>expr</code>.
     */
    private ConvertibleNodeSetExpr parseRelativePath(ConvertibleNodeSetExpr expr)
        throws ParseException
    {
        // Each '/' or '//' composes one more step onto the node-set built so far.
        while (token == SLASH || token == DSLASH) {
            boolean descendant = (token == DSLASH);
            next();
            expr = expr.compose(parseStep(descendant));
        }
        return expr;
    }

    /**
     * Parses a step. If <code>descendant</code> is true, the step follows
     * <code>//</code> and the returned expression includes
     * <code>descendant-or-self::node()/</code>.
     */
    private ConvertibleNodeSetExpr parseStep(boolean descendant)
        throws ParseException
    {
        // The abbreviated steps take no node test and no predicates: "//." becomes
        // descendant-or-self, and "//.." becomes descendant-or-self followed by parent.
        switch (token) {
        case DOT:
            next();
            return descendant ?
                new DescendantAxisExpr(true) : new SelfAxisExpr();

        case DOTDOT:
            next();
            return descendant ?
                new DescendantAxisExpr(true).compose(new ParentAxisExpr()) :
                new ParentAxisExpr();
        }

        String axisName = "child";
        // Recorded before next() so an unknown-axis error points at the axis name.
        int axisStart = tokenStart;
        if (token == AT) {
            axisName = "attribute";
            next();
        } else if (token == AXIS_NAME) {
            axisName = value;
            next();
            // The scanner emits AXIS_NAME only when '::' follows, and expect consumes that '::'.
            expect(COLONCOLON);
        }

        AxisExpr axis = makeAxis(axisName, axisStart);
        // Only the attribute axis changes the principal type; every other axis uses ELEMENT, which
        // decides what '*' and plain names match.
        XNode.Type principalType = (axis instanceof AttributeAxisExpr) ?
            XNode.Type.ATTRIBUTE : XNode.Type.ELEMENT;

        // A null test (node()) matches any node of the axis.
        Pattern test = parseNodeTest(principalType, false);

        // Predicates are collected first so the merge below can tell whether there are any.
        ArrayList<BooleanExpr> predicates = new ArrayList<BooleanExpr>();
        while (token == LBRA) {
            next();
            ConvertibleExpr expr = parseExpr();
            expect(RBRA);
            predicates.add(makePredicate(expr));
        }

        // descendant-or-self::node()/child::test is descendant::test,
        // unless predicates count the positions among the children.
        boolean merged = false;
        // For example, //a becomes descendant::a, while //a[1] keeps
        // descendant-or-self::node()/child::a[1], so [1] means the first a child of each parent.
        if (descendant && axis instanceof ChildAxisExpr &&
            predicates.isEmpty()) {
            axis = new DescendantAxisExpr(false);
            merged = true;
        }

        // The node test wraps the axis first, then each predicate in source order; a null test
        // adds no filter.
        ConvertibleNodeSetExpr step = axis;
        if (test != null) {
            step = new FilterExpr(step, new NodeTestExpr(test));
        }
        for (BooleanExpr predicate : predicates) {
            step = new FilterExpr(step, predicate);
        }
        // The axis wraps the fully filtered step, after all predicates have been added.
        step = axis.makeDocumentOrderExpr(step);

        // An unmerged '//' step gets descendant-or-self::node() composed in front.
        if (descendant && !merged) {
            step = new DescendantAxisExpr(true).compose(step);
        }
        return step;
    }

    private AxisExpr makeAxis(String name, int axisStart)
        throws ParseException
    {
        // Maps the thirteen axis names; the boolean argument of the ancestor and descendant axes
        // includes the context node itself.
        switch (name) {
        case "ancestor":
            return new AncestorAxisExpr(false);
        case "ancestor-or-self":
            return new AncestorAxisExpr(true);
        case "attribute":
            return new AttributeAxisExpr();
        case "child":
            return new ChildAxisExpr();
        case "descendant":
            return new DescendantAxisExpr(false);
        case "descendant-or-self":
            return new DescendantAxisExpr(true);
        case "following":
            return new FollowingAxisExpr();
        case "following-sibling":
            return new FollowingSiblingAxisExpr();
        case "namespace":
            return new NamespaceAxisExpr();
        case "parent":
            return new ParentAxisExpr();
        case "preceding":
            return new PrecedingAxisExpr();
        case "preceding-sibling":
            return new PrecedingSiblingAxisExpr();
        case "self":
            return new SelfAxisExpr();
        default:
            // The error is placed at the '@' or axis name that started the step.
            throw new ParseException("unknown axis '" + name + "'" +
                                     at(axisStart));
        }
    }

    /**
     * Parses a node test. Returns null for <code>node()</code> in an
     * expression, where it needs no test.
     */
    private PathPatternBase parseNodeTest(XNode.Type principalType,
                                          boolean inPattern)
        throws ParseException
    {
        PathPatternBase test;

        if (token == NAME_TEST) {
            String name = value;
            // A bare '*' matches any node of the principal type.
            if (name.equals("*")) {
                test = new NodeTypeTest(principalType);
            } else if (name.endsWith(":*")) {
                // The prefix is resolved with tokenStart still on this token, so an undeclared
                // prefix is reported here.
                Namespace ns = resolvePrefix(
                    name.substring(0, name.length()-2), tokenStart);
                if (principalType == XNode.Type.ATTRIBUTE) {
                    test = new NamespaceAttributeTest(ns);
                } else {
                    test = new NamespaceElementTest(ns);
                }
            } else {
                // The default namespace can apply only when the principal type is ELEMENT, never
                // to attribute names.
                test = new NameTest(
                    resolveName(name, principalType == XNode.Type.ELEMENT),
                    principalType);
            }
            // next() comes only after name resolution, because resolveName reports errors at
            // tokenStart.
            next();
        } else if (token == NODE_TYPE) {
            String type = value;
            next();
            expect(LPAR);

            if (type.equals("processing-instruction") && token == LITERAL) {
                // The PI target literal is trimmed, so processing-instruction(" x ") builds a test
                // for the name x.
                test = new ProcessingInstructionTest(Name.get(value.trim()));
                next();
            } else if (type.equals("processing-instruction")) {
                test = new NodeTypeTest(XNode.Type.PROCESSING_INSTRUCTION);
            } else if (type.equals("comment")) {
                test = new NodeTypeTest(XNode.Type.COMMENT);
            } else if (type.equals("text")) {
                test = new NodeTypeTest(XNode.Type.TEXT);
            } else if (!inPattern) {
                // In an expression node() returns null, which parseStep treats as no filter. In a
                // pattern it becomes a real test: attributes on the attribute axis, AnyNodeTest
                // otherwise.
                test = null; // node()
            } else if (principalType == XNode.Type.ATTRIBUTE) {
                test = new NodeTypeTest(XNode.Type.ATTRIBUTE);
            } else {
                test = new AnyNodeTest();
            }

            // Any other argument fails here; for example text(1) stops at the number.
            expect(RPAR);
        } else {
            throw unexpected();
        }

        return test;
    }

    /**
     * A number predicate is true when it is equal to the context position.
     */
    private static BooleanExpr makePredicate(ConvertibleExpr expr)
    {
        // A predicate statically typed as a number tests the position: a[2] keeps the node at
        // position 2, and a[1.5] keeps none, since no integer position equals 1.5.
        if (expr instanceof ConvertibleNumberExpr) {
            final NumberExpr numberExpr = (NumberExpr) expr;

            return new ConvertibleBooleanExpr() {
                public boolean eval(XNode node, ExprContext ctx)
                    throws EvalException
                {
                    return (ctx.getPosition() == numberExpr.eval(node, ctx));
                }
            };
        }

        // When the type is known only at evaluation time, a number result is still compared with
        // the position; any other value is converted to boolean.
        if (expr instanceof ConvertibleVariantExpr) {
            final VariantExpr variantExpr = (VariantExpr) expr;

            return new ConvertibleBooleanExpr() {
                public boolean eval(XNode node, ExprContext ctx)
                    throws EvalException
                {
                    Variant value = variantExpr.eval(node, ctx);
                    if (value.isNumber()) {
                        return (ctx.getPosition() == value.convertToNumber());
                    }
                    return value.convertToBoolean();
                }
            };
        }

        // Every other type, for example a comparison, becomes a plain boolean test.
        return expr.makeBooleanExpr();
    }

    private ConvertibleExpr parseFilterExpr()
        throws ParseException
    {
        // Saved so that conversion errors for filtered primaries point at the start of the
        // primary.
        int first = tokenStart;
        ConvertibleExpr expr = parsePrimaryExpr();

        while (token == LBRA) {
            next();
            ConvertibleExpr predicate = parseExpr();
            expect(RBRA);
            // A predicate forces the primary to be a node-set, so "(1)[1]" fails here with the
            // position of the '('.
            expr = new FilterExpr(toNodeSet(expr, first),
                                  makePredicate(predicate));
        }
        return expr;
    }

    private ConvertibleExpr parsePrimaryExpr()
        throws ParseException
    {
        ConvertibleExpr expr;

        switch (token) {
        case VARIABLE:
            // Variable names never take the default namespace, because element is false, and
            // tokenStart is still on the variable for error messages.
            expr = new VariableExpr(resolveName(value, false));
            next();
            break;

        case LPAR:
            next();
            expr = parseExpr();
            expect(RPAR);
            break;

        case LITERAL:
            // The text was already XML-unescaped by the scanner if unescapeLiterals is set.
            expr = new LiteralExpr(value);
            next();
            break;

        case NUMBER:
            // The scanned text is digits with an optional '.' part, such as "12", "12." or ".5",
            // all of which Double.parseDouble accepts.
            expr = new NumberConstantExpr(Double.parseDouble(value));
            next();
            break;

        case FUNCTION_NAME:
            expr = parseFunctionCall();
            break;

        default:
            throw unexpected();
        }

        return expr;
    }

    private ConvertibleExpr parseFunctionCall()
        throws ParseException
    {
        // Name and position are captured before next() overwrites them.
        String qname = value;
        int nameStart = tokenStart;
        next();
        expect(LPAR);

        ArrayList<ConvertibleExpr> list = new ArrayList<ConvertibleExpr>();
        // An empty argument list is allowed; otherwise arguments are comma-separated, and "f(a,)"
        // fails in parseExpr on the ')'.
        if (token != RPAR) {
            while (true) {
                list.add(parseExpr());
                if (token != COMMA) {
                    break;
                }
                next();
            }
        }
        expect(RPAR);

        ConvertibleExpr[] args = list.toArray(new ConvertibleExpr[list.size()]);

        // Lookup order: built-in table for unprefixed names, then the java: namespace for prefixed
        // names, then the simple function table for both.
        int colon = qname.indexOf(':');
        if (colon < 0) {
            Function function = FUNCTIONS.get(qname);
            if (function != null) {
                try {
                    return function.makeCallExpr(args, prefixToNS);
                } catch (ParseException e) {
                    // Argument errors from makeCallExpr get the function name and call position,
                    // e.g. "count(): ... at character 1".
                    throw new ParseException(qname + "(): " + e.getMessage() +
                                             at(nameStart));
                }
            }
        } else {
            // The prefix must be declared; an undeclared prefix is an error even if the simple
            // function table knows the name.
            Namespace ns = resolvePrefix(qname.substring(0, colon), nameStart);
            if (ns.uri.startsWith("java:")) {
                // Java extension calls receive every argument as a variant.
                return new ExtensionFunctionCallExpr(
                    Name.get(ns, qname.substring(colon+1)), toVariants(args));
            }
        }

        // The simple table is searched with the QName exactly as written, prefix included, for
        // example "my:f".
        if (simpleFunctionTable != null) {
            SimpleFunction function =
                simpleFunctionTable.getSimpleFunction(qname);
            if (function != null) {
                return new SimpleFunctionCallExpr(function.getObject(),
                                                  function.getMethod(),
                                                  toVariants(args));
            }
        }

        throw new ParseException("unknown function '" + qname + "'" +
                                 at(nameStart));
    }

    private static VariantExpr[] toVariants(ConvertibleExpr[] args)
    {
        // Converts each argument to a variant, keeping its order.
        VariantExpr[] variants = new VariantExpr[args.length];
        for (int i = 0; i < args.length; ++i) {
            variants[i] = args[i].makeVariantExpr();
        }
        return variants;
    }

    private ConvertibleNodeSetExpr toNodeSet(ConvertibleExpr expr, int first)
        throws ParseException
    {
        try {
            // A failed conversion is rethrown with its message extended by the position given.
            return expr.makeNodeSetExpr();
        } catch (ParseException e) {
            throw new ParseException(e.getMessage() + at(first));
        }
    }

    // -----------------------------------------------------------------------
    // Patterns
    // -----------------------------------------------------------------------

    private PathPattern parsePattern()
        throws ParseException
    {
        // Same reset as parseAll, so either parse can start from offset.
        pos = start;
        token = NONE;
        next();

        // Alternatives are separated by '|', and each is a complete location path pattern.
        ArrayList<Pattern> alternatives = new ArrayList<Pattern>();
        while (true) {
            alternatives.add(parseLocationPathPattern());
            if (token != PIPE) {
                break;
            }
            next();
        }
        if (token != EOF) {
            throw unexpected();
        }

        // A single alternative is returned without a UnionPattern around it.
        if (alternatives.size() == 1) {
            return (PathPattern) alternatives.get(0);
        }
        return new UnionPattern(
            alternatives.toArray(new Pattern[alternatives.size()]));
    }

    private PathPatternBase parseLocationPathPattern()
        throws ParseException
    {
        switch (token) {
        // A lone '/' matches the root node; "/a" requires a's parent to match the root.
        case SLASH:
            next();
            if (isStepStart()) {
                return parseRelativePathPattern(new RootPattern(), false);
            }
            return new RootPattern();

        // "//a" links a to the root through an ancestor pattern.
        case DSLASH:
            next();
            return parseRelativePathPattern(new RootPattern(), true);

        case FUNCTION_NAME:
            {
                PathPatternBase pattern = parseIdKeyPattern();
                if (token == SLASH || token == DSLASH) {
                    boolean descendant = (token == DSLASH);
                    next();
                    return parseRelativePathPattern(pattern, descendant);
                }
                return pattern;
            }

        default:
            // A plain relative pattern has no context to attach to.
            return parseRelativePathPattern(null, false);
        }
    }

    private PathPatternBase parseIdKeyPattern()
        throws ParseException
    {
        String name = value;
        // Any other function name at the start of a pattern is rejected at its token.
        if (!name.equals("id") && !name.equals("key")) {
            throw unexpected();
        }
        next();
        expect(LPAR);

        PathPatternBase pattern;
        // Arguments must be string literals; parseLiteral rejects variables and other expressions.
        if (name.equals("id")) {
            String ids = parseLiteral();
            pattern = new IdPattern(ids);
        } else {
            // Taken before the literal is read, so an invalid key name is reported at that
            // literal.
            int nameStart = tokenStart;
            String keyName = parseLiteral();
            expect(COMMA);
            String keyValue = parseLiteral();

            // The key name is trimmed and resolved with this parser's prefixes; a null result
            // rejects it.
            Name key = Name.parse(keyName.trim(), true, prefixToNS);
            if (key == null) {
                throw new ParseException("invalid key name '" + keyName +
                                         "'" + at(nameStart));
            }
            pattern = new KeyPattern(key, keyValue);
        }

        expect(RPAR);
        return pattern;
    }

    private String parseLiteral()
        throws ParseException
    {
        // Returns the literal text and consumes it; any other token is an error.
        if (token != LITERAL) {
            throw unexpected();
        }
        String literal = value;
        next();
        return literal;
    }

    /**
     * Parses <code>step (/ step | // step)*</code>. If <code>context</code>
     * is not null, the first step must be a child (or a descendant, if
     * <code>descendant</code> is true) of a node matching it.
     */
    private PathPatternBase parseRelativePathPattern(PathPatternBase context,
                                                     boolean descendant)
        throws ParseException
    {
        // Links are built left to right, so "a/b//c" becomes AncestorPattern(ParentPattern(a, b),
        // c), with the last step outermost.
        PathPatternBase pattern = parseStepPattern();
        if (context != null) {
            pattern = descendant ? new AncestorPattern(context, pattern) :
                new ParentPattern(context, pattern);
        }

        while (token == SLASH || token == DSLASH) {
            // The descendant parameter is reused to hold the kind of each following separator.
            descendant = (token == DSLASH);
            next();
            PathPatternBase step = parseStepPattern();
            pattern = descendant ? new AncestorPattern(pattern, step) :
                new ParentPattern(pattern, step);
        }
        return pattern;
    }

    private PathPatternBase parseStepPattern()
        throws ParseException
    {
        // Only the child and attribute axes are allowed, written out or abbreviated;
        // "descendant::a" is rejected at the axis name.
        boolean attribute = false;
        if (token == AT) {
            attribute = true;
            next();
        } else if (token == AXIS_NAME) {
            if (value.equals("attribute")) {
                attribute = true;
            } else if (!value.equals("child")) {
                throw new ParseException("axis '" + value + "' not allowed " +
                                         "in a pattern" + at(tokenStart));
            }
            next();
            expect(COLONCOLON);
        }

        // inPattern is true, so node() yields a real test instead of null.
        PathPatternBase pattern = parseNodeTest(
            attribute ? XNode.Type.ATTRIBUTE : XNode.Type.ELEMENT, true);

        while (token == LBRA) {
            next();
            ConvertibleExpr predicate = parseExpr();
            expect(RBRA);
            // Each predicate wraps the pattern in turn, and numeric predicates again test
            // positions.
            pattern = new FilterPattern(pattern, makePredicate(predicate));
        }
        return pattern;
    }

    // -----------------------------------------------------------------------
    // Names
    // -----------------------------------------------------------------------

    /**
     * Resolves a QName. An unprefixed name is in no namespace, or in the
     * default namespace if <code>element</code> and the default namespace
     * is allowed.
     */
    private Name resolveName(String qname, boolean element)
        throws ParseException
    {
        // With allowDefaultNS set and a default namespace declared, an element name a gets that
        // namespace; otherwise it is in no namespace.
        int colon = qname.indexOf(':');
        if (colon < 0) {
            if (element && allowDefaultNS && prefixToNS != null) {
                Namespace ns = prefixToNS.prefixToNamespace("");
                if (ns != null) {
                    return Name.get(ns, qname);
                }
            }
            return Name.get(qname);
        }

        // Errors are placed at tokenStart, so callers must resolve before next() moves it.
        Namespace ns = resolvePrefix(qname.substring(0, colon), tokenStart);
        return Name.get(ns, qname.substring(colon+1));
    }

    private Namespace resolvePrefix(String prefix, int where)
        throws ParseException
    {
        Namespace ns = null;
        if (prefixToNS != null) {
            // With no prefix mapper every prefix except xml is undeclared.
            ns = prefixToNS.prefixToNamespace(prefix);
        }
        // The xml prefix falls back to Namespace.XML even when the mapper does not declare it.
        if (ns == null && prefix.equals("xml")) {
            ns = Namespace.XML;
        }

        if (ns == null) {
            throw new ParseException("undeclared prefix '" + prefix + "'" +
                                     at(where));
        }
        return ns;
    }

    // -----------------------------------------------------------------------
    // Scanner
    // -----------------------------------------------------------------------

    private void expect(int type)
        throws ParseException
    {
        // Consumes the expected token, or throws with the current token's text and position.
        if (token != type) {
            throw unexpected();
        }
        next();
    }

    private UnexpectedTokenException unexpected()
    {
        // The offending text is the current token, source from tokenStart to pos; the exception is
        // returned so callers can write "throw unexpected()".
        String found = (token == EOF) ? "end of expression" :
            "'" + source.substring(tokenStart, pos) + "'";
        return new UnexpectedTokenException("unexpected " + found +
                                            at(tokenStart));
    }

    private String at(int where)
    {
        // Positions are 1-based and relative to offset.
        return " at character " + (where - start + 1);
    }

    /**
     * Reads the next token. On an illegal character, throws
     * IllegalCharacterException and leaves the position on this character.
     */
    private void next()
        throws ParseException
    {
        // The previous token is saved before it is overwritten, to classify '*' and operator
        // names.
        int previous = token;

        pos = skipSpace(pos);
        tokenStart = pos;
        // Cleared so fixed tokens carry no text.
        value = null;

        if (pos >= end) {
            token = EOF;
            return;
        }

        char c = source.charAt(pos);
        // One character of lookahead, '\0' when it would pass end.
        char c2 = (pos+1 < end) ? source.charAt(pos+1) : '\0';

        switch (c) {
        case '(':
            token = LPAR;
            ++pos;
            return;
        case ')':
            token = RPAR;
            ++pos;
            return;
        case '[':
            token = LBRA;
            ++pos;
            return;
        case ']':
            token = RBRA;
            ++pos;
            return;
        case '@':
            token = AT;
            ++pos;
            return;
        case ',':
            token = COMMA;
            ++pos;
            return;
        case '|':
            token = PIPE;
            ++pos;
            return;
        case '+':
            token = PLUS;
            ++pos;
            return;
        case '-':
            token = MINUS;
            ++pos;
            return;
        case '=':
            token = EQ;
            ++pos;
            return;
        case '!':
            // A '!' not followed by '=' is an illegal character.
            if (c2 != '=') {
                break; // Illegal.
            }
            token = NEQ;
            pos += 2;
            return;
        case '<':
            token = (c2 == '=') ? LTE : LT;
            pos += (c2 == '=') ? 2 : 1;
            return;
        case '>':
            token = (c2 == '=') ? GTE : GT;
            pos += (c2 == '=') ? 2 : 1;
            return;
        case '/':
            token = (c2 == '/') ? DSLASH : SLASH;
            pos += (c2 == '/') ? 2 : 1;
            return;
        case ':':
            // A single ':' outside a name is illegal; prefix colons are consumed inside scanName.
            if (c2 != ':') {
                break; // Illegal.
            }
            token = COLONCOLON;
            pos += 2;
            return;
        case '.':
            if (c2 == '.') {
                token = DOTDOT;
                pos += 2;
                return;
            }
            // ".5" is a number, not the '.' step.
            if (c2 >= '0' && c2 <= '9') {
                scanNumber();
                return;
            }
            token = DOT;
            ++pos;
            return;
        case '*':
            ++pos;
            if (isOperatorContext(previous)) {
                token = MULTIPLY;
            } else {
                token = NAME_TEST;
                value = "*";
            }
            return;
        case '$':
            {
                ++pos;
                // The name must follow '$' directly, because scanQName does not skip white space;
                // "$ x" fails.
                String qname = scanQName();
                if (qname == null) {
                    throw new ParseException("expected a variable name" +
                                             at(pos));
                }
                token = VARIABLE;
                value = qname;
            }
            return;
        case '"':
        case '\'':
            {
                // A literal ends at the next matching quote, with no escape inside; a closing
                // quote found beyond end does not count.
                int close = source.indexOf(c, pos+1);
                if (close < 0 || close >= end) {
                    throw new ParseException("unterminated string literal" +
                                             at(pos));
                }
                value = source.substring(pos+1, close);
                if (unescapeLiterals) {
                    // Unescaping comes after the closing quote is found, so an entity can stand
                    // for the delimiter.
                    value = XMLText.unescapeXML(value);
                }
                token = LITERAL;
                pos = close + 1;
            }
            return;
        default:
            if (c >= '0' && c <= '9') {
                scanNumber();
                return;
            }
            if (XMLText.isNCNameStartChar(c)) {
                scanName(previous);
                return;
            }
        }

        // pos still points at the illegal character here, as getSourceFirst documents.
        throw new IllegalCharacterException("illegal character '" + c + "'" +
                                            at(pos));
    }

    /**
     * After these tokens, <code>*</code> is the multiply operator and
     * and, or, mod, div are operator names.
     */
    private static boolean isOperatorContext(int previous)
    {
        // Operand-ending tokens; for example in "a div b" previous is NAME_TEST, so div becomes
        // DIV, while "div" at the start stays a name.
        switch (previous) {
        case RPAR:
        case RBRA:
        case DOT:
        case DOTDOT:
        case LITERAL:
        case NUMBER:
        case VARIABLE:
        case NAME_TEST:
            return true;
        default:
            return false;
        }
    }

    private void scanNumber()
    {
        // Digits with an optional fraction, with no sign or exponent; "1e3" scans as NUMBER 1
        // followed by the name e3.
        int p = pos;
        while (p < end && isDigit(source.charAt(p))) {
            ++p;
        }
        if (p < end && source.charAt(p) == '.') {
            ++p;
            while (p < end && isDigit(source.charAt(p))) {
                ++p;
            }
        }

        token = NUMBER;
        value = source.substring(pos, p);
        pos = p;
    }

    private static boolean isDigit(char c)
    {
        return (c >= '0' && c <= '9');
    }

    private void scanName(int previous)
    {
        String ncname = scanNCName();

        // Outside operator context and, or, mod and div are ordinary names, as in "/div".
        if (isOperatorContext(previous)) {
            switch (ncname) {
            case "and":
                token = AND;
                return;
            case "or":
                token = OR;
                return;
            case "mod":
                token = MOD;
                return;
            case "div":
                token = DIV;
                return;
            }
            // Otherwise, not allowed here: the parser will tell.
        }

        String qname = ncname;
        boolean prefixed = false;
        // Only a colon directly after the name forms "prefix:*" or "prefix:local"; any other colon
        // is left for the next token, which keeps "child::a" working.
        if (pos+1 < end && source.charAt(pos) == ':') {
            char c = source.charAt(pos+1);
            if (c == '*') {
                pos += 2;
                token = NAME_TEST;
                value = ncname + ":*";
                return;
            }
            if (XMLText.isNCNameStartChar(c)) {
                ++pos;
                qname = ncname + ":" + scanNCName();
                prefixed = true;
            }
        }

        // Looks past white space and comments without moving pos, to see whether '::' or '('
        // follows.
        int p = skipSpace(pos);
        char c = (p < end) ? source.charAt(p) : '\0';
        char c2 = (p+1 < end) ? source.charAt(p+1) : '\0';

        // A prefixed name is never an axis name.
        if (!prefixed && c == ':' && c2 == ':') {
            token = AXIS_NAME;
        } else if (c == '(') {
            // Node-type names count only when unprefixed, so "x:text()" is a function call.
            if (!prefixed &&
                (ncname.equals("node") || ncname.equals("text") ||
                 ncname.equals("comment") ||
                 ncname.equals("processing-instruction"))) {
                token = NODE_TYPE;
            } else {
                token = FUNCTION_NAME;
            }
        } else {
            token = NAME_TEST;
        }
        value = qname;
    }

    /**
     * Returns the QName at the current position, null if there is none.
     */
    private String scanQName()
    {
        // null when no name start character is at pos.
        if (pos >= end || !XMLText.isNCNameStartChar(source.charAt(pos))) {
            return null;
        }

        String qname = scanNCName();
        // Takes a local part only if a name start character follows the colon directly; in "$a:*"
        // the name is "a", and ':' is then scanned as an illegal character.
        if (pos+1 < end && source.charAt(pos) == ':' &&
            XMLText.isNCNameStartChar(source.charAt(pos+1))) {
            ++pos;
            qname = qname + ":" + scanNCName();
        }
        return qname;
    }

    private String scanNCName()
    {
        // Callers have checked that pos is on a name start character, so at least one character is
        // taken.
        int p = pos + 1;
        while (p < end && XMLText.isNCNameChar(source.charAt(p))) {
            ++p;
        }

        String ncname = source.substring(pos, p);
        pos = p;
        return ncname;
    }

    /**
     * Returns the position of the first character, starting at
     * <code>p</code>, which is neither white space nor part of a comment.
     */
    private int skipSpace(int p)
    {
        while (p < end) {
            char c = source.charAt(p);
            if (Converter.isSpace(c)) {
                ++p;
            } else if (c == '(' && p+1 < end && source.charAt(p+1) == ':') {
                int close = skipComment(p);
                if (close < 0) {
                    break; // Not terminated: not a comment.
                }
                p = close;
            } else {
                break;
            }
        }
        return p;
    }

    /**
     * Returns the position after the comment starting at <code>p</code>,
     * -1 if it is not terminated. Comments may be nested.
     */
    private int skipComment(int p)
    {
        // Nested comments are tracked by depth: in "(: a (: b :) c :)" depth goes 1, 2, 1, 0, and
        // the position after the final ":)" is returned.
        int depth = 0;
        // Stops before the last character, since each check looks at a pair of characters.
        while (p+1 < end) {
            char c = source.charAt(p);
            char c2 = source.charAt(p+1);
            if (c == '(' && c2 == ':') {
                ++depth;
                p += 2;
            } else if (c == ':' && c2 == ')') {
                --depth;
                p += 2;
                if (depth == 0) {
                    return p;
                }
            } else {
                ++p;
            }
        }
        return -1;
    }
}
