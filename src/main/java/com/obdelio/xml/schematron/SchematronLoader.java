/*
 * Reads a Schematron schema through SAX, following any include elements into further documents,
 * and turns it into a Schematron object or a list of located errors. While parsing, a stack of
 * Info objects mirrors the open elements. When the stack is not empty, its top receives every
 * start tag, text run and end tag, records what it recognizes into shared maps and lists
 * (patterns, phases, keys, lets, prefix mappings), and pushes a child Info or a Skip for anything
 * else. Once parsing ends with no error, abstract patterns and abstract rules are expanded, each
 * stored XPath string is parsed, and patterns, phases, keys and variables are assembled. load()
 * resets all this state before each run and clears it afterwards, leaving only the error array for
 * getErrors().
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.FileUtil;
import com.obdelio.util.LinearHashtable;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.xpath.BooleanExpr;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.PathPattern;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xml.xpath.VariantExpr;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads a Schematron schemas from a file or an URL.
 * <p>
 * Example:
 * <pre>
 * Schematron schema;
 * SchematronLoader loader = new SchematronLoader();
 * 
 * try
 * {
 *     schema = loader.load(schemaFile);
 * }
 * catch (Throwable t)
 * {
 *     // Ignore.
 * }
 * 
 * if (schema == null)
 * {
 *     SchematronError[] errors = loader.getErrors();
 *     for (int i = 0; i < errors.length; ++i)
 *     {
 *         SchematronError error = errors[i];
 *         System.err.println(schemaFile + ":" + error);
 *     }
 * }
 * </pre>
 */
public final class SchematronLoader extends DefaultHandler implements Constants
{
    /**
     * Result of the last load(). It survives the cleanup at the end of load() so getErrors() can
     * still return it after every other per-run field has been cleared.
     */
    private SchematronError[] errors = SchematronError.NO_ERRORS;

    /**
     * URL of the root schema. It is the fallback location for errors reported without an open
     * locator, and the first target pushInclude compares against when detecting an include loop.
     */
    private URL schemaURL;
    /**
     * Live prefix resolver passed to every XPath and qualified-name parse. It consults the
     * mappings recorded so far, so a parse done during SAX only sees declarations that have
     * already been read.
     */
    private PrefixToNamespaceImpl prefixToNs = new PrefixToNamespaceImpl();

    /**
     * Set by the first schema element's SchemaInfo. It stays null if the document has no schema
     * element, in which case createPhases adds no #DEFAULT phase.
     */
    private SchemaInfo schemaInfo;
    /**
     * Keys gathered at schema level, from includes and from pre-ISO rules. Only entries whose
     * name, match and use attributes were all valid are added here.
     */
    private ArrayList<KeyInfo> keyList;
    /**
     * Schema-level let variables. LetInfo.findLetList falls back to this list when no rule,
     * pattern or phase is open on the stack.
     */
    private ArrayList<LetInfo> letList;

    /**
     * Phases by id. A later phase with the same id replaces an earlier one, because put
     * overwrites.
     */
    private HashMap<String,PhaseInfo> phaseMap;
    /**
     * Patterns by id, including abstract templates and is-a instances until preProcessPatterns
     * swaps in the concrete set. Patterns without an id are stored under a generated key that
     * starts with '#'.
     */
    private HashMap<String,PatternInfo> patternMap;
    /**
     * Built by doCreatePatterns and read by createPhases, so patterns must be created before
     * phases.
     */
    private HashMap<String,Pattern> idToPattern;

    /**
     * Set when any abstract pattern or is-a instance is registered. It tells createPatterns to run
     * the pattern expansion pass before resolving rules.
     */
    private boolean preProcessPatterns;

    /**
     * Collects every error of the current run. A single entry is enough to stop the schema from
     * being built.
     */
    private ArrayList<SchematronError> errorList;
    /**
     * Holds one locator per document being parsed. The top one belongs to the innermost include,
     * so error positions point into the file actually being read.
     */
    private Stack<Locator> locatorStack;
    /**
     * Mirrors the nesting of the elements being handled. The top Info receives the SAX events, and
     * each Info pops itself when its element ends.
     */
    private Stack<Info> infoStack;

    /**
     * Resolves prefixes in two layers. Mappings from ns elements are tried first, then mappings
     * declared with xmlns attributes.
     */
    private static final class PrefixToNamespaceImpl
        implements PrefixToNamespace
    {
        /**
         * Filled by NsInfo from ns elements. After a successful parse, createSchematron copies the
         * xmlns mappings into it and hands the combined list to the schema.
         */
        public PrefixPreferences prefixPrefs = new PrefixPreferences();
        /**
         * Filled by startPrefixMapping from every xmlns declaration in the root and included
         * files, regardless of the element it appears on.
         */
        public PrefixPreferences prefixPrefs2 = new PrefixPreferences();

        public Namespace prefixToNamespace(String prefix)
        {
            // A prefix declared in a <ns> element takes precedence
            // over the same prefix declared by an xmlns attribute.
            Namespace ns = prefixPrefs.get(prefix);
            if (ns == null)
                ns = prefixPrefs2.get(prefix);
            
            return ns;
        }
    }

    /**
     * Shared empty result for the common case of no let elements. It is also used for the #ALL
     * phase.
     */
    private static final LetVariable[] NO_LET_VARIABLES = new LetVariable[0];

    /**
     * Creates a Schematron loader.
     */
    public SchematronLoader()
    {
    }

    /**
     * Loads a Schematron schema from a File.
     *
     * @return null if one or more errors occurred  
     */
    public Schematron load(File schemaFile)
    {
        // Converts the file to a URL and delegates, so the same reset, parse and cleanup steps
        // apply.
        return load(FileUtil.fileToURL(schemaFile));
    }

    /**
     * Loads a Schematron schema from an URL.
     *
     * @param schemaURL cannot be null
     * @return null if one or more errors occurred  
     */
    public Schematron load(URL schemaURL)
    {
        // Every per-run field is reset first. This lets one loader be used for several loads in
        // sequence without leftovers from an earlier schema.
        this.schemaURL = schemaURL;
        prefixToNs = new PrefixToNamespaceImpl();

        schemaInfo = null;
        keyList = new ArrayList<KeyInfo>();
        letList = new ArrayList<LetInfo>();

        phaseMap = new HashMap<String,PhaseInfo>();
        patternMap = new HashMap<String,PatternInfo>();
        idToPattern = null;

        preProcessPatterns = false;

        errorList = new ArrayList<SchematronError>();
        errors = SchematronError.NO_ERRORS;

        locatorStack = new Stack<Locator>();
        infoStack = new Stack<Info>();

        // Parses the root and, re-entrantly, each included document. A false result means parsing
        // did not complete normally.
        boolean ok = parse(schemaURL);

        // A document that parses cleanly but registers no pattern is still an error, reported with
        // no position. For example, a file holding only ns and phase elements ends up here.
        if (errorList.size() == 0 && patternMap.size() == 0)
            errorList.add(new SchematronError(schemaURL.toExternalForm(),
                                              -1, -1, Msg.msg("emptySchema")));

        // The stacks are only needed while SAX events arrive, so they are released before anything
        // is built.
        locatorStack = null;
        infoStack = null;

        Schematron schema = null;

        // Building is attempted only when parsing finished and nothing was reported.
        // createSchematron may still add errors and return null.
        if (ok && errorList.size() == 0)
            schema = createSchematron();

        // Errors are copied out only after building, because createSchematron may have appended to
        // errorList.
        errors = errorList.toArray(SchematronError.NO_ERRORS);
        errorList = null;

        // GC
        this.schemaURL = null;
        // Everything except errors is cleared, so the loader keeps no reference to the parsed data
        // between loads.
        prefixToNs = null;

        schemaInfo = null;
        keyList = null;
        letList = null;

        phaseMap = null;
        patternMap = null;
        idToPattern = null;

        preProcessPatterns = false;

        return schema;
    }

    /**
     * Returns the errors collected by last call to load(). If all goes
     * well, returns NO_ERRORS.
     */
    public SchematronError[] getErrors()
    {
        // Returns the stored array itself, which is NO_ERRORS after a clean load.
        return errors;
    }

    /**
     * Builds in a fixed order. Patterns come first because createPhases looks them up in
     * idToPattern, then phases, then keys and schema-level lets. Any step that returns null aborts
     * the build, with its errors already in errorList.
     */
    private Schematron createSchematron()
    {
        if (!createPatterns())
            return null;

        LinearHashtable<String,Phase> phases = createPhases();
        if (phases == null)
            return null;

        // Keys and lets are both built before the null check, so errors from both are reported in
        // one run.
        KeySpec[] keys = createKeySpecs(keyList);
        LetVariable[] lets = createLetVariables(letList);
        if (keys == null || lets == null)
            return null;

        // Copies each xmlns mapping into the ns-element preferences, so the schema receives a
        // single prefix list.
        PrefixEntry[] entries = prefixToNs.prefixPrefs2.getAll();
        for (int i = 0; i < entries.length; ++i)
        {
            PrefixEntry e = entries[i];
            prefixToNs.prefixPrefs.add(e.namespace, e.prefix);
        }

        return new Schematron(prefixToNs.prefixPrefs.getAll(), keys, lets,
                              phases, schemaURL);
    }

    /**
     * Parses each key's match pattern and use expression. Both are tried even when the first
     * fails, so one bad key yields every message it deserves. Once any key fails, later array
     * slots are not filled, since the array is then discarded.
     */
    private KeySpec[] createKeySpecs(ArrayList<KeyInfo> keyList)
    {
        int n = keyList.size();
        KeySpec[] keys = new KeySpec[n];

        boolean error = false;

        for (int i = 0; i < n; ++i)
        {
            KeyInfo keyInfo = keyList.get(i);

            PathPattern match = null;
            try
            {
                match = ExprParser.parsePattern(keyInfo.matchString,
                                                prefixToNs);
            }
            catch (ParseException e)
            {
                addError(keyInfo,
                         Msg.msg("invalidAttribute2", "match",
                                 ThrowableUtil.reason(e)));
                
                error = true;
            }
  
            VariantExpr use = null;
            try
            {
                use = ExprParser.parseVariantExpr(keyInfo.useString,
                                                  prefixToNs);
            }
            catch (ParseException e)
            {
                addError(keyInfo,
                         Msg.msg("invalidAttribute2", "use",
                                 ThrowableUtil.reason(e)));
                
                error = true;
            }

            if (!error)
                keys[i] = new KeySpec(keyInfo.name, match, keyInfo.matchString,
                                      use, keyInfo.useString, keyInfo.url);
        }

        return (error ? null : keys);
    }

