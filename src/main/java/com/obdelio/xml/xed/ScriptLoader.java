/*
 * Builds a Script from script text by recursive descent over tokens from a Scanner. The load
 * methods read the text, using the given encoding or sniffing it, then create a fresh Script, push
 * the text as the current source and parse it with script(). An include statement pushes another
 * source onto the stack and parses it into the same Script, and popSource then restores the outer
 * scanner, URL and saved token. XPath expressions are scanned by the Scanner itself, which reports
 * the following token through exprEndToken. XML templates are parsed as XML wrapped in an element
 * that declares the script's namespaces.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.FileUtil;
import com.obdelio.util.LoadText;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.xpath.ParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public final class ScriptLoader
{
    /**
     * Script being built; actions, macros and namespace declarations of the main text and of every
     * included text go into it.
     */
    private Script script;

    /**
     * Stack of open sources with the current one on top; each lower entry keeps the token its
     * source had reached when an include was pushed.
     */
    private Stack<Source> sources = new Stack<Source>();
    private Scanner scanner;
    private URL url;

    private int importPrecedence;

    /**
     * Current token: negative values are the token kinds named in the grammar comments of
     * script(), and characters such as ';' or '(' stand for themselves.
     */
    private int token;
    private int[] exprEndToken; // Points to a single entry. Output parameter.
    
    /**
     * Reusable buffers, cleared when a macro or command begins; no call made between clear() and
     * toArray() uses the same list again.
     */
    private ArrayList<String> paramNameList = new ArrayList<String>();
    private ArrayList<Object> argumentList = new ArrayList<Object>();

    private DocumentLoader docLoader;

    /**
     * Saved parsing state of one source on the stack.
     */
    private static final class Source
    {
        public Scanner scanner;
        public URL url;
        public int token;

        public Source(Scanner scanner, URL url)
        {
            this.scanner = scanner;
            this.url = url;
            this.token = 0;
        }
    }

    public ScriptLoader()
    {
        // One-element array that Scanner.scanXPathExpr fills with the token that follows the
        // expression.
        this.exprEndToken = new int[1];
    }

    /**
     * Loads a script specified by a file.
     *
     * @param file a Script File.
     */
    public Script load(File file)
	throws IOException, ScriptLoadException
    {
        return load(FileUtil.fileToURL(file));
    }

    /**
     * Loads a script specified by a {@link URL}.
     *
     * @param url a Script {@link URL}.
     */
    public Script load(URL url)
	throws IOException, ScriptLoadException
    {
        return load(loadSource(url, null), url);
    }

    /**
     * Reads the stream with caching off; the finally block closes the stream even when reading
     * fails.
     */
    private static String loadSource(URL url, String encoding)
        throws IOException
    {
        InputStream in = null;

        in = URLUtil.openStreamNoCache(url);
        try {
            return loadSource(in, encoding);
        } finally {
            in.close();
        }
    }

    /**
     * Loads a script specified by an {@link InputStream}.
     *
     * @param in a Script InputStream.
     * @param encoding the encoding of the script, or null to detect it.
     * @param url the include instructions contained in the
     * loaded script are resolved relative to this (base) URL.
     */
    public Script load(InputStream in, String encoding, URL url)
	throws IOException, ScriptLoadException
    {
        return load(loadSource(in, encoding), url);
    }

    /**
     * An explicit encoding is used as given; otherwise LoadText detects it using
     * XED_ENCODING_DETECTOR.
     */
    private static String loadSource(InputStream in, String encoding)
        throws IOException
    {
        if (encoding != null) {
            return FileUtil.loadString(in, encoding);
        } else {
            // Encoding is sniffed according to the rules provided in
            // XED_ENCODING_DETECTOR.
            //
            return LoadText.loadText(in, null, null, XED_ENCODING_DETECTOR);
        }
    }
    
    /**
     * Loads a script specified by a {@link String}.
     *
     * @param scriptText the complete script text.
     * @param scriptURL the include instructions contained in the
     * loaded script are resolved relative to this (base) URL.
     */
    public Script load(String scriptText, URL scriptURL)
	throws ScriptLoadException
    {
	return load(scriptText, 0, scriptText.length(), scriptURL);
    }
    
    /**
     * The finally block pops every source, including those left by an include that failed, so the
     * loader ends each load with an empty stack. resolveCommands runs only when parsing succeeded.
     */
    private Script load(String scriptText, int start, int end, URL scriptURL)
	throws ScriptLoadException
    {
	script = new Script();

	if (scriptURL != null) {
	    script.setURL(scriptURL);
	}

	try {
	    pushSource(scriptText, start, end, scriptURL);
            
	    // pushSource sets token to 0, so this call reads the first real token.
	    nextToken(); // Go to first token.

	    script(); // Parse from first token.
	} finally {
            // Pop all scripts.
            while (scanner != null) {
                popSource();
            }
	}

	script.resolveCommands(); // Link each CommandAction instance to
	                          // its command descriptor (Command).

	return script;
    }

    private void nextToken()
    {
	token = scanner.getNextToken();
    }

    private void pushSource(String text, URL url)
    {
        pushSource(text, 0, text.length(), url);
    }

    /**
     * Saves the current token into the source that was on top before switching, then makes the new
     * scanner and URL current with token 0.
     */
    private void pushSource(String text, int start, int end, URL url)
    {
        if (!sources.empty()) {
            sources.peek().token = token;
        }

        Source source = new Source(new Scanner(text, start, end), url);

        sources.push(source);

        this.scanner = source.scanner;
        this.url = source.url;
        this.token = 0;
    }

    /**
     * Restores the outer source's saved token, which is the token after the include statement's
     * ';', so parsing resumes there.
     */
    private void popSource()
    {
        if (!sources.empty()) {
            sources.pop();

            if (sources.empty()) {
                scanner = null;
                url = null;
                token = 0;
            } else {
                Source source = sources.peek();
                this.scanner = source.scanner;
                this.url = source.url;
                token = source.token;
            }
        }
    }

    // Script                = (CommandAction|IfAction|ForEachAction|
    //                          MacroCmd|Namespace|Include|';')*
    // CommandAction         = S_IDENT '(' [Argument (',' Argument)*] ')'
    // Argument              = S_XPATH_EXPR | Template
    // Template              = S_LITT
    // IfAction              = S_IF S_XPATH_EXPR ActionBlock
    //                         (S_ELSIF S_XPATH_EXPR ActionBlock)*
    //                         [S_ELSE ActionBlock]
    // ForEachAction         = S_FOREACH S_XPATH_EXPR ActionBlock
    // ActionBlock           = '{' (CommandAction|IfAction|ForEachAction|';')* '}'
    // MacroCmd              = S_MACRO S_IDENT '(' [S_IDENT (',' S_IDENT)*] ')'
    //                         ActionBlock
    // Namespace             = S_NAMESPACE [S_IDENT '='] S_STRING_LIT ';'
    // Include               = S_INCLUDE S_STRING_LIT ';'
    //
    private void script()
	throws ScriptLoadException
    {
	// A leading token of kind -4 makes the parser skip the first statement up to and including its
	// ';'.
	if (this.token == -4) {
	    skipStatement();
	}
	skipSpace();

	// The loop returns only at S_EOF; unexpectedToken always throws, so any other token ends the
	// load with an error.
	for (;;) {
	    switch (token) {
	    case -13: // S_IDENT
		script.addAction(commandAction());
		break;

	    case -8: // S_FOREACH
		script.addAction(forEachAction());
		break;

	    case -9: // S_IF
		script.addAction(ifAction());
		break;

	    case -7: // S_MACRO
		script.addMacro(macroCmd());
		break;

            case -6: // S_NAMESPACE
                namespace();
                break;

            case -5: // S_INCLUDE
                include();
                break;

	    case ';':
		nextToken();
		break;

	    case -1: // S_EOF
		return;

	    default:
		unexpectedToken(token);
	    }

	    skipSpace();
	}
    }

    /**
     * Parses include "href"; and then parses the referenced text into the same Script, so its
     * macros, actions and namespaces count as if written at this point. href is resolved against
     * the URL of the current source through XML catalogs. An unresolvable href and a failed read
     * are both reported by loadError.
     */
    private void include()
        throws ScriptLoadException
    {
        nextToken();
        skipSpace();

        matchToken(-12);
        String href = unquoteString(scanner.getLexeme());
        nextToken();
        skipSpace();

        matchToken(';');
        nextToken();
        skipSpace();

        // Before the included source is pushed, so URL and location in these errors are those of
        // the including text.
        URL scriptURL = null;
        try {
            scriptURL = XMLCatalogs.resolveURI(href, url);
        } catch (MalformedURLException e) {
            // Just below: scriptURL == null.
        }
        if (scriptURL == null) {
            loadError(Msg.msg("notAnURL", href));
        }

        String source = null;
        try {
            source = loadSource(scriptURL, null);
        } catch (IOException e) {
            loadError(Msg.msg("cannotLoad", scriptURL, 
                              ThrowableUtil.reason(e)));
        }

        pushSource(source, scriptURL);

        nextToken(); // Go to first token.

        script(); // Parse from first token.

        popSource();
        // No nextToken() here: the including source resumes at its
        // saved token.
    }

    /**
     * Parses namespace [prefix =] "uri";. When the prefix is absent it stays null; for example,
     * namespace x = "urn:a"; declares prefix "x".
     */
    private void namespace()
        throws ScriptLoadException
    {
        nextToken();
        skipSpace();

        String prefix = null;

        if (token == -13) {
            prefix = scanner.getLexeme();
            nextToken();
            skipSpace();

            matchToken('=');
            nextToken();
            skipSpace();
        }

        matchToken(-12);
        String uri = unquoteString(scanner.getLexeme());
        nextToken();
        skipSpace();

        matchToken(';');
        nextToken();
        skipSpace();

        script.declareNamespace(prefix, uri);
    }

    /**
     * Parses macro name(p1, p2) { ... }. parameterExpected alternates between a name and a comma,
     * so "(a b)" fails at b and "(a,,b)" fails at the second comma; "()" gives zero parameters.
     * The body is parsed by actionBlock.
     */
    private MacroCmd macroCmd()
        throws ScriptLoadException
    {
        nextToken();
        skipSpace();

        matchToken(-13);
        String cmdName = scanner.getLexeme();
        nextToken();
        skipSpace();
        matchToken('(');
        nextToken();
        skipSpace();

        paramNameList.clear();

        boolean parameterExpected = true;

        loop:
        for (;;) {
            switch (token) {
            case -13:
                if (!parameterExpected) {
                    unexpectedToken(token);
                }
                paramNameList.add(scanner.getLexeme());
                parameterExpected = false;

                nextToken();
                break;

            case ',':
                if (parameterExpected) {
                    unexpectedToken(token);
                }
                parameterExpected = true;

                nextToken();
                break;

            case ')':
                nextToken();
                skipSpace();
                break loop;

            default:
                unexpectedToken(token);
            }

            skipSpace();
        }

        Action[] actions = actionBlock();

        MacroCmd macro = new MacroCmd(cmdName, 
            paramNameList.toArray(StringUtil.EMPTY_LIST), 
            actions);

        return macro;
    }

    /**
     * The location is taken before the expression is scanned, so it points at the foreach keyword.
     */
    private ForEachAction forEachAction()
	throws ScriptLoadException
    {
	int lineNumber = scanner.getLineNumber();
	int columnNumber = scanner.getColumnNumber();

	XPathExpr expr = scanXPathExpr();
	// The Scanner has already read the token after the expression, so that token is taken from
	// exprEndToken; calling nextToken here would skip it.
	this.token = exprEndToken[0]; // Token following the expression.

	Action[] actions = actionBlock();

	ForEachAction action = new ForEachAction(expr, actions);
	action.initLocation(url, lineNumber, columnNumber);

	return action;
    }

    /**
     * Blocks accept only commands, foreach, if and ';'. Macros, namespaces and includes inside a
     * block are rejected by unexpectedToken.
     */
    private Action[] actionBlock()
	throws ScriptLoadException
    {
	matchToken('{');
	nextToken();
	skipSpace();

	ArrayList<Action> actionList = new ArrayList<Action>();

	for (;;) {
	    switch (token) {
	    case -13:
		actionList.add(commandAction());
		break;

	    case -8:
		actionList.add(forEachAction());
		break;

	    case -9:
		actionList.add(ifAction());
		break;

	    case ';':
		nextToken();
		break;

	    case '}':
		nextToken();
		skipSpace();
		Action[] actions = new Action[actionList.size()];
		actionList.toArray(actions);
		return actions;

	    default:
		unexpectedToken(token);
	    }

	    skipSpace();
	}
    }

    /**
     * Each branch becomes one TestCase, in source order. For example, if A {..} elsif B {..} else
     * {..} gives (A), (B), (null), where the final null expression marks the else branch.
     */
    private IfAction ifAction()
	throws ScriptLoadException
    {
	int lineNumber = scanner.getLineNumber();
	int columnNumber = scanner.getColumnNumber();

	ArrayList<IfAction.TestCase> testCaseList =
	    new ArrayList<IfAction.TestCase>();

	XPathExpr expr = scanXPathExpr();
	this.token = exprEndToken[0]; // See forEachAction().

	Action[] actions = actionBlock();

	testCaseList.add(new IfAction.TestCase(expr, actions));

	while (this.token == -10) { // S_ELSIF
	    expr = scanXPathExpr();
	    this.token = exprEndToken[0]; // See forEachAction().

	    actions = actionBlock();

	    testCaseList.add(new IfAction.TestCase(expr, actions));
	}

	if (this.token == -11) { // S_ELSE
	    nextToken();
	    skipSpace();

	    actions = actionBlock();
	    testCaseList.add(new IfAction.TestCase(null, actions)); // No expression.
	}

	IfAction.TestCase[] testCases = 
	    new IfAction.TestCase[testCaseList.size()];
	testCaseList.toArray(testCases);

	IfAction action = new IfAction(testCases);
	action.initLocation(url, lineNumber, columnNumber);

	return action;
    }

    /**
     * The first '(' and each ',' lead to argument(), which scans from that point. For foo(a, b),
     * '(' scans a, ',' scans b, and ')' builds the action. Null results from argument(), as in
     * foo(a,), are not stored. A second '(' is an error because argExpected is cleared after the
     * first.
     */
    private CommandAction commandAction()
	throws ScriptLoadException
    {
	int lineNumber = scanner.getLineNumber();
	int columnNumber = scanner.getColumnNumber();

	String cmdName = scanner.getLexeme();
	nextToken(); // Skip S_IDENT.
	skipSpace();
  
	matchToken('(');

	boolean argExpected = true;
	argumentList.clear();

	for (;;) {
	    switch (token) {
	    case '(':
		if (!argExpected) {
		    unexpectedToken(token);
		} else {
		    argExpected = false;
		}
		break;

	    case ')':
		nextToken();
		skipSpace();

		Object[] cmdArguments = new Object[argumentList.size()];
		argumentList.toArray(cmdArguments);
		CommandAction action = new CommandAction(cmdName, cmdArguments);
		action.initLocation(url, lineNumber, columnNumber);

		return action;

	    case ',':
		break;

	    default:
		unexpectedToken(token);
	    }

	    Object arg = argument();
	    if (arg != null) {
		argumentList.add(arg);
	    }
	}
    }

    // Returns XPathExpr, XMLTemplate or null.
    private Object argument()
	throws ScriptLoadException
    {
	// A null result means the Scanner found no expression here, so the ',' or '(' is consumed and
	// either ')' or a template literal must follow.
	Object arg = scanXPathExpr();

	if (arg != null) {
	    this.token = exprEndToken[0];
	}
	else {
	    nextToken(); // Skip ',' or '('.
	    skipSpace();

	    if (token == ')') {
		arg = null; // In case of foo(a,).
	    }
	    else {
		matchToken(-14);
		arg = parseXMLTemplate(scanner.getLexeme());

		nextToken(); // Skip S_LITT.
		skipSpace();
	    }
	}

	return arg;
    }

    private XPathExpr scanXPathExpr()
	throws ScriptLoadException
    {
	XPathExpr expr = null;

	try {
	    expr = scanner.scanXPathExpr(script, exprEndToken);
	} catch (ParseException e) {
	    loadError(Msg.msg("badXPathExpr", ThrowableUtil.reason(e)));
	}

	return expr;
    }

    /**
     * A SAX parse error is reported with its own message and any other failure with its reason; in
     * both cases loadError throws with the current location.
     */
    private XMLTemplate parseXMLTemplate(String template)
	throws ScriptLoadException
    {
	XMLTemplate xt = null;
	String reason = null;

	try {
	    Element elem = parseElement(template);
	    xt = new XMLTemplate(elem, template, script);
	} catch (SAXParseException e) {
	    reason = e.getMessage();
	} catch (Exception e) {
	    reason = ThrowableUtil.reason(e);
	}

	if (reason != null) {
	    loadError(Msg.msg("cannotParseXMLTemplate", template, reason));
	}

	return xt;
    }

    // Returns the first element of template.
    private Element parseElement(String template)
        throws Exception
    {
        // The template is wrapped in a root element that declares every namespace known to the
        // script at this point, with an empty prefix becoming the default namespace. Namespace
        // statements that come later in the text therefore do not apply to this template.
        StringBuilder input = new StringBuilder();
        input.append("<root");
        // Add xmlns attributes.
        for (PrefixEntry entry : script.getNamespacePrefixes()) {
            input.append(" xmlns");
            if (entry.prefix.length() > 0) {
                input.append(':');
                input.append(entry.prefix);
            }
            input.append('=');
            XMLText.quoteXML(entry.namespace.uri, input);
        }
        input.append('>');
        input.append(template);
        input.append("</root>");

        InputSource isrc = new InputSource(new StringReader(input.toString()));
        if (url != null) {
            // The script URL serves as the system ID, so relative references inside the template
            // resolve against it.
            isrc.setSystemId(url.toExternalForm());
        }

        // Lazily created.
	    if (docLoader == null) {
	        docLoader = new DocumentLoader();
	    }

        Element rootElem = docLoader.load(isrc).getRootElement();
        // Only the first child element of the wrapper is returned; anything after it in the
        // template is dropped.
        Element elem = rootElem.getFirstChildElement();
        rootElem.removeChild(elem); // Detach it from the wrapper element.

        return elem;
    }
    
    /**
     * Checks the current token without consuming it; callers advance with nextToken themselves.
     */
    private void matchToken(int requiredToken)
	throws ScriptLoadException
    {
	if (token != requiredToken) {
	    loadError(Msg.msg("unexpectedToken2", 
	        Scanner.tokenName(requiredToken),
		Scanner.tokenName(token)));
	}
    }

    private void unexpectedToken(int token)
	throws ScriptLoadException
    {
	loadError(Msg.msg("unexpectedToken", Scanner.tokenName(token)));
    }

    /**
     * The location is the scanner's current position in the current source, so errors inside
     * included text report that text's URL.
     */
    private void loadError(String reason)
	throws ScriptLoadException
    {
	throw 
	    new ScriptLoadException(url,
		scanner.getLineNumber(), scanner.getColumnNumber(), reason);
    }

    // Skips tokens up to and including the next ';'.
    private void skipStatement()
    {
	for (;;) {
	    switch (token) {
	    case ';':
		nextToken();
		skipSpace();
		return;

	    // At S_EOF the method returns without consuming anything.
	    case -1:
		return;
	    }

	    nextToken();
	}
    }
    
    private void skipSpace()
    {
	for (;;) {
	    switch (token) {
	    // Tokens of kinds -3 and -2 are skipped in any number.
	    case -3:
	    case -2:
		nextToken();
		break;

	    default:
		return;
	    }
	}
    }

    private static String unquoteString(String literal)
    {
	// The first and last characters are dropped as quotes, so the literal must be at least two
	// characters long; the rest is XML-unescaped.
	String s = literal.substring(1, literal.length() - 1);

	return XMLText.unescapeXML(s);
    }

    // -----------------------------------------------------------------

    public static final LoadText.KeywordBasedDetector XED_ENCODING_DETECTOR =
        new LoadText.KeywordBasedDetector("encoding");
}
