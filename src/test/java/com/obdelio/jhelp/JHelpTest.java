/*
 * Tests the help system. IdMaps loads XML ID maps and resolves topic ids to page URIs, and JHelp
 * shows topics. writeHelp writes one map titled "Test Help" with two pages in a temporary
 * directory. The IdMaps test covers maps dropped for a missing title or base, id trimming,
 * fallback to the first map's start page, and recompiling after a canceled compile. The JHelp test
 * gives initialize a viewer callback that records URIs. Without a display, topics go to that
 * callback. With one, the HelpBrowser window is driven by its toolbar buttons, and each step waits
 * for the enabled states that mark a loaded page.
 */
package com.obdelio.jhelp;

import static com.obdelio.guiutil.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.util.Console;
import com.obdelio.util.SimpleProgressMonitor;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JHelpTest {
    static {
        // JavaFX needs GTK 3; AWT must not load GTK 2 before it.
        if (System.getProperty("jdk.gtk.version") == null)
            System.setProperty("jdk.gtk.version", "3");
    }

    /**
     * One map with a title and start page; the second page lists two ids separated by a space, and
     * each id resolves to that page.
     */
    private static final String ID_MAP =
        "<idMap title='Test Help' href='index.html'>" +
        "<page href='index.html' ids='main'/>" +
        "<page href='b.html' ids='p2 other'/>" +
        "</idMap>";

    /**
     * Writes the ID map and its two pages in dir; returns the URL of the ID map.
     */
    private static URL writeHelp(Path dir) throws Exception {
        Files.writeString(dir.resolve("idmap.xml"), ID_MAP);
        Files.writeString(dir.resolve("index.html"),
                          "<html><head><title>Page A</title></head><body id='main'>A</body></html>");
        Files.writeString(dir.resolve("b.html"),
                          "<html><head><title>Page B</title></head><body id='p2'>B</body></html>");
        // The ID map's URL; its page hrefs are relative.
        return dir.resolve("idmap.xml").toUri().toURL();
    }

    @Test
    void idMapsLoadAndLookUp(@TempDir Path dir) throws Exception {
        URL good = writeHelp(dir);
        Files.writeString(dir.resolve("bad.xml"), "<idMap href='x.html'/>");
        URI base = dir.toUri();

        // Relative page hrefs are resolved against base.
        IdMaps maps = new IdMaps(base);
        maps.add(dir.resolve("bad.xml").toUri().toURL());
        maps.add(good);
        assertTrue(maps.isCompileNeeded());
        // Compiles without a progress monitor.
        maps.compile(null);

        // The map without a title is dropped.
        assertEquals(1, maps.getAll().length);
        assertEquals("Test Help", maps.getAll()[0].title);
        // The blanks around " p2 " are ignored, and the id becomes the fragment of its page,
        // giving b.html#p2.
        assertEquals(base.resolve("b.html#p2"), maps.getHelpTopicURI(" p2 ", false));
        assertEquals(base.resolve("b.html#other"), maps.getHelpTopicURI("other", false));
        // The id replaces the fragment of a page href.
        assertEquals(base.resolve("b.html#p2"),
                     new IdMapPage(maps.getAll()[0], "b.html#top").getURI("p2", base));
        // An unknown id falls back to the first map's page, if asked to.
        assertNull(maps.getHelpTopicURI("unknown", false));
        // The fallback is the first map's start page, index.html, with no fragment.
        assertEquals(base.resolve("index.html"), maps.getHelpTopicURI("unknown", true));

        // Without a help base, the relative href of the map is rejected.
        IdMaps noBase = new IdMaps(null);
        noBase.add(good);
        noBase.compile(null);
        assertEquals(0, noBase.getAll().length);

        // A compile canceled before its first step is done again later.
        IdMaps later = new IdMaps(base);
        later.add(good);
        // Overriding only stepCount to return false cancels the compile at its first report.
        later.compile(new SimpleProgressMonitor(Console.MessageType.ERROR) {
            @Override
            public boolean stepCount(int stepCount) { return false; }
        });
        assertTrue(later.isCompileNeeded());
        later.compile(null);
        assertEquals(base.resolve("b.html#p2"), later.getHelpTopicURI("p2", false));
    }

    @Test
    void showHelpTopic(@TempDir Path dir) throws Exception {
        List<URI> opened = new ArrayList<URI>();
        // Topics that no help browser shows go to this callback, which records their URIs.
        JHelp.initialize(null, dir.toUri(), (uri, component) -> opened.add(uri));
        JHelp.addIdMap(writeHelp(dir));
        assertTrue(JHelp.hasHelpTopics());

        JButton button = new JButton();
        // True because the map knows p2.
        assertTrue(JHelp.configureHelpButton(button, "p2"));
        // An unknown id with fallback off shows nothing.
        assertFalse(JHelp.showHelpTopic("unknown", false, null));

        if (GraphicsEnvironment.isHeadless()) {
            // The help browser cannot be created: the default viewer is used.
            button.doClick();
            assertTrue(JHelp.showHelpTopic("unknown", null));
            assertEquals(List.of(dir.toUri().resolve("b.html#p2"), dir.toUri().resolve("index.html")),
                         opened);
            return;
        }

        onEDT(() -> JHelp.showHelpTopic("main", null));
        waitFor("help window", 10000, () -> browser() != null);
        Window browser = browser();
        try {
            JButton reload = command(browser, "reloadPage");
            JButton back = command(browser, "goBack");
            JButton forward = command(browser, "goForward");
            // Page A is loaded once reload is enabled and back is not, since there is no history
            // yet.
            waitFor("page A", 20000, () -> reload.isEnabled() && !back.isEnabled());
            // The page lies under the ID map's entry, so the window has the title of the help.
            assertEquals("Test Help", ((HelpBrowser) browser).getTitle());

            onEDT(() -> { button.doClick(); return null; });
            // Opening p2 adds page A to the back history and leaves forward empty.
            waitFor("page B", 20000, () -> back.isEnabled() && !forward.isEnabled());
            // The back tooltip names the previous page, with the id main as its fragment.
            assertTrue(back.getToolTipText().contains("index.html#main"), back.getToolTipText());

            onEDT(() -> { back.doClick(); return null; });
            waitFor("back to page A", 20000, () -> forward.isEnabled() && !back.isEnabled());
            assertTrue(forward.getToolTipText().contains("b.html#p2"), forward.getToolTipText());

            onEDT(() -> { reload.doClick(); return null; });
            // Reloading keeps the forward history.
            waitFor("reloaded", 20000, () -> reload.isEnabled() && forward.isEnabled());
            // With a browser window, nothing went to the callback.
            assertTrue(opened.isEmpty());
        } finally {
            // Disposed in finally so the window does not outlive the test.
            onEDT(() -> { browser.dispose(); return null; });
        }
    }

    /**
     * Returns the first showing HelpBrowser, or null; polled by waitFor.
     */
    private static Window browser() {
        for (Window window : Window.getWindows()) {
            if (window instanceof HelpBrowser && window.isShowing())
                return window;
        }
        return null;
    }

    /**
     * Finds a toolbar button by its action command; null if none matches.
     */
    private static JButton command(Component browser, String command) {
        return find((java.awt.Container) browser, JButton.class,
                    b -> command.equals(b.getActionCommand()));
    }
}
