/*
 * Shows help pages in a JavaFX WebView embedded in a Swing frame through a JFXPanel, with a combo
 * box of help entries and reload, back and forward buttons. Work crosses two threads. Page loads
 * and history moves are posted to the JavaFX Application Thread with Platform.runLater. JavaFX
 * listeners on the load state, the page title and the history index hand their results back to the
 * Swing event dispatch thread with SwingUtilities.invokeLater. After each title or history change,
 * the button states, the tooltips, the combo selection and the window title are rebuilt from the
 * WebView history. Window bounds and extended state are static, so all instances share them.
 */
package com.obdelio.jhelp;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.XMLText;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

final class HelpBrowser extends JFrame 
			implements ActionListener {
    // ---------------------------------------------------------------------
    // Instance variables
    // ---------------------------------------------------------------------

    private final String helpBrowserTitle;

    private JComboBox<HelpEntry> entryCombo;
    private JButton reloadPageButton;
    private JButton goBackButton; 
    private JButton goForwardButton;    
    /**
     * Assigned only on the JavaFX thread by initWebViewPane. Runnables posted later with
     * Platform.runLater run after that initializing one, because they run in submission order, so
     * they see it set.
     */
    private WebView webView;

    /**
     * True while enableButtons changes the combo selection in code, so that actionPerformed does
     * not load the selected entry's page in response.
     */
    private boolean selectingEntry;

    /**
     * Static, so a frame that is closed and disposed still leaves its last normal bounds for the
     * next one to reuse.
     */
    private static Rectangle windowBounds;
    /**
     * Recorded by setHidden before the frame is hidden, and reapplied by setVisible once the frame
     * is shown.
     */
    private static int windowState;

    // ---------------------------------------------------------------------
    // Instance initializer
    // ---------------------------------------------------------------------

    public HelpBrowser(String helpBrowserTitle) {
	// Prevent the close of this JHelp viewer from closing the main frame
	// of the application.
	this.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

	this.helpBrowserTitle = helpBrowserTitle;
	updateTitle(helpBrowserTitle);

	setIconImage(ImageResource.get(HelpBrowser.class, "helpIcon.png"));

	// Closing goes through close(), which records the extended state before disposing the frame.
	setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    HelpBrowser.this.close();
		}
	    });

	addComponentListener(new ComponentAdapter() {
		public void componentResized(ComponentEvent e) {
		    updateWindowBounds();
		}

		public void componentMoved(ComponentEvent e) {
		    updateWindowBounds();
		}

		private void updateWindowBounds() {
		    // Only bounds from the normal state are kept, so maximizing the frame does not
		    // overwrite the size that is restored later.
		    if(HelpBrowser.this.getExtendedState() == Frame.NORMAL) {
			windowBounds = HelpBrowser.this.getBounds();
		    }
		}
	    });

	JPanel contentPane = (JPanel)getContentPane();

	JPanel panel = new JPanel(new GridBagLayout());

	panel.setBorder(new SeparatorBorder());

	contentPane.add(panel, BorderLayout.NORTH);	

	GridBagConstraints gc = new GridBagConstraints();
	gc.insets.top = 5;
	gc.insets.bottom = 5;
	gc.insets.left = 5;
	gc.anchor = GridBagConstraints.WEST;

	entryCombo = new JComboBox<HelpEntry>();
	// Needs entryCombo to exist already. The listener is added on the next lines, so selecting the
	// placeholder here fires no entrySelected action.
	setEntries(HelpEntry.EMPTY_LIST);
	entryCombo.setActionCommand("entrySelected");
	entryCombo.addActionListener(this);	
	gc.gridx = 0;
	gc.gridy = 0;
	gc.fill = GridBagConstraints.HORIZONTAL;
	gc.weightx = 1.0;
	panel.add(entryCombo, DialogUtil.px(gc));    

	reloadPageButton = createButton("reloadPage");
	gc.gridx += 1;
	gc.fill = GridBagConstraints.NONE;
	gc.weightx = 0.0;
	gc.insets.left = 10;
	panel.add(reloadPageButton, DialogUtil.px(gc));

	goBackButton = createButton("goBack");
	gc.gridx += 1;
	panel.add(goBackButton, DialogUtil.px(gc));    

	goForwardButton = createButton("goForward");
	gc.gridx += 1;
	gc.insets.left = 5;
	gc.insets.right = 5;
	panel.add(goForwardButton, DialogUtil.px(gc));    

	// With implicit exit left on, the JavaFX runtime may shut down once its last window closes,
	// and a later help frame could no longer post work with Platform.runLater.
	if(Platform.isImplicitExit()) {
	    Platform.setImplicitExit(false);
	}

	final JFXPanel webViewPane = new JFXPanel();
	final Dimension webViewSize = DialogUtil.pxDimension(800, 600);
	webViewPane.setPreferredSize(webViewSize);
	contentPane.add(webViewPane, BorderLayout.CENTER);

	// Sized from the JFXPanel's preferred size, because the WebView is created later on the JavaFX
	// thread. Packed first: JFXPanel.addNotify initializes JavaFX classes that the JavaFX thread
	// would otherwise be initializing at the same time, which deadlocks.
	pack();
	setResizable(true);

	// Initialize the WebView on the JavaFX Application Thread.
	Platform.runLater(new Runnable() {
		public void run() {
		    initWebViewPane(webViewPane, webViewSize);
		}
	    });

	DialogUtil.initGlassPane(this);
    }

    /**
     * A null title becomes "???". setTitle is called only when the text actually differs from the
     * current title.
     */
    private void updateTitle(String title) {
	if (title == null) {
	    title = "???";
	}

	if(!title.equals(getTitle())) {
	    setTitle(title);
	}
    }

    private JButton createButton(String name) {
	IconResource resource =
	    new IconResource(HelpBrowser.class, name + ".png");

	JButton button = new JButton(resource);
	// The same icon is shown when the button is disabled.
	button.setDisabledIcon(resource);
	DialogUtil.setIconic(button);

	// This plain tooltip is replaced by enableButton with an HTML tooltip that names the target
	// page.
	button.setToolTipText(Msg.msg(name + "ToolTip"));
	button.addActionListener(this);
	// The name doubles as the action command that actionPerformed dispatches on.
	button.setActionCommand(name);

	return button;
    }

    private void close() {
	// Runs before dispose so that getExtendedState is read while the frame still holds its state.
	setHidden();

	try {
	    dispose();
	} catch(Exception ex) {
	    // Ignore.
	}
    }

    private void setHidden() {
	windowState = getExtendedState();
	this.setVisible(false);
    }

    private void setVisible() {
	// On the first show the frame gets an 800 by 600 window at the origin, scaled by AWTUtil.px,
	// in the normal state.
	if (windowBounds == null) {
	    windowBounds = new Rectangle(0, 0, AWTUtil.px(800), AWTUtil.px(600));
	    windowState = Frame.NORMAL;
	}

	// Just in case...
	if (windowState == Frame.ICONIFIED) {
	    // This keeps a frame that was hidden while minimized from reopening as an icon.
	    windowState = Frame.NORMAL;
	}
	
	setBounds(windowBounds);

	// Restore the extended state once the window has been shown.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    // Queued before setVisible(true) below, but it runs only after that call returns. The
		    // extended state is therefore applied to a frame that is already shown.
		    setExtendedState(windowState);
		    toFront();
		    entryCombo.requestFocus();
		}
	    });

	setVisible(true);
    }

    // ---------------------------------------------------------------------
    // JFXPanel stuff
    // ---------------------------------------------------------------------

    // This method is always called on the JavaFX Application Thread.
    private void initWebViewPane(final JFXPanel webViewPane,
				 final Dimension webViewSize) {

	webView = new WebView();
	webView.setPrefSize(webViewSize.width,
			    webViewSize.height);

	// Zoom the page on displays scaled above 100%.
	int displayScaling = AWTUtil.getDisplayScaling();
	// A display scaling of 150 gives a zoom of 1.5. A scaling of 100 or less keeps the default
	// zoom.
	if(displayScaling > 100) {
	    double ratio = (double)displayScaling / 100.0;
	    if(ratio > 1) {
		webView.setZoom(ratio);
	    }
	}

	webViewPane.setScene(new Scene(webView));

	final WebEngine engine = webView.getEngine();

	engine.setJavaScriptEnabled(true);

	final Worker<?> loadWorker = engine.getLoadWorker();
	loadWorker.stateProperty().addListener(
		(o, oldState, newState) -> {
		    // The worker's exception is read here on the JavaFX thread, before the hop to Swing.
		    // Only the resulting string is captured for the EDT.
		    final String loadError =
		    (newState == Worker.State.FAILED &&
		     loadWorker.getException() != null) ?
		    ThrowableUtil.reason(loadWorker.getException()) : null;

		    // Update the Swing components on the event dispatch thread.
		    SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
				// RUNNING shows the wait cursor. FAILED and CANCELLED are logged, then fall
				// through to clear the cursor as SUCCEEDED does. Other states, such as READY and
				// SCHEDULED, change nothing.
				switch(newState) {
				case RUNNING:
				    DialogUtil.waitCursor(HelpBrowser.this,
							  true);
				    break;
				case FAILED:
				case CANCELLED:
				    {
					String message =
					    "Loading help page ***" +
					    newState + "***";
					if(loadError != null) {
					    message = message + ": " + loadError;
					}
					System.err.println(message);
					IdMaps.getLog().error(message);
				    }
				    // Fall through.
				case SUCCEEDED:
				    DialogUtil.waitCursor(HelpBrowser.this,
							  false);
				    break;
				default:
				    break;
				}
			    }
			});
		});

	// A new title arrives once a page has loaded, and this rebuilds the button tooltips with it.
	engine.titleProperty().addListener(
		(observable, oldTitle, newTitle) -> {
		    // Title changes: update buttons.
		    enableButtons();
		});

	// Back and forward moves change only the history index, so they need their own listener to
	// refresh the buttons.
	engine.getHistory().currentIndexProperty().addListener(
	    (observable, oldIndex, newIndex) -> {
		// Navigating back or forward: update buttons.
		enableButtons();
	    });
    }

    /**
     * Snapshots the title and URL of the current, previous and next history entries on the JavaFX
     * thread. Any position outside the list yields nulls. For example, index 0 of 3 entries gives
     * a null previous entry (goBack disabled) and entries[1] as the next one.
     */
    private void enableButtons() {
	// Called on the JavaFX Application Thread.

	final WebHistory history = webView.getEngine().getHistory();
    
	List<WebHistory.Entry> list = history.getEntries();
	final int index = history.getCurrentIndex();
	final int n = list.size();

	WebHistory.Entry entry;

	entry = null;
	if(index >= 0 && index < n) {
	    entry = list.get(index);
	}
	final String currentTitle = (entry == null) ? null : entry.getTitle();
	final String currentLocation = (entry == null) ? null : entry.getUrl();

	entry = null;
	// At index 0 this check fails, so the previous title and location stay null.
	if((index - 1) >= 0 && (index - 1) < n) {
	    entry = list.get(index - 1);
	}
	final String previousTitle = (entry == null) ? null : entry.getTitle();
	final String previousLocation = (entry == null) ? null : entry.getUrl();

	entry = null;
	if((index + 1) >= 0 && (index + 1) < n) {
	    entry = list.get(index + 1);
	}
	final String nextTitle = (entry == null) ? null : entry.getTitle();
	final String nextLocation = (entry == null) ? null : entry.getUrl();

	// Swing components are touched only on the event dispatch thread, so the plain strings are
	// passed across.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    enableButtons(currentTitle, currentLocation, 
				  previousTitle, previousLocation, 
				  nextTitle, nextLocation);
		}
	    });
    }

    private void enableButtons(String currentTitle, String currentLocation, 
			       String previousTitle, String previousLocation,
			       String nextTitle, String nextLocation) {
	enableButton(reloadPageButton, "reloadPage", 
		     currentTitle, currentLocation);	
	enableButton(goBackButton, "goBack", previousTitle, previousLocation);
	enableButton(goForwardButton, "goForward", nextTitle, nextLocation);

	int index = 0;

	// The current page is reduced to a parent location the same way HelpEntry derives its own. Any
	// page under an entry's root directory can then select that entry.
	if(currentLocation != null) {
	    String parentLocation = null;

	    try {
		parentLocation =
		    new URI(currentLocation).normalize().toASCIIString();
		if(!parentLocation.endsWith("/")) {
		    parentLocation = URIComponent.getRawParentPath(parentLocation);
		}
	    } catch(URISyntaxException ex) {
		// Ignore.
	    }

	    // The first entry with an equal parentLocation wins. Index 0 is the "-" placeholder, whose
	    // parentLocation is null and never matches, so no match leaves index 0 selected.
	    if(parentLocation != null) {
		DefaultComboBoxModel<HelpEntry> model =
		    (DefaultComboBoxModel<HelpEntry>)entryCombo.getModel();
		int n = model.getSize();

		for(int i = 0; i < n; ++i) {
		    if(parentLocation.equals(model.getElementAt(i).parentLocation)) {
			index = i;						    
			break;
		    }
		}
	    }

	}

	selectingEntry = true;
	entryCombo.setSelectedIndex(index);
	selectingEntry = false;

	// With the placeholder selected, the window shows the page title. For example, showHelpTopic
	// passes all nulls, so the title reads "???" until a page title arrives. When an entry
	// matches, the fixed browser title is shown.
	updateTitle((index == 0) ? currentTitle : helpBrowserTitle);
    }

    private void enableButton(JButton button, String commandName, 
			      String title, String location) {
	// With neither a title nor a location, the button is disabled and gets back its plain tooltip.
	if(title == null && location == null) {
	    button.setEnabled(false);
	    button.setToolTipText(Msg.msg(commandName + "ToolTip"));
	} else {
	    button.setEnabled(true);

	    StringBuilder sb = new StringBuilder("<html><span>");
	    // Both the message and the page data are escaped, so a title or URL containing "<" or "&"
	    // cannot break the tooltip HTML.
	    XMLText.escapeXML(Msg.msg(commandName + "ToolTip"), sb);
	    sb.append("</span>");

	    if(title != null) {
		sb.append("<br>\n<b>");
		XMLText.escapeXML(title, sb);
		sb.append("</b>");
	    }

	    if(location != null) {
		sb.append("<br>\n<tt style='font-size: 90%;'>");
		XMLText.escapeXML(location, sb);
		sb.append("</tt>");
	    }

	    button.setToolTipText(sb.toString());
	}
    }

    // ---------------------------------------------------------------------
    // ActionListener
    // ---------------------------------------------------------------------

    public void actionPerformed(ActionEvent e) {
	String commandName = e.getActionCommand();

	if("entrySelected".equals(commandName)) {
	    // Selections made by enableButtons are ignored here, so updating the combo does not reload
	    // a page.
	    if(!selectingEntry) {
		HelpEntry entry = (HelpEntry)entryCombo.getSelectedItem();
		// The "-" placeholder has a null uri, so choosing it loads nothing.
		if(entry != null && entry.uri != null) {
		    browse(entry.uri.toASCIIString());
		}
	    }
	} else if("reloadPage".equals(commandName)) {
	    Platform.runLater(() -> webView.getEngine().reload());
	} else if("goBack".equals(commandName)) {
	    Platform.runLater(() -> {
		    try {
			// WebHistory.go throws IndexOutOfBoundsException when no entry exists at that offset.
			// This can happen when a click arrives before the buttons are refreshed.
			webView.getEngine().getHistory().go(-1);
		    } catch(IndexOutOfBoundsException ex) {
			// Ignore.
		    }
		});
	} else if("goForward".equals(commandName)) {
	    Platform.runLater(() -> {
		    try {
			webView.getEngine().getHistory().go(1);
		    } catch(IndexOutOfBoundsException ex) {
			// Ignore.
		    }
		});
	}
    }

    // ---------------------------------------------------------------------
    // JHelp interface
    // ---------------------------------------------------------------------

    public void setEntries(HelpEntry[] entries) {
	// Index 0 is always the "-" placeholder, so enableButtons can use index 0 to mean "no matching
	// entry". The given entries keep their order.
	entries = ArrayUtil.prepend(entries, 
				    new HelpEntry("-", null, false));
	entryCombo.setModel(new DefaultComboBoxModel<HelpEntry>(entries));
	// With the listener attached, this fires an entrySelected action, which does nothing because
	// the placeholder has a null uri.
	entryCombo.setSelectedIndex(0);	
    }

    public void showHelpTopic(URI uri) {
	// Disables all three buttons, selects the placeholder and sets the title to "???" before the
	// new page starts loading.
	enableButtons(null, null, null, null, null, null);
	setVisible();
	browse(uri.toASCIIString());
    }

    /**
     * The WebView is created by a runnable the constructor posted earlier, and this one runs after
     * it.
     */
    private void browse(final String location) {
	// Can be called on any thread.
	Platform.runLater(() -> webView.getEngine().load(location));
    }
}
