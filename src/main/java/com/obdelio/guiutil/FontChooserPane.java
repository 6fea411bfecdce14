/*
 * Builds a panel for picking a font family, style and size, laid out in a grid. Labels sit in row
 * 0, the three controls in row 1, and a text preview spans all three columns in row 2. Each
 * control's listener calls updatePreview, which rebuilds the font from the current selections
 * through getSelectedFont and applies it to the preview. The options bits choose the family list,
 * and the size range bounds the spinner. setSelectedFont pushes an existing font into the
 * controls, clamping or defaulting whatever the lists and range cannot show.
 */
package com.obdelio.guiutil;

import com.obdelio.util.StringList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
  A JPanel made of a font family menu, font-style menu, font size menu and
  a font sample.
*/
public class FontChooserPane extends JPanel
{
    /**
     * Bit flags for the options argument. When several are set, SHOW_ALL_FONTS wins over
     * SHOW_LOGICAL_FONTS. With neither set, only three families appear.
     */
    public static final int SHOW_MINIMAL_FONTS = 1 << 0;
    public static final int SHOW_LOGICAL_FONTS = 1 << 1;
    public static final int SHOW_ALL_FONTS = 1 << 2;

    public static final int DEFAULT_FONT_MIN_SIZE = 6;
    public static final int DEFAULT_FONT_MAX_SIZE = 72;

    private int options;
    private int fontMinSize;
    private int fontMaxSize;
    private String[] families;
    private JComboBox<String> fontFamily;
    private LabeledValue[] styles;
    private JComboBox<LabeledValue> fontStyle;
    private SpinnerNumberModel fontSizeModel;
    private JSpinner fontSize;
    private JTextArea preview;

    public FontChooserPane()
    {
        this(SHOW_ALL_FONTS, DEFAULT_FONT_MIN_SIZE, DEFAULT_FONT_MAX_SIZE);
    }