    /**
     * Reports an error at the position recorded by that Info's initLocation, not at the parser's
     * current position. The post-parse build steps use it, since no locator is open by then.
     */
    private void addError(Info info, String reason)
    {
        errorList.add(new SchematronError(info.location, info.lineNumber,
                                          info.columnNumber, reason));
    }

    /**
     * Parses each let value as a variant expression. It returns the shared empty array when there
     * are no lets, or null if any value fails, after every failure has been recorded.
     */
    private LetVariable[] createLetVariables(ArrayList<LetInfo> letList)
    {
        int n = letList.size();
        if (n == 0)
            return NO_LET_VARIABLES;

        LetVariable[] lets = new LetVariable[n];

        boolean error = false;

        for (int i = 0; i < n; ++i)
        {
            LetInfo letInfo = letList.get(i);

            VariantExpr e = null;
            try
            {
                e = ExprParser.parseVariantExpr(letInfo.valueString,
                                                prefixToNs);
            }
            catch (ParseException ex)
            {
                addError(letInfo,
                         Msg.msg("invalidAttribute2", "value",
                                 ThrowableUtil.reason(ex)));
                
                error = true;
            }

            if (!error)
                lets[i] = new LetVariable(letInfo.name, e, letInfo.valueString,
                                          letInfo.url);
        }

        return (error ? null : lets);
    }

    /**
     * Turns patternMap into idToPattern in passes whose order matters. Expanding an instance
     * copies the template's rules, including abstract rules and extends, and those copies still
     * need the rule pass afterwards.
     */
    private boolean createPatterns()
    {
        // Resolves abstract patterns if any. This always happens before
        // resolving abstract rules. 
        if (preProcessPatterns)
            if (!preProcessPatterns())
                return false;

        // Resolves abstract rules if any.
        if (!preProcessRules())
            return false;

        // Parses every remaining XPath string and builds the Pattern objects.
        return doCreatePatterns();
    }

    /**
     * Builds a new map that holds only concrete patterns. Abstract patterns are dropped, plain
     * ones are kept as they are, and each is-a instance is replaced by an expanded copy of its
     * template under the instance id. Every bad instance is reported, and patternMap is replaced
     * only when all of them succeed.
     */
    private boolean preProcessPatterns()
    {
        HashMap<String,PatternInfo> map =
            new HashMap<String,PatternInfo>(patternMap.size());

        boolean error = false;

        for (PatternInfo info : patternMap.values())
        {
            // Abstract templates are read only through the old patternMap, so they are not needed
            // in the new map.
            if (info.isAbstract)
                continue;

            if (info.templatePattern == null)
            {
                map.put(info.id, info);
                continue;
            }

            PatternInfo templatePatternInfo =
                patternMap.get(info.templatePattern);

            // The template must exist and be abstract. For example, is-a="base" where base lacks
            // abstract="true" reports notAbstract.
            if (templatePatternInfo == null)
            {
                addError(info,
                         Msg.msg("elementNotFound", "pattern",
                                 info.templatePattern));

                error = true;
                continue;
            }
            else if (!templatePatternInfo.isAbstract)
            {
                addError(info,
                         Msg.msg("notAbstract", "pattern",
                                 info.templatePattern));

                error = true;
                continue;
            }

            PatternInfo expanded;
            // The expanded copy takes the instance's id and position, but the template's lets and
            // rules.
            expanded = expandPatternInfo(templatePatternInfo, info);
            map.put(expanded.id, expanded);
        }

        if (error)
            return false;

        patternMap = map;
        return true;
    }

    /**
     * Copies the template's lets and rules, substituting the instance's params into every XPath
     * string and message text. The result is concrete and carries no params or is-a reference.
     */
    private PatternInfo expandPatternInfo(PatternInfo templatePattern,
                                          PatternInfo instancePattern)
    {
        PatternInfo info = new PatternInfo();

        info.location = instancePattern.location;
        info.url = instancePattern.url;
        info.lineNumber = instancePattern.lineNumber;
        info.columnNumber = instancePattern.columnNumber;

        info.id = instancePattern.id;
        info.isAbstract = false;
        info.templatePattern = null;

        info.letList = new ArrayList<LetInfo>();
        info.ruleList = new ArrayList<RuleInfo>();
        // Keeps the template's flag, so abstract rules or extends copied from the template are
        // still resolved by preProcessRules.
        info.preProcessRules = templatePattern.preProcessRules;
        info.paramList = null;

        // Sorted by ParamInfo.compareTo into reverse name order, which places every name before
        // any shorter name it starts with. substituteParams depends on this order.
        ArrayList<ParamInfo> paramList = instancePattern.paramList;
        ParamInfo[] params = new ParamInfo[paramList.size()];
        paramList.toArray(params);
        if (params.length > 1)
            Arrays.sort(params);

        ArrayList<LetInfo> letList = templatePattern.letList;
        for (int i = 0, n = letList.size(); i < n; ++i)
        {
            LetInfo letInfo = letList.get(i);
            info.letList.add(expandLetInfo(letInfo, params));
        }

        ArrayList<RuleInfo> ruleList = templatePattern.ruleList;
        for (int i = 0, n = ruleList.size(); i < n; ++i)
        {
            RuleInfo ruleInfo = ruleList.get(i);
            info.ruleList.add(expandRuleInfo(ruleInfo, params));
        }

        return info;
    }

    /**
     * Copies a let with its value rewritten by the params. The variable name itself is left
     * unchanged.
     */
    private LetInfo expandLetInfo(LetInfo letInfo, ParamInfo[] params)
    {
        LetInfo info = new LetInfo();

        info.location = letInfo.location;
        info.url = letInfo.url;
        info.lineNumber = letInfo.lineNumber;
        info.columnNumber = letInfo.columnNumber;

        info.name = letInfo.name;
        info.valueString = substituteParams(letInfo.valueString, params);

        return info;
    }

    /**
     * Replaces each "$name" by that param's value, one param at a time in array order. With params
     * m=1 and max=10 sorted as max then m, "$max > $m" becomes "10 > 1". In the opposite order,
     * replacing "$m" first would turn "$max" into "1ax".
     */
    private static final String substituteParams(String s, ParamInfo[] params)
    {
        // Text without any '$' can hold no reference, so every replaceAll call is skipped.
        if (s.indexOf('$') < 0)
            return s; // no parameter reference
        
        for (int i = 0; i < params.length; ++i)
        {
            ParamInfo p = params[i];
            s = StringUtil.replaceAll(s, "$" + p.name, p.value);
        }
        
        return s;
    }

    /**
     * Copies a rule with its context, lets and assertions rewritten. The id and abstract flag are
     * kept, so the later rule pass treats the copy like the original.
     */
    private RuleInfo expandRuleInfo(RuleInfo ruleInfo, ParamInfo[] params)
    {
        RuleInfo info = new RuleInfo();

        info.location = ruleInfo.location;
        info.url = ruleInfo.url;
        info.lineNumber = ruleInfo.lineNumber;
        info.columnNumber = ruleInfo.columnNumber;
            
        info.id = ruleInfo.id;
        info.isAbstract = ruleInfo.isAbstract;

        // Abstract rules have no context, so there is nothing to substitute there.
        if (ruleInfo.contextString == null)
            info.contextString = null;
        else
            info.contextString = substituteParams(ruleInfo.contextString,
                                                  params);

        info.letList = new ArrayList<LetInfo>();
        info.assertOrExtendsList = new ArrayList<Info>();
        info.containsExtends = ruleInfo.containsExtends;
        
        ArrayList<LetInfo> letList = ruleInfo.letList;
        for (int i = 0, n = letList.size(); i < n; ++i)
        {
            LetInfo letInfo = letList.get(i);
            info.letList.add(expandLetInfo(letInfo, params));
        }

        ArrayList<Info> assertList = ruleInfo.assertOrExtendsList;
        for (int i = 0, n = assertList.size(); i < n; ++i)
        {
            Info i2 = assertList.get(i);

            // Only asserts and reports carry XPath text. Extends entries just name a rule and are
            // shared unchanged.
            if (i2 instanceof AssertInfo)
                info.assertOrExtendsList.add(expandAssertInfo((AssertInfo) i2,
                                                              params));
            else
                info.assertOrExtendsList.add(i2);
        }

        return info;
    }

    /**
     * Rebuilds an assert or report of the same kind, because the ReportInfo subtype is what makes
     * createAssertion build a report.
     */
    private AssertInfo expandAssertInfo(AssertInfo assertInfo,
                                        ParamInfo[] params)
    {
        AssertInfo info;
        
        if (assertInfo instanceof ReportInfo)
            info = new ReportInfo();
        else
            info = new AssertInfo();

        info.location = assertInfo.location;
        info.url = assertInfo.url;
        info.lineNumber = assertInfo.lineNumber;
        info.columnNumber = assertInfo.columnNumber;
            
        info.testString = substituteParams(assertInfo.testString, params);
        info.messagePartList = new ArrayList<Object>();

        ArrayList<Object> partList = assertInfo.messagePartList;
        for (int i = 0, n = partList.size(); i < n; ++i)
        {
            Object p = partList.get(i);
            Object p2;

            // A name part without a path is shared as it is. A name path, a value-of select and
            // plain message text are all substituted, so a param can also appear in message
            // wording.
            if (p instanceof NameInfo)
            {
                NameInfo nameInfo = (NameInfo) p;
                if (nameInfo.pathString == null)
                 p2 = nameInfo;
                else
                    p2 = new NameInfo(substituteParams(nameInfo.pathString,
                                                       params));
            }
            else if (p instanceof ValueOfInfo)
            {
                ValueOfInfo valueOfInfo = (ValueOfInfo) p;
                p2 = new ValueOfInfo(substituteParams(valueOfInfo.selectString,
                                                      params));
            }
            else
                p2 = substituteParams((String) p, params);

            info.messagePartList.add(p2); 
        }

        return info;
    }

