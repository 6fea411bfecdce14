/*
 * Holds an edit script made of a prefix-to-namespace table, a set of named macros and an ordered
 * list of actions, and runs those actions on a document. Declarations and additions fill the
 * tables. resolveCommands passes this script to every macro and then every action, and run
 * performs the actions in the order they were added, handing each one this script as well. Each
 * table is guarded by a lock on its own collection. Two derived values, the namespace-to-prefixes
 * map and the action array, are dropped whenever their source changes and rebuilt on the next
 * read.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.xpath.ExprContext;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * As a NamespacePrefixMap it answers only from its own declarations, except that the xml prefix
 * and Namespace.XML are always answered.
 */
public final class Script
    implements NamespacePrefixMap
{
    // -------------------------------------------------------------------
    // Namespaces.
    // -------------------------------------------------------------------

    private URL url;

    /**
     * The empty-string key holds the default namespace. This map is also the lock object for
     * nsToPrefixes.
     */
    private final HashMap<String, Namespace> prefixToNS =
            new HashMap<String, Namespace>();

    /**
     * This map is created on-the-fly when needed.
     * Access to this map must be protected by synchronizing on prefixToNS.
     */
    private IdentityHashMap<Namespace, String[]> nsToPrefixes;

    // -------------------------------------------------------------------
    // Macros.
    // -------------------------------------------------------------------
    
    private final HashMap<String, MacroCmd> macroMap =
        new HashMap<String, MacroCmd>();
    
    // -------------------------------------------------------------------
    // Actions.
    // -------------------------------------------------------------------

    private final ArrayList<Action> actionList = new ArrayList<Action>();
    /**
     * A cached array copy of actionList. addAction sets it to null and getActions rebuilds it, so
     * every caller shares one array until the next addition.
     */
    private Action[] actions;
    
    public Script()
    {
    }

    // -------------------------------------------------------------------
    // URL and namespaces.
    // -------------------------------------------------------------------

    public void setURL(URL url)
    {
        this.url = url;
    }

    public URL getURL()
    {
        return this.url;
    }

    public void declareNamespace(String prefix, String uri)
    {
        declareNamespace(prefix, Namespace.get(uri));
    }

    public void declareNamespace(String prefix, Namespace ns)
    {
        synchronized( this.prefixToNS )
        {
            // A null prefix and an empty prefix both declare the default namespace.
            if( prefix == null )
                prefix = "";

            // Prefixes starting with "xml" (any case) are silently ignored.
            if( !prefix.regionMatches(true, 0, "xml", 0, 3) )
            {
                // Short prefixes such as "" or "x" also get here, because regionMatches returns
                // false when the prefix has fewer than three characters. Re-declaring a prefix
                // replaces its earlier namespace.
                this.prefixToNS.put(prefix, ns);

                // This map is recreated on-demand.
                this.nsToPrefixes = null;
            }
        }
    }
    
    public PrefixEntry[] getNamespacePrefixes()
    {
        synchronized( this.prefixToNS )
        {
            // The array is sized and filled under the same lock, so the count and the entries
            // agree. Entries come in HashMap order, not sorted.
            PrefixEntry[] res = new PrefixEntry[this.prefixToNS.size()];

            int i = 0;
            for( String p : this.prefixToNS.keySet() )
            {
                Namespace ns = this.prefixToNS.get(p);
                res[i++] = new PrefixEntry(p, ns); 
            }

            return res;
        }
    }
    
    // -------------------------------------------------------------------
    // Macros.
    // -------------------------------------------------------------------

    public void addMacro(MacroCmd macro)
    {
        synchronized( this.macroMap )
        {
            // A macro with the same name as an earlier one replaces it.
            this.macroMap.put(macro.name, macro);
        }
    }

    public MacroCmd getMacro(String name)
    {
        synchronized( this.macroMap )
        {
            return this.macroMap.get(name);
        }
    }

    public MacroCmd[] getMacros()
    {
        synchronized( this.macroMap )
        {
            MacroCmd[] res = new MacroCmd[this.macroMap.size()];
            this.macroMap.values().toArray(res);

            return res;
        }
    }

    // -------------------------------------------------------------------
    // Actions.
    // -------------------------------------------------------------------

    public void addAction(Action action)
    {
        synchronized( this.actionList )
        {
            this.actionList.add(action);
            // Arrays returned before this call keep their old contents; the next getActions call
            // builds a new array.
            this.actions = null;
        }
    }

    public Action[] getActions()
    {
        synchronized( this.actionList )
        {
            if( this.actions == null )
            {
                this.actions = new Action[this.actionList.size()];
                this.actionList.toArray(this.actions);
            }

            return this.actions;
        }
    }

    public void resolveCommands()
        throws ScriptLoadException
    {
        // Macros are resolved before actions, each group under its own lock. The first
        // ScriptLoadException stops all resolution that has not run yet.
        synchronized( this.macroMap )
        {
            for( MacroCmd macro : this.macroMap.values() )
                macro.resolveCommands(this);
        }
        
        synchronized( this.actionList )
        {
            // getActions takes the actionList lock again, which is allowed because Java monitors
            // are reentrant for the thread already holding them.
            for( Action action : getActions() )
                action.resolveCommands(this);
        }
    }
    
    // -------------------------------------------------------------------
    // Run.
    // -------------------------------------------------------------------

    public void run(Document doc, Console console)
        throws ActionException
    {
        // A fresh expression context is built for each call, with the document itself serving as
        // the context node.
        ScriptExprContext context =
            new ScriptExprContext(doc);

        run(doc, context, console);
    }

    public void run(ScriptExprContext context, Console console)
        throws ActionException
    {
        // The context's edited document becomes the context node.
        run(context.editedDocument, context, console);
    }

    public void run(XNode context, ExprContext xpathContext,
                    Console console)
        throws ActionException
    {
        // The array is taken once, so actions added while this loop runs are not performed in this
        // run.
        Action[] actions = getActions();
        for( Action action : actions )
        {
            // The first failure stops the remaining actions. ActionException passes through
            // unchanged, and any other exception is wrapped with the failing action's name, script
            // URL, line and column.
            try
            {
                action.performAction(context, xpathContext, this, console);
            }
            catch( ActionException e )
            {
                throw e;
            }
            catch( Exception e )
            {
                throw new ActionException(action.name,
                                          action.scriptURL,
                                          action.lineNumber,
                                          action.columnNumber,
                                          Action.errorReason(e));
            }
        }
    }

    // -------------------------------------------------------------------
    // toString.
    // -------------------------------------------------------------------

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        toString(buffer);

        return buffer.toString();
    }

    /**
     * For debugging.
     */
    public void toString(StringBuilder buffer)
    {
        // The output reads as namespace p = "uri"; or, for the default namespace, as namespace
        // "uri"; with entries sorted.
        PrefixEntry[] prefixes = getNamespacePrefixes();
        if( prefixes.length > 1 )
            Arrays.sort(prefixes);

        for( PrefixEntry prefix : prefixes )
        {
            buffer.append("namespace ");

            if( prefix.prefix.length() > 0 )
            {
                buffer.append(prefix.prefix);
                buffer.append(" = ");
            }
            buffer.append('\"');
            buffer.append(prefix.namespace.uri);
            buffer.append("\";\n");
        }

        // Macros are sorted and then actions follow in run order, and each is surrounded by line
        // breaks.
        MacroCmd[] macros = getMacros();
        if( macros.length > 1 )
            Arrays.sort(macros);

        for( MacroCmd macro : macros )
        {
            buffer.append('\n');
            macro.toString(buffer);
            buffer.append('\n');
        }

        for( Action action : getActions() )
        {
            buffer.append('\n');
            action.toString(0, buffer);
            buffer.append('\n');
        }
    }

    // -------------------------------------------------------------------
    // NamespacePrefixMap implementation
    // -------------------------------------------------------------------

    @Override
    public Namespace prefixToNamespace(String prefix)
    {
        Namespace ns;
        
        synchronized( this.prefixToNS )
        {
            // declareNamespace never stores a prefix starting with "xml", so "xml" always falls
            // through to Namespace.XML. Any other undeclared prefix gives null.
            ns = this.prefixToNS.get(prefix);
            if( ns == null )
            {
                if( "xml".equals(prefix) )
                    ns = Namespace.XML;
            }
        }
        
        return ns;
    }

    @Override
    public String[] namespaceToPrefixes(Namespace namespace)
    {
        String[] prefixes;
        
        synchronized( this.prefixToNS )
        {
            // The inverse map is built on the first lookup after any declaration.
            if( this.nsToPrefixes == null )
                this.nsToPrefixes = createInverseMap(this.prefixToNS);
            
            prefixes = this.nsToPrefixes.get(namespace);
            if( prefixes == null )
            {
                // When no declared prefix maps to Namespace.XML, XML_PREFIXES is returned. Any
                // other unmapped namespace gives null.
                if( namespace == Namespace.XML )
                    prefixes = XML_PREFIXES;
            }
        }
                
        return prefixes;
    }

    /**
     * Builds the namespace-to-prefixes map.
     *
     * @param toPrefix The prefix-to-namespace Map
     * @return The namespace-to-prefixes Map
     */
    private static final IdentityHashMap<Namespace, String[]>
        createInverseMap(HashMap<String, Namespace> toPrefix)
    {
        // Keys are compared by reference, so a lookup only finds a Namespace object identical to
        // the one that was declared.
        IdentityHashMap<Namespace, String[]> inverse =
            new IdentityHashMap<Namespace, String[]>();

        for( String prefix : toPrefix.keySet() )
        {
            Namespace ns = toPrefix.get(prefix);

            String[] prefixes = inverse.get(ns);

            if( prefixes == null )
            {
                prefixes = new String[] { prefix };
            }
            else
            {
                // Several prefixes for one namespace accumulate. For example, a and b bound to the
                // same namespace give {a, b} in HashMap iteration order.
                prefixes = StringList.append(prefixes, prefix);
            }

            inverse.put(ns, prefixes);
        }

        return inverse;
    }    
}
