package com.obdelio.guiutil;

import com.obdelio.util.XMLText;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;

/** The LinkButton is equivalent to an anchor element <I>A[href]</I>. It
 * behaves like a button but does not look like a button.
 *
 */
public class LinkButton extends JLabel {
    /**
     * List of ActionListeners that have registered interest in ActionEvent's
     * fired from this LinkButton.
     **/
    protected EventListenerList actionListeners = new EventListenerList();
    
    /**
     * The action command that may be set via the <I>setActionCommand</I> method.
     * @see #setActionCommand
     **/
    protected String actionCommand = null;

    protected static IconResource stockIcon;

    /** Creates a LinkButton. */
    public LinkButton(String text, Icon icon) {
        // The text is escaped so characters such as '<' or '&' show literally inside the HTML
        // label.
        final StringBuilder buf = new StringBuilder();
        
        buf.append("<html><span style='color: ");
        buf.append(AWTUtil.toHexString(HintLabel.getHintForeground()));
        buf.append("; text-decoration: underline;'>");
        XMLText.escapeXML(text, buf);
        buf.append("</span>");

        setText(buf.toString());

        if (icon != null) {
            setIcon(icon);
            IconResource.setDisabledIcon(this, icon);
            
            setIconTextGap(4);
            setHorizontalAlignment(SwingConstants.LEADING);
            setHorizontalTextPosition(SwingConstants.RIGHT);
            setVerticalTextPosition(SwingConstants.CENTER);
        }

	addMouseListener(new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
		    // Fires only for a single plain left click while enabled: modifier keys make the
		    // equality fail, and the second click of a double click has a click count of 2.
		    if (isEnabled() && e.getModifiers() == InputEvent.BUTTON1_MASK &&
			e.getClickCount() == 1) {
			final ActionEvent ev =
			    new ActionEvent(LinkButton.this,
					    ActionEvent.ACTION_PERFORMED,
					    actionCommand);

			fireActionPerformed(ev);
		    }
		}
	    });
    }

    /** Returns a stock icon which may be used as the icon of a LinkButton.
     */
    public static Icon getStockIcon() {
	// Created on first call, then shared by every caller.
	if (stockIcon == null) {
	    stockIcon = new IconResource(LinkButton.class, "linkButton.png");
	}

	return stockIcon;
    }

    /** Notifies <em>all</em> listeners that have registered interest for
     * notification on this event type.
     * @see EventListenerList
     */
    protected void fireActionPerformed(ActionEvent ev) {
        Object[] listeners = actionListeners.getListenerList();
        
        // EventListenerList stores (class, listener) pairs, hence the step of 2; walking backwards
        // notifies the most recently added listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                ((ActionListener) listeners[i + 1]).actionPerformed(ev);
            }
        }
    }
    
    /** Sets the action command for this LinkButton. */
    public void setActionCommand(String command) {
        actionCommand = command;
    }
    
    /** Returns the action command for this LinkButton. */
    public String getActionCommand() {
        return actionCommand;
    }
    
    /** Adds an ActionListener to the LinkButton.
     */
    public void addActionListener(ActionListener l) {
        actionListeners.add(ActionListener.class, l);
    }

    /** Removes an ActionListener from the LinkButton.
     */
    public void removeActionListener(ActionListener l) {
        actionListeners.remove(ActionListener.class, l);
    }
}