    /**
     * Resolves abstract rules and extends only in patterns that were flagged by
     * RuleInfo.endElement or that copied the flag from a template. Every flagged pattern is
     * processed even after a failure, so all errors are reported.
     */
    private boolean preProcessRules()
    {
        boolean ok = true;

        for (PatternInfo patternInfo : patternMap.values())
        {
            if (!patternInfo.preProcessRules)
                continue;

            if (!doPreProcessRules(patternInfo))
                ok = false;
        }

        return ok;
    }

    /**
     * Rebuilds the pattern's rule list without abstract rules, and replaces each extending rule by
     * a flattened copy. The pattern's list is replaced only when every rule resolved.
     */
    private boolean doPreProcessRules(PatternInfo patternInfo)
    {
        patternInfo.preProcessRules = false;

        ArrayList<RuleInfo> ruleList = new ArrayList<RuleInfo>();
        boolean error = false;

        // Snapshot of all rules, abstract ones included. It serves both as the loop source and as
        // the lookup table for extends.
        RuleInfo[] rules = new RuleInfo[patternInfo.ruleList.size()];
        patternInfo.ruleList.toArray(rules);

        for (int i = 0; i < rules.length; ++i)
        {
            RuleInfo rule = rules[i];
            if (rule.isAbstract)
                continue;

            if (!rule.containsExtends)
                ruleList.add(rule);
            else
            {
                RuleInfo rule2 = preProcessRule(rule, rules);
                if (rule2 == null)
                    error = true;
                else
                    ruleList.add(rule2);
            }
        }

        if (error)
            return false;

        patternInfo.ruleList = ruleList;
        return true;
    }

    /**
     * Produces a concrete copy of an extending rule whose list holds only assertions, with each
     * extends replaced in place by the assertions of the rule it names. The let list is shared
     * with the original rule, not copied.
     */
    private RuleInfo preProcessRule(RuleInfo rule, RuleInfo[] rules)
    {
        RuleInfo info = new RuleInfo();

        info.location = rule.location;
        info.url = rule.url;
        info.lineNumber = rule.lineNumber;
        info.columnNumber = rule.columnNumber;
            
        info.id = rule.id;
        info.isAbstract = false;
        info.contextString = rule.contextString;
        info.letList = rule.letList;

        info.assertOrExtendsList = new ArrayList<Info>();
        info.containsExtends = false;

        if (!collectAssertions(rule.assertOrExtendsList, rules,
                               new Stack<String>(), info.assertOrExtendsList))
            return null;

        return info;
    }

    /**
     * Appends assertions in document order, descending into each extended rule. visitedIDs holds
     * the chain of rules currently being expanded. For example, if abstract A extends B and B
     * extends A, the chain reaches A, B and then A again, which is reported as an infinite loop.
     * It returns false at the first error.
     */
    private boolean collectAssertions(ArrayList<Info> assertOrExtendsList,
                                      RuleInfo[] rules,
                                      Stack<String> visitedIDs,
                                      ArrayList<Info> assertions)
    {
        for (int i = 0, n = assertOrExtendsList.size(); i < n; ++i)
        {
            Info info = assertOrExtendsList.get(i);
            if (info instanceof ExtendsInfo)
            {
                ExtendsInfo extendsInfo = (ExtendsInfo) info;
                String ruleID = extendsInfo.rule;

                RuleInfo rule = null;
                // Rules are looked up by id only within the same pattern, and the first match
                // wins.
                for (int j = 0; j < rules.length; ++j)
                {
                    if (ruleID.equals(rules[j].id))
                    {
                        rule = rules[j];
                        break;
                    }
                }

                if (rule == null)
                {
                    addError(info,
                             Msg.msg("elementNotFound", "rule", ruleID));
                    return false;
                }
                else if (!rule.isAbstract)
                {
                    addError(info,
                             Msg.msg("notAbstract", "rule", ruleID));
                    return false;
                }

                // Only a repeat within the current chain counts as a loop. The same rule extended
                // twice side by side is allowed, because its id is popped after each expansion.
                for (int j = visitedIDs.size()-1; j >= 0; --j)
                {
                    if (ruleID.equals(visitedIDs.get(j)))
                    {
                        addError(info,
                                 Msg.msg("infiniteLoop", "extends"));
                        return false;
                    }
                }

                visitedIDs.push(ruleID);
                boolean ok = collectAssertions(rule.assertOrExtendsList, rules,
                                               visitedIDs, assertions);
                visitedIDs.pop();

                if (!ok)
                    return false;
            }
            else // AssertInfo
                assertions.add(info);
        }

        return true;
    }

    /**
     * Converts every PatternInfo and keeps going after a failure, so all errors are collected.
     * idToPattern is set only when every pattern succeeds.
     */
    private boolean doCreatePatterns()
    {
        boolean error = false;
        HashMap<String,Pattern> map = new HashMap<String,Pattern>();

        for (PatternInfo patternInfo : patternMap.values())
        {
            Pattern pattern = createPattern(patternInfo);
            if (pattern == null)
                error = true;
            else
                map.put(patternInfo.id, pattern);
        }

        if (error)
            return false;

        idToPattern = map;
        return true;
    }

    /**
     * Builds a pattern from its rules and its own lets. Every rule and the lets are attempted even
     * after a failure, so all their errors are recorded before null is returned.
     */
    private Pattern createPattern(PatternInfo patternInfo)
    {
        ArrayList<RuleInfo> rules = patternInfo.ruleList;
        Rule[] rules2 = new Rule[rules.size()];
        boolean error = false;

        for (int i = 0; i < rules2.length; ++i)
        {
            RuleInfo ruleInfo = rules.get(i);

            Rule rule = createRule(ruleInfo);
            if (rule == null)
                error = true;
            else
                rules2[i] = rule;
        }

        LetVariable[] lets = createLetVariables(patternInfo.letList);
        if (lets == null)
            error = true;

        if (error)
            return null;

        // Generated ids start with '#', which no XML name can, so they map back to null and only
        // ids written in the schema reach the Pattern.
        String id = (patternInfo.id.startsWith("#") ? null : patternInfo.id);
        return new Pattern(id, lets, rules2);
    }

    /**
     * Parses the rule's context as a match pattern and builds its assertions and lets. Every error
     * is recorded before null is returned.
     */
    private Rule createRule(RuleInfo ruleInfo)
    {
        boolean error = false;
        PathPattern context = null;

        try
        {
            context = ExprParser.parsePattern(ruleInfo.contextString,
                                              prefixToNs);
        }
        catch (ParseException e)
        {
            addError(ruleInfo,
                     Msg.msg("invalidAttribute2", "context",
                             ThrowableUtil.reason(e)));
            
            error = true;
        }

        // By now the list holds only AssertInfo entries, because any rule with extends was flagged
        // and replaced by preProcessRules. The cast below relies on that.
        ArrayList<Info> assertOrExtendsList = ruleInfo.assertOrExtendsList;
        Assertion[] assertions = new Assertion[assertOrExtendsList.size()];

        for (int i = 0; i < assertions.length; ++i)
        {
            Assertion assertion =
                createAssertion((AssertInfo) assertOrExtendsList.get(i));

            if (assertion == null)
                error = true;
            else
                assertions[i] = assertion;
        }
        
        LetVariable[] lets = createLetVariables(ruleInfo.letList);
        if (lets == null)
            error = true;

        return (error ?
                null :
                new Rule(context, ruleInfo.contextString, lets, assertions));
    }

    /**
     * Parses the test as a boolean expression and each message part: name paths as node sets,
     * value-of selects as strings, and text kept verbatim. All failures are recorded before null
     * is returned.
     */
    private Assertion createAssertion(AssertInfo assertInfo)
    {
        boolean error = false;
        BooleanExpr test = null;

        try
        {
            test = ExprParser.parseBooleanExpr(assertInfo.testString,
                                               prefixToNs);
        }
        catch (ParseException e)
        {
            addError(assertInfo,
                     Msg.msg("invalidAttribute2", "test",
                             ThrowableUtil.reason(e)));

            error = true;
        }

        ArrayList<Object> messagePartList = assertInfo.messagePartList;
        Message.Part[] parts = new Message.Part[messagePartList.size()];

        for (int i = 0; i < parts.length; ++i)
        {
            Object p = messagePartList.get(i);
            Message.Part part = null;

            if (p instanceof NameInfo)
            {
                NameInfo nameInfo = (NameInfo) p;
                NodeSetExpr path = null;

                // A name without a path keeps a null expression alongside its null path string.
                if (nameInfo.pathString != null)
                {
                    try
                    {
                        path = ExprParser.parseNodeSetExpr(nameInfo.pathString,
                                                           prefixToNs);
                    }
                    catch (ParseException e)
                    {
                        addError(assertInfo,
                                 Msg.msg("invalidAttribute2", "path",
                                         ThrowableUtil.reason(e)));
                        
                        error = true;
                    }
                }

                part = new Message.Name(path, nameInfo.pathString);
            }
            else if (p instanceof ValueOfInfo)
            {
                ValueOfInfo valueOfInfo = (ValueOfInfo) p;
                StringExpr select = null;

                try
                {
                    select = ExprParser.parseStringExpr(valueOfInfo.selectString,
                                                        prefixToNs);
                }
                catch (ParseException e)
                {
                    addError(assertInfo,
                             Msg.msg("invalidAttribute2", "select",
                                     ThrowableUtil.reason(e)));

                    error = true;
                }

                part = new Message.ValueOf(select, valueOfInfo.selectString);
            }
            else
                part = new Message.Text((String) p);            

            parts[i] = part;
        }

        if (error)
            return null;

        // An assertion with no message parts gets a null message rather than an empty one.
        Message message = (parts.length == 0 ?
                           null : new Message(parts, assertInfo.url));

        return new Assertion(test, assertInfo.testString,
                             assertInfo instanceof ReportInfo,
                             message, assertInfo.url);
    }

