/*
 * Runs another script from inside a script. The arguments give a location string and a node, which
 * defaults to the context node. The script is loaded through ScriptCache relative to the calling
 * script's URL and then run on that node with the caller's XPath context and console.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

import java.io.IOException;

final class ScriptCmd
    extends Command
{
    private static final String[] ARG_SPEC = {
        "script_location", "String", null,
        "context_node", "Node", "(context node)"
    };
    
    public ScriptCmd()
    {
    }

    @Override
    public void executeCommand(Object[] arguments,
                               XNode context,
                               ExprContext xpathContext,
                               Script script,
                               Console console)
        throws IllegalArgumentException,
               IOException, ActionException
    {
        Object[] values =
            parseArguments(arguments, ARG_SPEC, "script", 
                           context, xpathContext, script);
        
        String scriptLocation = (String) values[0];
        if( scriptLocation.length() == 0 )
        {
            // Empty location: nothing to do.
            return;
        }

        Node contextNode = (Node) values[1];

        Script script2 = ScriptCache.load(scriptLocation, script.getURL(),
                                          console);
        // All of the loaded script's actions run against contextNode, and the first
        // ActionException they raise propagates to the caller.
        script2.run(contextNode, xpathContext, console);
    }
}
