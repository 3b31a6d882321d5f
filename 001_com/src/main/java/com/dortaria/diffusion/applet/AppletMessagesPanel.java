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
 * The messages tab on the applet.
 * 
 */
public class AppletMessagesPanel extends JPanel implements
  ServerConnectionListener {

  private JLabel theTimeLabel;
  private JTextArea theMessages;
  
  /** serial UID */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   */
  AppletMessagesPanel() {
    
    layoutUI();
  }

  /**
   * Lays out the UI.
   */
  private void layoutUI() {

    setLayout(new GridBagLayout());
    GridBagConstraints gBC = new GridBagConstraints();
    gBC.anchor = GridBagConstraints.NORTHWEST;
    gBC.insets = new Insets(2, 2, 2, 2);
    gBC.gridx = 0;
    gBC.gridy = 0;
    gBC.weightx = 0.5;
    gBC.weighty = 0.5;
    gBC.fill = GridBagConstraints.HORIZONTAL;

    JLabel label;

    label = new JLabel("Time of last message");
    add(label, gBC);

    gBC.gridx++;
    theTimeLabel = new JLabel("");
    add(theTimeLabel, gBC);

    gBC.weightx = 0.5;
    gBC.weighty = 0.5;
    gBC.gridy++;
    gBC.gridx = 0;
    gBC.gridwidth = 2;
    // The text area spans both columns and six rows below the time row, so it takes the rest of
    // the panel.
    gBC.gridheight = 6;
    gBC.fill = GridBagConstraints.BOTH;
    
    theMessages = new JTextArea (20, 10);
    add(new JScrollPane (theMessages), gBC);
  }

  /**
   * The panel doesn't care about connections.
   * 
   * @param connection is ignored
   */
  @Override
  public void serverConnected(ServerConnection connection)
  {
  }

  /**
   * Executed on disconnect. Clears the displayed messages.
   * 
   * @param connection is ignored
   */
  @Override
  public void serverDisconnected(ServerConnection connection) {
    
    // Only the message text is cleared; the time label keeps the time of the last message.
    theMessages.setText("");
  }
  
  /**
   * Appends the message and updates the time of last message.
   * 
   * @param connection is ignored
   * @param message is the message to display
   */
  @Override
  public void messageFromServer(ServerConnection connection, TopicMessage message) {

    theMessages.append(message.toString());
    theMessages.append("\n");
    // Moving the caret to the end makes the scroll pane follow the newest message.
    theMessages.setCaretPosition(theMessages.getDocument().getLength());
    // This is the local time the message was shown, not a time carried in the message.
    theTimeLabel.setText(Utils.formatTime(System.currentTimeMillis()));
  }

  @Override
  public void serverTopicStatusChanged(ServerConnection connection, String topic, TopicStatus status) {
  }

  @Override
  public void serverRejectedCredentials(ServerConnection connection, Credentials credentials) {
  }
}