    /**
     * Builds one Phase per phase element from its active patterns and lets, then adds "#DEFAULT"
     * when defaultPhase names an existing phase, and "#ALL" with every pattern. It returns null if
     * any active, let or default phase is invalid.
     */
    private LinearHashtable<String,Phase> createPhases()
    {
        LinearHashtable<String,Phase> phases =
            new LinearHashtable<String,Phase>();
        boolean error = false;

        for (PhaseInfo phaseInfo : phaseMap.values())
        {
            ArrayList<ActiveInfo> activeList = phaseInfo.activeList;
            Pattern[] patterns = new Pattern[activeList.size()];

            for (int i = 0; i < patterns.length; ++i)
            {
                ActiveInfo activeInfo = activeList.get(i);

                // Abstract patterns are no longer in idToPattern after expansion, so an active
                // naming one is reported as not found.
                Pattern pattern = idToPattern.get(activeInfo.pattern);
                if (pattern == null)
                {
                    addError(activeInfo,
                             Msg.msg("elementNotFound", "pattern",
                                     activeInfo.pattern));

                    error = true;
                }
                else
                    patterns[i] = pattern;
            }

            LetVariable[] lets = createLetVariables(phaseInfo.letList);
            if (lets == null)
                error = true;

            // Once any phase fails, later phases are not stored, since the whole table is
            // discarded.
            if (!error)
                phases.put(phaseInfo.id, new Phase(phaseInfo.id, lets, patterns));
        }

        // With no schema element, or no defaultPhase attribute, no #DEFAULT entry is added.
        if (schemaInfo != null && schemaInfo.defaultPhase != null)
        {
            Phase phase = phases.get(schemaInfo.defaultPhase);
            if (phase == null)
            {
                addError(schemaInfo,
                         Msg.msg("elementNotFound", "phase",
                                 schemaInfo.defaultPhase));

                error = true;
            }
            else
                // #DEFAULT refers to the phase specified by
                // schema/@defaultPhase.
                phases.put("#DEFAULT", phase);
        }

        if (error)
            return null;

        // #ALL lists the patterns in the HashMap's iteration order, which is not document order,
        // and has no let variables.
        Pattern[] patterns = new Pattern[idToPattern.size()];
        idToPattern.values().toArray(patterns);
        phases.put("#ALL", new Phase("#ALL", NO_LET_VARIABLES, patterns));

        return phases;
    }

    /**
     * Parses one document with this object as the SAX handler. It is used for the root and,
     * re-entrantly from pushInclude, for each included document, so events from all files flow
     * into the same stacks.
     */
    private boolean parse(URL schemaURL)
    {
        SAXParser saxParser = null;

        try
        {
            saxParser = XMLUtil.newSAXParser();
            // Entity lookups during parsing go through the XML catalogs.
            saxParser.getXMLReader().setEntityResolver(XMLCatalogs.getEntityResolver());  // catalogs
        }
        catch (Exception e)
        {
            errorList.add(new SchematronError(schemaURL.toExternalForm(),
                                              -1, -1,
                                              Msg.msg("cannotCreateParser", ThrowableUtil.reason(e))));

            return false;
        }

        boolean ok = false;

        try
        {
            XMLReader reader = saxParser.getXMLReader();
            reader.setContentHandler(this);
            reader.setDTDHandler(this);
            reader.setErrorHandler(this);
            // Parses by the URL's string form, so the parser fetches the resource itself and uses
            // that form as its system id.
            reader.parse(schemaURL.toExternalForm());
            ok = true;
        }
        catch (IOException e)
        {
            // I/O failures have no position, so the error is placed on the document as a whole.
            String reason = Msg.msg("cannotParse", schemaURL,
                                    ThrowableUtil.reason(e));
            
            errorList.add(new SchematronError(schemaURL.toExternalForm(),
                                              -1, -1, reason));
        }
        catch (SAXException e)
        {
            // Ignore.
        }
        catch (StopParsingException e)
        {
            // Ignore.
        }

        // ok is true only when reader.parse returned normally. XML errors were already recorded by
        // fatalError, and a StopParsingException means an included document failed first.
        return ok;
    }

    // StopParsingException {{{

    private static final class StopParsingException extends RuntimeException
    {
    }

    // }}}
    // SAX DefaultHandler: setDocumentLocator {{{

    // Locators are stacked in order to support <include>.

    @Override
    public void setDocumentLocator(Locator locator)
    {
        // Each document parse supplies its own locator, pushed here and popped at that document's
        // end. While a document is open, topLocator therefore reports positions in that document.
        locatorStack.push(locator);
    }

    @Override
    public void endDocument()
        throws SAXException
    {
        // Restores the including document's locator once an included document has ended.
        locatorStack.pop();
    }

    // }}}
    // SAX DefaultHandler: startPrefixMapping {{{

    @Override
    public void startPrefixMapping(String prefix, String ns)
        throws SAXException
    {
        // Records every xmlns declaration in the secondary prefix layer, whatever the element and
        // scope it appears on.
        prefixToNs.prefixPrefs2.add(Namespace.get(ns), prefix);
    }

    // }}}
    // SAX DefaultHandler: startElement {{{

    @Override
    public void startElement(String namespaceURI, String localName, String rawName,
                             final Attributes atts)
        throws SAXException
    {
        // Once some Info is open it owns all start tags. Only elements seen while the stack is
        // empty are dispatched by the code below.
        Info info = topInfo();
        if (info != null)
        {
            // Let info handle it!
            info.startElement(namespaceURI, localName, atts);
            return;
        }

        // A new info to handle it!

        info = null;

        // With an empty stack, top-level Schematron constructs and XSLT keys are recognized.
        // Anything else pushes nothing, so its child elements arrive here in turn.
        if (isISONsOrPreISONs(namespaceURI))
        {
            if ("pattern".equals(localName))
                info = new PatternInfo();
            else if ("phase".equals(localName))
                info = new PhaseInfo();
            else if ("ns".equals(localName))
                info = new NsInfo();
            else if ("let".equals(localName))
                info = new LetInfo();
            else if ("schema".equals(localName))
                info = new SchemaInfo();
            else if ("include".equals(localName))
            {
                // An include seen with an empty stack may bring in any top-level construct. When
                // it succeeds, the IncludeInfo is already on the stack and the target has been
                // parsed.
                if (pushInclude(atts.getValue("href"),
                                new String[] {"ns", "let", "key", "phase", "pattern"}))
                    // Everything changed (i.e. infoStack) and ready!
                    return;

                // Not pushed. Just skip it.
                info = new Skip(namespaceURI, "include");
            }
        }
        else if (isXSLTNs(namespaceURI) && "key".equals(localName))
            info = new KeyInfo();

        // The new Info receives its own start tag first, where it records its location and reads
        // its attributes.
        if (info != null)
        {
            infoStack.push(info);
            info.startElement(namespaceURI, localName, atts);
        }
    }

    private Locator topLocator()
    {
        return (locatorStack.empty() ? null : locatorStack.peek());
    }

    private Info topInfo()
    {
        return (infoStack.empty() ? null : infoStack.peek());
    }

    /**
     * Accepts both the ISO and the pre-ISO Schematron namespaces. The handlers treat the two alike
     * except for key elements.
     */
    private static final boolean isISONsOrPreISONs(String ns)
    {
        return "http://purl.oclc.org/dsdl/schematron".equals(ns) || isPreISONs(ns);
    }

    private static final boolean isPreISONs(String ns)
    {
        return "http://www.ascc.net/xml/schematron".equals(ns);
    }

    private static final boolean isXSLTNs(String ns)
    {
        return "http://www.w3.org/1999/XSL/Transform".equals(ns);
    }

    /**
     * Resolves href against the current document, rejects loops, then pushes an IncludeInfo and
     * parses the target at once, so the included elements arrive while the IncludeInfo is on top.
     * It reports and returns false when href is missing, blank or unresolvable, or would loop, and
     * the caller then skips the include element.
     */
    private boolean pushInclude(String href, String[] allowedNames)
    {
        URL url = null;
        if (href != null)
        {
            href = href.trim();
            if (href.length() > 0)
            {
                try
                {
                    // Resolves through the XML catalogs relative to the document being read. A
                    // malformed result leaves url null, which is reported below.
                    url = XMLCatalogs.resolveURI(href, getLocatorURL());  // catalogs
                }
                catch (MalformedURLException e)
                {
                    // Ignore.
                }
            }
        }

        if (url == null)
        {
            addError(Msg.msg("missingOrInvalidAttribute", "href"));
            return false;
        }

        boolean infiniteLoop = false;

        // A loop is a target equal to the root schema or to any include still open on the stack.
        // For example, a.sch including b.sch including a.sch is caught by the first test, and b
        // including c including b is caught by the stack scan.
        if (!url.equals(schemaURL))
        {
            for (int i = infoStack.size()-1; i >= 0; --i)
            {
                Info info2 = infoStack.get(i);
                if (info2 instanceof IncludeInfo)
                    if (url.equals(((IncludeInfo) info2).includeURL))
                    {
                        infiniteLoop = true;
                        break;
                    }
            }
        }
        else
            infiniteLoop = true;

        if (infiniteLoop)
        {
            addError(Msg.msg("infiniteLoop", "include"));
            return false;
        }

        // Pushed before parsing, so nested includes see it for loop detection and the included
        // document's root element is passed to it.
        infoStack.push(new IncludeInfo(url, allowedNames));

        // StopParsingException is unchecked, so it unwinds through the outer SAX parser up to that
        // parser's parse call. The same happens again at each enclosing include level.
        if (!parse(url))
            // The errors of the included file have been collected.
            // Stop parsing the including file too.
            throw new StopParsingException();

        // The IncludeInfo stays on the stack until the include element's own end tag pops it.
        return true;
    }

