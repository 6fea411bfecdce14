/*
 * Runs the set-attribute command: user arguments are checked and converted against ARG_SPEC, and
 * the attribute is then set on the chosen element.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprContext;

/*
 * set-attribute(
 *   name:Name, value:String[, 
 *   element:Element(=context element)])
 */
final class SetAttributeCmd extends Command
{
    /**
     * Entries come in threes and are read by parseArguments; only the third argument, element, has
     * a non-null third entry, and the header comment says it defaults to the context element.
     */
    private static final String[] ARG_SPEC = new String[] {
	"name", "Name", null,
	"value", "String", null,
	"element", "Element", "(context node)"
    };

    public void executeCommand(Object[] userArgs, XNode context, 
	ExprContext exprContext, Script script, Console console)
	throws IllegalArgumentException
    {
	Object[] args = parseArguments(userArgs, ARG_SPEC, "set-attribute",
				       context, exprContext, script);
	// These casts depend on ARG_SPEC's order, so reordering the spec requires matching changes
	// here.
	Name name = (Name) args[0];
	String value = (String) args[1];
	Element elem = (Element) args[2];

	elem.putAttribute(name, value);
    }
}
