/*
 * Collects the server, port, topic, encoding and message text, and drives one publisher connection
 * held in theConnection, where null means not connected. Menu and toolbar actions reach
 * handleEvent through the controller. CONNECT runs doConnect, which on success raises
 * CONNECTION_OK with the client ID; when that event comes back through the controller, the
 * Disconnect and Send actions are enabled. Loss of the server arrives through serverDisconnected
 * and is turned into a DISCONNECTED event, so the status bar and this panel react to it through
 * the same route.
 */
package com.dortaria.diffusion.tools.eventpub;

import com.dortaria.diffusion.api.evpub.EventPublisherConnection;
import com.dortaria.diffusion.api.evpub.EventPublisherListener;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.base.gui.BaseEvent;
import com.dortaria.diffusion.base.gui.BaseEventListener;
import com.dortaria.diffusion.base.gui.BaseExceptionDialog;
import com.dortaria.diffusion.base.gui.BasePanel;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.tools.common.EncodingComboBox;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The main panel for the application.
 */
public class EventPublisherPanel extends BasePanel implements BaseEventListener,
  EventPublisherListener
{
  /** The Serial version unique identifier. */
  private static final long serialVersionUID = 1L;

  /** The server name field. */
  private JTextField theServerBox;

  /** The port number field. */
  private JTextField thePortBox;

  /** The topic field. */
  private JTextField theTopicBox;

  /** The text area for the message. */
  private JTextArea theMessageBox;

  /** The controller instance. */
  private EventPublisherController theController;

  /** The event publisher connection instance. */
  private EventPublisherConnection theConnection;

  /** The message encoding combo box. */
  private EncodingComboBox theEncodingCombo;

  /**
   * Creates the Panel.
   * 
   * @param controller The controller instance.
   */
  EventPublisherPanel(final EventPublisherController controller)
  {
    theController = controller;
    // This registration is how CONNECT, SEND_MESSAGE and the other events from the actions reach
    // handleEvent below.
    theController.addListener(this);

    layoutPanel();
    setConstants();

    // The panel starts with no connection, so only Connect is usable until CONNECTION_OK arrives.
    theController.getDisconnectAction().setEnabled(false);
    theController.getSendAction().setEnabled(false);
  }


  /**
   * Lays out the panel.
   */
  private void layoutPanel()
  {
    // Resulting grid: row 0 holds the Server and Port labels; row 1 the two fields; row 2 the
    // Topic label; row 3 the topic field; row 4 the message label with the encoding combo in
    // column 1; row 5 the text area.
    GridBagConstraints gBC = getBaseConstraints();
    gBC.anchor = GridBagConstraints.NORTHWEST;
    gBC.weightx = 1.0;
    gBC.weighty = 0.0;
    gBC.gridx = 0;
    gBC.gridy = 0;
    gBC.fill = GridBagConstraints.HORIZONTAL;

    JLabel label = new JLabel("Server");
    add(label, gBC);
    gBC.gridx++;

    label = new JLabel("Port");
    add(label, gBC);
    gBC.gridx = 0;
    gBC.gridy++;

    theServerBox = new JTextField(20);
    add(theServerBox, gBC);
    gBC.gridx++;

    thePortBox = new JTextField(6);
    add(thePortBox, gBC);
    gBC.gridx = 0;
    gBC.gridy++;

    label = new JLabel("Topic");
    add(label, gBC);
    gBC.gridy++;

    theTopicBox = new JTextField(20);
    add(theTopicBox, gBC);
    gBC.gridy++;

    add(new JLabel("Message to send"), gBC);
    gBC.gridx++;

    theEncodingCombo = new EncodingComboBox();
    add(theEncodingCombo, gBC);
    // The text area spans both columns, and its fill BOTH with 0.5 weights makes it the part that
    // grows.
    gBC.gridwidth = 2;
    gBC.gridx = 0;
    gBC.gridy++;

    gBC.fill = GridBagConstraints.BOTH;
    gBC.weightx = 0.5;
    gBC.weighty = 0.5;

    theMessageBox = new JTextArea(8, 30);
    add(createScrollPane(theMessageBox), gBC);
  }


  /**
   * Sets the constant values in the panel for the connection.
   */
  private void setConstants()
  {
    theServerBox.setText("localhost");
    // These are editable defaults; the port is kept as text and is only parsed on connect.
    thePortBox.setText(Integer.toString(3098));
  }


  /**
   * Disconnects the connection to the server.
   */
  void doDisconnect()
  {
    // Nulling the field marks the panel as not connected, so repeated calls, such as Disconnect
    // followed by closeFrame, close the connection only once.
    if (theConnection != null)
    {
      theConnection.close();
      theConnection = null;
    }
  }


  /**
   * Connects to the server.
   */
  void doConnect()
  {
    // Only an exactly empty field is rejected. A port of " " gets past this check and fails in
    // parseInt instead, which shows the "Invalid port number" dialog.
    if (theServerBox.getText().equals(""))
    {
      /* No server name specified */

      new BaseExceptionDialog("Server Details Required", theController);
      return;
    }
    if (thePortBox.getText().equals(""))
    {
      /* No port number specified */

      new BaseExceptionDialog("Port Details Required", theController);
      return;
    }

    try
    {
      // parseInt runs before the constructor, so a port such as "30a8" throws
      // NumberFormatException and theConnection is left as it was.
      theConnection = new EventPublisherConnection(theServerBox.getText(),
                                                   Integer.parseInt(thePortBox.getText()),
                                                   this);

      theConnection.connect();

      // The client ID is read only after connect returns, and this event carries it to the status
      // bar's right-hand message.
      theController.processEvent(new EventPublisherConnectionEvent(this,
                                                                   theConnection.getClientID()));
    }
    catch (NumberFormatException e)
    {
      new BaseExceptionDialog(e, "Invalid port number", theController);
    }
    catch (DiffusionException e)
    {
      new BaseExceptionDialog(e, e.getMessage(), theController);
    }
  }


  /**
   * Sends a message to the server.
   */
  private void doSendMessage()
  {
    // With no connection nothing happens; the Send action is enabled only after CONNECTION_OK.
    if (theConnection != null)
    {
      try
      {
        TopicMessage message =
                theConnection.createDeltaMessage(theTopicBox.getText());
        // The whole text area becomes a single field, converted to the internal format before it
        // is put into the delta message.
        String data[] = new String[1];
        data[0] =
                MessageUtils.stringToInternalFormat(theMessageBox.getText());

        message.put(data);
        message.setEncoding(Encoding.parse(theEncodingCombo.getSelectedEncoding()));

        theConnection.send(message);

        // MESSAGE_SENT is raised only when send returns without a DiffusionException, so a failed
        // send shows a dialog instead of the status text.
        theController.processEvent(new EventPublisherEvent(this,
                                                           EventPublisherEvent.MESSAGE_SENT));
      }
      catch (DiffusionException ex)
      {
        new BaseExceptionDialog(ex, "Unable to Send Message", theController);
      }
    }
  }


  /**
   * Handles an event from the menubar / toolbar.
   * 
   * @param ev The event generated.
   */
  @Override
  public void handleEvent(BaseEvent ev)
  {
    // Every action builds an EventPublisherEvent, so this cast holds for them all. Exit (code 1)
    // and About (code 2) match no case and are ignored here.
    int action = ((EventPublisherEvent) ev).getAction();

    switch (action)
    {
      case EventPublisherEvent.CONNECT:
        doConnect();
        break;
      case EventPublisherEvent.DISCONNECT:
        // A user-requested disconnect closes the connection, then resets the actions to the
        // not-connected state.
        doDisconnect();
        theController.getConnectAction().setEnabled(true);
        theController.getDisconnectAction().setEnabled(false);
        theController.getSendAction().setEnabled(false);
        break;
      case EventPublisherEvent.CONNECTION_OK:
        theController.getDisconnectAction().setEnabled(true);
        theController.getConnectAction().setEnabled(false);
        theController.getSendAction().setEnabled(true);
        break;
      case EventPublisherEvent.DISCONNECTED:
        // A server-side disconnect also closes the local connection object and clears it, so a
        // later Connect starts from a null connection.
        if (theConnection != null)
        {
          theConnection.close();
          theConnection = null;
        }
        theController.getConnectAction().setEnabled(true);
        theController.getDisconnectAction().setEnabled(false);
        theController.getSendAction().setEnabled(false);
        break;
      case EventPublisherEvent.SEND_MESSAGE:
        doSendMessage();
        break;
    }
  }


  /**
   * This tool only sends; messages from the server are not shown.
   */
  @Override
  public void messageFromServer(EventPublisherConnection connection, TopicMessage message)
  {
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.dortaria.diffusion.api.evpub.EventPublisherListener#serverDisconnected(com.dortaria
   * .diffusion.api.evpub.EventPublisherConnection)
   */
  @Override
  public void serverDisconnected(EventPublisherConnection connection)
  {
    // The callback is turned into a controller event, so every registered listener, such as this
    // panel and the status bar, handles the loss in one place.
    theController.processEvent(new EventPublisherEvent(this,
                                                       EventPublisherEvent.DISCONNECTED));
  }
}
