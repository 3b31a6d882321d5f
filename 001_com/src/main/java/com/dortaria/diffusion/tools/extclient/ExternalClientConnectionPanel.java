/*
 * Builds the connection tab and drives an external Diffusion client from it. layoutUI creates the
 * transport, host, topic, credentials and ping rows, then setConstants fills in the default host,
 * port and URL. Connect reads the selected transport and the fields. It builds server details and
 * optional credentials, then creates and connects a client. It reports the client ID to the
 * controller and stores the client there. Subscribe and Unsubscribe use the panel's own client
 * field, while Ping and Disconnect use the controller's. PING_RECEIVED events passed to
 * handleEvent fill the round trip and queue size boxes.
 */
package com.dortaria.diffusion.tools.extclient;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.api.connection.HTTPServerDetails;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.connection.TCPSSLServerDetails;
import com.dortaria.diffusion.api.connection.TCPServerDetails;
import com.dortaria.diffusion.api.connection.WSServerDetails;
import com.dortaria.diffusion.api.message.ServerPingMessage;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.base.gui.BaseEvent;
import com.dortaria.diffusion.base.gui.BaseEventListener;
import com.dortaria.diffusion.base.gui.BaseExceptionDialog;
import com.dortaria.diffusion.base.gui.BasePanel;
import com.dortaria.diffusion.exceptions.DiffusionException;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 *
 * Connection panel.
 *
 * <P>
 */
public class ExternalClientConnectionPanel extends BasePanel implements BaseEventListener {

    // Constants
    private static final long serialVersionUID = 1L;
    /**
     * Default put in the Port box by setConstants; Socket and SSL both parse that box.
     */
    private final static int DEFAULT_SERVER_PORT = 3097;

    // Member variables
    private ButtonGroup theButtonGroup;
    private JTextField theUsernameBox;
    private JTextField thePasswordBox;
    private JRadioButton theSocketButton;
    private JTextField theURLBox;
    private JRadioButton theHttpButton;
    private JRadioButton theWSButton;
    private JTextField theTopicBox;
    private JRadioButton theSSLButton;
    private JTextField theServerBox;
    private JTextField thePortBox;
    private ExternalClientController theController;
    private JButton theConnectButton;
    private JButton theDisconnectButton;
    private JButton theSubscribeButton;
    private JButton theUnsubscribeButton;
    private JButton thePingButton;
    private JTextField theRTTBox;
    private JTextField theQueueSizeBox;
    /**
     * The panel's own client, replaced on each Connect before connect is attempted. If connect
     * then throws, this field holds the new client while the controller keeps the previous one.
     */
    private ExternalDiffusionClient theClient;

    /**
     * Constructor.
     *
     * @param controller
     */
    ExternalClientConnectionPanel(ExternalClientController controller) {

        // Save the controller
        theController = controller;
        // Registering lets the controller pass events to handleEvent, where ping results are
        // shown.
        theController.addListener(this);
        theClient = null;

        // Layout the GUI
        layoutUI();
        // Must follow layoutUI, because it writes into text fields that layoutUI creates; run
        // earlier, those fields would still be null.
        setConstants();
    }

