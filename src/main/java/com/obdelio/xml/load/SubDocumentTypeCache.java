package com.obdelio.xml.load;

import com.obdelio.util.Console;
import com.obdelio.xml.validate.SubDocumentType;

import java.net.URL;

/**
 * Interface implemented by classes providing caching for 
 * SubDocumentTypes.
 */
public interface SubDocumentTypeCache {
    /**
     * Tries to fetch a SubDocumentType from the cache.
     *
     * @param systemIds The systemIds to search for.
     * @param console   Usual meaning.
     */
    public SubDocumentType fetchSubDocumentType(URL[] systemIds, Console console);
    
    /**
     * Tries to cache a SubDocumentType for systemIds.
     *
     * @param systemIds    The systemIds for which that SubDocumentType
     *                     is to be cached.
     * @param subdocType   The SubDocumentType to be cached.
     * @param console      Usual meaning.
     * @return Whether the SubDocumentType was actually cached or not. 
     *         In case a caching policy has been implemented, this method 
     *         may return false.
     */
    public boolean cacheSubDocumentType(URL[] systemIds, 
    SubDocumentType subdocType, Console console);
    
    /**
     * Removes all the SubDocumentTypes from the cache.
     */
    public void uncacheSubDocumentTypes(Console console);
}
