/*
 * Adds typing help to a Swing text field by listening to its document, keys, focus and geometry,
 * and keeping a list of choices in step with the typed text. Either a list supplied by the caller
 * or a lazily built popup under the field shows the choices. Each edit, arrow key or append key
 * asks the Choices provider to fill the shared ChoiceList scratch object. The code then updates
 * the list's selection or rewrites the field text through setEntry, which sets a flag so its own
 * edit does not trigger another suggestion. Instance settings left unset fall back to the static
 * defaults each time they are read.
 */
package com.obdelio.guiutil;

import com.obdelio.util.Console;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.SystemUtil;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Auto-completion component.
 */
public final class AutoCompletion
    implements FocusListener, ComponentListener, HierarchyBoundsListener, 
    DocumentListener, KeyListener, ActionListener, Runnable {
    /**
     * "Inverted filter" object indicating which objects in a list
     * of choices are <i>not</i> possible choices.
     */
    public static interface PossibleChoice {
        /**
         * Returns true if the object that implements this interface is
         * a possible choice.
         */
        public boolean isPossibleChoice();
    }

    /**
     * Choice with a rich description.
     */
    public static interface RichChoice {
        /**
         * Returns rich description associated with this choice.
         */
        public String getChoiceDescription();
        
        /**
         * Returns the location associated with this choice.
         */ 
	public URL getChoiceLocation();
    }

    /**
     * List of choices, filled in by {@link Choices#getChoices}.
     */
    public static final class ChoiceList {
        /**
         * List of choices.
         * With {@link MinimalChoices}, only the objects which match the 
         * specified prefix. With {@link SimpleChoices}, all the objects.
         */
        public Object[] list;
        /**
         * Index of first object in the <i>list</i> which matches the 
         * specified prefix; -1 if none.
         */
        public int first;
    }

    /**
     * Provides the list of choices for a given prefix.
     */
    public static interface Choices {
        /**
         * Fills specified ChoiceList with the choices for specified prefix.
         */
        public void getChoices(String prefix, ChoiceList list);

	/**
	 * Returns false if the list returned by getChoices() is always 
	 * the same list whatever the value of "prefix".
	 */
	public boolean choiceListDependsOnPrefix();
    }
    
    /**
     * Provider variant whose listing can report progress; listChoices uses this overload only when
     * the attached field is a ProgressTextField, which then acts as the monitor.
     */
    public static interface SlowChoices extends Choices {
	public void getChoices(String prefix, ChoiceList list,
			       ProgressMonitor pm);
    }

    /**
     * Choices implementation that always returns an empty ChoiceList.
     */
    public static final class NoChoices implements Choices {
        public NoChoices() {
        }

        /**
         * Ignores the prefix; first is -1 so no entry is ever preselected or completed.
         */
        public void getChoices(String prefix, ChoiceList list) {
	    list.list = ObjectUtil.NO_OBJECTS;
            list.first = -1;
	}
    
	public boolean choiceListDependsOnPrefix() {
	    return false;
	}
    }
    
    /**
     * A Choices implementation that returns an empty ChoiceList.
     */
    public static final NoChoices NO_CHOICES = new NoChoices();

    /**
     * Holds the full choice array for the SimpleChoices and MinimalChoices providers; getAll hands
     * back that same array, not a copy.
     */
    public static abstract class ChoicesBase implements Choices {
	protected Object[] list;

	protected ChoicesBase(Object[] list) {
	    this.list = list;
	}

	public Object[] getAll() {
	    return list;
	}
    }
    
    public static class SimpleChoices extends ChoicesBase {
        public SimpleChoices(Object[] list) {
            super(list);
        }

        public void getChoices(String prefix, ChoiceList choiceList) {
	    // Always returns the whole array, which is why the list never depends on the prefix and
	    // suggest can keep the existing list model when its size is unchanged.
	    simpleChoiceList(getAll(), prefix, choiceList);
	}

	public boolean choiceListDependsOnPrefix() {
	    return false;
	}
    }

    /**
     * Fills choiceList with all the objects; first is the index of the
     * first object which starts with prefix.
     */
    static public void simpleChoiceList(Object[] list, String prefix,
					ChoiceList choiceList) {
        choiceList.list = list;
        choiceList.first = -1;

	// With an empty prefix every object is listed but none is marked, so nothing gets preselected.
	if (prefix.length() == 0) {
	    return;
	}

        int count = list.length;
        // Linear scan that stops at the first object whose toString starts with prefix, e.g.
        // ["banana","apple","apricot"] with "ap" gives first = 1.
        for (int i = 0; i < count; ++i) {
            if (list[i].toString().startsWith(prefix)) {
                choiceList.first = i;
                break;
            }
        }
    }

    public static class MinimalChoices extends ChoicesBase {
        public MinimalChoices(Object[] list) {
            super(list);
        }

	public void getChoices(String prefix, ChoiceList choiceList) {
	    minimalChoiceList(getAll(), prefix, choiceList);
	}

	public boolean choiceListDependsOnPrefix() {
	    return true;
	}
    }

    /**
     * Fills choiceList with only the objects which start with prefix.
     */
    static public void minimalChoiceList(Object[] all, String prefix,
					 ChoiceList choiceList) {
        int all_length = all.length;
	// No filtering is done here; the caller's array itself becomes the list.
	if (prefix.length() == 0 || all_length == 0) {
	    choiceList.list = all;
	    choiceList.first = -1;
	    return;
	}

	// Buffer sized for the worst case where every object matches; n counts the matches kept in
	// order.
	Object[] list = new Object[all_length];
	int n = 0;

	for (int i = 0; i < all_length; ++i) {
	    Object choice = all[i];
	    if (choice.toString().startsWith(prefix)) {
		list[n++] = choice;
	    }
	}

	// Trims to the exact match count, e.g. ["apple","apricot","banana"] with "ap" yields
	// ["apple","apricot"] and first = 0; when all match, the full buffer is used as is.
	if (n != all_length) {
	    Object[] small = new Object[n];
	    System.arraycopy(list, 0, small, 0, n);
	    list = small;
	}

	choiceList.list = list;
	choiceList.first = (n > 0 ? 0 : -1);
    }

    /**
     * Text field that doubles as a ProgressMonitor, drawing a translucent green bar over its own
     * text while a slow provider lists choices; step is -1 when idle.
     */
    static public final class ProgressTextField extends JTextField
	implements ProgressMonitor {
	private final Color progressColor1;
	private final Color progressColor2;

	private int step = -1;
	private boolean wasEditable;
	private int stepCount;

	public ProgressTextField() {
	    this(null, null, 0);
	}
	
	public ProgressTextField(int columns) {
	    this(null, null, columns);
	}
	
	public ProgressTextField(String text) {
	    this(null, text, 0);
	}
	
	public ProgressTextField(String text, int columns) {
	    this(null, text, columns);
	}
	
	public ProgressTextField(Document doc, String text, int columns) {
	    super(doc, text, columns);

	    // Alpha of 100 keeps the text under the bar readable.
	    progressColor1 = new Color(0, 128, 0, 100);
	    progressColor2 = new Color(0, 255, 0, 100);
	}
	
	protected void paintComponent(Graphics context) {
	    super.paintComponent(context);

	    if (step >= 0) {
		Graphics2D g2 = (Graphics2D) context;
		Paint oldPaint = g2.getPaint();

		int w = getWidth();
		int h = getHeight();

		int x;
		int width;
		// stepCount and step are both stored plus one, e.g. stepCount(4) stores 5, start sets step
		// 0 so width is w/5, and step(3) stores 4 so width is w*5/5 = w.
		if (stepCount > 0) { // predetermined number of steps
		    x = 0;
		    width = w * (1 + step) / stepCount;
		} else { // this does a "moving rectangle" progress bar
		    // With no known count the bar is a tenth of the width and jumps along, e.g. w = 200
		    // and step 13 draw 20 pixels at x = 60.
		    width = w / 10;
		    x = width * (step % 10);
		}

		// Cyclic gradient from dark to light green over half the height, repeating down to the
		// bottom.
		GradientPaint paint = new GradientPaint(x, 0f, progressColor1,
							x, h/2, progressColor2, 
							true);
		g2.setPaint(paint);
		g2.fillRect(x, 0, width, h);

		g2.setPaint(oldPaint);
	    }
	}

	// module Console
	
	public void start() {
	    step = 0;

	    // The field is made read-only during the work and its prior editability remembered so stop
	    // only re-enables a field that was editable.
	    wasEditable = isEditable();
	    if (wasEditable) {
		setEditable(false);
	    }

	    // Painted synchronously rather than queued so the bar shows at once.
	    paintImmediately(0, 0, getWidth(), getHeight());
	}

	/**
	 * Messages are ignored and the work is always allowed to go on.
	 */
	public boolean message(String message, Console.MessageType type) {
	    return true;
	}

	// module ProgressMonitor

	public boolean stepCount(int stepCount) {
	    // A negative count switches paintComponent to the moving-rectangle mode.
	    this.stepCount = (stepCount < 0 ? -1 : 1 + stepCount);
	    return true;
	}

	public boolean step(int step) {
	    this.step = 1 + step; 
	    paintImmediately(0, 0, getWidth(), getHeight());
	    return true;
	}

	public void stop() {
	    // Back to -1 so paintComponent stops drawing the bar; repaint then erases it.
	    step = -1;

	    if (wasEditable) {
		setEditable(true);
	    }

	    repaint();
	}
    }

    /**
     * Renders each choice as its toString text, showing a localized placeholder for empty strings
     * and drawing choices that are not possible disabled and in bold.
     */
    static public class ChoiceRenderer extends ZebraRenderer {
	private Font normalFont;
	private Font boldFont;

	// interface ListCellRenderer

	public Component getListCellRendererComponent(JList<?> list, 
                Object value, int index, boolean isSelected, boolean cellHasFocus) {
	    String text = null;
	    if (value != null) {
		text = value.toString();
		if (text.length() == 0) {
		    text = Msg.msg("emptyString");
		}
	    }

            // The substituted text is passed on, so the base renderer never sees the raw object.
            super.getListCellRendererComponent(list, text, index, 
						isSelected, cellHasFocus);

	    boolean possibleChoice = true;
	    if (value instanceof PossibleChoice) {
		possibleChoice = ((PossibleChoice) value).isPossibleChoice();
	    }

            setEnabled(possibleChoice);

	    // Fonts are derived once from the font of the first list rendered and reused for every
	    // list this instance serves afterwards.
	    if (normalFont == null) {
		Font font = list.getFont();
		normalFont = AWTUtil.pxDeriveFont(font, Font.PLAIN, 0);
		boldFont = AWTUtil.pxDeriveFont(font, Font.BOLD, 0);
	    }
	    
	    if (possibleChoice) {
	        setFont(normalFont);
	    } else {
		setFont(boldFont);
	    }

	    return this;
        }	
    }

    /**
     * Shared renderer installed on every popup list this class creates.
     */
    public static final ChoiceRenderer CHOICE_RENDERER = new ChoiceRenderer();

    /**
     * Adds a RichChoice's description as a text icon drawn after the choice text, using a separate
     * icon colored for selected rows.
     */
    static public final class RichChoiceRenderer extends ChoiceRenderer {
	private TextIcon icon;
	private TextIcon selIcon;

        public RichChoiceRenderer() {
            setHorizontalTextPosition(SwingConstants.LEFT);
            // The horizontal text position LEFT puts the text before the icon, so the description
            // appears on the right.
            setIconTextGap(AWTUtil.px(10));
        }

	public Component getListCellRendererComponent(JList<?> list,
                Object value, int index, boolean isSelected, boolean cellHasFocus) {
	    super.getListCellRendererComponent(list, value, index, 
						isSelected, cellHasFocus);

	    // Icons are built lazily because their colors come from the list being rendered.
	    if (icon == null) {
	    	Font font = AWTUtil.pxDeriveFont(getFont(), Font.PLAIN, -2);

            	Color color = AWTUtil.editHSB(list.getBackground(), 240, 
						0.3f, -0.5f, true);
            	icon = new TextIcon(" ", font, color, null, list);

                Color selectionColor = AWTUtil.editHSB(
                        list.getSelectionBackground(), -1, 0, -0.5f, true);
            	selIcon = new TextIcon(" ", font, selectionColor, 
						null, list);
	    }

	    String description = null;
	    // This local shadows the field; it stays null when there is no description so a reused
	    // renderer drops the icon of the previous row.
	    TextIcon icon = null;
	    if (value instanceof RichChoice) {
		description = ((RichChoice) value).getChoiceDescription();
	    }

	    if (description != null) {
		icon = (isSelected ? selIcon : this.icon);
                // Keeps at most 40 characters, e.g. a 50-character description becomes its first
                // 39 characters plus an ellipsis.
                if (description.length() > 40) {
                    description = description.substring(0, 39)+"\u2026";
                }
		icon.setText(description, list);
	    }

            setIcon(icon);

	    return this;
        }	
    }

    public static final RichChoiceRenderer 
	RICH_CHOICE_RENDERER = new RichChoiceRenderer();

    public static void setPreferMinimalChoices(boolean prefer) {
	preferMinimalChoices = prefer;
    }

    public static boolean getPreferMinimalChoices() {
	return preferMinimalChoices;
    }

    public static enum AutoSuggest {
	/**
         * Use the default auto-suggest setting. When passed to 
	 * setDefaultAutoSuggest(), it is an alias for AutoSuggest.NO.
	 */
	UNSPECIFIED,
	
        /**
         * Suggestions appear and disappear as the user type.
         * <ul>
         * <li>Up &amp; down arrows can be used to select among these
         * suggestions.
         * </ul>
         */
	YES,

        /**
         * No suggestions are shown while the user types in the text field.
	 */
        NO
    }

    public static void setDefaultAutoSuggest(AutoSuggest autoSuggest) {
	// Unlike the instance setter, which stores UNSPECIFIED to mean use the default, the default
	// itself is never left unspecified.
	if (autoSuggest == AutoSuggest.UNSPECIFIED) {
	    autoSuggest = AutoSuggest.NO;
	}
	defaultAutoSuggest = autoSuggest;
    }

    public static AutoSuggest getDefaultAutoSuggest() {
	return defaultAutoSuggest;
    }

    public static enum AppendMode {
	/**
         * Enum value used in setAppendMode() as a way to say: Use the
         * default append mode. When passed to setDefaultAppendMode(), 
         * it is an alias for AppendMode.NONE.
	 */
	UNSPECIFIED,
	
        /**
         * The currently completed prefix is automatically appended
	 * to as long as this prefix matches the <i>toString()</i> 
	 * value of some choice in the list.
	 */
        AUTO,

        /**
         * The longest prefix common to the matching choices is appended
	 * only when the user types one of the <i>append keystrokes</i> 
	 * (by default F1).
	 */
	MANUAL,

        /**
         * No appending. 
	 */
        NONE
    }

    public static void setDefaultAppendMode(AppendMode appendMode) {
	if (appendMode == AppendMode.UNSPECIFIED) {
	    appendMode = AppendMode.NONE;
	}
	defaultAppendMode = appendMode;
    }

    public static AppendMode getDefaultAppendMode() {
	return defaultAppendMode;
    }

    public static void setDefaultAppendKeyStrokes(AWTKeyStroke[] strokes) {
	// Null becomes an empty array, so appendKeyStrokes() never yields null and isAppendKeyStroke
	// can loop without a check.
	if (strokes == null) {
	    strokes = new AWTKeyStroke[0];
	}
	defaultAppendKeyStrokes = strokes;
    }

    public static AWTKeyStroke[] getDefaultAppendKeyStrokes() {
	return defaultAppendKeyStrokes;
    }

    public static void setDefaultVisibleSuggestionCount(int count) {
	// Clamped to at least two rows, e.g. 0 or 1 becomes 2.
	if (count < 2) {
	    count = 2;
	}
	defaultVisibleSuggestionCount = count;
    }

    public static int getDefaultVisibleSuggestionCount() {
	return defaultVisibleSuggestionCount;
    }

    private static boolean preferMinimalChoices = false;

    private static AutoSuggest defaultAutoSuggest = AutoSuggest.YES;
    private static AppendMode defaultAppendMode = AppendMode.MANUAL;
    private static AWTKeyStroke[] defaultAppendKeyStrokes = {
	AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_F1, 0)
    }; 
    private static int defaultVisibleSuggestionCount = 5;

    /**
     * Typed characters that trigger auto completion: printable ASCII, then U+00A0 up to just
     * before the surrogates; keyTyped adds U+E000 to U+FFFD, so controls and surrogate halves are
     * excluded.
     */
    private static final int FIRST_KEY_CHAR1 = 0x20;
    private static final int LAST_KEY_CHAR1 = 0x7E;
    private static final int FIRST_KEY_CHAR2 = 0xA0;
    private static final int LAST_KEY_CHAR2 = 0xD7FF;

    private static final Object[] NO_DATA = new Object[0];

    /**
     * Preset stroke sets for setAppendKeyStrokes: Ctrl+Space alone, or Ctrl+Space plus a typed
     * space.
     */
    public static final AWTKeyStroke[] KEY_STROKES1 = {
	AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, 
				     InputEvent.CTRL_DOWN_MASK)
    };
    public static final AWTKeyStroke[] KEY_STROKES2 = {
	AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, 
				     InputEvent.CTRL_DOWN_MASK),
	AWTKeyStroke.getAWTKeyStroke(' ')
    };

    // fields required by the component

    private JTextField entry;
    
    /**
     * External list supplied by setList; when null, suggestions go to the popup list instead.
     */
    private JList<Object> listbox;
    private Choices choices;

    private AutoSuggest autoSuggest;
    private AppendMode appendMode;
    private AWTKeyStroke[] appendKeyStrokes;
    private int visibleSuggestionCount;

    /**
     * When set, Enter and acceptEntry complete the text with the first matching choice.
     */
    private boolean appendOnAccept;

    // internal fields

    private ChoiceList choiceList;

    /**
     * True while setEntry rewrites the field, so the document events it causes do not call suggest
     * again.
     */
    private boolean working;

    // used when listbox is null

    private Popup popup;
    /**
     * True only while popup.show() runs, so destroyPopup calls caused by events during showing are
     * ignored.
     */
    private boolean showingPopup;
    private JScrollPane popupScrollPane;
    private JList<Object> popupList;

    public AutoCompletion() {
	this(null);
    }

    /**
     * Unset modes, a null key-stroke array and a zero suggestion count all mean the static
     * defaults are used at each read.
     */
    public AutoCompletion(JTextField entry) {
	setTextField(entry);

	autoSuggest = AutoSuggest.UNSPECIFIED;
	appendMode = AppendMode.UNSPECIFIED;

	choiceList = new ChoiceList();
    }

    public void setTextField(JTextField entry) {
        // Any popup belongs to the old field's screen position and width, so it is discarded
        // first.
        destroyPopup();

        // Listeners are removed from the old field before attaching to the new one, so an instance
        // serves at most one field at a time.
        if (this.entry != null) {
            this.entry.removeActionListener(this);  // to close popup
            this.entry.removeFocusListener(this);  // to close popup
            this.entry.removeComponentListener(this); // to close popup
            this.entry.removeHierarchyBoundsListener(this); // to close popup
            this.entry.getDocument().removeDocumentListener(this);
            this.entry.removeKeyListener(this);

            this.entry = null;
        }

        if (entry != null) {
            this.entry = entry;

            this.entry.addActionListener(this);  
            this.entry.addFocusListener(this);  
            this.entry.addComponentListener(this); 
            this.entry.addHierarchyBoundsListener(this); 
            this.entry.getDocument().addDocumentListener(this);
            this.entry.addKeyListener(this);
        }
    }

    private void destroyPopup() {
	if (showingPopup) {
	    return;
	}

	// Unlike hidePopup, this also drops the popup list and scroll pane so the next listbox()
	// rebuilds them with the current field width and visible count.
	hidePopup();

	if (popupList != null) {
	    popupList = null;
	    popupScrollPane = null;
	}
    }

    private void hidePopup() {
	if (popup != null) {
            if (popupList != null) {
                // work around
		popupList.setListData(NO_DATA);
		ensureIndexIsVisible(popupList, 0);
            }

	    // Popup objects are single-use, so the reference is cleared and listbox() asks the factory
	    // for a new one next time.
	    popup.hide();
	    popup = null;

	    showingPopup = false;
	}
    }

    public JTextField getTextField() {
	return entry;
    }

    public static final void ensureIndexIsVisible(JList<Object> list, int index) {
	    // Make the next row visible first, then the requested one.
	    list.ensureIndexIsVisible(index+1);
	    // An index past the end has no cell bounds, so the first call then does nothing.
	    list.ensureIndexIsVisible(index);
    }

    public void setList(JList<Object> listbox) {
	destroyPopup();
	this.listbox = listbox;
    }

    public JList<Object> getList() {
	return listbox;
    }

    public void setChoices(Choices choices) {
	// An external list is emptied but kept, while a popup is torn down because its contents came
	// from the previous provider.
	if (listbox != null) {
	    // work around
	    listbox.setListData(NO_DATA);
	    ensureIndexIsVisible(listbox, 0);
	} else {
	    destroyPopup();
	}
	this.choices = choices;
    }

    public Choices getChoices() {
	return choices;
    }

    public void listChoices(String prefix, ChoiceList list) {
	// Without a provider the list is left as it was.
	if (choices != null) {
	    if (choices instanceof SlowChoices &&
		entry instanceof ProgressTextField) {
		((SlowChoices) choices).
		    getChoices(prefix, list, (ProgressTextField) entry);
	    } else {
		choices.getChoices(prefix, list);
	    }
	}
    }

    public void setAutoSuggest(AutoSuggest autoSuggest) {
	destroyPopup();
	this.autoSuggest = autoSuggest;
    }

    public AutoSuggest getAutoSuggest() {
	return autoSuggest;
    }

    /**
     * Resolves UNSPECIFIED to the current static default on every call, so later changes to the
     * default reach existing instances.
     */
    private AutoSuggest autoSuggest() {
	return (autoSuggest == AutoSuggest.UNSPECIFIED ?
		defaultAutoSuggest : autoSuggest);
    }

    public void setAppendMode(AppendMode appendMode) {
	destroyPopup();
	this.appendMode = appendMode;
    }

    public AppendMode getAppendMode() {
	return appendMode;
    }

    private AppendMode appendMode() {
	return (appendMode == AppendMode.UNSPECIFIED ? 
		defaultAppendMode : appendMode);
    }

    public void setAppendKeyStrokes(AWTKeyStroke[] strokes) {
	destroyPopup();
	appendKeyStrokes = strokes;
    }

    public AWTKeyStroke[] getAppendKeyStrokes() {
	return appendKeyStrokes;
    }

    private AWTKeyStroke[] appendKeyStrokes() {
	return (appendKeyStrokes == null ? 
		defaultAppendKeyStrokes : appendKeyStrokes);
    }

    public void setVisibleSuggestionCount(int count) {
	destroyPopup();
	visibleSuggestionCount = count;
    }

    public int getVisibleSuggestionCount() {
	return visibleSuggestionCount;
    }

    private int visibleSuggestionCount() {
	// Zero or negative means the default, which is read when the popup list is built.
	return (visibleSuggestionCount <= 0 ? 
		defaultVisibleSuggestionCount : visibleSuggestionCount);
    }

    // When enabled, pressing Enter or calling acceptEntry() completes
    // the text with the first matching choice.

    public void setAppendOnAccept(boolean yes) {
	appendOnAccept = yes;
    }

    public boolean getAppendOnAccept() {
	return appendOnAccept;
    }

    public void setEntry(String text) {
        // Do not listen
        working = true;

	// Null clears the field; the caret goes to the end of the new text.
	if (text == null) {
	    text = "";
	}

        entry.setText(text);
	entry.setCaretPosition(text.length());

        working = false;
    }

    public String acceptEntry() {
        if (appendOnAccept) {
            // The completion happens before the text is read, so the caller gets the completed
            // value.
            appendOnAccept();
        }

        return entry.getText();
    }

    // Completes the text with the first matching choice.

    private void appendOnAccept() {
        String text = entry.getText();
	int textLength = text.length();

        // An empty field is never completed.
        if (textLength == 0) {
            return;
        }

        listChoices(text, choiceList);

        int first = choiceList.first;
	if (first < 0) {
	    return;
	}

	Object[] choices = choiceList.list;
	int count = choices.length;
	if (count == 0) {
	    return;
	}

        // Scans from first and skips impossible choices, for which toString returns null, e.g.
        // "ap" with ["banana","apple","apricot"] and first = 1 becomes "apple".
        for (; first < count; ++first) {
            String choice = toString(choices[first]);

	    if (choice != null && choice.startsWith(text)) {
		// An exact match leaves the field untouched, so no document events are fired.
		if (!choice.equals(text)) {
		    setEntry(choice);
		}
		break;
	    }
	}
    }

    public void actionPerformed(ActionEvent ev) {
	// The field's action (Enter) closes the popup.
	hidePopup();
    }

    public void focusLost(FocusEvent ev) {
	hidePopup();
    }

    public void focusGained(FocusEvent ev) {
    }

    public void componentResized(ComponentEvent ev) {
	// The popup sits at fixed screen coordinates under the field, so any move, resize, show or
	// hide of the field or an ancestor discards it.
	destroyPopup();
    }

    public void componentMoved(ComponentEvent ev) {
	destroyPopup();
    }

    public void componentShown(ComponentEvent ev) {
	destroyPopup();
    }

    public void componentHidden(ComponentEvent ev) {
System.err.println(ev);
	destroyPopup();
    }

    public void ancestorMoved(HierarchyEvent ev) {
	destroyPopup();
    }

    public void ancestorResized(HierarchyEvent ev) {
	destroyPopup();
    }

    public void insertUpdate(DocumentEvent ev) {
	// Only user edits trigger suggestions; setEntry's own edits are filtered by the working flag.
	if (choices != null && autoSuggest() == AutoSuggest.YES && !working) {
	    suggest();
	}
    }

    public void removeUpdate(DocumentEvent ev) {
	if (choices != null && autoSuggest() == AutoSuggest.YES && !working) {
	    suggest();
	}
    }

    public void changedUpdate(DocumentEvent ev) {
    }

    public void suggest() {
        String text = entry.getText();

        listChoices(text, choiceList);

        // With the popup and no match for non-empty text, the popup is hidden rather than shown
        // empty; an external list is still updated.
        if (choiceList.first < 0 && text.length() > 0 && listbox == null) {
            hidePopup();
            return;
        }

        JList<Object> list = listbox();

	// synchronize the listbox with the new choice list

	if (choices.choiceListDependsOnPrefix() ||
	    list.getModel().getSize() != choiceList.list.length) {
            list.setListData(choiceList.list);
	}

        // No match clears the selection and scrolls to the top; otherwise the first match is
        // selected and scrolled into view.
        if (choiceList.first < 0) {
	    ensureIndexIsVisible(list, 0);
            list.clearSelection();
        } else {
            ensureIndexIsVisible(list, choiceList.first);
            list.setSelectedIndex(choiceList.first);
        }
    }

    // return a listbox. If a listbox was declared, return it. 
    // Otherwise, show a popup window containing a listbox.

    private JList<Object> listbox() {
	if (listbox != null) {
	    return listbox;
	}
    
        // The popup list is created once and reused until destroyPopup discards it.
        if (popupList == null) {
            // create a popup window with a scrollable listbox

            popupList = new JList<Object>();
            popupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            popupList.setVisibleRowCount(visibleSuggestionCount());
	    popupList.setCellRenderer(CHOICE_RENDERER);
	    popupList.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent ev) {
		    // A single click copies the clicked choice into the field and closes the popup; clicks
		    // on impossible choices do nothing.
		    if (ev.getClickCount() == 1) {
			Point p = ev.getPoint();
			int index = popupList.locationToIndex(p);
			if (index >= 0) {
			    Object choice = popupList.getModel().
				getElementAt(index);

			    String text = AutoCompletion.toString(choice);
			    if (text != null) {
				setEntry(text);
				hidePopup();
			    }
			}
		    }
		}
	    });

	    popupScrollPane = DialogUtil.createScrollPane(popupList);
	    Dimension size = popupScrollPane.getPreferredSize();
	    // The popup matches the field's width at creation time, which is why resize events destroy
	    // it.
	    size.width = entry.getWidth();
	    popupScrollPane.setPreferredSize(size);

	    AWTUtil.setFocusable(popupScrollPane, false);
	}	    

	if (popup == null) {
	    PopupFactory factory = PopupFactory.getSharedInstance();
	    // Placed just below the field; getLocationOnScreen requires the field to be showing.
	    Point pt = entry.getLocationOnScreen();
	    popup = factory.getPopup(entry, popupScrollPane, 
				     pt.x, pt.y+entry.getHeight());
	    showingPopup = true;
	    // The flag is reset in finally so an exception in show() cannot leave destroyPopup
	    // disabled.
	    try {
		popup.show();
	    } finally {
		showingPopup = false;
	    }
	}

	return popupList;
    }

    public void keyPressed(KeyEvent ev) {
	if (choices == null) {
	    return;
	}
        
        int keyCode = ev.getKeyCode();
        switch (keyCode) {
	// With appendOnAccept, Enter completes and returns without testing the append strokes; the
	// action event still closes the popup.
	case KeyEvent.VK_ENTER:
            if (appendOnAccept) {
                appendOnAccept();
                return;
            }
            break;
            
	// Escape is consumed only when a popup is open, so otherwise it reaches other handlers.
	case KeyEvent.VK_ESCAPE:
	    if (popup != null) {
		ev.consume();
		hidePopup();
	    }
            return;

	case KeyEvent.VK_UP:
	case KeyEvent.VK_DOWN:
	    // The arrows are consumed so the caret does not move while the list selection does.
	    if (autoSuggest() == AutoSuggest.YES) {
	        ev.consume();
                selectFromList(keyCode == KeyEvent.VK_UP);
            }
            return;

	default:
            break;
        }
	    
	// Stroke equality includes the event kind, so the configured strokes decide which of the
	// pressed, released and typed handlers fires; the default F1 stroke matches only key presses.
	if (appendMode() == AppendMode.MANUAL && isAppendKeyStroke(ev)) {
	    ev.consume();
	    manualAppend();
	}
    }

    public void keyReleased(KeyEvent ev) {
	if (choices == null) {
	    return;
	}
        
	if (appendMode() == AppendMode.MANUAL && isAppendKeyStroke(ev)) {
	    ev.consume();
	    manualAppend();
	}
    }

    public void keyTyped(KeyEvent ev) {
	if (choices == null) {
	    return;
	}
        
	switch (appendMode()) {
	case MANUAL:
            if (isAppendKeyStroke(ev)) {
		ev.consume();
                manualAppend();
	    }
	    break;

	case AUTO:
            int modifiers = ev.getModifiers();

            // On non-Mac systems Alt and Ctrl must be both up or both down, which lets through
            // AltGr input reported as Ctrl+Alt; on Mac neither Command nor Ctrl may be down.
            if (!SystemUtil.IS_MAC_OS &&
                ((modifiers & InputEvent.ALT_MASK) ==
                 (modifiers & InputEvent.CTRL_MASK)) ||
                SystemUtil.IS_MAC_OS &&
                (0 == (modifiers & (InputEvent.META_MASK |
                                    InputEvent.CTRL_MASK)))) {
                char keyChar = ev.getKeyChar();
                if ((keyChar >= FIRST_KEY_CHAR1 && keyChar <= LAST_KEY_CHAR1) ||
                    (keyChar >= FIRST_KEY_CHAR2 && keyChar <= LAST_KEY_CHAR2) ||
                    (keyChar >= '\uE000' && keyChar <= '\uFFFD')) {
                    // Complete later, once the typed character has been
                    // inserted in the text field.

                    SwingUtilities.invokeLater(this);
                }
            }
            break;
	    
	default: // NONE, UNSPECIFIED
	    break;
	}
    }

    private boolean isAppendKeyStroke(KeyEvent ev) {
	// The event is turned into a stroke of its own kind (pressed, released or typed) and compared
	// with each configured stroke.
	AWTKeyStroke stroke = AWTKeyStroke.getAWTKeyStrokeForEvent(ev);
	AWTKeyStroke[] strokes = appendKeyStrokes();
	for (AWTKeyStroke appendKeyStroke : strokes) {
	    if (stroke.equals(appendKeyStroke)) {
		return true;
	    }
	}

	return false;
    }

    private void selectFromList(boolean up) {
        JList<Object> listbox = listbox();
        String text = entry.getText();

	ListModel<Object> model = listbox.getModel();
        int count = model.getSize();
        // An empty list is filled first and the first match, or row 0, selected, without changing
        // the text yet.
        if (count == 0) {
            listChoices(text, choiceList);
	    listbox.setListData(choiceList.list);

	    int index = (choiceList.first >= 0 ?
			 choiceList.first : 0);
	    ensureIndexIsVisible(listbox, index);
	    listbox.setSelectedIndex(index);
            return;
        }

	Object selectedObject;

        int selectedIndex = listbox.getSelectedIndex();
        // With no selection, the first press only selects row 0.
        if (selectedIndex < 0) {
	    ensureIndexIsVisible(listbox, 0);
	    listbox.setSelectedIndex(0);
            return;
        }

	selectedObject = model.getElementAt(selectedIndex);
	String selectedText = toString(selectedObject);
	// When the selected row already equals the text, or is impossible, the selection moves one
	// row, clamped to the ends; otherwise the selected row is copied to the field as it is.
	if (selectedText == null || text.equals(selectedText)) {
	    // the selected choice is not a possible choice or is the 
	    // same as the current text

	    if (up) {
		--selectedIndex;
	    } else {
		++selectedIndex;
	    }

	    if (selectedIndex < 0) {
		selectedIndex = 0;
	    } else if (selectedIndex >= count) {
		selectedIndex = count-1;
	    }

	    selectedObject = model.getElementAt(selectedIndex);
	    listbox.setSelectedIndex(selectedIndex);
        }

	ensureIndexIsVisible(listbox, selectedIndex);

	// E.g. text "ap" with "apple" preselected by suggest: Down copies "apple"; the next Down finds
	// them equal and moves to "apricot".
	selectedText = toString(selectedObject);
	if (selectedText != null) {
	    setEntry(selectedText);
	    // Selecting all lets the next typed character replace the chosen text.
	    entry.selectAll();
	}
    }

    private void manualAppend() {
        String text = entry.getText();
        listChoices(text, choiceList);

        int first = choiceList.first;
	if (first < 0) {
	    return;
	}

	Object[] choices = choiceList.list;

	int count = choices.length;
	if (count == 0) {
	    return;
	}

	// Collects the non-null toString values, from first onward, that start with the current text;
	// n counts them.
	String[] array = new String[count];

        int n = 0;
        for (; first < count; ++first) {
            String choice = toString(choices[first]);

	    if (choice != null && choice.startsWith(text)) {
		array[n++] = choice;
	    }
	}

        if (n == 0) {
            return;
        }

        String append = text;

	int startLength = text.length();
	String sample = array[0];
	int sampleLength = sample.length();

	// Grows the text one character at a time from the first match while every other match still
	// starts with it, e.g. "ap" with "apple" and "apply" stops at "appl".
	OUTER: for (int i = startLength; i < sampleLength; ++i) {
	    String stringAppend = append + sample.charAt(i);
	    
	    for (int j = 1; j < n; ++j) {
		if (!array[j].startsWith(stringAppend)) {
		    // j-th string does not match selected characters

		    break OUTER;
		}
	    }

	    append = stringAppend;
	}

	// The field is rewritten only when at least one character was added; a repeat call finds
	// nothing more to add.
	if (append.length() > startLength) {
	    setEntry(append);
	}
    }

    // interface Runnable

    public void run() {
	String text = entry.getText();
	int textLength = text.length();

	// Runs after the typed character is inserted; completes only a non-empty text with the caret
	// at its end, so edits in the middle are left alone.
	if (textLength == 0 || entry.getCaretPosition() != textLength) {
	    return;
	}

        listChoices(text, choiceList);

        int first = choiceList.first;
	if (first < 0) {
	    return;
	}

	Object[] choices = choiceList.list;
	int count = choices.length;
	if (count == 0) {
	    return;
	}

        String append = null;

        // Takes the first possible choice from first onward that starts with the text.
        for (; first < count; ++first) {
            String choice = toString(choices[first]);

	    if (choice != null && choice.startsWith(text)) {
		append = choice;
		break;
	    }
	}

	if (append != null) {
	    setEntry(append);
	    // setEntry puts the caret at the end; moving it back to the typed length selects the
	    // appended part, e.g. "ap" becomes "apple" with "ple" selected so further typing
	    // overwrites it.
	    entry.moveCaretPosition(textLength);
	}    
    }

    public static final String toString(Object any) {
	// Returns null for null and for impossible choices; every caller treats null as a row that
	// cannot be put into the field.
	if (any == null ||
	    any instanceof PossibleChoice && 
	    !((PossibleChoice) any).isPossibleChoice()) {
	    return null;
	}
	return any.toString();
    }
}