    /**
     * Layout the GUI.
     */
    private void layoutUI() {

        // Select background colour
        setBackground(Color.white);

        // Get the base constraints
        GridBagConstraints gBC = getBaseConstraints();

        // Setup
        gBC.anchor = GridBagConstraints.NORTHWEST;
        gBC.weightx = 0.5;
        gBC.weighty = 0.5;
        gBC.gridx = 0;
        // Each sub-panel goes in column 0 at the next gridy, so the rows stack as transport (0),
        // server (1), topic (2), credentials (3) and ping (4).
        gBC.gridy = 0;
        gBC.fill = GridBagConstraints.BOTH;

        theSocketButton = new JRadioButton("Socket");
        // Socket starts selected, and a ButtonGroup lets the user move the selection but never
        // clear it, so one transport is always chosen when doConnect runs.
        theSocketButton.setSelected(true);
        theHttpButton = new JRadioButton("HTTP");
        theHttpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Choosing HTTP or Web Socket overwrites any typed URL with a localhost default
                // for that scheme; Socket and SSL leave the URL box alone.
                if (theHttpButton.isSelected()) {
                    theURLBox.setText("http://localhost:8080");
                }
            }
        });
        theSSLButton = new JRadioButton("SSL");
        theWSButton = new JRadioButton("Web Socket");
        theWSButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (theWSButton.isSelected()) {
                    theURLBox.setText("ws://localhost:8080");
                }
            }
        });
        theButtonGroup = new ButtonGroup();
        theButtonGroup.add(theSocketButton);
        theButtonGroup.add(theHttpButton);
        theButtonGroup.add(theSSLButton);
        theButtonGroup.add(theWSButton);

        // Transport type panel
        BasePanel panel = new BasePanel();
        // One constraints object is reused, with gridx moved between adds; this relies on the
        // layout copying the constraints at each add, as GridBagLayout does.
        GridBagConstraints panelGbc = panel.getBaseConstraints();
        panelGbc.anchor = GridBagConstraints.WEST;
        panel.setBackground(ExternalClient.GREY_COLOUR);
        panel.add(new JLabel("<html><b>Transport Type</b></html>"), panelGbc);
        panelGbc.gridx++;
        panel.add(theSocketButton, panelGbc);
        panelGbc.gridx++;
        panel.add(theHttpButton, panelGbc);
        panelGbc.gridx++;
        panel.add(theSSLButton, panelGbc);
        panelGbc.gridx++;
        panel.add(theWSButton, panelGbc);
        add(panel, gBC);

        // Server panel
        panel = new BasePanel();
        panelGbc = panel.getBaseConstraints();
        panel.setBackground(ExternalClient.GREY_COLOUR);
        panel.add(new JLabel("<html><b>Host</b></html>"), panelGbc);
        panelGbc.gridx++;
        theServerBox = new JTextField(20);
        panel.add(theServerBox, panelGbc);
        panelGbc.gridx++;
        theConnectButton = new JButton("Connect");
        theConnectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doConnect();
            }
        });
        panel.add(theConnectButton, panelGbc);
        panelGbc.gridx++;
        theDisconnectButton = new JButton("Disconnect");
        theDisconnectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doDisconnect();
            }
        });
        panel.add(theDisconnectButton, panelGbc);
        // Resetting gridx on a new row puts Port under Host at row 1 and URL at row 2, each label
        // in column 0 and its box in column 1.
        panelGbc.gridy++;
        panelGbc.gridx = 0;
        panel.add(new JLabel("<html><b>Port</b></html>"), panelGbc);
        thePortBox = new JTextField(20);
        panelGbc.gridx++;
        panel.add(thePortBox, panelGbc);
        panelGbc.gridy++;
        panelGbc.gridx = 0;
        panel.add(new JLabel("<html><b>URL</b></html>"), panelGbc);
        panelGbc.gridx++;
        theURLBox = new JTextField(20);
        panel.add(theURLBox, panelGbc);
        gBC.gridy++;
        add(panel, gBC);

        // Topic panel
        panel = new BasePanel();
        panel.setBackground(ExternalClient.GREY_COLOUR);
        panelGbc = panel.getBaseConstraints();
        panelGbc.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel("<html><b>Topic</b></html>"), panelGbc);
        panelGbc.gridx++;
        theTopicBox = new JTextField(20);
        panel.add(theTopicBox, panelGbc);
        panelGbc.gridx++;
        theSubscribeButton = new JButton("Subscribe");
        theSubscribeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doSubscribe();
            }
        });
        panel.add(theSubscribeButton, panelGbc);
        panelGbc.gridx++;
        theUnsubscribeButton = new JButton("Unsubscribe");
        theUnsubscribeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doUnsubscribe();
            }
        });
        panel.add(theUnsubscribeButton, panelGbc);
        gBC.gridy++;
        add(panel, gBC);

        // Credentials panel
        panel = new BasePanel();
        panel.setBackground(ExternalClient.GREY_COLOUR);
        panelGbc = panel.getBaseConstraints();
        panelGbc.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel("<html><b>Username</b></html>"), panelGbc);
        panelGbc.gridx++;
        theUsernameBox = new JTextField(20);
        panel.add(theUsernameBox, panelGbc);
        panelGbc.gridy++;
        panelGbc.gridx = 0;
        panel.add(new JLabel("<html><b>Password</b></html>"), panelGbc);
        panelGbc.gridx++;
        thePasswordBox = new JTextField(20);
        panel.add(thePasswordBox, panelGbc);
        BasePanel outerPanel = new BasePanel();
        outerPanel.setBackground(ExternalClient.GREY_COLOUR);
        GridBagConstraints outerGbc = outerPanel.getBaseConstraints();
        outerPanel.add(panel, outerGbc);
        gBC.gridy++;
        add(outerPanel, gBC);

        // Ping panel
        panel = new BasePanel();
        panel.setBackground(ExternalClient.GREY_COLOUR);
        panelGbc = panel.getBaseConstraints();
        panelGbc.anchor = GridBagConstraints.WEST;
        thePingButton = new JButton("Ping");
        thePingButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doPing();
            }
        });
        panel.add(thePingButton, panelGbc);
        panelGbc.gridx++;
        panel.add(new JLabel("<html><b>Round trip ping time</b></html>"), panelGbc);
        panelGbc.gridx++;
        theRTTBox = new JTextField(12);
        // Read only; only handleEvent fills it, when a PING_RECEIVED event arrives.
        theRTTBox.setEditable(false);
        panel.add(theRTTBox, panelGbc);
        panelGbc.gridx++;
        panel.add(new JLabel("<html><b>Queue Size</b></html>"), panelGbc);
        panelGbc.gridx++;
        theQueueSizeBox = new JTextField(4);
        panel.add(theQueueSizeBox, panelGbc);
        gBC.gridy++;
        add(panel, gBC);
    }

    /**
     * Handle an event relevant to this class.
     *
     * @param ev
     */
    @Override
    public void handleEvent(BaseEvent ev) {
        // The cast requires each event delivered here to be an ExternalClientEvent; actions other
        // than PING_RECEIVED fall through the switch and change nothing.
        int action = ((ExternalClientEvent) ev).getAction();
        switch (action) {
            case ExternalClientEvent.PING_RECEIVED:
                // Relies on PING_RECEIVED events being built as ExternalClientPingEvent, which
                // carries the server ping message.
                ExternalClientPingEvent pingEvent = (ExternalClientPingEvent) ev;
                ServerPingMessage message = pingEvent.getMessage();
                // Both boxes are overwritten on each ping event: RTT shows the message's time
                // since creation as a plain number, and the queue box shows its queue size.
                theRTTBox.setText(Long.toString(message.getTimeSinceCreation()));
                theQueueSizeBox.setText(Integer.toString(message.getQueueSize()));
                break;
        }
    }

    /**
     * Set constants.
     */
    private void setConstants() {
        theServerBox.setText("localhost");
        thePortBox.setText(Integer.toString(DEFAULT_SERVER_PORT));
        // Same value the HTTP button listener sets, so the URL box starts ready for HTTP.
        theURLBox.setText("http://localhost:8080");
    }

    void doPing() {
        // Uses the controller's client, which this panel sets only after connect returns; with no
        // client the button does nothing and shows no dialog.
        if (theController.getClient() != null) {
            try {
                theController.getClient().getClientConnection().ping();
            } catch (DiffusionException ex) {
                // The dialog gets a fixed message; the DiffusionException itself is not passed on.
                new BaseExceptionDialog("Ping failed", theController);
            }
        }
    }

    void doDisconnect() {
        if (theController.getClient() != null) {
            // Closes the connection but leaves both the controller's and the panel's client
            // references set, so Ping and Subscribe still find a client afterwards.
            theController.getClient().getClientConnection().close();
        }
    }

    void doConnect() {

        // Check we have server details
        if (theSocketButton.isSelected()) {
            // Only an exactly empty field is rejected. A port of " " passes here, fails
            // Integer.parseInt and ends in the Invalid port number dialog. These checks run only
            // for Socket; with SSL, an empty port reaches parseInt the same way.
            if (theServerBox.getText().equals("")) {
                new BaseExceptionDialog("Server Details Required", theController);
                return;
            }
            if (thePortBox.getText().equals("")) {
                new BaseExceptionDialog("Port Details Required", theController);
                return;
            }
        }

        // check for url
        if ((theHttpButton.isSelected() || theWSButton.isSelected()) && theURLBox.getText().equals("")) {
            new BaseExceptionDialog("URL required", theController);
            return;
        }

        try {
            // Create topic
            TopicSet topics = new TopicSet(theTopicBox.getText());

            // Create server details
            ServerDetails serverDetails = null;
            // One branch always matches because the ButtonGroup keeps a transport selected.
            // Example: Socket with host localhost and port 3097 gives new
            // TCPServerDetails("localhost", 3097).
            if (theSocketButton.isSelected()) {
                serverDetails = new TCPServerDetails(theServerBox.getText(), Integer.parseInt(thePortBox.getText()));
            } else if (theSSLButton.isSelected()) {
                serverDetails = new TCPSSLServerDetails(theServerBox.getText(), Integer.parseInt(thePortBox.getText()));
            } else if (theHttpButton.isSelected()) {
                serverDetails = new HTTPServerDetails(theURLBox.getText());
            } else if (theWSButton.isSelected()) {
                serverDetails = new WSServerDetails(theURLBox.getText());
            }

            // Create credentials
            Credentials credentials = null;
            // Made when either box has text, so an empty username with password "x" gives
            // Credentials("", "x"); with both empty, null is passed to the client.
            if (theUsernameBox.getText().length() > 0 || thePasswordBox.getText().length() > 0) {
                credentials = new Credentials(theUsernameBox.getText(), thePasswordBox.getText());
            }

            // Set connection timeout
            SystemProperties.setConnectionTimeout(500000);

            // Close any earlier client before replacing it
            if (theClient != null) {
                theClient.getClientConnection().close();
            }

            // Create the client
            theClient = new ExternalDiffusionClient(theController, credentials, serverDetails);
            // connect takes the topic set and returns the client ID, which goes to the controller
            // in a CONNECTION_OK event.
            String clientID = theClient.getClientConnection().connect(topics);
            // Processed before setClient below, so listeners reacting to CONNECTION_OK still get
            // the controller's previous client from getClient.
            theController.processEvent(new ExternalClientConnectionEvent(this, clientID));

            // Save it
            theController.setClient(theClient);

        } catch (NumberFormatException e) {
            // Must precede the general catch, since it extends Exception; it comes from parsing
            // the port box for Socket or SSL.
            new BaseExceptionDialog(e, "Invalid port number", theController);
        } catch (Exception e) {
            // Covers everything else, including a failed connect; setClient has then not run, so
            // the controller keeps its earlier client.
            new BaseExceptionDialog(e, e.getMessage(), theController);
        }
    }

    void doSubscribe() {
        // Uses the panel's field, so it acts even on a client whose connect failed; before any
        // Connect, nothing happens.
        if (theClient != null) {
            try {
                // The TopicSet is rebuilt from the topic box on each click, so it may differ from
                // the topics given at connect.
                theClient.getClientConnection().subscribe(new TopicSet(theTopicBox.getText()));
            } catch (TopicInvalidException e) {
                new BaseExceptionDialog(e, e.getMessage(), theController);
            } catch (APIException e) {
                new BaseExceptionDialog(e, e.getMessage(), theController);
            }
        }
    }

    void doUnsubscribe() {
        if (theClient != null) {
            try {
                // Mirrors doSubscribe: the same client field, the same topic box parsing and the
                // same dialogs on failure.
                theClient.getClientConnection().unsubscribe(new TopicSet(theTopicBox.getText()));
            } catch (TopicInvalidException e) {
                new BaseExceptionDialog(e, e.getMessage(), theController);
            } catch (APIException e) {
                new BaseExceptionDialog(e, e.getMessage(), theController);
            }
        }

    }
}
