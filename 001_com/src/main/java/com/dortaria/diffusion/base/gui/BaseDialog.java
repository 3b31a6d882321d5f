package com.dortaria.diffusion.base.gui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Base class for modal dialog boxes.
 */
public class BaseDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    /**
     * Creates default dialog.
     * 
     * @param frame
     *            the containing frame.
     * @param bModal
     *            dialog modality.
     */
    public BaseDialog(JFrame frame, boolean bModal) {
        super(frame, bModal);
        // Closing from the title bar goes through closeDialog, which subclasses may override.
        addBaseEventHandlers();
        this.setLocationRelativeTo(frame);
    }

    /**
     * Gets the default constraints for layout.
     * 
     * @return the default constraints object
     */
    public GridBagConstraints getBaseConstraints() {
        // Builds a new object on each call, so callers can change the grid position without
        // affecting other callers.
        GridBagConstraints gBC = new GridBagConstraints();
        gBC.insets = new Insets(2, 2, 2, 2);
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.weightx = 0.5;
        gBC.weighty = 0.5;
        gBC.anchor = GridBagConstraints.NORTHWEST;
        return gBC;
    }

    /**
     * Adds any event handlers associated with the dialog.
     */
    public void addBaseEventHandlers() {
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });
    }

    /**
     * Closes any system resources that the dialog has used.
     * 
     * @param evt
     *            the window event that caused the close.
     */
    public void closeDialog(WindowEvent evt) {
        setVisible(false);
        dispose();
    }
}
