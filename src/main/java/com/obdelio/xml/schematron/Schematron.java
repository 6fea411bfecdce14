package com.obdelio.xml.schematron;

import com.obdelio.util.LinearHashtable;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xml.xpath.VariantExpr;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Schematron grammar.
 *
 * <p>A compiled Schematron grammar can be saved to a file by calling its
 * {@link com.obdelio.xml.schematron.Schematron#writeXML} method. The file can 
 * later be loaded back with a {@link SchematronLoader}.
 */
public final class Schematron
    implements Constants
{
    private final PrefixEntry[] prefixEntries;
    private final KeySpec[] keySpecs;
    private final LetVariable[] letVariables;
    private final LinearHashtable<String, Phase> phaseMap;
    private final URL schemaURL;
    
    private final PrefixPreferences prefixPreferences;

    /**
     * phaseMap must hold an "#ALL" entry, because writeXML reads its patterns without a null
     * check. A "#DEFAULT" entry, when present, is the same Phase object as a named phase.
     */
    Schematron(PrefixEntry[] prefixEntries, KeySpec[] keySpecs, 
               LetVariable[] letVariables, 
               LinearHashtable<String, Phase> phaseMap, URL schemaURL)
    {
        this.prefixEntries = prefixEntries;
        this.keySpecs = keySpecs;
        this.letVariables = letVariables;
        this.phaseMap = phaseMap;
        this.schemaURL = schemaURL;        

        prefixPreferences = new PrefixPreferences(prefixEntries, false);
    }

    /**
     * Get the Schematron schema URL.
     * 
     * @return a URL or <em>null</em>
     */
    public URL getURL()
    {
        return schemaURL;
    }
      
    /**
     * Validate a document.
     * 
     * @param document a Document
     * @param startExpr a string expression
     * @param args an array in the form [varName1, value1, ...]; may be 
     *             <em>null</em>
     */ 
    public Diagnostic[] validate(Document document, StringExpr startExpr, 
                                 String[] args)
        throws EvalException
    {
        ValidateExprContext context = 
            createValidateExprContext(document, args);
        // Only this overload sets the fallback base URL used to resolve document() calls. The
        // String overload leaves it null.
        context.defaultBaseURL = schemaURL;

        String startString = startExpr.eval(document, context);
        return doValidate(document, startString, context);
    }

    /**
     * Validate a document.
     * 
     * @param document a Document
     * @param startString #ALL, #DEFAULT, or the id of a phase
     * @param args an array in the form [varName1, value1, ...]; may be 
     *        <em>null</em>
     */ 
    public Diagnostic[] validate(Document document, String startString, 
                                 String[] args)
        throws EvalException
    {
        ValidateExprContext context = 
            createValidateExprContext(document, args);
    
        return doValidate(document, startString, context);
    }
    
    private ValidateExprContext createValidateExprContext(Document document, 
                                                          String[] args)
        throws EvalException
    {
        ValidateExprContext context = new ValidateExprContext(keySpecs);
        
        if (letVariables.length > 0) {
            LetVariable[] vars = letVariables;

            // args is read as [name, value-expression, ...] pairs. An odd length throws
            // ArrayIndexOutOfBoundsException on the last name. Names not declared as global
            // variables are silently ignored.
            if (args != null && args.length > 0) {
                // Accept variable values specified by pairs [varName, varValue].
                // No namespace.
                vars = letVariables.clone();

                for (int i = 0; i < args.length; i += 2) {
                    String varName = args[i];
                    String valueExprString = args[i+1];
                    VariantExpr valueExpr = null;

                    for (int j = 0; j < vars.length; ++j) {
                        if (vars[j].name.equals(varName)) {
                            // Variable declared.

                            try {
                                valueExpr = 
                                    ExprParser.parseVariantExpr(valueExprString,
                                                                prefixPreferences);
                            } catch (ParseException e) {
                                throw new EvalException(Msg.msg("cannotParseVariableValue", 
                                                                valueExprString, 
                                                                varName,
                                                                ThrowableUtil.reason(e)));
                            }
                            
                            // The override replaces the declaration but keeps its position, so
                            // later variables that depend on it see the new value. Example: args
                            // {"x", "2"} turns the declaration of x into the expression 2.
                            vars[j] = new LetVariable(varName, valueExpr, 
                                                      valueExprString, schemaURL);
                            break;
                        }
                    }
                }
            }

            // Global variables form the bottom frame of the stack and are never popped; the
            // context is discarded after one validation.
            context.pushVariables(vars, document);
        }        

        return context;
    }

    private Diagnostic[] doValidate(Document document, String startString, 
                                    ValidateExprContext context)
        throws EvalException
    {
        String phaseId = startString;
        
        // With a null start string, the schema's default phase is used if one exists, otherwise
        // every pattern.
        if (phaseId == null) {
            if (phaseMap.containsKey("#DEFAULT")) {
                phaseId = "#DEFAULT";
            } else {
                phaseId = "#ALL";
            }
        }

        Phase phase = phaseMap.get(phaseId);
        if (phase == null) {
            throw new EvalException(Msg.msg("unknownPhase", phaseId));
        }

        ArrayList<Diagnostic> diagnostics = new ArrayList<Diagnostic>();
        phase.validate(document, context, diagnostics);
        return diagnostics.toArray(DiagnosticImpl.NO_DIAGNOSTICS);
    }

    /**
     * Get the phase ids of this Schematron grammar.
     * 
     * <p>Predefined phase ids, that is, #DEFAULT and #ALL, are not
     * included in the returned list of phase ids.
     * 
     * @return an array of strings sorted in ascending order, without 
     *         duplicates
     */
    public String[] getPhaseIds()
    {
        ArrayList<String> phaseIds = new ArrayList<String>();

        // Skipping the "#DEFAULT" and "#ALL" aliases gives each real phase exactly once.
        Iterator<String> it = phaseMap.keys();
        while (it.hasNext()) {
            String id = it.next();
            if (!"#DEFAULT".equals(id) && !"#ALL".equals(id)) {
                phaseIds.add(id);
            }
        }

        String[] ids = phaseIds.toArray(StringUtil.EMPTY_LIST);
        if (ids.length > 1) {
            Arrays.sort(ids);
        }

        return ids;
    }

    /**
     * Get the default phase id.
     * 
     * @return the id of the default phase or <em>null</em> if this 
     *         Schematron grammar has no default phase
     */
    public String getDefaultPhaseId()
    {
        Phase defaultPhase = phaseMap.get("#DEFAULT");
        if (defaultPhase == null) {
            return null;
        } else {
            // Find id of defaultPhase.
            Iterator<Phase> it = phaseMap.elements();
            // "#DEFAULT" is an alias, so its real id is found by identity. It returns null if the
            // default phase is not also stored under its own id.
            while (it.hasNext()) {
                Phase phase = it.next();
                if (phase == defaultPhase) {
                    return phase.id;
                }
            }

            return null;
        }
    }
    
    /**
     * Save this Schematron grammar to an 
     * <code>iso-schematron.sch</code> file.
     *
     * @see com.obdelio.xml.schematron.SchematronLoader
     */
    public void writeXML(Writer output)
        throws IOException
    {
        output.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        output.write("<sch:schema queryBinding=\"xslt\"");

        String defaultPhaseId = getDefaultPhaseId();
        if (defaultPhaseId != null) {
            output.write(" defaultPhase=");
            output.write(XMLText.quoteXML(defaultPhaseId));
        }

        output.write("\n  xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\"");
        output.write("\n  xmlns:xslt=\"http://www.w3.org/1999/XSL/Transform\"");
        output.write(">\n");

        // Namespace bindings.

        if (prefixEntries.length > 0) {
            if (prefixEntries.length > 1) {
                // This sorts the field array in place, so its order changes for every later call.
                Arrays.sort(prefixEntries);
            }

            for (int i = 0; i < prefixEntries.length; ++i) {
                writeNs(prefixEntries[i], output, 2);
            }

            output.write('\n');
        }

        // Keys.

        if (keySpecs.length > 0) {
            for (int i = 0; i < keySpecs.length; ++i) {
                keySpecs[i].writeXML(output, 2);
            }

            output.write('\n');
        }

        // Global variables.

        if (letVariables.length > 0) {
            for (int i = 0; i < letVariables.length; ++i) {
                letVariables[i].writeXML(output, 2);
            }

            output.write('\n');
        }
        
        // Phases.

        String[] phaseIds = getPhaseIds();
        for (int i = 0; i < phaseIds.length; ++i) {
            Phase phase = phaseMap.get(phaseIds[i]);
            phase.writeXML(output, 2);
            output.write('\n');
        }

        // Patterns.

        Pattern[] patterns = phaseMap.get("#ALL").patterns;
        for (int i = 0; i < patterns.length; ++i) {
            if (i > 0) {
                output.write('\n');
            }

            patterns[i].writeXML(output, 2);
        }

        output.write("</sch:schema>\n");
    }
    
    private void writeNs(PrefixEntry prefixEntry, Writer output, int indent)
        throws IOException
    {
        // <sch:ns prefix="..." uri="..."/>
     
        KeySpec.writeIndent(output, indent);
        output.write("<sch:ns prefix=\"");
        // ncNames contain no characters which have to be escaped.
        output.write(prefixEntry.prefix);
        output.write("\" uri=");
        output.write(XMLText.quoteXML(prefixEntry.namespace.uri));
        output.write("/>\n");
    }
}
