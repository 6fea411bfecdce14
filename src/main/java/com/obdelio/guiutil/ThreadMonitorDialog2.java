/*
 * Shows a task's feedback messages in a read-only monospaced text pane, where each message's
 * background color depends on its log level and alternates between two shades on successive
 * messages. The superclass setup calls createMessages and createMessagesScroller. createMessages
 * builds the pane and one style per level for even and odd positions. doSetMessage swaps in an
 * empty document, resets the message counter, then hands off to doAppendMessage, which picks the
 * style, inserts the text and optionally logs it.
 */
package com.obdelio.guiutil;

import com.obdelio.util.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Colored (feedback) messages.
 */
@SuppressWarnings("serial")
public final class ThreadMonitorDialog2 extends ThreadMonitorDialog 
{
    /**
     * These fields have no initializers, so the values that createMessages stores while the
     * superclass constructor runs are kept afterwards.
     */
    private SimpleAttributeSet[] evenStyles;
    private SimpleAttributeSet[] oddStyles;
    private int messageCount;

    public ThreadMonitorDialog2(Component parent,
			       String title, String subTitle,
			       int rows, int columns,
			       boolean withProgressBar)
    {
	super(parent, title, subTitle, rows, columns, withProgressBar);
    }

    protected JTextComponent createMessages(int rows, int columns)
    {
	JTextPane textpane = new JTextPane();

	// Set a monospaced font.
	Font font = textpane.getFont();
	textpane.setFont(new Font(Font.MONOSPACED, Font.PLAIN,
				  font.getSize()));

	textpane.setBackground(Color.white);
	textpane.setForeground(Color.black);
	textpane.setEditable(false);

	// 

	int levelCount = Log.Level.DEBUG.ordinal() + 1;
	evenStyles = new SimpleAttributeSet[levelCount];
	oddStyles = new SimpleAttributeSet[levelCount];

	// Every level gets black text first; the blocks below then add a background for each named
	// level.
	for (int i = 0; i < levelCount; ++i) {
	    evenStyles[i] = new SimpleAttributeSet();
	    StyleConstants.setForeground(evenStyles[i], Color.black);
	    oddStyles[i] = new SimpleAttributeSet();
	    StyleConstants.setForeground(oddStyles[i], Color.black);
	}

	Color evenColor, oddColor;
	int i;

	i = Log.Level.ERROR.ordinal();
	evenColor = new Color(0xff, 0xc0, 0xc0);
	StyleConstants.setBackground(evenStyles[i], evenColor); 
	oddColor = new Color(0xff, 0xe0, 0xe0);
	StyleConstants.setBackground(oddStyles[i], oddColor); 

	i = Log.Level.WARNING.ordinal();
	evenColor = new Color(0xff, 0xf0, 0xc0);
	StyleConstants.setBackground(evenStyles[i], evenColor); 
	oddColor = new Color(0xff, 0xf0, 0xe0);
	StyleConstants.setBackground(oddStyles[i], oddColor); 

	i = Log.Level.INFO.ordinal();
	evenColor = new Color(0xff, 0xff, 0xf0);
	StyleConstants.setBackground(evenStyles[i], evenColor); 
	oddColor = new Color(0xff, 0xff, 0xc0);
	StyleConstants.setBackground(oddStyles[i], oddColor); 

	i = Log.Level.VERBOSE.ordinal();
	evenColor = new Color(0xe0, 0xe0, 0xff);
	StyleConstants.setBackground(evenStyles[i], evenColor); 
	oddColor = new Color(0xf0, 0xf0, 0xff);
	StyleConstants.setBackground(oddStyles[i], oddColor); 

	i = Log.Level.DEBUG.ordinal();
	evenColor = new Color(0xe0, 0xe0, 0xe0);
	StyleConstants.setBackground(evenStyles[i], evenColor); 
	oddColor = new Color(0xf0, 0xf0, 0xf0);
	StyleConstants.setBackground(oddStyles[i], oddColor); 

	return textpane;
    }

    protected JScrollPane createMessagesScroller(JTextComponent messages,
						 int rows, int columns)
    {
	FontMetrics fm = messages.getFontMetrics(messages.getFont());

	// Five extra columns and one extra row of slack. For example, 40 columns with an 'x' 7 px wide
	// gives 45 * 7 = 315 px; 10 rows of 15 px height give 11 * 15 = 165 px.
	int width = (columns + 5) * fm.charWidth('x');
	int height = (rows + 1) * fm.getHeight();

	JScrollPane scroller = DialogUtil.createScrollPane(messages);
	scroller.setPreferredSize(new Dimension(width, height));

	return scroller;
    }

    protected void doSetMessage(String message, Log.Level level) 
    {
	if (messages == null)
	    return;

	// Start over with a fresh empty document and restart the
	// even/odd alternation of styles.
	
	Document document = 
	    ((JTextPane) messages).getEditorKit().createDefaultDocument();
	messages.setDocument(document);
	// Resetting the counter makes the replacing message always use the even style.
	messageCount = 0;

	doAppendMessage(message, level);
    }

    protected void doAppendMessage(String message, Log.Level level) 
    {
	if (messages == null)
	    return;

	int i = level.ordinal();
	SimpleAttributeSet a;
	// Messages 0, 2, 4 and so on use the even shade, and 1, 3, 5 use the odd shade, so
	// neighbouring lines of the same level stay distinguishable.
	if (messageCount % 2 == 0)
	    a = evenStyles[i];
	else
	    a = oddStyles[i];

	Document document = messages.getDocument();
	try {
	    document.insertString(document.getLength(), 
				  message + '\n', a);
	    // The counter advances only after a successful insert, so a failed insert does not break
	    // the alternation.
	    ++messageCount;
	} catch (BadLocationException ex) {
	    // Ignore.
	}
	
	messages.setCaretPosition(document.getLength());

	if (messageLog != null)
	    Log.getLog(messageLog).log(level, message);
    }
}
