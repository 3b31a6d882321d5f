/*
 * Builds the Connection tab, where text fields hold the host, port and topic, and buttons act on
 * the shared ExternalClientConnection. Each button's listener calls one private do-method.
 * doConnect sets the server details and the default listener before it connects, then registers
 * this panel for ping replies and shows the client ID. Exceptions from these actions open an
 * AppletExceptionDialog instead of propagating. Ping replies come back through serverPingResponse,
 * which fills the round-trip and queue-size boxes.
 */
package com.dortaria.diffusion.applet;

import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.client.ExternalClientConnection;
import com.dortaria.diffusion.api.connection.TCPServerDetails;
import com.dortaria.diffusion.api.message.ServerPingMessage;
import com.dortaria.diffusion.api.message.ServerPingResponseListener;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The connection tab on the applet.
 * 
 */
public class AppletConnectionPanel extends JPanel implements
  ServerPingResponseListener {

  /** Serial UID */
  private static final long serialVersionUID = 1L;
  /**
   * Input fields are read only when a button is pressed, so whatever they hold at that moment is
   * what gets used.
   */
  private JTextField theHostTextBox;
  private JTextField thePortTextBox;
  private JTextField theTopicTextBox;
  private JButton theConnectButton;
  private JButton theDisconnectButton;
  private JButton theSubscribeButton;
  private JButton theUnsubscribeButton;
  private JButton thePingButton;
  /**
   * The round-trip and queue-size boxes are written only by serverPingResponse.
   */
  private JTextField theRoundTripTextBox;
  private JTextField theQueueSizeBox;
  private JTextField theClientIDTextBox;
  /**
   * AppletMainPanel gives this same connection object to the Send tab, so both tabs act on one
   * connection.
   */
  private final ExternalClientConnection theClientConnection;
  /**
   * Installed as the connection's default listener on each connect; AppletMainPanel passes the
   * Messages tab here.
   */
  private final ServerConnectionListener theClientListener;

  /**
   * Constructor.
   * 
   * @param clientConnection is an external client connection to the server
   * @param clientListener is a client listener registered with the 
   * connection 
   */
  AppletConnectionPanel(
    ExternalClientConnection clientConnection,
    ServerConnectionListener clientListener) {

    theClientConnection = clientConnection;
    theClientListener = clientListener;

    layoutUI();
  }

  /**
   * Lays out the UI.
   */
  private void layoutUI() {

    /* Initialise grid bag layout */
    setLayout(new GridBagLayout());
    // GridBagLayout copies the constraints on each add, so changing gBC afterwards affects only
    // the components added later.
    GridBagConstraints gBC = new GridBagConstraints();
    gBC.anchor = GridBagConstraints.NORTHWEST;
    gBC.gridx = 0;
    gBC.gridy = 0;
    gBC.weightx = 0.5;
    gBC.weighty = 0.5;
    gBC.fill = GridBagConstraints.NONE;

    JLabel label;

    // Row 0 holds the client ID. Its box is read-only and is filled by doConnect after a
    // successful connect.
    label = new JLabel("Client ID");
    add(label, gBC);

    gBC.gridx++;
    theClientIDTextBox = new JTextField(20);
    theClientIDTextBox.setEditable(false);
    add(theClientIDTextBox, gBC);

    // Row 1 holds the host field, with Connect in column 2 and Disconnect in column 3.
    gBC.gridx = 0;
    gBC.gridy++;

    label = new JLabel("Host");
    add(label, gBC);

    theHostTextBox = new JTextField(20);
    theHostTextBox.setText("localhost");
    gBC.gridx++;
    add(theHostTextBox, gBC);

    gBC.gridx++;

    theConnectButton = new JButton("Connect");
    theConnectButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        doConnect();
      }
    });
    add(theConnectButton, gBC);

    gBC.gridx++;

    theDisconnectButton = new JButton("Disconnect");
    theDisconnectButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        doDisconnect();
      }
    });
    add(theDisconnectButton, gBC);

    gBC.gridy++;
    gBC.gridx = 0;

    label = new JLabel("Port");
    add(label, gBC);

    gBC.gridx++;

    thePortTextBox = new JTextField(20);
    // The fields start filled with localhost, 3097 and Trade.
    thePortTextBox.setText(Integer.toString(3097));

    add(thePortTextBox, gBC);

    gBC.gridx = 0;
    gBC.gridy++;

    label = new JLabel("Topic");
    add(label, gBC);

    gBC.gridx++;

    theTopicTextBox = new JTextField(20);
    theTopicTextBox.setText("Trade");
    add(theTopicTextBox, gBC);

    gBC.gridx++;

    theSubscribeButton = new JButton("Subscribe");
    theSubscribeButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {

        doSubscribe();
      }
    });
    add(theSubscribeButton, gBC);

    gBC.gridx++;

    theUnsubscribeButton = new JButton("Unsubscribe");
    theUnsubscribeButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        doUnsubscribe();
      }
    });
    add(theUnsubscribeButton, gBC);

    // Ping sits alone in column 0 of its own row.
    gBC.gridx = 0;
    gBC.gridy++;

    thePingButton = new JButton("Ping");
    thePingButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        doPing();
      }
    });
    add(thePingButton, gBC);

    gBC.gridy++;
    gBC.gridx = 0;

    label = new JLabel("Round Trip");
    add(label, gBC);

    gBC.gridx++;

    theRoundTripTextBox = new JTextField(10);
    add(theRoundTripTextBox, gBC);

    gBC.gridy++;
    gBC.gridx = 0;

    label = new JLabel("Queue Size");
    add(label, gBC);

    gBC.gridx++;

    theQueueSizeBox = new JTextField(10);
    add(theQueueSizeBox, gBC);
  }

  /**
   * Action to perform when the connect button is pressed.
   */
  private void doConnect() {

    try {

      // Server details and the default listener must be set before connect. A non-numeric port
      // such as "30x7" makes parseInt throw, so the outer catch shows the dialog and nothing is
      // connected.
      theClientConnection.setServerDetails(new TCPServerDetails(theHostTextBox.getText(),Integer.parseInt(thePortTextBox
          .getText())));
      theClientConnection.setDefaultListener(theClientListener);

      try {

        // The topic field is passed to connect as a TopicSet. If that throws
        // TopicInvalidException, the inner catch handles it and the ping listener and client ID
        // steps below are skipped.
        theClientConnection.connect(new TopicSet(theTopicTextBox.getText()));

        // This panel is registered for ping replies only after a connect succeeds.
        theClientConnection.setPingResponseListener(this);

        theClientIDTextBox.setText(theClientConnection.getClientID());
      
      } catch (TopicInvalidException e) {
        new AppletExceptionDialog(e);
      }

    } catch (Exception ex) {
      new AppletExceptionDialog(ex);
    }
  }

  /**
   * Actions to perform when the disconnect button is pressed.
   */
  private void doDisconnect() {

    // Only the ID box is cleared; the round-trip and queue-size boxes keep their last values.
    theClientConnection.close();
    theClientIDTextBox.setText("");
  }

  /**
   * Actions to perform when the subscribe button is pressed.
   */
  private void doSubscribe() {

    TopicSet topicSet = new TopicSet(theTopicTextBox.getText());

    try {

      // The inner catch handles TopicInvalidException and the outer one any other exception; both
      // show the same dialog.
      try {
        theClientConnection.subscribe(topicSet);
      } catch (TopicInvalidException e) {
        new AppletExceptionDialog(e);
      }

    } catch (Exception ex) {
      new AppletExceptionDialog(ex);
    }
  }

  /**
   * Actions to perform when the unsubscribe button is pressed.
   */
  private void doUnsubscribe() {

    TopicSet topicSet = new TopicSet(theTopicTextBox.getText());

    try {

      try {
        theClientConnection.unsubscribe(topicSet);
      } catch (TopicInvalidException e) {
        new AppletExceptionDialog(e);
      }

    } catch (Exception ex) {
      new AppletExceptionDialog(ex);
    }
  }

  /**
   * Actions to perform when the ping button is pressed.
   */
  private void doPing() {

    try {
      // No result comes back here; the reply arrives at serverPingResponse because doConnect
      // registered this panel.
      theClientConnection.ping();

    } catch (Exception ex) {
      new AppletExceptionDialog(ex);
    }
  }

  /**
   * Called when a ping response is received from the server.
   * 
   * @param clientID is the ID of the client that sent the ping
   * @param message is the server's reply
   */
  @Override
  public void serverPingResponse(String clientID, ServerPingMessage message) {

    // Concatenating with "" turns each numeric value into text for the box.
    theRoundTripTextBox.setText("" + message.getTimeSinceCreation());
    theQueueSizeBox.setText("" + message.getQueueSize());
  }
}
