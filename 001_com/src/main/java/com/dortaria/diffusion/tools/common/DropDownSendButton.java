package com.dortaria.diffusion.tools.common;

import com.dortaria.diffusion.base.gui.SmallButton;
import com.dortaria.diffusion.message.ByteEncoding;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * A UI Component which is made up of a button, and a small dropdown menu allowing for the selection of message encodings.
 *
 */
public class DropDownSendButton extends Box {
	
	private static final long serialVersionUID = 1L;

	/**
	 * The Menu allowing selection of the encoding
	 */
	private DropDownMenu theEncodingMenu = null;
	
	/**
	 * The Send button
	 */
	private JButton theSendButton = new SmallButton("StepForward16.gif","Send Message");
	
	/**
	 * the drop down button that activates the menu
	 */
	private JButton theDropDownButton;
	
	/**
	 * The group for all of the menu buttons.
	 */
	private ButtonGroup theButtonGroup;
	
	/**
	 * Creates a new DropDownSendButton
	 */
	public DropDownSendButton() {
		// getEncodingMenu() also creates theButtonGroup, so every method that reads the group
		// depends on this call.
		super(BoxLayout.X_AXIS);
		theEncodingMenu = getEncodingMenu();
		
		// the encoding menu is held in a zero-width menubar
		JMenuBar aBar = new JMenuBar();
		// The menu sits in a zero-width menubar, so its popup has an anchor in the layout without
		// taking any space; the arrow button opens it.
		aBar.add(theEncodingMenu);
		aBar.setMaximumSize(new Dimension(0,100));
		aBar.setMinimumSize(new Dimension(0,1));
		aBar.setPreferredSize(new Dimension(0,1));
		this.add(aBar);
		
		// the drop down arrow button, which dispatches events to the encoding menu.
		theDropDownButton = new JButton(new SmallDownArrow());
		// Only presses are forwarded, so the menu opens on mouse down, as a menu header does.
		theDropDownButton.addMouseListener(new DropDownListener());
		// The arrow button is fixed at 11 pixels wide; only its height may stretch, up to 100.
		theDropDownButton.setMaximumSize(new Dimension(11,100));
		theDropDownButton.setMinimumSize(new Dimension(11,10));
		theDropDownButton.setPreferredSize(new Dimension(11,10));
		theDropDownButton.setFocusPainted(false);
		this.add(theDropDownButton);
		
		// send button
		this.add(theSendButton);
		
		// get enabled state of the button correct
		this.setEnabled(true);
	}
	
    /**
     * This sets both child buttons to the same state.
     */
    public void setEnabled(boolean anEnabled) {
       theSendButton.setEnabled(anEnabled);
       theDropDownButton.setEnabled(anEnabled);
    }

    /**
     * Add an action listener to the button.
     * 
     * @param theListener - the listener
     */
	public void addActionListener(ActionListener theListener) {
		theSendButton.addActionListener(theListener);
	}
	
	/**
	 * Return the currently selected encoding.
	 * 
	 * @return The currently selected encoding
	 */
	public byte getMessageEncoding() {
		ButtonModel aButton = theButtonGroup.getSelection();
		String aType = aButton.getActionCommand();
		// Any name other than the three listed maps to 0. This mapping must match the one in
		// EncodingComboBox.
		byte anEncoding = 0;
		if (aType.equals("Encrypt")) { anEncoding = 1; }
		if (aType.equals("Compress")) { anEncoding = 2; }
		if (aType.equals("Base64")) { anEncoding = 3; }
		return anEncoding;
	}
	
	/**
	 * Return the currently selected encoding as a string.
	 * 
	 * @return The encoding string
	 */
	public String getEncodingString() {
		// The group always has a selection, because the first item added stays selected.
		ButtonModel aButton = theButtonGroup.getSelection();
		return aButton.getActionCommand();
	}
	
	/**
	 * Set the encoding selection.
	 * 
	 * @param anEncoding The encoding selection string
	 */
	public void setEncoding(String anEncoding) {
		Enumeration<AbstractButton> aButtons = theButtonGroup.getElements();
		while(aButtons.hasMoreElements()) { 
			AbstractButton anElement = aButtons.nextElement();
			// The first item whose command matches is selected. An unknown name leaves the current
			// selection as it is.
			if (anElement.getActionCommand().equals(anEncoding)) {
				anElement.setSelected(true);
				return;
			}
		}
	}
	
	/**
	 * Get the encoding menu, creating it with an item for each supported encoding.
	 */
	private DropDownMenu getEncodingMenu() {
		if (theEncodingMenu == null) {
			theEncodingMenu = new DropDownMenu();
			theButtonGroup = new ButtonGroup();
			for (String str: ByteEncoding.supportedEncodings()) {
				
				JCheckBoxMenuItem aMenuItem = new JCheckBoxMenuItem(str);
				aMenuItem.setActionCommand(str);
				// ButtonGroup keeps only the first selected button it is given and deselects the
				// others, so the first supported encoding starts selected.
				aMenuItem.setSelected(true);
				theEncodingMenu.add(aMenuItem);
				theButtonGroup.add(aMenuItem);
			}
		}
		return theEncodingMenu;
	}
	
	/**
	 * The listener that passes mouse presses on the drop down button to the encoding menu.
	 *
	 */
	private class DropDownListener extends MouseAdapter {
		public void mouseClicked(MouseEvent anEvent) {}
		public void mousePressed(MouseEvent anEvent) {
			getEncodingMenu().dispatchMouseEvent(anEvent);
		}
		public void mouseReleased(MouseEvent anEvent) {}		
	}
	
	/**
	 * The private dropdown menu class. We need to expose a dispatch new mouse events call.
	 */
	private class DropDownMenu extends JMenu {
	    
		private static final long serialVersionUID = 1L;

		public DropDownMenu() {
		}
	    
	   public void dispatchMouseEvent(MouseEvent theMouseEvent) {
	       // processMouseEvent is protected, and this method exposes it to the listener.
	       processMouseEvent(theMouseEvent);
	   }
	}
	
	/**
	 * Simple class to create a smalldown arrow.
	 *
	 */
	private static class SmallDownArrow implements Icon {
		public void paintIcon(Component aComponent, Graphics aGraphics, int anX, int aY) {
			aGraphics.setColor(Color.black);
			// The three rows are 5, 3 and 1 pixels wide, which draws a downward triangle inside
			// the 6x4 icon.
			aGraphics.drawLine(anX,aY,anX+4,aY);
			aGraphics.drawLine(anX+1,aY+1,anX+3,aY+1);
			aGraphics.drawLine(anX+2,aY+2,anX+2,aY+2);
		}
		
		public int getIconWidth() {
			return 6;
		}
		
		public int getIconHeight() {
			return 4;
		}
	}
}
