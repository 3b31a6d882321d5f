/*
 * Modal error dialog that shows a message in a 4-row by 30-column scrolling text area. When an
 * exception is given, its message is added on a second line. Everything runs from the constructor:
 * layout, close handler, text, pack and finally setVisible. Because the dialog is modal, that call
 * blocks, so the constructor returns only once the user closes the dialog.
 */
package com.dortaria.diffusion.installer.gui;

import com.dortaria.diffusion.installer.InstallController;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class InstallShowException extends JDialog {
    private static final long serialVersionUID = 1L;
    
    private String theMessage = null;
    private Exception theException = null;
    
    private final JTextArea theTextArea = new JTextArea(4, 30);
    
    public InstallShowException(final String message) {
	this(message, null);
    }
    
    public InstallShowException(final String message, final Exception ex) {
	super(InstallController.getFrame(), true);
	theMessage = message;
	theException = ex;
	dialogSetup();
    }
    
    ////////////////////////////////////////
    private void dialogSetup() {
	setTitle("Install Exception");
	layoutGui();
	addEventListeners();
	setLocationRelativeTo(InstallController.getFrame());
	// The text is set after layout; with a null exception only the message appears.
	theTextArea.setText(theMessage);
	if (theException != null) {
	    theTextArea.append("\n");
	    theTextArea.append(theException.getMessage());
	}
	pack();
	setVisible(true);
    }
    
    ///////////////////////////////////
    private void layoutGui() {
	final Container cp       = getContentPane();
	cp.setLayout(new GridBagLayout());
	
	GridBagConstraints gBC  = new GridBagConstraints();
	gBC.insets     = new Insets(2,2,2,2);
	gBC.anchor     = GridBagConstraints.NORTHWEST;
	// Fill BOTH with equal weights lets the scroll pane grow with the dialog; the same constraints
	// also place the panel in the content pane.
	gBC.fill       = GridBagConstraints.BOTH;
	gBC.gridx      = 0;
	gBC.gridy      = 0;
	gBC.weightx    = 0.5;
	gBC.weighty    = 0.5;
	
	final JPanel panel = new JPanel();
	panel.setLayout(new GridBagLayout());
	
	final JScrollPane scrollPane = new JScrollPane(theTextArea);
	panel.add(scrollPane, gBC);
	
	cp.add(panel, gBC);
	
    }
    
    ///////////////////////////////////////
    private void addEventListeners() {
	addWindowListener(new WindowAdapter() {
            public void windowClosing(final WindowEvent evt) { 
		// Hiding releases the blocked setVisible in dialogSetup, and dispose frees the window
		// since no caller keeps it.
		setVisible(false);
		dispose();
	    }
        }); 
    }

}
