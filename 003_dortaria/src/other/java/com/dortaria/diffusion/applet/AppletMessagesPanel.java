/*
 * Shows what a server connection reports: the connection, disconnection and credential callbacks
 * each refresh the main panel's status bar, and each incoming topic message is appended to a
 * scrolling text area with the arrival time shown in a label. Credential rejection replaces the
 * area's text with a notice and disconnection clears it, so the log only runs from one connection
 * to the next.
 */
package com.dortaria.diffusion.applet;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicStatus;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Panel for displaying messages received
 */
public class AppletMessagesPanel extends JPanel implements ServerConnectionListener {

    private JLabel theTimeLabel;
    private JTextArea theMessages;
    /**
     * Owner panel whose status bar is refreshed by the connection callbacks.
     */
    private AppletMainPanel mainUI;

    private static final long serialVersionUID = 1L;

    AppletMessagesPanel(AppletMainPanel ui) {
        mainUI = ui;
        layoutUI();
    }

    private void layoutUI() {
        // Two-column grid: row 0 holds the caption and the last-message time, and row 1 holds the
        // message log spanning both columns.
        setLayout(new GridBagLayout());
        GridBagConstraints gBC = new GridBagConstraints();
        
    
        gBC.anchor = GridBagConstraints.NORTHWEST;
        gBC.insets = new Insets(2,2,2,2);
        gBC.gridx = 0; gBC.gridy = 0;
        gBC.weightx = 0.5;
        gBC.weighty = 0.5;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        add(new JLabel("Time of last message"), gBC);
        gBC.gridx++;

        theTimeLabel = new JLabel("");
        add(theTimeLabel, gBC);
        
        gBC.weightx = 0.5;
        gBC.weighty = 0.5;

        // The log spans both columns and fills both ways, so it takes the space left under the
        // time row.
        gBC.gridy++; gBC.gridx = 0; gBC.gridwidth = 2; gBC.gridheight = 6; gBC.fill = GridBagConstraints.BOTH;
        theMessages = new JTextArea(20,10);
        
        add(new JScrollPane(theMessages), gBC);

    }

    /**
     * {@inheritDoc}
     */
    public void serverConnected(ServerConnection connection) {
        mainUI.setStatusBar();
    }

    /**
     * {@inheritDoc}
     */
    public void serverRejectedCredentials(ServerConnection connection, Credentials credentials) {
        mainUI.setStatusBar();
        // Replaces, rather than appends to, any messages shown so far.
        theMessages.setText("Credentials Rejected");
    }

    /**
     * {@inheritDoc}
     */
    public void serverDisconnected(ServerConnection connection) {
        mainUI.setStatusBar();
        theMessages.setText("");
    }

    /**
     * {@inheritDoc}
     */
    public void messageFromServer(ServerConnection connection, TopicMessage message) {
        theMessages.append(message.toString());
        theMessages.append("\n");
        // Moves the caret to the end of the document so the scroll pane follows the newest
        // message.
        theMessages.setCaretPosition(theMessages.getDocument().getLength());
        // Stamped with the local clock when the message is handled, not with any time carried in
        // the message.
        theTimeLabel.setText(Utils.formatTime(System.currentTimeMillis()));
    }

    /**
     * {@inheritDoc}
     */
    public void serverTopicStatusChanged(ServerConnection connection, String topicPath,
        TopicStatus status) {
    }

}
