package com.dortaria.diffusion.base.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * The About dialog of a GUI tool. It registers with the controller and shows
 * the application name and release whenever an About event is signalled.
 */
public class BaseAboutDialog extends BaseDialog implements BaseEventListener {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * 
     * @param controller
     *            the controller of the application
     */
    public BaseAboutDialog(BaseController controller) {
        super(controller.getFrame(), true);
        setTitle("About " + controller.getAppName());
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints gBC = getBaseConstraints();
        gBC.anchor = GridBagConstraints.CENTER;
        getContentPane().add(new JLabel(controller.getAppName()), gBC);
        gBC.gridy++;
        getContentPane().add(
            new JLabel("Release " + controller.getApplicationRelease()), gBC);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        gBC.gridy++;
        getContentPane().add(okButton, gBC);
        pack();
        controller.addListener(this);
    }

    /**
     * Shows the dialog on an About event.
     * 
     * @param evt
     *            the event that occurred
     */
    @Override
    public void handleEvent(BaseEvent evt) {
        if (evt.isAbout()) {
            setLocationRelativeTo(getOwner());
            setVisible(true);
        }
    }

    /**
     * Hides the dialog; it stays registered for the next About event.
     * 
     * @param evt
     *            the window event that caused the close
     */
    @Override
    public void closeDialog(WindowEvent evt) {
        setVisible(false);
    }
}