    public FontChooserPane(int options, int fontMinSize, int fontMaxSize)
    {
        super(new GridBagLayout());

        this.options = options;
        // An invalid range resets both bounds: for example, min 20 and max 10 becomes 6 to 72. A
        // range whose min equals its max is kept.
        if (fontMinSize <= 0 || fontMaxSize <= 0 ||
            fontMinSize > fontMaxSize) {
            fontMinSize = DEFAULT_FONT_MIN_SIZE; // 6
            fontMaxSize = DEFAULT_FONT_MAX_SIZE; // 72
        }
        this.fontMinSize = fontMinSize;
        this.fontMaxSize = fontMaxSize;

        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.WEST;

        String label = Msg.msg("FCP.fontFamily");
        JLabel myLabel1 = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(myLabel1, label);
        c.gridx = 0;
        c.gridy = 0;
        add(myLabel1, DialogUtil.px(c));

        ActionListener updatePreview = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    updatePreview();
                }
            };

        if ((options & SHOW_ALL_FONTS) != 0) {
            families = getAllFontFamilies();
        } else if ((options & SHOW_LOGICAL_FONTS) != 0) {
            families = new String[] {
                "SansSerif", "Serif", "Monospaced", "Dialog", "DialogInput"
            };
        } else {
            families = new String[] { "SansSerif", "Serif", "Monospaced" };
        }

        fontFamily = new JComboBox<String>(families);
        fontFamily.addActionListener(updatePreview);
        c.gridy++;
        c.insets.top = 2;
        add(fontFamily, DialogUtil.px(c));
        myLabel1.setLabelFor(fontFamily);

        label = Msg.msg("FCP.fontStyle");
        JLabel myLabel2 = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(myLabel2, label);
        c.gridx++;
        c.gridy = 0;
        c.insets.top = 5;
        add(myLabel2, DialogUtil.px(c));

        styles = new LabeledValue[] {
            new LabeledValue(Msg.msg("FCP.plain"), Font.PLAIN),
            new LabeledValue(Msg.msg("FCP.bold"), Font.BOLD),
            new LabeledValue(Msg.msg("FCP.italic"), Font.ITALIC),
            new LabeledValue(Msg.msg("FCP.boldItalic"), Font.BOLD|Font.ITALIC)
        };

        fontStyle = new JComboBox<LabeledValue>(styles);
        fontStyle.addActionListener(updatePreview);
        c.gridy++;
        c.insets.top = 2;
        add(fontStyle, DialogUtil.px(c));
        myLabel2.setLabelFor(fontStyle);

        label = Msg.msg("FCP.fontSize");
        JLabel myLabel3 = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(myLabel3, label);
        c.gridx++;
        c.gridy = 0;
        c.insets.top = 5;
        c.insets.right = 5;
        add(myLabel3, DialogUtil.px(c));

        // The start value is 12 clamped into the range: with 6..72 it is 12, with 14..20 it is 14,
        // and with 6..10 it is 10.
        fontSizeModel = new SpinnerNumberModel(Math.max(fontMinSize, Math.min(12, fontMaxSize)), // start
                                               fontMinSize, // min
                                               fontMaxSize, // max
                                               1); // size increment

        fontSize = new JSpinner(fontSizeModel);
        // A one-value range such as 10..10 leaves nothing to choose, so the spinner is disabled.
        fontSize.setEnabled(fontMinSize < fontMaxSize);
        fontSize.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    updatePreview();
                }
            });
        c.gridy++;
        c.insets.top = 2;
        add(fontSize, DialogUtil.px(c));
        myLabel3.setLabelFor(fontSize);
        
        label = Msg.msg("FCP.samplePhrase");
        preview = new JTextArea(label);
        preview.setBorder(BorderFactory.createCompoundBorder(
                              BorderFactory.createEtchedBorder(), 
                              DialogUtil.pxEmptyBorder(5, 5, 5, 5)));
        // This fixed font is used to size the preview below. The next updatePreview call replaces
        // it with the selected font.
        Font previewFont = new java.awt.Font("Monospaced", 
                                             Font.BOLD|Font.ITALIC, 
                                             AWTUtil.px(24));
        preview.setFont(previewFont);
        preview.setForeground(Color.black);
        preview.setBackground(Color.white);
        preview.setEditable(false);
        preview.setFocusable(false);
        preview.setLineWrap(true);
        preview.setWrapStyleWord(true);
        c.gridx = 0;
        c.gridy++;
        // Row 2: the preview spans all three columns and takes all extra space. The right inset
        // set for the size column still applies here.
        c.gridwidth = 3;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets.top = 5;
        c.insets.bottom = 5;
        add(preview, DialogUtil.px(c));

        // Preferred size: a third of the sample phrase width (at least
        // 250px), four lines high.

        FontMetrics mf = getFontMetrics(previewFont);

        // Example: a sample phrase 900 px wide gives 300. One 600 px wide gives 200, which is
        // raised to the scaled 250 px minimum.
        int w = mf.stringWidth(label) / 3;
        int minW = AWTUtil.px(250);
        if (w < minW) {
            w = minW;
        }
        int h = 4*mf.getHeight();
        preview.setPreferredSize(new Dimension(w, h));
    }

    /**
     * Static cache filled by the first getAllFontFamilies call, so the system family list is
     * fetched once and shared by every pane.
     */
    private static String[] allFontFamilies = null;

    public static final String[] getAllFontFamilies()
    {
        if (allFontFamilies == null) {
            try {
                allFontFamilies = 
                    GraphicsEnvironment.getLocalGraphicsEnvironment().
                    getAvailableFontFamilyNames();
            } catch (Exception ex) {
                // If querying the graphics environment throws, the five logical family names are
                // cached instead.
                allFontFamilies = 
                    new String[] {
                        "SansSerif", "Serif", "Monospaced", 
                        "Dialog", "DialogInput"
                    };
            }
        }
        
        return allFontFamilies;
    }
    
    public void setSelectedFont(Font font)
    {
        // A family that is not in this pane's list selects SansSerif instead.
        int i = StringList.indexOf(families, font.getFamily());
        if (i < 0) {
            fontFamily.setSelectedItem("SansSerif");
        } else {
            fontFamily.setSelectedIndex(i);
        }

        // Styles are matched by their int value, so BOLD|ITALIC finds the fourth entry. An
        // unmatched style falls back to plain.
        i = LabeledValue.indexOfValue(styles, font.getStyle());
        if (i < 0) {
            fontStyle.setSelectedIndex(0); // PLAIN
        } else {
            fontStyle.setSelectedIndex(i);
        }
        
        int n = font.getSize();
        // Clamped into the spinner range: with the default bounds, 100 becomes 72 and 4 becomes 6.
        if (n < fontMinSize) {
            n = fontMinSize;
        } else if (n > fontMaxSize) {
            n = fontMaxSize;
        }
        fontSizeModel.setValue(n);
        
        // Refreshes the preview once all three settings are in place.
        updatePreview();
    }

    public Font getSelectedFont()
    {
        String family = (String)fontFamily.getSelectedItem();
        // Every style item is a LabeledValue built in the constructor, so the cast holds. Its int
        // is the matching Font style constant.
        int style = ((LabeledValue)fontStyle.getSelectedItem()).intValue();
        
        int size = fontSizeModel.getNumber().intValue();
        
        return new Font(family, style, size);
    }

    private void updatePreview()
    {
        Font font = getSelectedFont();
        preview.setFont(font);
    }

    public void focusForm()
    {
        fontFamily.requestFocus();
    }
}
