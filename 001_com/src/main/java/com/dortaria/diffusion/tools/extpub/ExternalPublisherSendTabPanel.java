/*
 * Builds the send tab for one topic. A top area chooses broadcast, exclusive or single-message
 * delivery and holds a client ID, and a bottom area holds the message text and a drop-down send
 * button; the two are stacked in a split pane. Pressing send converts the text to internal format
 * and reads the encoding from the button. It then wraps both in the event class that matches the
 * selected radio button and hands that event to the controller. The topic is fixed at
 * construction, and the accessors expose the message text and the encoding as strings for reading
 * and setting from outside.
 */
package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.base.gui.BaseExceptionDialog;
import com.dortaria.diffusion.base.gui.BasePanel;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.tools.common.DropDownSendButton;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * External Publisher Send Tab Panel.
 */
public class ExternalPublisherSendTabPanel extends BasePanel
{
    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Button Group.
     */
    private ButtonGroup theButtonGroup;
    /**
     * Message Area Box.
     */
    private ExternalPublisherTextArea theMessageAreaBox;
    /**
     * Client ID.
     */
    private JTextField theClientID;
    /**
     * External Publisher Controller.
     */
    private final ExternalPublisherController theController;
    /**
     * Topic.
     */
    private final String theTopic;
    /**
     * Drop Down Send Button.
     */
    private DropDownSendButton theSendMsg;

    /**
     * Constructor.
     * 
     * @param controller - External Publisher Controller
     * @param topic      - Topic
     */
    public ExternalPublisherSendTabPanel(ExternalPublisherController controller,
            String topic)
    {
        theController = controller;
        theTopic = topic;
        // layoutPanel must run after theController is set, because it passes the controller to the
        // message text area it creates.
        layoutPanel();
    }

    /**
     * Lays out the message type selection and the message area in a split pane.
     */
    private void layoutPanel()
    {
        BasePanel topPanel = new BasePanel();
        GridBagConstraints gBC = topPanel.getBaseConstraints();
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.weightx = 1.0;
        gBC.weighty = 0.0;
        gBC.gridwidth = 2;
        JLabel label = new JLabel(
                "<html><b>Message Type</b></html>", SwingConstants.CENTER);
        topPanel.add(label, gBC);
        gBC.gridy++;
        gBC.gridwidth = 1;
        theButtonGroup = new ButtonGroup();
        JRadioButton radioButton = new JRadioButton("Broadcast");
        // Broadcast starts selected, so the group always has a selection and doSendMessage never
        // gets a null button model.
        radioButton.setSelected(true);
        // The action commands are the keys doSendMessage compares against, so each must match one
        // of its three string literals exactly.
        radioButton.setActionCommand("BROADCAST");
        topPanel.add(radioButton, gBC);
        theButtonGroup.add(radioButton);
        gBC.gridx++;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        radioButton = new JRadioButton("Exclusive");
        radioButton.setActionCommand("EXCLUSIVE");
        topPanel.add(radioButton, gBC);
        theButtonGroup.add(radioButton);
        gBC.gridy++;
        gBC.gridx = 0;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        radioButton = new JRadioButton("Single Message");
        radioButton.setActionCommand("SINGLE");
        topPanel.add(radioButton, gBC);
        theButtonGroup.add(radioButton);
        // The client ID row sits below the radio buttons. Its text is read only for exclusive and
        // single sends; broadcasts ignore it.
        gBC.gridy++;
        gBC.gridwidth = 1;
        label = new JLabel("Client ID", SwingConstants.LEFT);
        topPanel.add(label, gBC);
        gBC.gridx++;
        theClientID = new JTextField(20);
        topPanel.add(theClientID, gBC);

        BasePanel bottomPanel = new BasePanel();
        gBC = bottomPanel.getBaseConstraints();
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.weightx = 1.0;
        gBC.weighty = 0.0;
        gBC.gridwidth = 2;
        label = new JLabel(
                "<html><b>Message to send</b></html>",
                SwingConstants.CENTER);
        bottomPanel.add(label, gBC);

        theSendMsg = new DropDownSendButton();
        theSendMsg.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doSendMessage();
            }
        });
        // The send button goes on the header row, one column to the right. With fill NONE it keeps
        // its natural size instead of stretching.
        gBC.gridx++;
        gBC.fill = GridBagConstraints.NONE;
        bottomPanel.add(theSendMsg, gBC);

        gBC.gridy++;
        gBC.gridx = 0;
        gBC.weightx = 0.5;
        gBC.weighty = 0.5;
        gBC.gridwidth = 2;
        gBC.fill = GridBagConstraints.BOTH;
        // This text area carries the popup menu, so its clear, template and format actions act
        // directly on the message to send.
        theMessageAreaBox = new ExternalPublisherTextArea(theController, 2, 20);
        bottomPanel.add(createScrollPane(theMessageAreaBox), gBC);

        // In a vertical split the left component is shown on top and the right one below, so the
        // options sit above the message area. One-touch expansion lets the user collapse either
        // side.
        JSplitPane splitPane = new JSplitPane();
        splitPane.setOneTouchExpandable(true);
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setRightComponent(bottomPanel);
        splitPane.setLeftComponent(topPanel);

        gBC = getBaseConstraints();
        gBC.weightx = 0.5;
        gBC.weighty = 0.5;
        gBC.fill = GridBagConstraints.BOTH;
        add(splitPane, gBC);
    }

    /**
     * Sends the message as the selected message type.
     */
    private void doSendMessage()
    {
        ButtonModel buttonModel = theButtonGroup.getSelection();
        String messageType = buttonModel.getActionCommand();
        // Conversion happens before the message type is checked, so all three event types receive
        // the same converted data and the encoding chosen on the send button.
        String data = MessageUtils.stringToInternalFormat(theMessageAreaBox
                .getText());
        byte encoding = theSendMsg.getMessageEncoding();
        ExternalPublisherEvent event = null;
        try
        {
            // The three action commands set in layoutPanel each match one branch. For example,
            // choosing Exclusive with client ID abc yields an exclusive event for this tab's topic
            // carrying abc, whose action code 7 the status bar shows as Exclusive Message Sent.
            if (messageType.equals("BROADCAST"))
            {
                event = new ExternalPublisherBroadcastMessageEvent(
                        this, theTopic, data, encoding);
            }
            else if (messageType.equals("EXCLUSIVE"))
            {
                event = new ExternalPublisherSendExclusiveMessageEvent(
                        this, theTopic, theClientID.getText(),
                        data, encoding);
            }
            else if (messageType.equals("SINGLE"))
            {
                event = new ExternalPublisherSendSingleMessageEvent(
                        this, theTopic, theClientID.getText(),
                        data, encoding);
            }
            theController.processEvent(event);
        }
        catch (Exception ex)
        {
            // Any exception from building the event or from the controller's processing is shown
            // in a dialog with a send-failed message, and the typed message is left in place.
            new BaseExceptionDialog(ex, "Failed to send message", theController);
        }
    }

    /**
     * @param text - send message text area
     */
    void setMessageToSendText(String text)
    {
        theMessageAreaBox.setText(text);
    }

    /**
     * @return message to send text
     */
    String getMessageToSendText()
    {
        return theMessageAreaBox.getText();
    }

    /**
     * @return send encoding string
     */
    String getSendEncoding()
    {
        // Returns the encoding as a string, the same form that setSendEncoding accepts.
        return theSendMsg.getEncodingString();
    }

    /**
     * @param encoding - set send EncodingComboBox String
     */
    void setSendEncoding(String encoding)
    {
        theSendMsg.setEncoding(encoding);
    }

}
