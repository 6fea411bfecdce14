/*
 * Base for script commands, plus the argument parsing they share. A command declares its
 * parameters as a flat array of (name, type, default) triples. parseArguments checks the actual
 * arguments against that array and converts each XPath expression or XML template argument to its
 * declared type. It fills omitted trailing parameters from their defaults, producing one Object
 * per position. Three sentinel strings mark special defaults and results. Failures surface as
 * IllegalArgumentException with localized messages, which subclasses can also raise through
 * illegalArgument.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xml.xpath.VariantExpr;

import java.util.ArrayList;

public abstract class Command
{
    /**
     * Sentinels matched with == rather than equals. VAR_ARGS marks the parameter from which any
     * number of extra arguments is accepted, the extras all using the last spec. NULL_VALUE
     * supplies null and also marks an accepted empty result of a '?' type. CONTEXT_NODE takes the
     * node the command applies to.
     */
    protected static final String VAR_ARGS = "...";
    protected static final String NULL_VALUE = "(null value)";
    protected static final String CONTEXT_NODE = "(context node)";

    protected Command()
    {}

    /**
     * @param parent the node to which this command applies.
     */
    public abstract void executeCommand(Object[] args, XNode parent,
                                        ExprContext ctx, Script script,
                                        Console console)
        throws Exception;

    // ----------------------------------------------------------------------
    // parseArguments
    // ----------------------------------------------------------------------

    private static final Element[] NO_ELEMENTS = new Element[0];
    /**
     * Empty arrays serve both as toArray type hints and as the result for a '*' type that matched
     * nothing.
     */
    private static final Node[] NO_NODES = new Node[0];
    private static final XNode[] NO_XNODES = new XNode[0];

    /**
     * Returns an array where position i holds argument i converted, or its default when omitted.
     * Spec order is checked for the specs that actual arguments reach: required parameters (null
     * default) come first, then either optional ones or one VAR_ARGS parameter, never both. A
     * violation raises invalidArgSpec. A null type passes the raw argument object through
     * unconverted.
     */
    protected static Object[] parseArguments(
        Object[] args, String[] argSpecs, String commandName,
        XNode parent, ExprContext ctx, Script script)
        throws IllegalArgumentException
    {
        boolean afterNormalArgs = false;
        int nargspecs = argSpecs.length / 3;
        int aargs = args.length;
        int argument = 0;
        // Sized for the larger count. With 2 specs and 4 arguments (var-args) the result has 4
        // slots; with 2 specs and 0 arguments it has 2, both filled from defaults.
        Object[] result = new Object[Math.max(nargspecs, aargs)];
        int pos = 0;
        int ai, ai3;

        for (ai = 0; ai < aargs; ++ai) {
            // Arguments past the last spec reuse that spec; for example, a single spec (text,
            // String, VAR_ARGS) with 3 arguments converts all three as String.
            boolean afterArgSpecs = ai >= nargspecs;
            int ai3b = afterArgSpecs ? nargspecs-1 : ai;
            String name = argSpecs[3*ai3b];
            String type = argSpecs[3*ai3b+1];
            String defval = argSpecs[3*ai3b+2];

            if (afterArgSpecs) {
                // Extra arguments are accepted only once a VAR_ARGS spec has been reached.
                if (!afterNormalArgs) {
                    throw new IllegalArgumentException(
                        Msg.msg("tooManyArguments", commandName)
                    );
                }
            } else if (defval == VAR_ARGS) {
                // A VAR_ARGS spec after an optional one is rejected, as is a second VAR_ARGS spec.
                if (!afterNormalArgs) {
                    afterNormalArgs = true;
                    if (argument != 0) {
                        invalidArgSpec(argSpecs, commandName);
                    }
                } else {
                    invalidArgSpec(argSpecs, commandName);
                }
            } else if (defval != null) {
                // argument records that an optional parameter has been seen, so a later required
                // or VAR_ARGS spec is rejected.
                if (argument == 0) {
                    argument = 1;
                    if (afterNormalArgs) {
                        invalidArgSpec(argSpecs, commandName);
                    }
                }
            } else { // defval == null
                // A required parameter may not follow an optional or VAR_ARGS one.
                if (afterNormalArgs || argument != 0) {
                    invalidArgSpec(argSpecs, commandName);
                }
            }

            Object arg = args[ai];
            Object val = null;
            String errormsg = null;
            if (type == null) {
                val = arg;
            } else {
                try {
                    // Any argument that is not an XPathExpr is treated as an XMLTemplate.
                    if (arg instanceof XPathExpr) {
                        val = parseArgument(name, type,
                                             ((XPathExpr) arg).expr,
                                             parent, ctx, script);
                    } else {
                        val = parseArgument(name, type,
                                             (XMLTemplate) arg,
                                             parent, ctx, script);
                    }
                } catch (EvalException ee) {
                    // The evaluation error is kept only to enrich the message below, since val
                    // stays null.
                    errormsg = ThrowableUtil.reason(ee);
                }

                // null means the value could not be converted or was out of range for the type,
                // for example 0 for PositiveInteger. The message names the command, parameter and
                // type.
                if (val == null) {
                    errormsg = Msg.msg("cannotEvaluateArgAs",
                                       commandName, name, type)
                            + (errormsg != null ? ": " + errormsg : "");
                    throw new IllegalArgumentException(errormsg);
                }
                else if (val == Command.NULL_VALUE) {
                    val = null;
                } // else keep val as it is.
            }
            result[pos++] = val;
        }

        // Fills parameters left without an argument from their defaults. A required or VAR_ARGS
        // parameter reached here means too few arguments, so a VAR_ARGS parameter needs at least
        // one argument.
        for (ai3 = ai; ai3 < nargspecs; ++ai3) {
            int ai3b = ai3;
            String name = argSpecs[3*ai3b];
            String type = argSpecs[3*ai3b+1];
            String defval = argSpecs[3*ai3b+2];

            if (defval == null || defval == VAR_ARGS) {
                throw new IllegalArgumentException(
                    Msg.msg("tooFewArguments", commandName)
                );
            }

            Object val = null;
            // A NULL_VALUE default yields null directly. Any other default must parse for its
            // type. A default that does not parse, or a non-NULL_VALUE default on an untyped
            // parameter, is reported as a bad spec rather than a bad argument.
            if (defval != Command.NULL_VALUE) {
                if (type != null) {
                    val = parseArgument(name, type, defval, parent, script);
                }
                if (val == null) {
                    invalidArgSpec(argSpecs, commandName);
                }
            }
            result[pos++] = val;
        }

        return result;
    }

    private static void invalidArgSpec(String[] argSpecs, String commandName)
        throws IllegalArgumentException
    {
        throw new IllegalArgumentException(
            Msg.msg("invalidArgSpec", argSpecToString(argSpecs), commandName)
        );
    }

    /**
     * Renders specs for error messages: {"xnodes", "XNode*", CONTEXT_NODE} gives xnodes : XNode* :
     * (context node). A required default or a null type shows as -, and triples are joined with ";
     * ".
     */
    private static String argSpecToString(String[] argSpecs)
    {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < argSpecs.length; i += 3) {
            String name = argSpecs[i];
            String type = argSpecs[i+1];
            String defval = argSpecs[i+2];

            if (i > 0) {
                result.append("; ");
            }

            result.append(name);
            result.append(" : ");
            result.append((type != null) ? type : "-");
            if (defval == VAR_ARGS) {
                result.append(' ');
                result.append(VAR_ARGS);
            } else {
                result.append(" : ");

                if (defval == CONTEXT_NODE) {
                    result.append(CONTEXT_NODE);
                } else if (defval != null) {
                    // Quotes with double quotes unless the default contains one, in which case it
                    // uses single quotes.
                    char quot = (defval.indexOf('"') >= 0) ? '\'' : '"';
                    result.append(quot);
                    result.append(defval);
                    result.append(quot);
                } else {
                    result.append('-');
                }
            }
        }
        return result.toString();
    }

    /**
     * Evaluates the expression against parent and ctx and converts the resulting Variant by type
     * name. Returns null for an unknown type name, an integer outside its range, or a node set
     * that does not fit the type. Returns NULL_VALUE only for an empty single-node type ending in
     * '?'.
     */
    private static Object parseArgument(
        String name, String type,
        VariantExpr expr, XNode parent,
        ExprContext ctx, Script script)
        throws EvalException
    {
        Variant temp = expr.eval(parent, ctx);
        Object result = null;

        if ("String".equals(type)) {
            result = temp.convertToString();
        } else if (type.endsWith("Name")) { // "QName" or "Name"
            boolean allowUnprefixed = "Name".equals(type) ? true : false;
            String s = temp.convertToString();
            result = Name.parse(s, allowUnprefixed, script);
        } else if ("Boolean".equals(type)) {
            result = temp.convertToBoolean() ?
                Boolean.TRUE : Boolean.FALSE;
        } else if ("Double".equals(type) || type.endsWith("Integer")) {
            double d = temp.convertToNumber();
            Integer integerInstance = null;

            if ("Double".equals(type)) {
                result = Double.valueOf(d);
            } else {
                // Math.rint rounds half to even, so 2.5 becomes 2 and 3.5 becomes 4. The int cast
                // turns NaN into 0 and clamps values beyond the int range.
                integerInstance = (int) Math.rint(d);

                // A value outside the named range becomes null, for example -1 for
                // NonNegativeInteger. Any other type ending in Integer keeps every value.
                if ("PositiveInteger".equals(type)) {
                    if (integerInstance < 1) {
                        integerInstance = null;
                    }
                } else if ("NonNegativeInteger".equals(type)) {
                    if (integerInstance < 0) {
                        integerInstance = null;
                    }
                } else if ("NonPositiveInteger".equals(type)) {
                    if (integerInstance > 0) {
                        integerInstance = null;
                    }
                } else if ("NegativeInteger".equals(type)) {
                    if (integerInstance > -1) {
                        integerInstance = null;
                    }
                }
                result = integerInstance;
            }
        } else if ("Object".equals(type)) {
            result = temp.convertToObject();
        } else if (type.startsWith("Element") ||
                   type.startsWith("Node") ||
                   type.startsWith("XNode")) {

            // The prefix picks the node family: Element accepts only elements, Node rejects
            // attributes, and XNode accepts both. XNode does not start with Node, so it is not
            // nodesOnly.
            boolean elementsOnly = type.startsWith("Element");
            boolean nodesOnly    = type.startsWith("Node");

            // A trailing * or + asks for an array; any other type, including one ending in ?,
            // yields one node.
            boolean single = !(type.endsWith("*") || type.endsWith("+"));

            XNode xnode0  = null;
            ArrayList xnodes = null;

            Node node0  = null;
            ArrayList nodes = null;

            Element elem0  = null;
            ArrayList elems = null;

            NodeIterator iter = temp.convertToNodeSet(); //non-null
            for (;;) {
                XNode xnode = iter.next();
                if (xnode == null) {
                    break;
                }

                // A node of the wrong type makes the whole argument invalid.
                boolean found = true;
                switch (xnode.type()) {
                case ATTRIBUTE:
                    if (nodesOnly) {
                        return null;
                    }
                    // fall through
                case TEXT:
                case COMMENT:
                case PROCESSING_INSTRUCTION:
                case DOCUMENT_TYPE_DECLARATION:
                case DOCUMENT:
                    if (elementsOnly) {
                        return null;
                    }
                    // fall through
                case ELEMENT:
                    break;
                // Kinds outside the listed cases are skipped without failing the argument.
                default:
                    found = false;
                    break;
                }

                if (found) {
                    if (elementsOnly)
                    {
                        if (elem0 == null) {
                            elem0 = (Element) xnode;
                        } else {
                            if (elems == null) {
                                elems = new ArrayList();
                                elems.add(elem0);
                            }
                            elems.add(xnode);
                        }
                    } else if (nodesOnly)
                    {
                        if (node0 == null) {
                            node0 = (Node) xnode;
                        } else {
                            if (nodes == null) {
                                nodes = new ArrayList();
                                nodes.add(node0);
                            }
                            nodes.add(xnode);
                        }
                    } else
                    {
                        if (xnode0 == null) {
                            xnode0 = xnode;
                        } else {
                            if (xnodes == null) {
                                xnodes = new ArrayList();
                                xnodes.add(xnode0);
                            }
                            xnodes.add(xnode);
                        }
                    }
                } // else ignore nodes of other types.

                // For a single-node type only the first node of the set is looked at, even when
                // its kind is skipped, so the result may then be empty.
                if (single) {
                    break;
                }
            }

            // Empty results: '*' gives an empty array, '?' gives NULL_VALUE, and '+' or a bare
            // type gives null, which the caller reports as an error.
            if (elementsOnly) {
                if (!single) {
                    if (elems != null) {
                        result = elems.toArray(Command.NO_ELEMENTS);
                    } else if (elem0 != null) {
                        result = new Element[] { elem0 };
                    } else {
                        result = type.endsWith("*") ? Command.NO_ELEMENTS : null;
                    }
                } else {
                    if (elems != null) {
                        result = elems.get(0);
                    } else if (elem0 != null) {
                        result = elem0;
                    } else {
                        result = type.endsWith("?") ? Command.NULL_VALUE : null;
                    }
                }
            }
            else if (nodesOnly) {
                if (!single) {
                    if (nodes != null) {
                        result = nodes.toArray(Command.NO_NODES);
                    } else if (node0 != null) {
                        result = new Node[] { node0 };
                    } else {
                        result = type.endsWith("*") ? Command.NO_NODES : null;
                    }
                } else {
                    if (nodes != null) {
                        result = nodes.get(0);
                    } else if (node0 != null) {
                        result = node0;
                    } else {
                        result = type.endsWith("?") ? Command.NULL_VALUE : null;
                    }
                }
            } else {
                if (!single) {
                    if (xnodes != null) {
                        result = xnodes.toArray(Command.NO_XNODES);
                    } else if (xnode0 != null) {
                        result = new XNode[] { xnode0 };
                    } else {
                        result = type.endsWith("*") ? Command.NO_XNODES : null;
                    }
                } else {
                    if (xnodes != null) {
                        result = xnodes.get(0);
                    } else if (xnode0 != null) {
                        result = xnode0;
                    } else {
                        result = type.endsWith("?") ? Command.NULL_VALUE : null;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Converts an XML template. String formats it with the script's namespace prefixes. Node types
     * expand it against parent and ctx into one element, wrapped in a one-element array for '*' or
     * '+'. Any other type returns null, so templates cannot supply booleans, numbers or names.
     */
    private static Object parseArgument(
        String name, String type,
        XMLTemplate tm, XNode parent,
        ExprContext ctx, Script script)
        throws EvalException
    {
        Object result = null;

        if ("String".equals(type)) {
            result = tm.format(true, script.getNamespacePrefixes());
        } else if (type.startsWith("Element")) {
            Element elem = tm.expand(parent, ctx);
            if (!type.endsWith("*") && !type.endsWith("+")) {
                result = elem;
            } else {
                result = new Element[] { elem };
            }
        } else if (type.startsWith("Node")) {
            Node node = tm.expand(parent, ctx);
            if (!type.endsWith("*") && !type.endsWith("+")) {
                result = node;
            } else {
                result = new Node[] { node };
            }
        } else if (type.startsWith("XNode")) {
            XNode xnode = tm.expand(parent, ctx);
            if (!type.endsWith("*") && !type.endsWith("+")) {
                result = xnode;
            } else {
                result = new XNode[] { xnode };
            }
        }

        return result;
    }

    /**
     * Parses a default string from the spec without evaluation. Boolean takes only exact true or
     * false, and numbers go through Double.valueOf or Integer.valueOf with the same range checks.
     * A node type takes a value only from CONTEXT_NODE. Anything else, including the Object type,
     * returns null.
     */
    private static Object parseArgument(
        String name, String type,
        String defval, XNode parent, Script script)
    {
        Object result = null;

        if ("String".equals(type)) {
            result = defval; //May not be null
        } else if (type.endsWith("Name")) { // "QName" or "Name"
            boolean allowUnprefixed = "Name".equals(type) ? true : false;
            result = Name.parse(defval, allowUnprefixed, script);
        } else if ("Boolean".equals(type)) {
            if ("false".equals(defval)) {
                result = Boolean.FALSE;
            } else if ("true".equals(defval)) {
                result = Boolean.TRUE;
            } // else result = null
        } else if ("Double".equals(type)) {
            try {
                Double v = Double.valueOf(defval);
                result = v;
            } catch (NumberFormatException nfe) {
                result = null;
            }
        } else if (type.endsWith("Integer")) {
            Integer integerInstance = null;

            try {
                integerInstance = Integer.valueOf(defval);

                if ("PositiveInteger".equals(type)) {
                    if (integerInstance < 1) {
                        integerInstance = null;
                    }
                } else if ("NonNegativeInteger".equals(type)) {
                    if (integerInstance < 0) {
                        integerInstance = null;
                    }
                } else if ("NonPositiveInteger".equals(type)) {
                    if (integerInstance > 0) {
                        integerInstance = null;
                    }
                } else if ("NegativeInteger".equals(type)) {
                    if (integerInstance > -1) {
                        integerInstance = null;
                    }
                }
                result = integerInstance;
            } catch (NumberFormatException nfe) {
                result = null;
            }
        } else if (type.startsWith("Element") ||
                   type.startsWith("Node") ||
                   type.startsWith("XNode")) {

            // The context node qualifies for Element only if it is an element, and for Node only
            // if it is not an attribute; XNode always accepts it.
            if (defval == Command.CONTEXT_NODE) {
                if (type.startsWith("Element")) {
                    if (parent.type() == XNode.Type.ELEMENT) {
                        if (!type.endsWith("*") && !type.endsWith("+")) {
                            result = parent;
                        } else {
                            result = new Element[] { (Element) parent };
                        }
                    } //else result = null
                } else if (type.startsWith("Node")) {
                    if (parent.type() != XNode.Type.ATTRIBUTE) {
                        if (!type.endsWith("*") && !type.endsWith("+")) {
                            result = parent;
                        } else {
                            result = new Node[] { (Node) parent };
                        }
                    } //else result = null
                } else {
                    if (!type.endsWith("*") && !type.endsWith("+")) {
                        result = parent;
                    } else {
                        result = new XNode[] { parent };
                    }
                }
            } //else result = null
        }

        return result;
    }

    /**
     * Always throws, with a localized message built from the parameter name, type and offending
     * value.
     */
    protected void illegalArgument(String name, String type, String value)
        throws IllegalArgumentException
    {
        throw new IllegalArgumentException(
            Msg.msg("illegalArgument", name, type, value)
        );
    }
}
