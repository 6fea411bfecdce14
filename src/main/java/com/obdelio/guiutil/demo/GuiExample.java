/*
 * Builds a demo window whose grid of buttons each opens one dialog or widget from
 * com.obdelio.guiutil and reports the outcome in a status label at the bottom. main first copies
 * the help pages to a temporary directory and registers them with JHelp, then builds the frame on
 * the Swing event thread, so the help ID used by the Help button is known before the window
 * appears. Each widget button builds a new component on every click and shows it in a DialogBase
 * dialog. The preferences dialog is built once and then reused, and its edits go into one shared
 * Preferences object.
 */
package com.obdelio.guiutil.demo;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.BrowseButton;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FontChooserDialog;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.LinkButton;
import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.guiutil.PossiblyLengthyTask;
import com.obdelio.guiutil.PreferencesEditor;
import com.obdelio.guiutil.PreferencesEditorDialog;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.guiutil.PromptDialog;
import com.obdelio.guiutil.ReorderJList;
import com.obdelio.guiutil.Ribbon;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.guiutil.SplitButton;
import com.obdelio.guiutil.Tab;
import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.guiutil.TearOffTab;
import com.obdelio.jhelp.JHelp;
import com.obdelio.netutil.ProxiesOptions;
import com.obdelio.netutil.ProxyUtil;
import com.obdelio.util.Console;
import com.obdelio.util.Preferences;
import com.obdelio.util.ProgressMonitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Shows the dialogs and widgets of com.obdelio.guiutil, one button each, and context help
 * through com.obdelio.jhelp.
 * <p>Run: <code>java -cp target/w2x.jar com.obdelio.guiutil.demo.GuiExample</code>
 */
public final class GuiExample extends JFrame implements ShowStatus {
    /**
     * DialogBase style of the dialogs showing a widget: resizable, form margins, Close button.
     */
    private static final int WIDGET_DIALOG_STYLE = 0x26;

    /**
     * Copied by initHelp from the demo's help resources; idmap.xml must be among them because
     * initHelp registers it as the ID map.
     */
    private static final String[] HELP_FILES = { "idmap.xml", "index.html", "dialogs.html" };

    /**
     * Starts as a single space rather than empty text, so that pack() gives the label the height
     * of one line of text.
     */
    private final JLabel status = new JLabel(" ");
    /**
     * Shared by every opening of the preferences dialog and read by ProxyUtil after each change.
     */
    private final Preferences preferences = new Preferences();
    /**
     * Null until the first call to editPreferences, which creates it; later calls reuse the same
     * dialog and sheets.
     */
    private PreferencesEditorDialog preferencesDialog;

    public GuiExample() {
        super("GuiExample");
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        // Three columns of buttons with a 10-pixel margin around the whole grid.
        JPanel buttons = new JPanel(DialogUtil.pxGridLayout(0, 3, 5, 5));
        buttons.setBorder(DialogUtil.pxEmptyBorder(10, 10, 10, 10));
        addButton(buttons, "Info", () -> Alert.showInfo(this, "Some information."));
        addButton(buttons, "Warning", () -> Alert.showWarning(this, "A warning."));
        addButton(buttons, "Error", () -> Alert.showError(this, "An error."));
        // Alert.confirm returns a value that string concatenation turns into text, so the answer
        // shows in the status line.
        addButton(buttons, "Confirm", () -> showStatus("Confirmed: " + Alert.confirm(this, "Go on?")));
        addButton(buttons, "Prompt...", this::prompt);
        addButton(buttons, "Font...", this::chooseFont);
        addButton(buttons, "Preferences...", this::editPreferences);
        addButton(buttons, "Lengthy Task...", this::runTask);
        addButton(buttons, "Choose File...", this::chooseFile);
        // Each lambda calls its create method on every click, so every dialog gets a new widget
        // and none keeps state from an earlier opening.
        addButton(buttons, "AutoCompletion", () -> showWidget("AutoCompletion", "Type a letter:", createAutoCompletion()));
        addButton(buttons, "MultiSplitPane", () -> showWidget("MultiSplitPane", null, createMultiSplitPane()));
        addButton(buttons, "Ribbon", () -> showWidget("Ribbon", "Make the dialog narrow.", createRibbon()));
        addButton(buttons, "Link and Split Buttons", () -> showWidget("Buttons", null, createButtons()));
        addButton(buttons, "TabbedSplitPane", () -> showWidget("TabbedSplitPane", "Click the strip of a selected tab.", createTabbedSplitPane()));
        addButton(buttons, "ReorderJList", () -> showWidget("ReorderJList", "Drag items to reorder them.", createReorderJList()));

        // The help button gets its text from DialogUtil and is bound to help ID example.main,
        // which must appear in the ID map that initHelp loads.
        JButton helpButton = new JButton();
        DialogUtil.setHelpText(helpButton);
        DialogUtil.configureHelpButton(helpButton, "example.main");
        buttons.add(helpButton);

        add(buttons, BorderLayout.CENTER);
        status.setBorder(DialogUtil.pxEmptyBorder(2, 10, 2, 10));
        add(status, BorderLayout.SOUTH);
        // Sizes the frame here so that main can center it with setLocationRelativeTo, which needs
        // the final size.
        pack();
    }

