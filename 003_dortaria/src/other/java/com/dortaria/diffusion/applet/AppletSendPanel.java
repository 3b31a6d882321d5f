/*
 * Builds a form for composing topic messages and sends them through an external client connection,
 * optionally repeated on a timer. Send starts a SendThread that checks the form fields, then
 * loops: it builds a delta message for the chosen topic, adds ack settings, headers, body and
 * encoding, sends it and sleeps for the chosen frequency. The thread reads the Swing components
 * directly on every pass, so edits made during a run change the later messages. Stop clears the
 * thread's running flag, and Fetch asks the connection for the topic typed in the topic box. The
 * panel holds one send thread at a time in a shared field, and the Send button is disabled while a
 * run is in progress.
 */
package com.dortaria.diffusion.applet;

import com.dortaria.diffusion.api.client.ExternalClientConnection;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.base.gui.BasePanel;
import com.dortaria.diffusion.base.gui.BaseUtils;
import com.dortaria.diffusion.message.ByteEncoding;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.tools.extclient.ExternalClientHeadersPanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Panel for sending messages
 */
public class AppletSendPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    /**
     * May be null; fetch and send both check for this before use.
     */
    private final ExternalClientConnection theClientConnection;

    // Panel UI components
    private JComboBox theTopicBox;
    private JComboBox theEncodingBox;
    private JCheckBox theAckRequired;
    private JCheckBox thePrefixSend;
    private JTextField theAckTimeout;
    private JTextField theTimesSend;
    private JTextField theFrequencySend;
    private ExternalClientHeadersPanel theHeaderPanel;

    private JTextArea theMessageBox;
    
    private JButton theStopButton;
    private JButton theFetchButton;
    private JButton theSendButton;
    
    /**
     * Thread of the current or latest send run; each Send replaces it after stopping the old one.
     */
    private SendThread theSendThread;

    /**
     * Constructor.
     *
     * @param clientConnection
     *            The client this panel is associated with.
     */
    AppletSendPanel(ExternalClientConnection clientConnection) {
        theClientConnection = clientConnection;
        layoutUI();
    }

    /**
     * Initialise the GUI components.
     */
    private void layoutUI() {
        // Stacks four full-width rows: topic, encoding and ack settings; the headers panel; the
        // message body; and the repeat controls with the buttons.
        setLayout(new GridBagLayout());
        GridBagConstraints gBC = new GridBagConstraints();

        gBC.anchor = GridBagConstraints.NORTHWEST;

        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.weightx = 1.0;
        gBC.weighty = 0.0;
        gBC.insets = new Insets(2,2,2,2);

        setBackground(Color.white);

        gBC.fill = GridBagConstraints.HORIZONTAL;
        
        BasePanel panel = new BasePanel();
        panel.setBackground(AppletMainPanel.GREY_COLOUR);
        GridBagConstraints panelGbc = panel.getBaseConstraints();

        panel.add(new JLabel("<html><b>Topic</b></html>"), panelGbc);
        panelGbc.gridx++;
        panel.add(new JLabel("<html><b>Encoding</b></html>"), panelGbc);

        panelGbc.gridx = 0;
        panelGbc.gridy++;

        theTopicBox = new JComboBox();
        theTopicBox.setEditable(true);
        panel.add(theTopicBox, panelGbc);

        panelGbc.gridx++;
        theEncodingBox = new JComboBox();

        for (String encoding:ByteEncoding.SUPPORTED_ENCODINGS) {
            theEncodingBox.addItem(encoding);
        }

        // Needs at least one supported encoding, since selecting index 0 in an empty combo box
        // throws.
        theEncodingBox.setSelectedIndex(0);
        panel.add(theEncodingBox, panelGbc);

        theAckRequired = new JCheckBox("Ack Required?");
        panelGbc.gridx = 0;
        panelGbc.gridy++;
        panel.add(theAckRequired, panelGbc);

        theAckTimeout = new JTextField(6);
        panelGbc.gridx++;
        panel.add(theAckTimeout, panelGbc);
        // Default ack timeout, only parsed when Ack Required is ticked.
        theAckTimeout.setText("1000");

        add(panel, gBC);

        gBC.gridy++;
        theHeaderPanel = new ExternalClientHeadersPanel();
        add(theHeaderPanel, gBC);

        panel = new BasePanel();
        panel.setBackground(AppletMainPanel.GREY_COLOUR);
        panelGbc = panel.getBaseConstraints();

        panelGbc.weightx = 0.5;
        panelGbc.weighty = 0.5;
        panelGbc.fill = GridBagConstraints.BOTH;

        panel.add(new JLabel("<html><b>Message</b></html>"), panelGbc);
        panelGbc.gridy++;
        theMessageBox = new JTextArea(8, 40);
        theMessageBox.setWrapStyleWord(true);
        panel.add(panel.createScrollPane(theMessageBox), panelGbc);
    
        gBC.gridy++;
        add(panel, gBC);

        panel = new BasePanel();
        panel.setBackground(AppletMainPanel.GREY_COLOUR);
        panelGbc = panel.getBaseConstraints();

        panelGbc.weightx = 0.5;
        panelGbc.weighty = 0.5;
        panelGbc.fill = GridBagConstraints.BOTH;

        panel.add(new JLabel("<html><b>Times</b></html>"), panelGbc);
        panelGbc.gridx++;
        theTimesSend = new JTextField(6);
        // A times value of 0 is treated by the send thread as repeat until stopped.
        theTimesSend.setText("1");
        panel.add(theTimesSend, panelGbc);

        panelGbc.gridx++;
        panel.add(new JLabel("<html><b>Frequency (ms)</b></html>"), panelGbc);
        panelGbc.gridx++;
        theFrequencySend = new JTextField(6);
        // Pause in milliseconds taken after each send, including the last one.
        theFrequencySend.setText("200");
        panel.add(theFrequencySend, panelGbc);

        panelGbc.gridx++;
        thePrefixSend = new JCheckBox("Prefix");
        panel.add(thePrefixSend, panelGbc);

        panelGbc.gridx++;
        theSendButton = new JButton("Send");
        theSendButton.setIcon(BaseUtils.loadImageIcon("send.png"));
        theSendButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doSend();
            }
        });

        panel.add(theSendButton, panelGbc);

        panelGbc.gridx++;
        
        theStopButton = new JButton("Stop");
        theStopButton.setIcon(BaseUtils.loadImageIcon("cancel.png"));
        theStopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doStop();
            }
        });
        
        panel.add(theStopButton, panelGbc);

        panelGbc.gridx++;
        
        theFetchButton = new JButton("Fetch");
        theFetchButton.setIcon(BaseUtils.loadImageIcon("fetch.png"));
        theFetchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doFetch();
            }
        });
        
        panel.add(theFetchButton, panelGbc);

        gBC.gridy++;
        add(panel, gBC);
    }
    
    private void doFetch() {

        // Does nothing when no connection was given; any failure from the fetch is shown in an
        // error dialog instead of being thrown.
        if (theClientConnection != null) {
            try {
                theClientConnection.fetch(new TopicSet(
                        (String)theTopicBox.getSelectedItem()));
            }
            catch (Exception e) {
                new AppletExceptionDialog(e);
            }
        }
    }

    private void doStop() {

        // The old thread ends only at its next loop check, so a send already under way still
        // finishes.
        if (theSendThread != null) {
            theSendThread.stops();
            theSendButton.setEnabled(true);
        }        
    }

    private void doSend() {
        // Kick off thread to do send,
        // UI may need to be updated as we go...

        if (theSendThread != null) {
            // Only one send loop should run at a time, so the previous thread is told to stop
            // before the new one starts.
            theSendThread.stops();
        }
        theSendThread = new SendThread();
        theSendThread.start();
    }

    /**
     * Obtains the encoding selected by the user. Will return NONE if the selection
     * is not a known encoding
     *
     * @return
     *          The Encoding selected. Never null
     */
    public Encoding getSelectedEncoding() {
        // Matched by exact display text, so an entry not named here, such as an unknown encoding,
        // falls back to NONE; for example "Compress" gives COMPRESS.
        String type = (String)theEncodingBox.getSelectedItem();
        Encoding encoding = Encoding.NONE;

        if (type.equals("Encrypt")) {
            encoding = Encoding.ENCRYPT;
        }

        if (type.equals("Compress")) {
            encoding = Encoding.COMPRESS;
        }

        if (type.equals("Base64")) {
            encoding = Encoding.BASE64;
        }

        return encoding;
    }

    private class SendThread
    extends Thread {

        /**
         * Set true when the thread is created, and cleared by stops or by a failed send. The loop
         * checks it before each message.
         */
        private volatile boolean isRunning = true;

        /**
         * Clears the running flag. The volatile flag lets the loop see the change at its next
         * check without further locking.
         */
        public synchronized void stops() {
            if (isRunning) {
                isRunning = false;
            }
        }

        public void run() {

            // Each check below that fails re-enables Send before showing its dialog, because the
            // button was disabled here.
            theSendButton.setEnabled(false);

            if (theTopicBox.getSelectedItem() == null
                || theTopicBox.getSelectedItem().equals("")) {
                theSendButton.setEnabled(true);
                new AppletExceptionDialog("Topic Required");
                return ;
            }

            if (theClientConnection == null) {
                theSendButton.setEnabled(true);
                new AppletExceptionDialog("Client not connected");
                return ;
            }

            int threadSleep = 0;
            int threadTimes = 0;

            try {
                threadSleep = Integer
                    .parseInt(theFrequencySend.getText());
            }
            catch (NumberFormatException e) {
                theSendButton.setEnabled(true);
                new AppletExceptionDialog("Frequency is Invalid");
                return ;
            }

            try {
                threadTimes = Integer.parseInt(theTimesSend.getText());

                // 0 times means forever
                if (threadTimes == 0) {
                    // Integer.MAX_VALUE sends are in practice unending, so the run lasts until
                    // Stop, a failure or disconnection. A negative count sends nothing, since the
                    // loop test fails at once.
                    threadTimes = Integer.MAX_VALUE;
                }

            }
            catch (NumberFormatException e) {
                theSendButton.setEnabled(true);
                new AppletExceptionDialog("Times is Invalid");
                return ;
            }

            if (theAckRequired.isSelected()) {
                try {
                    // Parsed here only to reject a bad timeout before anything is sent; the loop
                    // parses it again for each message.
                    Integer.parseInt(theAckTimeout.getText());
                }
                catch (NumberFormatException ex) {
                    theSendButton.setEnabled(true);
                    new AppletExceptionDialog("Invalid timeout");
                    return ;
                }

            }

            int iterations = 0;

            // Stops on whichever comes first: Stop, a lost connection or the requested count. For
            // example, times 3 with frequency 200 sends three messages over about 600 ms.
            while (isRunning
                && theClientConnection.isConnected()
                && iterations < threadTimes) {
                try {

                    // A fresh message is built on each pass from the current topic box value and
                    // other fields.
                    TopicMessage message = theClientConnection.createDeltaMessage((String)theTopicBox.getSelectedItem());

                    if (theAckRequired.isSelected()) {
                        message.setAckRequired();
                        // Reparsed on each pass, so a timeout edited to invalid text during a run
                        // throws and ends it through the catch below.
                        message.setAckTimeout(Integer
                            .parseInt(theAckTimeout.getText()));
                    }

                    message.setHeaders(theHeaderPanel.getHeaders());

                    if (thePrefixSend.isSelected()) {
                        // The counter starts at 0, so with prefix on, body "hi" is sent as "0:
                        // hi", "1: hi" and so on.
                        message.put(new String[]{MessageUtils.stringToInternalFormat(iterations
                                + ": "
                                + theMessageBox.getText())});
                    }
                    else {
                        message.put(new String[]{MessageUtils.stringToInternalFormat(theMessageBox
                                .getText())});
                    }
                    message.setEncoding(getSelectedEncoding());
                    
                    theClientConnection.send(message);

                    // A negative frequency makes sleep throw after the first send, which ends the
                    // run through the catch.
                    Thread.sleep(threadSleep);

                    iterations++;

                }
                catch (Exception e) {
                    // Any failure, including an interrupted sleep, ends the run after showing the
                    // error.
                    isRunning = false;
                    theSendButton.setEnabled(true);
                    new AppletExceptionDialog(e);
                }
            }

            // Reached however the loop ended, so the button is always usable again afterwards.
            theSendButton.setEnabled(true);
        }
    }
}