    /**
     * Returns null when no locator is open or its system id is not a valid URL. pushInclude then
     * passes that null as the base.
     */
    private URL getLocatorURL()
    {
        URL url = null;

        Locator locator = topLocator();
        if (locator != null)
            try
            {
                url = URLUtil.newURL(locator.getSystemId());
            }
            catch (MalformedURLException e)
            {
                // Ignore.
            }

        return url;
    }

    /**
     * Reports at the parser's current position, which is the element being handled. With no open
     * locator, the error goes on the root schema without a position.
     */
    private void addError(String reason)
    {
        String location;
        int lineNumber, columnNumber;

        Locator locator = topLocator();

        if (locator != null)
        {
            location = locator.getSystemId();
            lineNumber = locator.getLineNumber();
            columnNumber = locator.getColumnNumber();
        }
        else
        {
            location = schemaURL.toExternalForm();
            lineNumber = columnNumber = -1;
        }

        errorList.add(new SchematronError(location, lineNumber, columnNumber,
                                          reason));
    }

    // }}}
    // SAX DefaultHandler: characters {{{

    @Override
    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        // Text goes only to the top Info. Most Info types ignore it, and AssertInfo collects it
        // into its message.
        Info info = topInfo();
        if (info != null)
            info.characters(ch, start, length);
    }

    // }}}
    // SAX DefaultHandler: endElement {{{

    @Override
    public void endElement(String namespaceURI, String localName, String rawName)
        throws SAXException
    {
        // End tags go to the top Info, which decides whether the closing element is its own and
        // then pops itself.
        Info info = topInfo();
        if (info != null)
            info.endElement(namespaceURI, localName);
    }

    // }}}
    // SAX DefaultHandler: error/fatalError {{{

    @Override
    public void error(SAXParseException e)
        throws SAXException
    {
        // Recoverable errors are treated as fatal, so any XML error stops the parse.
        fatalError(e);
    }

    @Override
    public void fatalError(SAXParseException e)
        throws SAXException
    {
        // The error is recorded with its position before rethrowing. parse() then ignores the
        // SAXException, since the reason is already listed.
        errorList.add(new SchematronError(e.getSystemId(),
                                          e.getLineNumber(),
                                          e.getColumnNumber(),
                                          Msg.msg("xmlSyntax",
                                                  e.getMessage())));

        throw e;
    }

    // }}}
    // Info {{{

    private abstract class Info
    {
        /**
         * System id of the document holding the element, or the root schema's external form when
         * no locator was open.
         */
        public String location;
        /**
         * Parsed form of location. It stays null when the system id is not a valid URL.
         */
        public URL url;
        /**
         * Both line and column are -1 when no locator was open.
         */
        public int lineNumber;
        public int columnNumber;

        protected Info()
        {
        }

        /**
         * Called from the element's own start tag. Subclasses test location == null to tell their
         * own start tag from a nested element that has the same name.
         */
        protected void initLocation()
        {
            Locator locator = topLocator();

            if (locator != null)
            {
                location = locator.getSystemId();
                try
                {
                    url = URLUtil.newURL(location);
                }
                catch (MalformedURLException e)
                {
                    // Ignore.
                }

                lineNumber = locator.getLineNumber();
                columnNumber = locator.getColumnNumber();
            }
            else
            {
                location = schemaURL.toExternalForm();
                url = schemaURL;
                lineNumber = columnNumber = -1;
            }
        }

        // Called for the element itself, right after this has been pushed
        // onto infoStack, then for each start tag received while this is
        // on top of infoStack.
        public abstract void startElement(String namespaceURI, String localName,
                                          Attributes atts);

        public void characters(char[] ch, int start, int length)
        {
            // override when necessary
        }

        // Called for each end tag received while this is on top of
        // infoStack.
        public void endElement(String namespaceURI, String localName)
        {
            // removing myself
            infoStack.pop();
        }
    }

    // }}}
    // Skip {{{

    private final class Skip extends Info
    {
        /**
         * Element name whose nesting is counted; elements with other names are ignored.
         */
        private String skippedNamespaceURI;
        private String skippedLocalName;
        /**
         * Number of open elements with the skipped name. It becomes 1 on the call for the skipped
         * element itself.
         */
        private int nesting;

        public Skip(String skippedNamespaceURI, String skippedLocalName)
        {
            this.skippedNamespaceURI = skippedNamespaceURI;
            this.skippedLocalName = skippedLocalName;
        }

        /**
         * Nothing is pushed for children, so this Skip absorbs the whole subtree. For example,
         * skipping a rule that contains another rule counts up to 2 and pops only at the outer end
         * tag.
         */
        @Override
        public void startElement(String namespaceURI, String localName, Attributes atts)
        {
            // Count nested elements having the skipped name.

            if (skippedNamespaceURI.equals(namespaceURI) &&
                skippedLocalName.equals(localName))
                ++nesting;
        }

        /**
         * Pops at the end tag that brings the count back to zero.
         */
        @Override
        public void endElement(String namespaceURI, String localName)
        {
            if (skippedNamespaceURI.equals(namespaceURI) &&
                skippedLocalName.equals(localName))
            {
                --nesting;
                if (nesting == 0)
                    // Leaving myself
                    infoStack.pop();
            }
        }
    }

    // }}}
    // IncludeInfo {{{

    private final class IncludeInfo extends Info
    {
        /**
         * Resolved target, compared by pushInclude to detect loops.
         */
        public URL includeURL;

        /**
         * Names accepted from the ISO or pre-ISO namespace, without key, which is tracked by
         * allowKey instead.
         */
        private String[] allowedNames;
        private boolean allowKey;

        /**
         * Moves key out of the name list into allowKey, so that a Schematron key is accepted only
         * from the pre-ISO namespace while XSLT keys stay allowed. For example,
         * {"ns","let","key","phase","pattern"} gives allowKey true.
         */
        public IncludeInfo(URL includeURL, String[] allowedNames)
        {
            this.includeURL = includeURL;

            if (StringList.contains(allowedNames, "key"))
            {
                allowKey = true;
                this.allowedNames = StringList.remove(allowedNames, "key");
            }
            else
            {
                allowKey = false;
                this.allowedNames = allowedNames;
            }
        }

        /**
         * Handles the root element of the included document. Each allowed name gets its matching
         * Info, a nested include recurses, and anything else is skipped with its subtree.
         */
        @Override
        public void startElement(String namespaceURI, String localName, Attributes atts)
        {
            Info info = null;
            
            if (isISONsOrPreISONs(namespaceURI))
            {
                // The allowed list depends on where the include appeared. For example, an include
                // inside a phase accepts only let and active.
                if (StringList.contains(allowedNames, localName) ||
                    ("key".equals(localName) && allowKey && isPreISONs(namespaceURI)))
                {
                    if ("pattern".equals(localName))
                        info = new PatternInfo();
                    else if ("phase".equals(localName))
                        info = new PhaseInfo();
                    else if ("rule".equals(localName))
                        info = new RuleInfo();
                    else if ("assert".equals(localName))
                        info = new AssertInfo();
                    else if ("report".equals(localName))
                        info = new ReportInfo();
                    else if ("active".equals(localName))
                        info = new ActiveInfo();
                    else if ("key".equals(localName))
                        info = new KeyInfo();
                    else if ("let".equals(localName))
                        info = new LetInfo();
                    else if ("ns".equals(localName))
                        info = new NsInfo();
                    else if ("extends".equals(localName))
                        info = new ExtendsInfo();
                    else if ("param".equals(localName))
                        info = new ParamInfo();
                    else if ("schema".equals(localName))
                        info = new SchemaInfo();
                    else if ("key".equals(localName) && allowKey &&
                             isPreISONs(namespaceURI))
                        info = new KeyInfo();
                }
                else if ("include".equals(localName))
                {
                    // Nested inclusion: key stays allowed if it was
                    // allowed here.

                    String[] names = allowedNames;
                    // key is put back, so the nested IncludeInfo repeats the same split.
                    if (allowKey)
                        names = StringList.append(names, "key");

                    // A failed nested include leaves info null, so the include element is skipped.
                    if (pushInclude(atts.getValue("href"), names))
                        // Everything changed (i.e. infoStack) and ready!
                        return;
                }
            }
            else if (isXSLTNs(namespaceURI) && allowKey &&
                     "key".equals(localName))
                info = new KeyInfo();

            if (info == null)
                info = new Skip(namespaceURI, localName);

            infoStack.push(info);
            info.startElement(namespaceURI, localName, atts);
        }
    }

    // }}}
    // SchemaInfo {{{

    private final class SchemaInfo extends Info
    {
        /**
         * Phase id from defaultPhase, or null when the attribute is absent or not a valid name.
         */
        public String defaultPhase;

        public SchemaInfo()
        {
        }

        /**
         * The first call handles the schema element itself and keeps this Info on the stack for
         * its children. Top-level constructs get their own Info; a nested schema element or
         * anything unknown is skipped.
         */
        @Override
        public void startElement(String namespaceURI, String localName, Attributes atts)
        {
            Info info = null;

            if (isISONsOrPreISONs(namespaceURI))
            {
                // A schema element nested inside this one finds location already set, matches no
                // branch and is skipped.
                if ("schema".equals(localName) && (location == null))
                {
                    initLocation();
                    
                    if (hasAttribute(atts, "defaultPhase"))
                    {
                        defaultPhase = getId(atts, "defaultPhase");
                        if (defaultPhase == null)
                            addError(Msg.msg("invalidAttribute",
                                             "defaultPhase"));
                    }

                    // Only the xslt query binding is accepted, in any letter case. An absent or
                    // blank attribute is not checked.
                    String queryBinding = getNonEmptyToken(atts, "queryBinding");
                    if (queryBinding != null)
                        if (!"xslt".equalsIgnoreCase(queryBinding))
                            addError(Msg.msg("unsupportedQueryBinding",
                                             queryBinding));

                    // Published for createPhases even when defaultPhase was reported invalid.
                    schemaInfo = this;
                    // We keep myself in infoStack.
                    return;
                }
                else if ("pattern".equals(localName))
                    info = new PatternInfo();
                else if ("phase".equals(localName))
                    info = new PhaseInfo();
                else if ("ns".equals(localName))
                    info = new NsInfo();
                else if ("let".equals(localName))
                    info = new LetInfo();
                else if ("include".equals(localName))
                {
                    if (pushInclude(atts.getValue("href"),
                                    new String[] {"ns", "let", "key", "phase", "pattern"}))
                        // Everything changed (i.e. infoStack) and ready!
                        return;
                }
            }
            else if (isXSLTNs(namespaceURI) && "key".equals(localName))
                info = new KeyInfo();

            if (info == null)
                info = new Skip(namespaceURI, localName);

            infoStack.push(info);
            info.startElement(namespaceURI, localName, atts);
        }
    }

    // }}}
    // NsInfo {{{

    private final class NsInfo extends Info
    {
        public NsInfo()
        {
            // Empty
        }

        /**
         * Registers one prefix mapping in the ns-element layer. Prefix and uri are each checked,
         * so both problems are reported. Any child element is skipped.
         */
        @Override
        public void startElement(String namespaceURI, String localName, Attributes atts)
        {
            Info info = null;

            if (isISONsOrPreISONs(namespaceURI) &&
                "ns".equals(localName) && (location == null))
            {
                initLocation();

                String prefix = getNCName(atts, "prefix");
                if (prefix == null)
                    addError(Msg.msg("missingOrInvalidAttribute", "prefix"));

                String ns = getAnyURI(atts, "uri");
                if (ns == null)
                    addError(Msg.msg("missingOrInvalidAttribute", "uri"));

                if (prefix != null && ns != null)
                    prefixToNs.prefixPrefs.add(Namespace.get(ns), prefix);

                return;
            }

            if (info == null)
                info = new Skip(namespaceURI, localName);

            infoStack.push(info);
            info.startElement(namespaceURI, localName, atts);
        }
    }

    // }}}
    // KeyInfo {{{

    private final class KeyInfo extends Info
    {
        /**
         * Parsed with the prefix mappings known when the key element is read.
         */
        public Name name;
        public String matchString;
        public String useString;

        public KeyInfo()
        {
        }

        /**
         * Accepts XSLT keys with match and use, and pre-ISO Schematron keys with context and path.
         * The key is listed only when name, match and use are all valid.
         */
        @Override
        public void startElement(String namespaceURI, String localName, Attributes atts)
        {
            Info info = null;

            boolean preISO = false;

            // preISO is assigned only when the namespace is not XSLT, because || stops at the
            // first true operand.
            if ((isXSLTNs(namespaceURI) ||
                 (preISO = isPreISONs(namespaceURI))) &&
                "key".equals(localName) && (location == null))
            {
                initLocation();

                name = getName(atts, "name");
                if (name == null)
                    addError(Msg.msg("missingOrInvalidAttribute", "name"));

                String matchAttribute = (preISO ? "context" : "match");

                matchString = getNonEmptyString(atts, matchAttribute);
                // Only a missing context falls back to the enclosing rule; a present but blank
                // context is reported.
                if (matchString == null && preISO &&
                    !hasAttribute(atts, "context"))
                {
                    // In PreISO Schematron, key/@context defaults to
                    // rule/@context.

                    RuleInfo ruleInfo = (RuleInfo) findInfo(RuleInfo.class);
                    // A pre-ISO key outside any rule has no fallback and is reported as missing
                    // its context.
                    if (ruleInfo != null)
                        matchString = ruleInfo.contextString;
                }

                if (matchString == null)
                    addError(Msg.msg("missingOrEmptyAttribute", matchAttribute));

                String useAttribute = (preISO ? "path" : "use");

                useString = getNonEmptyString(atts, useAttribute);
                if (useString == null)
                    addError(Msg.msg("missingOrEmptyAttribute", useAttribute));

                if (name != null && matchString != null && useString != null)
                    keyList.add(this);

                // We keep myself in infoStack.
                return;
            }

            if (info == null)
                info = new Skip(namespaceURI, localName);

            infoStack.push(info);
            info.startElement(namespaceURI, localName, atts);
        }
    }

    // }}}
    // LetInfo {{{

    private final class LetInfo extends Info
    {
        /**
         * An NCName, which is never substituted when a pattern is expanded.
         */
        public String name;
        public String valueString;

        public LetInfo()
        {
        }

        /**
         * Records one variable and adds it to the nearest enclosing rule, pattern or phase, or
         * otherwise to the schema level.
         */
        @Override
        public void startElement(String namespaceURI, String localName, Attributes atts)
        {
            Info info = null;

            if (isISONsOrPreISONs(namespaceURI) &&
                "let".equals(localName) && (location == null))
            {
                initLocation();

                name = getNCName(atts, "name");
                if (name == null)
                    addError(Msg.msg("missingOrInvalidAttribute", "name"));

                valueString = getNonEmptyString(atts, "value");
                if (valueString == null)
                    addError(Msg.msg("missingOrEmptyAttribute", "value"));

                if (name != null && valueString != null)
                    findLetList().add(this);

                // We keep myself in infoStack.
                return;
            }

            if (info == null)
                info = new Skip(namespaceURI, localName);

            infoStack.push(info);
            info.startElement(namespaceURI, localName, atts);
        }

        /**
         * Searches from the innermost open Info outward, passing over includes, so a let in an
         * included file binds to the construct that included it.
         */
        private ArrayList<LetInfo> findLetList()
        {
            for (int i = infoStack.size()-1; i >= 0; --i)
            {
                Info info = infoStack.get(i);
                Class<?> type = info.getClass();

                // Uses exact class tests; the first rule, pattern or phase found from the top
                // wins.
                if (type == RuleInfo.class)
                    return ((RuleInfo) info).letList;
                else if (type == PatternInfo.class)
                    return ((PatternInfo) info).letList;
                else if (type == PhaseInfo.class)
                    return ((PhaseInfo) info).letList;
            }

            return letList; // schema-level let
        }
    }

    // }}}
    // PhaseInfo {{{

    private final class PhaseInfo extends Info
    {
        /**
         * A valid XML name or null. With an invalid id, the phase is reported and left out of
         * phaseMap, though its active children are still collected.
         */
        public String id;
        public ArrayList<LetInfo> letList;
        public ArrayList<ActiveInfo> activeList;

        public PhaseInfo()
        {
            letList = new ArrayList<LetInfo>();
            activeList = new ArrayList<ActiveInfo>();
        }

        /**
         * On its own tag, registers the phase under its id. Inside, it handles active, let and
         * include, and skips anything else.
         */
        @Override
        public void startElement(String namespaceURI, String localName, Attributes atts)
        {
            Info info = null;

            if (isISONsOrPreISONs(namespaceURI))
            {
                if ("phase".equals(localName) && (location == null))
                {
                    initLocation();

                    id = getId(atts, "id");
                    if (id == null)
                        addError(Msg.msg("missingOrInvalidAttribute", "id"));
                    else
                        phaseMap.put(id, this);

                    // We keep myself in infoStack.
                    return;
                }
                else if ("active".equals(localName))
                    info = new ActiveInfo();
                else if ("let".equals(localName))
                    info = new LetInfo();
                else if ("include".equals(localName))
                {
                    // An included file inside a phase may contribute only let and active.
                    if (pushInclude(atts.getValue("href"),
                                    new String[] {"let", "active"}))
                        // Everything changed (i.e. infoStack) and ready!
                        return;
                }
            }

            if (info == null)
                info = new Skip(namespaceURI, localName);

            infoStack.push(info);
            info.startElement(namespaceURI, localName, atts);
        }
    }

    // }}}
    // ActiveInfo {{{

    private final class ActiveInfo extends Info
    {
        /**
         * Pattern id looked up in idToPattern when phases are built.
         */
        public String pattern;

        public ActiveInfo()
        {
        }

        @Override
        public void startElement(String namespaceURI, String localName, Attributes atts)
        {
            Info info = null;

            if (isISONsOrPreISONs(namespaceURI) &&
                "active".equals(localName) && (location == null))
            {
                initLocation();

                // The enclosing phase is found past any includes. ActiveInfo is only created under
                // a phase, or under an include opened from one, so the search finds it.
                pattern = getId(atts, "pattern");
                if (pattern == null)
                    addError(Msg.msg("missingOrInvalidAttribute", "pattern"));
                else
                    ((PhaseInfo) findInfo(PhaseInfo.class)).activeList.add(this);

                // We keep myself in infoStack.
                return;
            }

            if (info == null)
                info = new Skip(namespaceURI, localName);

            infoStack.push(info);
            info.startElement(namespaceURI, localName, atts);
        }
    }

    // }}}
    // PatternInfo {{{

    private final class PatternInfo extends Info
    {
        /**
         * Given id or generated key. Generated keys have the form "#n".
         */
        public String id;
        public boolean isAbstract;
        /**
         * Id of the abstract pattern this one instantiates, or null.
         */
        public String templatePattern; // is-a

        public ArrayList<LetInfo> letList;
        public ArrayList<RuleInfo> ruleList;
        /**
         * Set by RuleInfo.endElement when an abstract rule or extends appears inside, or copied
         * from the template on expansion.
         */
        public boolean preProcessRules;

        /**
         * Params of an is-a instance; endElement reports them on any other pattern.
         */
        public ArrayList<ParamInfo> paramList;

        public PatternInfo()
        {
            letList = new ArrayList<LetInfo>();
            ruleList = new ArrayList<RuleInfo>();

            paramList = new ArrayList<ParamInfo>();
        }

        /**
         * On its own tag, validates id, abstract and is-a, then registers the pattern. Inside, it
         * handles rule, let, param and include, and skips anything else.
         */
        @Override
        public void startElement(String namespaceURI, String localName, Attributes atts)
        {
            Info info = null;

            if (isISONsOrPreISONs(namespaceURI))
            {
                if ("pattern".equals(localName) && (location == null))
                {
                    initLocation();

                    boolean error = false;

                    if (hasAttribute(atts, "id"))
                    {
                        id = getId(atts, "id");
                        if (id == null)
                        {
                            addError(Msg.msg("invalidAttribute",
                                             "id"));
                            
                            error = true;
                        }
                    }

                    if (hasAttribute(atts, "abstract"))
                    {
                        Boolean abstrct = getBoolean(atts, "abstract");
                        if (abstrct == null)
                        {
                            addError(Msg.msg("invalidAttribute",
                                             "abstract"));
                            
                            error = true;
                        }
                        else
                            isAbstract = abstrct.booleanValue();
                    }

                    if (hasAttribute(atts, "is-a"))
                    {
                        templatePattern = getId(atts, "is-a");
                        if (templatePattern == null)
                        {
                            addError(Msg.msg("invalidAttribute",
                                             "is-a"));

                            error = true;
                        }
                    }

                    // An abstract pattern needs an id to be referenced by is-a and cannot itself
                    // be an instance.
                    if (!error)
                        if (isAbstract)
                        {
                            if (id == null)
                            {
                                addError(Msg.msg("missingAttribute", "id"));
                                error = true;
                            }

                            if (templatePattern != null)
                            {
                                addError(Msg.msg("invalidInstanceOfAbstractPattern1"));
                                error = true;
                            }
                        }

                    if (!error)
                    {
                        // The generated key uses the current map size, e.g. "#2" when two patterns
                        // are already registered. The '#' keeps it apart from any XML name, and
                        // createPattern turns it back into null.
                        if (id == null) // generated id
                            id = "#" + Integer.toString(patternMap.size());

                        patternMap.put(id, this);

                        // Any template or instance switches on the pattern expansion pass.
                        if (isAbstract || templatePattern != null)
                            preProcessPatterns = true;
                    }

                    // We keep myself in infoStack.
                    return;
                }
                else if ("rule".equals(localName))
                    info = new RuleInfo();
                else if ("let".equals(localName))
                    info = new LetInfo();
                else if ("param".equals(localName))
                    info = new ParamInfo();
                else if ("include".equals(localName))
                {
                    // An include inside a pattern may contribute let, rule and param.
                    if (pushInclude(atts.getValue("href"),
                                    new String[] {"let", "rule", "param"}))
                        // Everything changed (i.e. infoStack) and ready!
                        return;
                }
            }

            if (info == null)
                info = new Skip(namespaceURI, localName);

            infoStack.push(info);
            info.startElement(namespaceURI, localName, atts);
        }

        // endElement {{{

        @Override
        public void endElement(String namespaceURI, String localName)
        {
            // Leaving myself
            infoStack.pop();

            // Checked at the end tag, once every child has been seen. These errors use the
            // parser's current position, which is this end tag.
            if (templatePattern != null)
            {
                if (ruleList.size() > 0 || letList.size() > 0)
                    // An instance of an abstract pattern cannot contain
                    // rule, let, etc. Only param is allowed.
                    addError(Msg.msg("invalidInstanceOfAbstractPattern2"));
            }
            else if (paramList.size() > 0)
                // Only an instance of an abstract pattern can contain param.
                addError(Msg.msg("cannotContainParam"));
        }

        // }}}
    }

    // }}}
    // ParamInfo {{{

    private final class ParamInfo extends Info implements Comparable<ParamInfo>
    {
        /**
         * An NCName, substituted wherever "$" followed by it appears.
         */
        public String name;
        /**
         * Token with its white space collapsed; a missing or empty value is reported.
         */
        public String value;

        public ParamInfo()
        {
        }

        /**
         * Records a param in the nearest enclosing pattern. That pattern's endElement reports it
         * if the pattern is not an is-a instance.
         */
        @Override
        public void startElement(String namespaceURI, String localName, Attributes atts)
        {
            Info info = null;

            if (isISONsOrPreISONs(namespaceURI) &&
                "param".equals(localName) && (location == null))
            {
                initLocation();

                name = getNCName(atts, "name");
                if (name == null)
                    addError(Msg.msg("missingOrInvalidAttribute", "name"));

                value = getNonEmptyToken(atts, "value");
                if (value == null)
                    addError(Msg.msg("missingOrInvalidAttribute", "value"));

                if (name != null && value != null)
                    ((PatternInfo) findInfo(PatternInfo.class)).paramList.add(this);

                // We keep myself in infoStack.
                return;
            }

            if (info == null)
                info = new Skip(namespaceURI, localName);

            infoStack.push(info);
            info.startElement(namespaceURI, localName, atts);
        }

        /**
         * For example, sorting m and max yields max then m, because "m".compareTo("max") is
         * negative.
         */
        @Override
        public int compareTo(ParamInfo other)
        {
            // Reverse order, so that a name is substituted before
            // the names it starts with.
            return other.name.compareTo(name);
        }
    }

    // }}}
    // RuleInfo {{{

    private final class RuleInfo extends Info
    {
        /**
         * Optional unless the rule is abstract; extends refers to rules by this id.
         */
        public String id;
        public boolean isAbstract;
        /**
         * Null for abstract rules and required for concrete ones.
         */
        public String contextString;

        public ArrayList<LetInfo> letList;
        /**
         * Assert, report and extends entries in document order. Extends entries are removed by
         * preProcessRules.
         */
        public ArrayList<Info> assertOrExtendsList;
        /**
         * Set by ExtendsInfo; it tells doPreProcessRules to flatten this rule.
         */
        public boolean containsExtends;

        public RuleInfo()
        {
            letList = new ArrayList<LetInfo>();
            assertOrExtendsList = new ArrayList<Info>();
        }

        /**
         * On its own tag, checks id, abstract and context. An abstract rule needs an id and no
         * context; a concrete rule needs a context. Only a valid rule joins the nearest pattern's
         * list, but its children are parsed either way.
         */
        @Override
        public void startElement(String namespaceURI, String localName, Attributes atts)
        {
            Info info = null;

            if (isISONsOrPreISONs(namespaceURI))
            {
                if ("rule".equals(localName) && (location == null))
                {
                    initLocation();

                    boolean error = false;

                    if (hasAttribute(atts, "id"))
                    {
                        id = getId(atts, "id");
                        if (id == null)
                        {
                            addError(Msg.msg("invalidAttribute",
                                             "id"));
                            
                            error = true;
                        }
                    }

                    if (hasAttribute(atts, "abstract"))
                    {
                        Boolean abstrct = getBoolean(atts, "abstract");
                        if (abstrct == null)
                        {
                            addError(Msg.msg("invalidAttribute",
                                             "abstract"));
                            
                            error = true;
                        }
                        else
                            isAbstract = abstrct.booleanValue();
                    }

                    if (hasAttribute(atts, "context"))
                    {
                        contextString = getNonEmptyString(atts, "context");
                        if (contextString == null)
                        {
                            addError(Msg.msg("invalidAttribute",
                                             "context"));
                            
                            error = true;
                        }
                    }

                    if (!error)
                    {
                        if (isAbstract)
                        {
                            if (id == null)
                            {
                                addError(Msg.msg("missingAttribute", "id"));
                                error = true;
                            }

                            if (contextString != null)
                            {
                                addError(Msg.msg("abstractRuleHavingContext"));
                                error = true;
                            }
                        }
                        else
                        {
                            if (contextString == null)
                            {
                                addError(Msg.msg("missingAttribute", "context"));
                                error = true;
                            }
                        }
                    }

                    // The enclosing pattern is found past any includes.
                    if (!error)
                        ((PatternInfo) findInfo(PatternInfo.class)).ruleList.add(this);

                    // We keep myself in infoStack.
                    return;
                }
                else if ("assert".equals(localName))
                    info = new AssertInfo();
                else if ("report".equals(localName))
                    info = new ReportInfo();
                else if ("let".equals(localName))
                    info = new LetInfo();
                else if ("extends".equals(localName))
                    info = new ExtendsInfo();
                else if ("key".equals(localName) && isPreISONs(namespaceURI))
                    info = new KeyInfo();
                else if ("include".equals(localName))
                {
                    // Includes inside pre-ISO rules may also bring key, matching the pre-ISO key
                    // allowed directly in a rule.
                    String[] allowedNames;
                    if (isPreISONs(namespaceURI))
                        allowedNames = new String[] {"let", "extends", "assert", "report", "key"};
                    else
                        allowedNames = new String[] {"let", "extends", "assert", "report"};

                    if (pushInclude(atts.getValue("href"), allowedNames))
                        // Everything changed (i.e. infoStack) and ready!
                        return;
                }
            }

            if (info == null)
                info = new Skip(namespaceURI, localName);

            infoStack.push(info);
            info.startElement(namespaceURI, localName, atts);
        }

        // endElement {{{

        @Override
        public void endElement(String namespaceURI, String localName)
        {
            // Leaving myself
            infoStack.pop();

            // A rule with no assert, report or extends is reported, even when it is abstract.
            if (assertOrExtendsList.size() == 0)
                addError(Msg.msg("emptyRule"));

            // Abstract and extending rules can only be resolved once the whole pattern is read, so
            // the pattern is flagged for preProcessRules.
            if (isAbstract || containsExtends)
            {
                PatternInfo patternInfo = (PatternInfo) findInfo(PatternInfo.class);
                patternInfo.preProcessRules = true;
            }
        }

        // }}}
    }

    // }}}
    // ExtendsInfo {{{

    private final class ExtendsInfo extends Info
    {
        /**
         * Id of the abstract rule whose assertions are spliced in here.
         */
        public String rule;

        public ExtendsInfo()
        {
        }

        @Override
        public void startElement(String namespaceURI, String localName, Attributes atts)
        {
            Info info = null;

            if (isISONsOrPreISONs(namespaceURI) &&
                "extends".equals(localName) && (location == null))
            {
                initLocation();

                // The extends is appended to the nearest rule in document order, so the extended
                // assertions end up at this position.
                rule = getId(atts, "rule");
                if (rule == null)
                    addError(Msg.msg("missingOrInvalidAttribute", "rule"));
                else
                {
                    RuleInfo ruleInfo = (RuleInfo) findInfo(RuleInfo.class);
                    ruleInfo.assertOrExtendsList.add(this);

                    // Such a rule must be resolved by preProcessRules().
                    ruleInfo.containsExtends = true;
                }

                // We keep myself in infoStack.
                return;
            }

            if (info == null)
                info = new Skip(namespaceURI, localName);

            infoStack.push(info);
            info.startElement(namespaceURI, localName, atts);
        }
    }

    // }}}
    // AssertInfo {{{

    private class AssertInfo extends Info
    {
        /**
         * Required; an assert without it is still parsed but not added to its rule.
         */
        public String testString;
        /**
         * Filled in order, with each text run closed before a name or value-of part is added.
         */
        public ArrayList<Object> messagePartList; // String, NameInfo, ValueOfInfo
        /**
         * Either assert or report: the element name this Info answers to.
         */
        private String elementLocalName;
        /**
         * Text gathered since the last name or value-of. It exists only between the element's own
         * start and end tags.
         */
        private StringBuilder buffer;

        public AssertInfo()
        {
            this("assert");
        }

        protected AssertInfo(String elementLocalName)
        {
            messagePartList = new ArrayList<Object>();
            this.elementLocalName = elementLocalName;
        }

        /**
         * Builds the message while the element is open. name and value-of split the text into
         * parts, emph, dir and span pass their text through, and other Schematron elements are
         * skipped together with their text. Elements outside the Schematron namespaces push
         * nothing, so their text also joins the message.
         */
        @Override
        public void startElement(String namespaceURI, String localName, Attributes atts)
        {
            boolean skip = false;

            if (isISONsOrPreISONs(namespaceURI))
            {
                if (elementLocalName.equals(localName))
                {
                    if (location == null)
                    {
                        initLocation();

                        testString = getNonEmptyString(atts, "test");
                        if (testString == null)
                            addError(Msg.msg("missingOrEmptyAttribute", "test"));
                        else
                        ((RuleInfo) findInfo(RuleInfo.class)).assertOrExtendsList.add(this);

                        // The buffer is created even when test is missing, so the element's text
                        // and children are still handled.
                        buffer = new StringBuilder();
                        // We keep myself in infoStack.
                        return;
                    }

                    // A nested element with the same name is skipped together with its content.
                    skip = true;
                }
                else if ("name".equals(localName))
                {
                    // Closes the pending text run so the parts keep their order.
                    if (buffer.length() > 0)
                    {
                        messagePartList.add(buffer.toString());
                        buffer = new StringBuilder();
                    }

                    String pathString = null;

                    // A name without a path attribute is kept with a null path. One with a blank
                    // path is reported but still added.
                    if (hasAttribute(atts, "path"))
                    {
                        pathString = getNonEmptyString(atts, "path");
                        if (pathString == null)
                            addError(Msg.msg("missingOrEmptyAttribute", "path"));
                    }

                    messagePartList.add(new NameInfo(pathString));
                }
                else if ("value-of".equals(localName))
                {
                    if (buffer.length() > 0)
                    {
                        messagePartList.add(buffer.toString());
                        buffer = new StringBuilder();
                    }

                    // A value-of without select is reported and dropped from the message.
                    String selectString = getNonEmptyString(atts, "select");
                    if (selectString == null)
                        addError(Msg.msg("missingOrEmptyAttribute", "select"));
                    else
                        messagePartList.add(new ValueOfInfo(selectString));
                }
                else if ("emph".equals(localName) ||
                         "dir".equals(localName) ||
                         "span".equals(localName))
                {
                    // The text of these elements is kept in the message.
                }
                else
                    skip = true;
            }

            if (skip)
            {
                Info info = new Skip(namespaceURI, localName);
                infoStack.push(info);
                info.startElement(namespaceURI, localName, atts);
            }
        }

        /**
         * Text only reaches this Info between its own start and end tags, which is when the buffer
         * exists.
         */
        @Override
        public void characters(char[] ch, int start, int length)
        {
            // Cannot be null.
            buffer.append(ch, start, length);
        }

        /**
         * End tags other than its own, such as those of emph or foreign elements, are ignored.
         */
        @Override
        public void endElement(String namespaceURI, String localName)
        {
            if (isISONsOrPreISONs(namespaceURI) && elementLocalName.equals(localName))
            {
                // Closes the last text run before trimming.
                if (buffer.length() > 0)
                    messagePartList.add(buffer.toString());
                buffer = null;

                // Leaving myself
                infoStack.pop();

                // All the text sequences have now been accumulated.

                int last = messagePartList.size()-1;

                // After white space is compressed, only the first part loses a leading space and
                // only the last loses a trailing one, so spaces next to name and value-of parts
                // survive. For example, text " Found ", a name, then " here " becomes "Found ",
                // the name, " here".
                for (int i = 0; i <= last; ++i)
                {
                    Object part = messagePartList.get(i);
                    if (part instanceof String)
                    {
                        String s = (String) part;
                        s = XMLText.compressWhiteSpace(s);

                        if (i == 0)
                        {
                            // Strip the leading space.
                            if (s.length() > 0)
                                if (s.charAt(0) == ' ')
                                    s = s.substring(1);
                        }

                        if (i == last)
                        {
                            // Strip the trailing space.
                            int n = s.length();
                            if (n > 0)
                                if (s.charAt(n-1) == ' ')
                                    s = s.substring(0, n-1);
                        }

                        messagePartList.set(i, s);
                    }
                }
            }
        }
    }

    // }}}
    // NameInfo/ValueOfInfo {{{

    private static final class NameInfo
    {
        /**
         * Null when the name element has no path.
         */
        public final String pathString;

        public NameInfo(String pathString)
        {
            this.pathString = pathString;
        }
    }

    private static final class ValueOfInfo
    {
        /**
         * Text of the select attribute, parsed later as a string expression.
         */
        public final String selectString;

        public ValueOfInfo(String selectString)
        {
            this.selectString = selectString;
        }
    }

    // }}}
    // ReportInfo {{{

    private final class ReportInfo extends AssertInfo
    {
        /**
         * Handled exactly like assert; createAssertion tells the two apart by this type.
         */
        public ReportInfo()
        {
            super("report");
        }
    }

    // }}}
    // misc {{{

    private static final boolean hasAttribute(Attributes atts,
                                              String qName)
    {
        // True even for an empty or blank value; callers then validate the value separately.
        return (atts.getValue(qName) != null);
    }

    /**
     * Accepts exactly true or false after trimming. Anything else, such as 1 or 0, yields null, as
     * does a missing attribute.
     */
    private static final Boolean getBoolean(Attributes atts,
                                            String qName)
    {
        String s = atts.getValue(qName);
        if (s == null)
            return null;

        s = s.trim();

        if ("true".equals(s))
            return Boolean.TRUE;
        else if ("false".equals(s))
            return Boolean.FALSE;

        return null;
    }

    /**
     * Returns the trimmed value if XMLText.isName accepts it, otherwise null.
     */
    private static final String getId(Attributes atts,
                                      String qName)
    {
        String s = atts.getValue(qName);
        if (s == null)
            return null;

        s = s.trim();

        if (!XMLText.isName(s))
            return null;

        return s;
    }

    private static final String getNCName(Attributes atts,
                                          String qName)
    {
        String s = atts.getValue(qName);
        if (s == null)
            return null;

        s = s.trim();

        if (!XMLText.isNCName(s))
            return null;

        return s;
    }

    /**
     * Returns the trimmed value if java.net.URI accepts its syntax; nothing is resolved or
     * fetched.
     */
    private static final String getAnyURI(Attributes atts,
                                          String qName)
    {
        String s = atts.getValue(qName);
        if (s == null)
            return null;

        s = s.trim();

        try
        {
            new URI(s);
        }
        catch (URISyntaxException e)
        {
            return null; 
        }

        return s;
    }

    /**
     * Returns the trimmed value if it is non-empty. Missing and blank attributes both yield null.
     */
    private static final String getNonEmptyString(Attributes atts,
                                                  String qName)
    {
        String s = atts.getValue(qName);
        if (s == null)
            return null;

        s = s.trim();
        if (s.length() == 0)
            return null;

        return s;
    }

    /**
     * Uses XMLText.collapseWhiteSpace instead of trim, and rejects an empty result.
     */
    private static final String getNonEmptyToken(Attributes atts,
                                                 String qName)
    {
        String s = atts.getValue(qName);
        if (s == null)
            return null;

        s = XMLText.collapseWhiteSpace(s);
        if (s.length() == 0)
            return null;

        return s;
    }

    /**
     * Not static, because parsing a qualified name needs the live prefix mappings.
     */
    private Name getName(Attributes atts,
                         String qName)
    {
        String s = atts.getValue(qName);
        if (s == null)
            return null;

        s = s.trim();

        return Name.parse(s, true, prefixToNs);
    }

    /**
     * Returns the nearest Info of exactly this class from the top of the stack, or null. A
     * subclass does not match, so searching for AssertInfo never finds a ReportInfo.
     */
    private Info findInfo(Class<?> clasz)
    {
        for (int i = infoStack.size()-1; i >= 0; --i)
        {
            Info info = infoStack.get(i);
            if (info.getClass() == clasz)
                return info;
        }

        return null;
    }

    // }}}
}