    /**
     * Adapts a Runnable to an ActionListener and ignores the event. It is static because it uses
     * nothing of the frame.
     */
    private static void addButton(JPanel panel, String label, Runnable action) {
        JButton button = new JButton(label);
        button.addActionListener(e -> action.run());
        panel.add(button);
    }

    /**
     * Implements ShowStatus. Every action calls it from Swing listeners, so it runs on the event
     * thread.
     */
    public void showStatus(String text) {
        status.setText(text);
    }

    /**
     * Passes null for the two arguments this demo does not use. message may be null too, as the
     * MultiSplitPane and Buttons buttons do.
     */
    private void showWidget(String title, String message, Component widget) {
        DialogBase.showDialog(this, title, WIDGET_DIALOG_STYLE, widget, null, null, message);
    }

    // -----------------------------------------------------------------------
    // Dialogs
    // -----------------------------------------------------------------------

    private void prompt() {
        // If getValue returns null, the concatenation below shows the text "Value: null".
        String value = new PromptDialog(this).getValue("Prompt", "File or URL:", null, null, false);
        showStatus("Value: " + value);
    }

    private void chooseFont() {
        // The frame's own font is the one the chooser starts from.
        Font font = new FontChooserDialog(this).chooseFont(getFont());
        showStatus("Font: " + font);
    }

    /**
     * Sets nativeDialog to FALSE and previewImages to true before opening the chooser.
     */
    private void chooseFile() {
        ChooseFileOptions options = new ChooseFileOptions();
        options.nativeDialog = Boolean.FALSE;
        options.previewImages = true;
        File file = ChooseFile.chooseOpenFile(this, null, options);
        showStatus("File: " + file);
    }

    private void editPreferences() {
        if (preferencesDialog == null) {
            // With the "constrained" option, the dialog has a Help button too.
            preferencesDialog = new PreferencesEditorDialog(this, "Preferences", true);
            PreferencesEditor editor = preferencesDialog.getPreferencesEditor();
            editor.addSheet(new ExampleSheet(), null);
            editor.addSheet(new ProxiesOptions(), null);
            // mergeChanges is called before configureProxies, which reads the shared preferences,
            // so the proxy settings see the new values.
            editor.addPreferencesChangeListener(event -> {
                event.mergeChanges();
                ProxyUtil.configureProxies(preferences);
                // Shows what getAll returns for the edited preferences, joined with spaces.
                showStatus("Changed: " + String.join(" ", event.getEditedPreferences().getAll()));
            });
        }
        // Each call edits the same shared Preferences object.
        preferencesDialog.edit(preferences);
    }

