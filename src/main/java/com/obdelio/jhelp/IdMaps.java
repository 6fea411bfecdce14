/*
 * Keeps the registered ID maps and, on compile, replaces each untitled entry with a map parsed
 * from its XML source, filling a shared index from topic IDs to pages as it goes. add only appends
 * and marks the set as needing a compile. compile walks the list in order and may report progress
 * to a monitor, which can cancel; entries it did not reach stay in the list so a later compile
 * retries them. getHelpTopicURI reads the index, with an optional fallback to the first map. Every
 * public method except the constructor is synchronized on the instance, and that lock guards the
 * array, the flag and the index.
 */
package com.obdelio.jhelp;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.util.Log;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/*package*/ final class IdMaps
{
   /**
    * When null, a map's href is used unresolved and must itself be absolute to pass loading.
    */
   public final URI helpBaseURI; // may be null!

   /**
    * Kept in registration order; index 0 is the fallback map in getHelpTopicURI, and compile
    * assigns a rebuilt array rather than changing slots in place.
    */
   private IdMap[] idMaps;
   /**
    * Set by add when a new map is registered, and by compile when it leaves an untitled map
    * unscanned; cleared at the start of compile.
    */
   private boolean needCompile;

   /*
    * A lookup index associating help topics' IDs to IdMapPage objects.
    */
   private HashMap<String,IdMapPage> idToPage;

   public IdMaps(URI helpBaseURI)
   {
      this.helpBaseURI = helpBaseURI;
      idMaps = IdMap.EMPTY_LIST;
      idToPage = new HashMap<String, IdMapPage>();
   }

   public synchronized IdMap add(URL sourceURL)
   {
      IdMap idMap = new IdMap(sourceURL);
      // A map already present is neither appended again nor flags a compile, yet the caller still
      // receives the object created here, not the stored one.
      if (ArrayUtil.indexOf(idMaps, idMap) < 0) {
         idMaps = ArrayUtil.append(idMaps, idMap);
         needCompile = true;
      }
      return idMap;
   }

   public synchronized IdMap[] getAll()
   {
      return idMaps;
   }

   public synchronized boolean isCompileNeeded()
   {
      return needCompile;
   }

   public synchronized void compile(ProgressMonitor monitor)
   {
      // The flag is cleared up front, so a compile that finishes, or finds nothing to do, leaves
      // it false unless it is reset below.
      if (!needCompile) {
         return;
      } else {
         needCompile = false;
      }

      // Untitled maps are counted first so the monitor gets the exact step count; if none remain,
      // it returns before start with the flag already cleared.
      if (monitor != null) {
         int n = 0;
         for (IdMap idMap : idMaps) {
            if (idMap.title == null) {
               ++n;
            }
         }
         
         if (n == 0) {
            return;
         }

         monitor.start();

         // The monitor declined to start, so nothing is scanned and the flag is set again.
         if (!monitor.stepCount(n)) {
            needCompile = true;
            monitor.stop();
            return;
         }
      }
      
      ArrayList<IdMap> scanned = new ArrayList<IdMap>();
      // idx is the first index to copy over unchanged after a cancel, and -1 means no cancel.
      int idx = -1;
      int step = 0;

      for (int i = 0, len = idMaps.length; i < len; ++i) {
         IdMap idMap = idMaps[i];
            
         // A titled map counts as already loaded and is kept as it is.
         if (idMap.title != null) {
            scanned.add(idMap);
         } else {
            String id = URLUtil.toLabel(idMap.sourceURL);

            if (monitor != null) {
               // A false return from the monitor cancels before map i is loaded, so idx = i keeps
               // that map untitled for a later compile.
               if (!monitor.step(step++)) {
                  idx = i;
                  break;
               } else {
                  if (!monitor.message(Msg.msg("loadingIdMap", id),
                                       Console.MessageType.INFO)) {
                     idx = i;
                     break;
                  }
               }
            }

            String failed = null;

            try {
               IdMap loaded = loadIdMap(idMap.sourceURL);
               // The loaded map takes the place of the placeholder and must inherit its main-map
               // flag.
               loaded.setMainIdMap(idMap.isMainIdMap());
               scanned.add(loaded);
            } catch (Exception ex) {
               failed = Msg.msg("cannotLoadIdMap", id,
                                ThrowableUtil.reason(ex));
            }

            // A map that failed is not added to scanned, so it leaves the list and no later
            // compile retries it; index entries added before the failure remain.
            if (failed != null) {
               if (monitor != null) {
                  if (!monitor.message(failed, Console.MessageType.ERROR)) {
                     // Map i has already failed and been dropped, so copying back resumes at i +
                     // 1.
                     idx = i + 1;
                     break;
                  }
               } else {
                  getLog().error(failed);
               }
            }
         }
      }
      
      // Example: with three untitled maps and a cancel at step 1, map 0 is loaded, maps 1 and 2
      // are copied back untitled, and needCompile becomes true.
      if (idx >= 0) {
         for (int i = idx, len = idMaps.length; i < len; ++i) {
            IdMap idMap = idMaps[i];
            scanned.add(idMap);
            if (idMap.title == null) {
               needCompile = true;
            }
         }
      }
         
      idMaps = scanned.toArray(IdMap.EMPTY_LIST);

      if (monitor != null) {
         monitor.stop();
      }
   }

   static /*package*/ Log getLog()
   {
      return Log.getLog(Msg.msg("jhelpLogName"));
   }

   /**
    * The stream is closed even when parsing throws; failures propagate to compile, which reports
    * them.
    */
   private IdMap loadIdMap(URL sourceURL)
      throws Exception
   {
      InputStream in = null;

      try {
         in = URLUtil.openStreamNoCache(sourceURL);
         return loadIdMap(in, sourceURL);
      } finally {
         if (in != null) {
            in.close();
         }
      }
   }

   private IdMap loadIdMap(InputStream in, URL sourceURL)
      throws Exception
   {
      XMLStreamReader r = null;

      try {
         XMLInputFactory factory = XMLInputFactory.newInstance();
         // With external entities off, the parser does not fetch anything the document refers to.
         factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
                             Boolean.FALSE);
         r = factory.createXMLStreamReader(sourceURL.toExternalForm(), in);
         return loadIdMap(r, sourceURL);
      } finally {
         if (r != null) {
            r.close();
         }
      }
   }

   /**
    * Expects a root idMap element with a non-blank title and href that contains only page
    * elements, each with an href and a non-empty ids list of NCNames; any violation throws with
    * the reader's location.
    */
   private IdMap loadIdMap(XMLStreamReader r, URL sourceURL)
      throws XMLStreamException
   {
      while (r.next() != XMLStreamConstants.START_ELEMENT)
         ;
      r.require(XMLStreamConstants.START_ELEMENT, null, "idMap");

      String title = r.getAttributeValue(null, "title");
      // Whitespace is collapsed first, so a title made only of spaces counts as missing.
      if (title != null) {
         title = XMLText.collapseWhiteSpace(title);
         if (title.length() == 0) {
            title = null;
         }
      }
      if (title == null) {
         throw new XMLStreamException(
            Msg.msg("missingOrInvalidAttr",
                    (title == null ? "" : title), "title"),
            r.getLocation());
      }

      IdMap idMap = null;
      URI uri = null;
      URI absoluteURI = null;

      String href = r.getAttributeValue(null, "href");
      if (href != null) {
         href = href.trim();
         if (href.length() > 0) {
            try {
               // The constructor parses href; a syntax error leaves uri null, and the check below
               // rejects it.
               idMap = new IdMap(sourceURL, title, href);
               uri = idMap.uri;
            } catch (URISyntaxException ex) {
               // Reported below.
            }

            // Resolution here only validates the href: "help/ui.xhtml" with no base is not
            // absolute and is rejected, while with base "file:/docs/" it becomes
            // "file:/docs/help/ui.xhtml" and passes.
            if (uri != null) {
               if (helpBaseURI == null) {
                  absoluteURI = uri;
               } else {
                  absoluteURI = helpBaseURI.resolve(uri);
               }
            }
         }
      }

      // absoluteURI is set whenever uri is, so the second test never sees null.
      if (uri == null || !absoluteURI.isAbsolute()) {
         throw new XMLStreamException(
            Msg.msg("missingOrInvalidAttr",
                     (href == null ? "" : href), "href"),
            r.getLocation());
      }

      // nextTag skips whitespace and comments; any other content, or a child other than page,
      // makes the reader throw.
      while (r.nextTag() != XMLStreamConstants.END_ELEMENT) {
         r.require(XMLStreamConstants.START_ELEMENT, null, "page");

         URI pageURI = null;
         href = r.getAttributeValue(null, "href");
         if (href != null) {
            href = href.trim();
            if (href.length() > 0) {
               try {
                  pageURI = new URI(href);
               } catch (URISyntaxException ex) {
                  // Reported below.
               }
            }
         }

         if (pageURI == null) {
            throw new XMLStreamException(
               Msg.msg("missingOrInvalidAttr",
                       (href == null ? "" : href), "href"),
               r.getLocation());
         }

         String[] ids = null;
         String attr = r.getAttributeValue(null, "ids");
         if (attr != null) {
            ids = XMLText.splitList(attr);
            // A single token that is not an NCName rejects the whole attribute, as does an
            // attribute with no tokens.
            for (String id : ids) {
               if (!XMLText.isNCName(id)) {
                  ids = null;
                  break;
               }
            }
         }
         if (ids == null || ids.length == 0) {
            throw new XMLStreamException(
               Msg.msg("missingOrInvalidAttr",
                       (attr == null ? "" : attr), "ids"),
               r.getLocation());
         }

         IdMapPage page = new IdMapPage(idMap, href);

         for (String id : ids) {
            IdMapPage xpage = idToPage.get(id);

            // The first definition wins: a page in this or a later map never replaces an ID
            // already indexed, and the collision is only logged.
            if (xpage == null) {
               idToPage.put(id, page);
            } else {
               // Not an error but report this.
               IdMaps.getLog().debug(URLUtil.toLabel(sourceURL) +
                  ": ID collision for \"" + id + "\": found " + xpage +
                  " while adding " + page);
            }
         }

         // page must be empty, so the next tag has to be its own end tag.
         r.nextTag();
         r.require(XMLStreamConstants.END_ELEMENT, null, "page");
      }

      r.require(XMLStreamConstants.END_ELEMENT, null, "idMap");

      return idMap;
   }

   /**
    * Trims id. A null, blank or unknown id yields null unless emFallback is set and a map exists,
    * in which case the URI of idMaps[0] is returned.
    */
   public synchronized URI getHelpTopicURI(String id, boolean emFallback)
   {
      URI uri = null;

      if (id != null) {
         id = id.trim();
         if (id.length() > 0) {
            IdMapPage page = idToPage.get(id);
            if (page != null) {
               uri = page.getURI(id, helpBaseURI);
            }
         }
      }

      if (uri == null && emFallback && idMaps.length > 0) {
         uri = idMaps[0].getURI(helpBaseURI);
      }

      return uri;
   }
}
