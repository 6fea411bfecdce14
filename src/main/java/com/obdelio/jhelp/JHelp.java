package com.obdelio.jhelp;

import com.obdelio.guiutil.PossiblyLengthyTask;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.SystemUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * JHelp can be used for hooking real-time contextual help into any Java
 * desktop application using Swing.
 *
 * @see DefaultViewer
 * @see IdMap
 */
public final class JHelp
{
   private static String helpBrowserTitle;
   private static IdMaps idMaps;
   private static DefaultViewer defaultViewer;
   private static HelpBrowser helpBrowser;
   /**
    * Once set it is never reset, so the built-in browser is not tried again and topics go to the
    * DefaultViewer.
    */
   private static boolean brokenHelpBrowser;  // true if HelpBrowser doesn't work.
   
   private final static String TOPIC_ID_PROP_NAME =
      "com.obdelio.jhelp.JHelp.topicId";

   /**
    * This is the method to call <em>very</em> early in your application
    * in order to be able to convert any help topic ID to the URI pointing to
    * the corresponding help topic.
    * <p>
    * Only the first call has an effect; subsequent calls are ignored.
    *
    * @param helpBrowserTitle the title of the on-screen HelpBrowser. If
    *    null, a default title is used.
    * @param helpBaseURI the base URI of all help topic URIs stored in the
    *    ID maps registered using addIdMap. For example, if the help is to
    *    be stored in a Java jar library, this particular URI could be:
    *    <pre>
    *    jar:http://www.bookstore.example/classes/bookstore.jar!/
    *    </pre>
    *    In such case help topic <code>/help/ui.xhtml</code> would be
    *    resolved to:
    *    <pre>
    *    jar:http://www.bookstore.example/classes/bookstore.jar!/help/ui.xhtml
    *    </pre>
    *    May be null.
    * @param defaultViewer the DefaultViewer to use for displaying help topics.
    *    If null, the default viewer is used.
    */
   public static void initialize(String helpBrowserTitle,
                                 URI helpBaseURI,
                                 DefaultViewer defaultViewer)
   {
      // The first call wins; later calls do not replace the title, base URI or viewer.
      if (idMaps == null) {
         JHelp.helpBrowserTitle = helpBrowserTitle;
         idMaps = new IdMaps(helpBaseURI);
         if (defaultViewer == null) {
            defaultViewer = new DefaultViewerImpl();
         }
         JHelp.defaultViewer = defaultViewer;
      }
   }

   public static String getHelpTitle()
   {
      return helpBrowserTitle;
   }
   
   /**
    * Returns the help base URI specified when calling initialize
    * (or null if there's none specified or if initialize has not been
    * called yet).
    *
    * @return the help base URI or null.
    */
   public static URI getHelpBaseURI()
   {
      return (idMaps == null ? null : idMaps.helpBaseURI);
   }
	     
   /**
    * Returns the DefaultViewer to use for displaying help topics.
    * This is the DefaultViewer passed to initialize(String,URI,DefaultViewer)
    * or if none specified, an instance of the default viewer shipped with
    * JHelp.
    *
    * @return the DefaultViewer or null if initialize has not been called yet.
    */
   public static DefaultViewer getDefaultViewer()
   {
      return defaultViewer;
   }

   /**
    * Adds an ID map to the set of all ID maps available to calling
    * application. 
    *
    * @param sourceURL the URL of a JHelp XML document of type "ID map".
    *    The document won't be loaded until it's needed.
    * @return the IdMap object associated with sourceURL.
    * @throws IllegalStateException if initialize() has not been called yet.
    */
   public static IdMap addIdMap(URL sourceURL)
   {
      if (idMaps == null) {
         throw new IllegalStateException("not initialized");
      }
      return idMaps.add(sourceURL);
   }

   /**
    * Returns the set of ID maps currently added to this JHelp class.
    *
    * @return array containing the ID maps currently added to this JHelp
    *    class. Empty if initialize() has not been called yet.
    */
   public static IdMap[] getIdMaps()
   {
      if (idMaps == null) {
         return IdMap.EMPTY_LIST;
      } else {
         return idMaps.getAll();
      }
   }

   /**
    * Associates a help topic ID to a component. This ID is used when
    * the user picks this component on-screen (see pickHelpTopic).
    * <p>Only JComponents are supported; other components are ignored.
    *
    * @param cmp the component you wish to associate a help topic ID to.
    * @param id the help topic ID to associate. If null, the empty string is
    *    associated.
    */
   public static void setHelpTopicId(Component cmp, String id)
   {
      if (cmp == null) {
         return;
      }
      // The ID is stored as a client property, which only JComponents have.
      if (!(cmp instanceof JComponent)) {
         return;
      }

      if (id == null) {
         id = "";
      } else {
         id = id.trim();
      }

      JComponent jcmp = (JComponent) cmp;
      jcmp.putClientProperty(TOPIC_ID_PROP_NAME, id);
   }
   