    /**
     * The task runs 50 steps of 100 ms, about 5 seconds in all. execute returns null on success
     * and otherwise error text, which goes to the status line.
     */
    private void runTask() {
        PossiblyLengthyTask task = new PossiblyLengthyTask(this, "Counting...",
            new PossiblyLengthyTask.MonitoredRunnable() {
                public void run() {
                    // Not called: execute() calls run(ProgressMonitor).
                }

                public void run(ProgressMonitor monitor) throws Exception {
                    monitor.start();
                    monitor.stepCount(50);
                    for (int i = 0; i < 50; ++i) {
                        // Stops early when step returns false, or when message returns false at i
                        // = 0, 10, 20, 30 or 40. For example, i = 20 logs "Step 20".
                        if (!monitor.step(i) ||
                            (i % 10 == 0 &&
                             !monitor.message("Step " + i, Console.MessageType.INFO)))
                            break;
                        Thread.sleep(100);
                    }
                    // Reached after a break too, so the monitor is stopped however the loop ends.
                    monitor.stop();
                }

                public String getMessageLog() {
                    return "GuiExample";
                }
            }, 500);
        String error = task.execute();
        showStatus(error == null ? "Task done." : "Task: " + error);
    }

    /**
     * A sheet editing two preferences: a name and a size from 6 to 72.
     */
    private static final class ExampleSheet extends PreferencesSheet {
        /**
         * fillPane writes these fields and validatePane reads them back. They belong to this sheet
         * object, which editPreferences creates once.
         */
        private final JTextField nameField = new JTextField(20);
        private final JTextField sizeField = new JTextField(4);

        ExampleSheet() {
            super("example", "Example");
        }

        protected PreferencesSheetPane createPane() {
            // Two rows of a label and a field, 5 pixels apart.
            PreferencesSheetPane pane = new PreferencesSheetPane(new GridLayout(2, 2, 5, 5));
            pane.add(new JLabel("Name:"));
            pane.add(nameField);
            pane.add(new JLabel("Size (6-72):"));
            pane.add(sizeField);
            return pane;
        }

        public void fillPane(Preferences prefs) {
            nameField.setText(prefs.getString("exampleName", ""));
            // Passes the same 6–72 bounds that validatePane checks, with 12 as the last argument.
            sizeField.setText(Integer.toString(prefs.getInt("exampleSize", 6, 72, 12)));
        }

        public boolean validatePane(Preferences prefs) {
            // -1 is outside 6–72, so a result below zero means the field was rejected. In that
            // case nothing is stored, not even the name.
            int size = checkIntField(sizeField, 6, 72, -1);
            if (size < 0)
                return false;
            // Surrounding blanks of the name are dropped before it is stored.
            prefs.putString("exampleName", nameField.getText().trim());
            prefs.putInt("exampleSize", size);
            return true;
        }
    }

    // -----------------------------------------------------------------------
    // Widgets
    // -----------------------------------------------------------------------

    private Component createAutoCompletion() {
        JTextField field = new JTextField(20);
        // The five fruit names are the only candidates offered for the field.
        new AutoCompletion(field).setChoices(new AutoCompletion.SimpleChoices(
            new Object[] { "apple", "apricot", "banana", "blueberry", "cherry" }));
        return field;
    }

    private Component createMultiSplitPane() {
        MultiSplitPane pane = new MultiSplitPane();
        pane.setCollapsible(true);
        // One text area per Position value, each showing its position name, so every pane is easy
        // to identify.
        for (MultiSplitPane.Position position : MultiSplitPane.Position.values())
            pane.add(new JScrollPane(new JTextArea(position.name(), 5, 15)),
                     new MultiSplitPane.Constraints(position));
        return pane;
    }

    private Component createRibbon() {
        Ribbon ribbon = new Ribbon();
        ribbon.add(new RibbonFrame("File", "New", "Open", "Save"));
        ribbon.add(new RibbonFrame("Edit", "Cut", "Copy", "Paste"));
        ribbon.add(new RibbonFrame("View", "Zoom In", "Zoom Out"));
        return ribbon;
    }

    /**
     * A panel of plain buttons that gives the Ribbon its caption through getCaption.
     */
    private static final class RibbonFrame extends JPanel implements Ribbon.Frame {
        private final String caption;

