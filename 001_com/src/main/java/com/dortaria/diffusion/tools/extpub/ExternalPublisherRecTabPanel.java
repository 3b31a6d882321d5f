package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.base.gui.BasePanel;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Publisher Received Tab Panel.
 */
public class ExternalPublisherRecTabPanel extends BasePanel
{
    /**
     * SerialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Received message box.
     */
    private ExternalPublisherTextArea theReceivedMessageBox;

    /**
     * External publisher controller.
     */
    private final ExternalPublisherController theController;
    /**
     * Message time stamp.
     */
    private JTextField theMessageTime;
    /**
     * Client Id.
     */
    private JTextField theClientId;

    /**
     * Constructor.
     * 
     * @param controller - external publisher controller
     */
    public ExternalPublisherRecTabPanel(ExternalPublisherController controller)
    {
        theController = controller;
        // The setters below rely on the fields created in layoutPanel, so it must run in the
        // constructor.
        layoutPanel();
    }

    /**
     * Lays out the labels, fields and message area.
     */
    private void layoutPanel()
    {
        GridBagConstraints gBC = getBaseConstraints();
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.weightx = 1.0;
        gBC.weighty = 0.0;

        JLabel label = new JLabel("<html><b>Last message received</b></html>",
                SwingConstants.CENTER);
        add(label, gBC);
        gBC.gridy++;
        // After the title row, columns are one cell wide, so each label sits directly above its
        // field.
        gBC.gridwidth = 1;
        label = new JLabel("Client ID");
        add(label, gBC);
        gBC.gridx++;
        label = new JLabel("Timestamp");
        add(label, gBC);
        gBC.gridx = 0;
        gBC.gridy++;
        theClientId = new JTextField(20);
        add(theClientId, gBC);
        gBC.gridx++;
        theMessageTime = new JTextField(12);
        add(theMessageTime, gBC);
        gBC.gridx = 0;
        // The message area spans both columns. It is the only row with vertical weight, so it
        // takes any extra height.
        gBC.gridwidth = 2;
        gBC.gridy++;
        gBC.weightx = 0.5;
        gBC.weighty = 0.5;
        gBC.fill = GridBagConstraints.BOTH;
        theReceivedMessageBox = new ExternalPublisherTextArea(theController, 2,
                20);
        add(createScrollPane(theReceivedMessageBox), gBC);

    }

    /**
     * @param id - client id
     */
    void setClientId(String id)
    {
        theClientId.setText(id);
    }

    /**
     * Set the message time from the current time in the system.
     */
    void setMessageTime()
    {
        // The time recorded is when this method is called, not a time carried in the message.
        theMessageTime.setText(Utils.formatTime(TimeService
                .getCurrentTimeMillis()));
    }

    /**
     * @param message - Text of message in text area field
     */
    void setMessageText(String message)
    {
        theReceivedMessageBox.setText(message);
    }

}