   /**
    * Removes the help topic ID associated with a component.
    *
    * @param cmp the component you wish to remove the help topic ID from.
    */
   public static void unsetHelpTopicId(Component cmp)
   {
      if (cmp == null) {
         return;
      }
      if (!(cmp instanceof JComponent)) {
         return;
      }

      JComponent jcmp = (JComponent) cmp;
      jcmp.putClientProperty(TOPIC_ID_PROP_NAME, null);
   }

   /**
    * Returns whether this class has at least one ID map.
    *
    * @return true if this class has at least one ID map.
    */
   public static boolean hasHelpTopics()
   {
      return (getIdMaps().length > 0);
   }

   /**
    * Sets up an AbstractButton so that activating it shows a help topic
    * (typically in an on-screen HelpBrowser).
    *
    * <p>All the action listeners of this button are removed first.
    * The button is enabled only if help topics are available, in which case
    * the help topic ID is associated with it.
    *
    * @param button the AbstractButton this configuration should be carried on.
    * @param id the ID of the help topic to display when the AbstractButton
    *    is activated by its user. If null or not found, the topic of
    *    the first ID map is displayed.
    * @return false if no help topic available, true otherwise.
    */
   public static boolean configureHelpButton(final AbstractButton button,
                                             String id)
   {
      // A button can be configured more than once; removing every listener first means earlier
      // handlers do not fire too.
      unsetHelpTopicId(button); // remove current ID

      ActionListener[] listeners = button.getActionListeners();
      for (ActionListener listener : listeners) {
         button.removeActionListener(listener);
      }

      boolean helpAvailable = hasHelpTopics();
      if (helpAvailable) {
         // An empty ID has no entry in the map, so it falls back to the first map's topic.
         final String fid = (id == null) ? "" : id.trim();

         setHelpTopicId(button, fid);

         ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
               showHelpTopic(fid, button);
            }
         };
         button.addActionListener(listener);
      }

      button.setEnabled(helpAvailable);

      return helpAvailable;
   }
   
   /**
    * Shows the help topic designated by its help topic ID.
    *    
    * @param id the ID of the help topic to display. If null or not found,
    *    the topic of the first ID map is displayed.
    * @param comp the component from which the help topic is requested.
    *    May be null.
    * @return false if no help topic could be found, true otherwise.
    */
   public static boolean showHelpTopic(String id, Component comp)
   {
      return showHelpTopic(id, true, comp);
   }
   
   /**
    * Returns false if no maps are registered, or if the ID resolves to nothing and emFallback is
    * false.
    */
   public static boolean showHelpTopic(String id, boolean emFallback,
                                       Component comp)
   {
      if (!hasHelpTopics()) {
         return false;
      }

      boolean compile = idMaps.isCompileNeeded();

      // Pending maps are loaded through PossiblyLengthyTask; 1000 is the last constructor argument
      // passed to it.
      if (compile) {
         PossiblyLengthyTask task = new PossiblyLengthyTask(
            comp, Msg.msg("loadingIdMaps"),
            new PossiblyLengthyTask.MonitoredRunnable() {
               public void run()
               {
                  run(null);
               }
            
               public void run(ProgressMonitor monitor)
               {
                  idMaps.compile(monitor);
               }
               
               public String getMessageLog()
               {
                  return Msg.msg("jhelpLogName");
               }
            }, 1000);
         task.execute();
      }

      HelpEntry[] entries = null;

      // The entry list is rebuilt only after a compile or for a new browser; otherwise the open
      // browser keeps its current list.
      if (compile || helpBrowser == null) {
         if (SystemUtil.hasJavaFX()) {
            ArrayList<HelpEntry> entryList = new ArrayList<HelpEntry>();
            URI helpBaseURI = getHelpBaseURI();

            for (IdMap idMap : idMaps.getAll()) {
               // A null title means the map was never loaded, so it has no entry yet.
               if (idMap.title != null) {
                  URI uri = idMap.uri;
            
                  if (helpBaseURI != null) {
                     uri = helpBaseURI.resolve(uri);
                  }
            
                  entryList.add(new HelpEntry(
                                   idMap.title, uri, idMap.isMainIdMap()));
               }
            }

            entries =
               entryList.toArray(HelpEntry.EMPTY_LIST);
            // Skips sorting when there is nothing to order; HelpEntry supplies the sort order.
            if (entries.length > 1) {
               Arrays.sort(entries);
            }
         }
      }

      URI uri = idMaps.getHelpTopicURI(id, emFallback);
      if (uri == null) {
         return false;
      }

      if (helpBrowser == null && SystemUtil.hasJavaFX()) {
         // Could be null when application has run for a while and the
         // user has closed it at some point in time.
         
         if (!brokenHelpBrowser) {
            try {
               String title = helpBrowserTitle;
               
               if (title == null) {
                  // Title order: the title given to initialize, then the first map's title, then
                  // the localized default.
                  IdMap[] idMaps = getIdMaps();
                  if (idMaps.length > 0) {
                     title = idMaps[0].title;
                  }
                  if (title == null) {
                     title = Msg.msg("helpTitle");
                  }
               }
               
               helpBrowser = new HelpBrowser(title);
               helpBrowser.addWindowListener(new WindowAdapter() {
                  public void windowClosed(WindowEvent ev)
                  {
                     // Drops the reference so the next request builds a new browser.
                     helpBrowser = null;
                  }
               });
            } catch (Throwable ex) {
               // Probably missing or non-working JavaFX.
               // No need to retry each time.
               ex.printStackTrace();
               helpBrowser = null;
               brokenHelpBrowser = true;
            }
         }
      }

      if (helpBrowser != null) {
         if (entries != null) {
            helpBrowser.setEntries(entries);
         }
         helpBrowser.showHelpTopic(uri);
      } else {
         defaultViewer.open(uri, comp);
      }

      return true;
   }

   /**
    * Lets the user pick a component on-screen by clicking on it, then shows
    * the help topic associated with the picked component (or with its
    * nearest ancestor having a help topic ID).
    *
    * @param ownerComponent the Swing component from which the component
    *    picker is activated.
    */
   public static void pickHelpTopic(final Component ownerComponent)
   {
      if (!hasHelpTopics()) {
         return;
      }

      Component cmp = ownerComponent;

      RootPaneContainer rpc = null;

      while (cmp != null) {
         if (cmp instanceof RootPaneContainer) {
            rpc = (RootPaneContainer) cmp;
            break;
         }
         cmp = cmp.getParent();
      }

      if (rpc == null) {
         return;
      }

      // The constructor installs itself on the glass pane; no reference is kept because the glass
      // pane's listeners hold it.
      new ComponentPicker(rpc);
   }
   
   private final static class ComponentPicker
      implements MouseListener, MouseMotionListener, KeyListener
   {
      /*
       * The root pane's glass pane.
       */
      private Component glassPane;
      
      /*
       * The root pane's layered pane.
       */
      private JLayeredPane layeredPane;
      
      /*
       * Saved cursor.
       */
      private Cursor savedCursor;
      
      public ComponentPicker(RootPaneContainer rpc)
      {
         glassPane = rpc.getGlassPane();

         // A visible glass pane means a picker is already active, and then nothing is installed.
         // This also applies if the application uses the glass pane for something else.
         if (glassPane.isVisible()) {
            // ComponentPicker already active.
            return;
         }
         
         layeredPane = rpc.getLayeredPane();
         
         savedCursor = glassPane.getCursor();
         glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
         
         glassPane.addKeyListener(this);
         glassPane.addMouseMotionListener(this);
         glassPane.addMouseListener(this);

         // The visible glass pane catches clicks, so the components below are not activated while
         // picking.
         glassPane.setVisible(true);
      } 
            
      public void mouseClicked(MouseEvent ev)
      {
         String helpId = null;
         
         // Searching the layered pane finds the component beneath the glass pane, not the glass
         // pane itself.
         Component cmp = SwingUtilities.getDeepestComponentAt(layeredPane,
                                                    ev.getX(), ev.getY());
         
         while (cmp != null) {
            if (cmp instanceof JComponent) {
               helpId = (String)
                  ((JComponent) cmp).getClientProperty(TOPIC_ID_PROP_NAME);
               // An empty-string ID still stops the search; it then falls back to the first map's
               // topic.
               if (helpId != null) {
                  break;
               }
            }
            
            cmp = cmp.getParent();
         }
         
         if (helpId != null) {
            final String fid = helpId;
            final Component fcmp = cmp;
            
            // Shown later, after the picker has been removed.
            SwingUtilities.invokeLater(new Runnable() {
               public void run()
               {
                  showHelpTopic(fid, fcmp);
               }
            });
         }
         
         // Restores the cursor, listeners and visibility, so the picker is used for a single
         // click.
         glassPane.setCursor(savedCursor);
         
         glassPane.removeKeyListener(this);
         glassPane.removeMouseMotionListener(this);
         glassPane.removeMouseListener(this);
         
         glassPane.setVisible(false);
      }
      
      public void mousePressed(MouseEvent ev)
      {
      }
      
      public void mouseReleased(MouseEvent ev)
      {
      }
      
      public void mouseEntered(MouseEvent ev)
      {
      }
      
      public void mouseExited(MouseEvent ev)
      {
      }
      
      public void mouseDragged(MouseEvent ev)
      {
      }
      
      public void mouseMoved(MouseEvent ev)
      {
      }
      
      public void keyTyped(KeyEvent ev)
      {
      }
      
      public void keyPressed(KeyEvent ev)
      {
      }
      
      public void keyReleased(KeyEvent ev)
      {
      }
   }
}