        RibbonFrame(String caption, String... labels) {
            super(new FlowLayout());
            this.caption = caption;
            for (String label : labels)
                add(new JButton(label));
        }

        public String getCaption() {
            return caption;
        }
    }

    private Component createButtons() {
        JPanel panel = new JPanel(new FlowLayout());

        LinkButton link = new LinkButton("Show status", LinkButton.getStockIcon());
        link.addActionListener(e -> showStatus("Link clicked."));
        panel.add(link);

        // Borrows the browse icon shipped with BrowseButton.
        SplitButton split = new SplitButton(new IconResource(BrowseButton.class, "browseButton.png"));
        split.setText("Split");
        // The text stands before the icon, so that the icon's arrow is at the right edge.
        split.setHorizontalTextPosition(SwingConstants.LEADING);
        JPopupMenu menu = new JPopupMenu();
        for (String item : new String[] { "First", "Second" }) {
            JMenuItem menuItem = new JMenuItem(item);
            // item is a fresh variable on each pass of the loop, so each menu item reports its own
            // label.
            menuItem.addActionListener(e -> showStatus("Menu: " + item));
            menu.add(menuItem);
        }
        split.setDropDownMenu(menu);
        // The main part of the button has its own listener, separate from the menu items.
        split.addActionListener(e -> showStatus("Split button clicked."));
        panel.add(split);

        return panel;
    }

    private Component createTabbedSplitPane() {
        TabbedSplitPane pane = new TabbedSplitPane(Tab.Side.TOP);
        for (String name : new String[] { "One", "Two", "Three" })
            pane.addTab(new TearOffTab(name, null, new JScrollPane(new JTextArea(name, 8, 20)),
                                       !name.equals("Three")));
        // Every tabs event is shown as its toString text.
        pane.addTabsListener(event -> showStatus(event.toString()));
        return pane;
    }

    private Component createReorderJList() {
        // A DefaultListModel holds the colors, so the list has an editable model for initDnD to
        // work with.
        DefaultListModel<String> model = new DefaultListModel<String>();
        for (String item : new String[] { "Red", "Green", "Blue", "Yellow" })
            model.addElement(item);
        JList<String> list = new JList<String>(model);
        ReorderJList.initDnD(list);
        return new JScrollPane(list);
    }

    // -----------------------------------------------------------------------
    // Help and main
    // -----------------------------------------------------------------------

    /**
     * Copies the help of this example to a temporary directory, which becomes the help base: an
     * opaque "jar:" URI could not serve as a base for the relative hrefs of the ID map.
     */
    private static void initHelp() throws Exception {
        // deleteOnExit deletes in the reverse order of registration. The directory is registered
        // before its files, so the files go first and the directory is empty when its turn comes.
        Path dir = Files.createTempDirectory("GuiExample");
        dir.toFile().deleteOnExit();
        for (String name : HELP_FILES) {
            Path file = dir.resolve(name);
            // Resource names are relative to this class's package, so each file must be present
            // under help/ next to GuiExample.
            try (InputStream in = GuiExample.class.getResourceAsStream("help/" + name)) {
                Files.copy(in, file);
            }
            file.toFile().deleteOnExit();
        }

        // The directory's file: URI is the base against which the relative hrefs of the ID map
        // resolve.
        JHelp.initialize("GuiExample Help", dir.toUri(), null);
        JHelp.addIdMap(dir.resolve("idmap.xml").toUri().toURL());
    }

    public static void main(String[] args) throws Exception {
        // JavaFX (the help browser) needs GTK 3 on Linux, and AWT must not load GTK 2 first.
        if (System.getProperty("jdk.gtk.version") == null)
            System.setProperty("jdk.gtk.version", "3");

        // Runs on the main thread and finishes before the window is built, so help is ready when
        // any Help button can be clicked.
        initHelp();
        // The frame is built and shown on the Swing event thread.
        SwingUtilities.invokeLater(() -> {
            GuiExample example = new GuiExample();
            example.setLocationRelativeTo(null);
            example.setVisible(true);
        });
    }
}
