package com.dortaria.diffusion.base.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal dialog that reports an error, and the exception behind it if any, to
 * the user. It shows itself on construction.
 */
public class BaseExceptionDialog extends BaseDialog {
    private static final long serialVersionUID = 1L;

    /**
     * Reports an error message.
     * 
     * @param message
     *            the message to show
     * @param controller
     *            the controller whose frame owns the dialog
     */
    public BaseExceptionDialog(String message, BaseController controller) {
        this(null, message, controller);
    }

    /**
     * Reports an exception with a message.
     * 
     * @param ex
     *            the exception to show, or null
     * @param message
     *            the message to show
     * @param controller
     *            the controller whose frame owns the dialog
     */
    public BaseExceptionDialog(Throwable ex, String message, BaseController controller) {
        super(controller.getFrame(), true);
        setTitle(controller.getAppName() + " - Error");
        layoutGui(ex, message);
        pack();
        setLocationRelativeTo(controller.getFrame());
        setVisible(true);
    }

    /**
     * Lays out the message, the exception and an OK button.
     */
    private void layoutGui(Throwable ex, String message) {
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints gBC = getBaseConstraints();
        getContentPane().add(new JLabel(String.valueOf(message)), gBC);

        if (ex != null) {
            JTextArea text = new JTextArea(ex.toString(), 3, 40);
            text.setEditable(false);
            text.setLineWrap(true);
            gBC.gridy++;
            gBC.fill = GridBagConstraints.BOTH;
            getContentPane().add(new JScrollPane(text), gBC);
        }

        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                closeDialog(null);
            }
        });
        gBC.gridy++;
        gBC.fill = GridBagConstraints.NONE;
        gBC.anchor = GridBagConstraints.CENTER;
        getContentPane().add(okButton, gBC);
    }
}
