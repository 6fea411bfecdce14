/*
 * Shows a modal dialog around a FontChooserPane and returns the font the user confirms. chooseFont
 * loads the given font into the pane, lays out and places the dialog, then blocks in
 * setVisible(true). ok stores the pane's font and hides the dialog, which lets chooseFont return
 * that font. cancel hides it with a null result.
 */
package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Font;

/**
  A modal font dialog.
  <p>
  Example of use:
  <pre><code>
  Font font;

  FontChooserDialog dialog = new FontChooserDialog(owner);
  font = dialog.chooseFont(font);
  if (font != null) // font chosen
</code></pre>
*/
public class FontChooserDialog extends DialogBase
{
    private FontChooserPane fontChooserPane;
    private Font result;

    public FontChooserDialog(Component dialogAnchor)
    {
        this(dialogAnchor, Msg.msg("FCD.title"),
             FontChooserPane.SHOW_ALL_FONTS,
             FontChooserPane.DEFAULT_FONT_MIN_SIZE,
             FontChooserPane.DEFAULT_FONT_MAX_SIZE);
    }

    public FontChooserDialog(Component dialogAnchor, String title,
                             int options, int fontMinSize, int fontMaxSize)
    {
        super(dialogAnchor, title, true); // modal
        initialize(dialogAnchor, options, fontMinSize, fontMaxSize);
    }

    protected void initialize(Component dialogAnchor,
                              int options, int fontMinSize, int fontMaxSize)
    {            
        this.fontChooserPane = new FontChooserPane(options, 
                                                   fontMinSize, fontMaxSize);
        int buttons = 26;
        
        super.initialize(dialogAnchor, buttons);
    }
    
    protected Component createForm()
    {
        return fontChooserPane;
    }

    public void ok()
    {
        result = fontChooserPane.getSelectedFont();
        
        setVisible(false);
        dispose();
    }
        
    public void cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }

    public Font chooseFont(Font font)
    {
        // A null font falls back to 12-point plain SansSerif, so the pane always starts from a
        // concrete selection.
        if (font == null) {
            font = new Font("SansSerif", Font.PLAIN, 12);
        }
        fontChooserPane.setSelectedFont(font);
        
        // Makes the first dialog button the root pane's default, so Enter activates it.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        
        fontChooserPane.focusForm();

        // Cleared before showing, so a dialog hidden without ok returns null.
        result = null;
        // Because the dialog is modal, this call blocks until the dialog is hidden, for example by
        // ok or cancel. Only then is result read.
        setVisible(true);
        return result;
    }
}
