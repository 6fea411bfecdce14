/*
 * Keeps one shared cache of loaded scripts, keyed by URL. load with an href first resolves the
 * location through the XML catalogs against a base URL, then delegates to load with a URL. That
 * method returns the cached script if there is one, or otherwise loads it with a new ScriptLoader
 * and stores it. Every read and write of the map happens under a lock on the map, and clear
 * empties it.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public final class ScriptCache
{
    private static final HashMap<URL, Script> cache =
        new HashMap<URL, Script>();
    
    private ScriptCache()
    {
    }
    
    public static Script load(String href, URL baseURL, Console console)
        throws IOException
    {
        URL url = null;
        
        try
        {
            // The location may refer to an entry in an XML catalog.
            url = XMLCatalogs.resolveURI(href, baseURL);
        }
        catch( MalformedURLException e )
        {
        }

        // A malformed location and a null resolution both end here as an IOException naming the
        // href.
        if( url == null )
            throw new IOException(Msg.msg("notAnURL", href));
        
        return load(url, console);
    }

    public static Script load(URL url, Console console)
        throws IOException
    {
        // The lock is held during loading, so other loads wait and each URL is loaded only once.
        synchronized( cache )
        {
            Script script = cache.get(url);
            if( script != null )
                return script;

            if( console != null )
                console.showMessage(Msg.msg("loadingScript", url),
                                    Console.MessageType.DEBUG);
            
            try
            {
                script = (new ScriptLoader()).load(url);
            }
            catch( Exception e )
            {
                // Nothing is cached on failure, so a later call tries the load again.
                throw new IOException(Msg.msg("cannotLoadScript",
                                              url,
                                              ThrowableUtil.reason(e)));
            }

            cache.put(url, script);
            return script;
        }
    }

    public static void clear()
    {
        synchronized( cache )
        {
            cache.clear();
        }
    }
}
