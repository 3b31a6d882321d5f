/*
 * Fixed-height status strip with a left label and a right label for short live messages. Plain
 * setters change either label at once. The timed variants show something briefly and start a
 * one-shot java.util.Timer that puts the earlier state back. A timed right message turns blue and
 * clears after 2000 ms; a left image or message lasts 700 ms, then the left text saved when it was
 * shown comes back. Clicking the right label opens an InstallShowException dialog with the stored
 * error message, if one is set. Each timed call owns its own Timer, which the task cancels after
 * running so its thread ends.
 */
package com.dortaria.diffusion.installer.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 
 * The install status bar. Shows kind of "live" messages to the
 * user.
 * 
 *
 */
public class InstallStatusBar extends JPanel {
    private static final long serialVersionUID = 1L;
    /**
     * The height of 23 pixels is pinned by setting preferred, minimum and maximum size to this one
     * object.
     */
    private final static Dimension SIZE =  new Dimension(-1, 23);

    private JLabel theLeftMessage;
    private JLabel theRightMessage;

    /**
     * Null means there is no error to show, so clicks on the right label do nothing;
     * setErrorMessage(null) returns to that state.
     */
    private String theErrorMessage = null;

    ///////////////////////////
    public InstallStatusBar() {
	super();
	theLeftMessage     = new JLabel();
	theRightMessage    = new JLabel();	
	theRightMessage.addMouseListener(new MouseListener(){

	    public void mouseClicked(final MouseEvent e) {
		if (theErrorMessage != null) {
		    // The dialog is modal and shows itself, so this call returns only after the user
		    // closes it.
		    new InstallShowException(theErrorMessage);
		}  
	    }

	    public void mouseEntered(final MouseEvent e) {
	    }

	    public void mouseExited(final MouseEvent e) {
	    }

	    public void mousePressed(final MouseEvent e) {
	    }

	    public void mouseReleased(final MouseEvent e) {
	    }  
	});
	layoutGui();
    }

    //////////////////////////////////////////////////////
    private void layoutGui() {
	setLayout(new GridBagLayout());

	setBorder(BorderFactory.createLoweredBevelBorder());
	setBackground(Color.lightGray);

	setPreferredSize(SIZE);
	setMaximumSize(SIZE);
	setMinimumSize(SIZE);


	theLeftMessage.setHorizontalAlignment(JLabel.LEFT);

	GridBagConstraints gBC = new GridBagConstraints();
	gBC.anchor     = GridBagConstraints.WEST;
	gBC.fill       = -1;
	gBC.gridx      = 0;
	gBC.gridy      = 0;
	gBC.weightx    = 1.0;
	gBC.weighty    = 0.0;
	gBC.insets     = new Insets(2,2,2,2);
	add(theLeftMessage, gBC);

	theRightMessage.setHorizontalAlignment(JLabel.RIGHT);
	gBC.gridx   = 1;
	gBC.anchor = GridBagConstraints.EAST;
	add(theRightMessage, gBC);
    }

    /**
     * Always returns the shared SIZE, whatever size setPreferredSize is later given.
     */
    @Override
    public Dimension getPreferredSize() { return SIZE; }

    public void setErrorMessage(final String message) {
	theErrorMessage = message;
    }

    public void setLeftMessage(final String message) {
	theLeftMessage.setText(message);
    }

    public void setRightMessage(final String message) {
	setRightMessage(message, Color.black);
    }

    public void setRightMessage(final String message, final Color color) {
	theRightMessage.setForeground(color);
	theRightMessage.setText(message);
    }

    public String getLeftMessage() {
	return theLeftMessage.getText();
    }

    public String getRightMessage() {
	return theRightMessage.getText();
    }


    public void clearRightMessage() {
	setRightMessage("");
    }

    public void clearLeftMessage() {
	setLeftMessage("");
    }

    public void clearMessages() {
	setLeftMessage("");
	setRightMessage("");
    }

    public void setTimedMessage(final String message) {
	setRightMessage(message, Color.blue);
	// Earlier timers are not cancelled, so a second timed message sent within 2000 ms is cleared
	// when the first timer fires.
	new ClearMessage();
    }


    // TODO tidy, USE a STACK!
    public void setTimedImage(final ImageIcon image) {
	// The current text is saved before it is blanked, so the 700 ms task removes the icon and puts
	// that text back.
	new ClearImage(theLeftMessage.getText());
	theLeftMessage.setText("");
	theLeftMessage.setIcon(image);
    }

    public void setLeftTimedMessage(final String message) {
	// Overlapping calls restore in timer order: with "A" shown, calling with "B" then "C" within
	// 700 ms saves "A" then "B", so the label ends on "B".
	new ClearLeftMessage(theLeftMessage.getText());
	theLeftMessage.setText(message);		
    }

    ///////////////////////////////////////
    private class ClearMessage {
	Timer theTimer = new Timer();
	public ClearMessage () {
	    theTimer.schedule(new ClearTask(), 2000);
	}

	class ClearTask extends TimerTask {
	    public ClearTask () {}

	    public void run() {
		clearRightMessage();
		// Cancelling after the single run lets the timer's thread finish; these tasks run on that
		// thread, not on the Swing event thread.
		theTimer.cancel();
	    }
	}
    }

    ////////////////////////////////////////
    private class ClearImage {
	private Timer theTimer;
	private final String theOldText;
	public ClearImage(final String text) {
	    theOldText = text;
	    theTimer = new Timer();
	    theTimer.schedule(new ClearTask(), 700);
	}

	class ClearTask extends TimerTask {
	    public ClearTask () {}

	    public void run() {
		theLeftMessage.setIcon(null);
		theLeftMessage.setText(theOldText);
		theTimer.cancel();
	    }
	}
    }

    ///////////////////////////////////////////
    private class ClearLeftMessage {

	private Timer theTimer;
	private final String theOldText;
	public ClearLeftMessage(final String text) {
	    theOldText = text;
	    theTimer = new Timer();
	    theTimer.schedule(new ClearTask(), 700);
	}

	class ClearTask extends TimerTask {
	    public ClearTask () {}

	    public void run() {
		theLeftMessage.setText(theOldText);		
		theTimer.cancel();
	    }
	}
    }
}
