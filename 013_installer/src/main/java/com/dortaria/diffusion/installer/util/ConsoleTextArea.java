package com.dortaria.diffusion.installer.util;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTextPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * This class similar to the JTextArea except it supports colour and is a scrolling output area
 */
public class ConsoleTextArea extends JTextPane {
	private static final long serialVersionUID = 1L;
	private final DefaultStyledDocument theDefaultStyledDocument;
	private final SimpleAttributeSet theAttr;

    /** Constructor */
    public ConsoleTextArea() {
    	theDefaultStyledDocument = new DefaultStyledDocument();
    	theAttr = new SimpleAttributeSet();
    	
        setDocument(theDefaultStyledDocument);
        setEditable(false);
        setOpaque(false);
    }

    /**
     * Append the specified string in the specified colour
     * @param string the string to be appended
     * @param color  the line colour
     */
    public void append(String string, Color color) {
        try {
            // The single attribute set is reused, so its colour is reset before every insert.
            StyleConstants.setForeground(theAttr, color);
            theDefaultStyledDocument.insertString(theDefaultStyledDocument.getLength(), string, theAttr);
            try {
            	// Moving the caret to the end keeps a scrolling parent showing the newest text.
            	setCaretPosition(theDefaultStyledDocument.getLength());
            } catch(IllegalArgumentException e) {
            }
        } catch(Exception e) {
        }
    }
    
    /**
     * Append the specified string in black
     * @param string the string to be appended
     */
    public void append(String string) {
    	append(string, Color.black);
    }
        
    @Override
    public boolean getScrollableTracksViewportWidth() {
        Component parent = getParent();
        ComponentUI ui = getUI();

        // Lines wrap to the parent's width only while the preferred width fits. Wider content
        // keeps its own width, so a scroll pane scrolls sideways instead. With no parent it always
        // tracks.
        return parent != null ? (ui.getPreferredSize(this).width <= parent.getSize().width) : true;
    }
}
