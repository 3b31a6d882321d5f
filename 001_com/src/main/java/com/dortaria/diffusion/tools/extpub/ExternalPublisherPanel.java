/*
 * Hosts the external publisher form: name, server, port and topic fields above a tabbed pane with
 * one tab per topic, and reacts to controller events selected by an integer action code.
 * Connecting builds an ExternalDiffusionPublisher from the fields, connects it and adds a tab for
 * each topic in the topic field. Disconnect events close it, empty the tabs and reset the frame
 * size and action states. Send, broadcast, topic-load, register and unregister requests go through
 * the single publisher held in theExternalPublisher, and received client and event messages are
 * routed to the tab named by their topic. Properties can be loaded from or saved to a file, and
 * loading also triggers a connect.
 */
package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.api.message.ClientTopicMessage;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.base.gui.BaseEvent;
import com.dortaria.diffusion.base.gui.BaseEventListener;
import com.dortaria.diffusion.base.gui.BaseExceptionDialog;
import com.dortaria.diffusion.base.gui.BasePanel;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.tools.common.RegistrationDialog;
import com.dortaria.diffusion.tools.common.ToolsUtils;
import com.dortaria.diffusion.tools.common.TopicTabbedPane;
import com.dortaria.diffusion.tools.common.UnregistrationDialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.io.File;
import java.util.Iterator;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Panel for the external publisher
 */
public class ExternalPublisherPanel extends BasePanel implements BaseEventListener
{
  private static final long serialVersionUID = 1L;

  /**
   * The controller
   */
  private ExternalPublisherController theController;

  /**
   * The name field
   */
  private JTextField theNameBox;

  /**
   * The Server field
   */
  private JTextField theServerBox;

  /**
   * The Port field
   */
  private JTextField thePortBox;

  /**
   * The topic field
   */
  private JTextField theTopicBox;

  /**
   * The publisher
   */
  private ExternalDiffusionPublisher theExternalPublisher;

  /**
   * The tabbed pane
   */
  private TopicTabbedPane theTabbedPane;

  /**
   * The standard size
   */
  private static final Dimension SMALL_SIZE = new Dimension(400, 280);

  /**
   * The large size
   */
  private static final Dimension LARGE_SIZE = new Dimension(400, 700);

  /**
   * The file chooser
   */
  private JFileChooser theFileChooser;

  /**
   * @param aController The controller
   */
  ExternalPublisherPanel(ExternalPublisherController aController)
  {
    // No publisher exists until doConnect builds one; the broadcast and send paths skip their work
    // while this field is null.
    theExternalPublisher = null;
    theController = aController;
    // Registering here makes the controller deliver its events to handleEvent below.
    theController.addListener(this);
    // Layout must run before setConstants, which writes into the text fields that layout creates.
    layoutPanel();
    setConstants();
    // Until connected only Connect is usable; action 8 in handleEvent later enables Disconnect and
    // the topic actions and disables Connect.
    theController.getDisconnectAction().setEnabled(false);
    theController.getRegisterTopicAction().setEnabled(false);
    theController.getUnregisterTopicAction().setEnabled(false);
    // One chooser, starting in the working directory, serves both loading and saving, so it keeps
    // the directory last browsed.
    theFileChooser = new JFileChooser(new File("."));
    theFileChooser.setMultiSelectionEnabled(false);
  }

  private void setConstants()
  {
    theNameBox.setText("ExtPub");
    theServerBox.setText("localhost");
    // The default port is stored as text so the user can edit it; doConnect parses it back to an
    // int.
    thePortBox.setText(Integer.toString(3096));
  }

  private void layoutPanel()
  {
    // Builds a two-column grid: the name field spans both columns, server and port sit side by
    // side, the topic field has its own row, and the tabbed pane row is the only one given
    // vertical weight, so it absorbs extra height.
    GridBagConstraints gBC = getBaseConstraints();
    gBC.anchor = GridBagConstraints.NORTHWEST;
    gBC.weightx = 1.0;
    gBC.weighty = 0.0;
    gBC.gridx = 0;
    gBC.gridy = 0;

    gBC.fill = GridBagConstraints.HORIZONTAL;
    JLabel label = new JLabel("External Publisher Name");
    add(label, gBC);
    gBC.gridy++;
    // A gridwidth of 2 makes the name field as wide as the Server and Port columns below it.
    gBC.gridwidth = 2;
    theNameBox = new JTextField(30);
    add(theNameBox, gBC);

    gBC.gridy++;
    // Width returns to one column so Server and Port each get their own cell.
    gBC.gridwidth = 1;
    label = new JLabel("Server");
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
    gBC.gridx = 0;
    gBC.gridy++;
    theTopicBox = new JTextField(20);
    add(theTopicBox, gBC);

    gBC.gridwidth = 2;
    gBC.fill = GridBagConstraints.BOTH;
    gBC.weightx = 0.5;
    gBC.weighty = 0.5;
    gBC.gridx = 0;
    gBC.gridy++;
    theTabbedPane = new TopicTabbedPane();
    add(theTabbedPane, gBC);

    gBC.gridx = 0;
    gBC.gridwidth = 2;
    gBC.gridy++;
    gBC.anchor = GridBagConstraints.CENTER;
    gBC.fill = GridBagConstraints.HORIZONTAL;
    gBC.weightx = 1.0;
    gBC.weighty = 0.0;
    add(ToolsUtils.getDelimLabel(), gBC);
  }

  /**
   * Closes and drops the current publisher and does nothing when none exists, so it can run before
   * every new connection, on each disconnect event and when the frame closes.
   */
  void doDisconnect()
  {
    if (theExternalPublisher != null)
    {
      theExternalPublisher.close();
      theExternalPublisher = null;
    }
  }

  /**
   * Each field must be non-empty; an empty one shows a dialog naming it and returns without
   * touching the current connection or tabs. Only an exact empty string counts, so a field of
   * spaces passes.
   */
  private void doConnect()
  {

    if (theNameBox.getText().equals(""))
    {
      new BaseExceptionDialog("Name Details Required", theController);
      return;
    }
    if (theServerBox.getText().equals(""))
    {
      new BaseExceptionDialog("Server Details Required", theController);
      return;
    }
    if (thePortBox.getText().equals(""))
    {
      new BaseExceptionDialog("Port Details Required", theController);
      return;
    }
    if (theTopicBox.getText().equals(""))
    {
      new BaseExceptionDialog("Topic Details Required", theController);
      return;
    }

    try
    {
      TopicSet aTopicSet = new TopicSet(theTopicBox.getText());
      // The port is parsed first, so a non-numeric port gives "Invalid port number" before the
      // current publisher is closed or any connection attempt.
      int aPort = Integer.parseInt(thePortBox.getText());
      doDisconnect();
      // The old publisher is closed and the tabs emptied before the new one is built. If
      // construction or connect throws a DiffusionException, the tab pane stays empty and the
      // previous connection is already gone.
      theTabbedPane.empty();
      theExternalPublisher =
          new ExternalDiffusionPublisher(theServerBox.getText(), aPort,
              theNameBox.getText(), theTopicBox.getText(), theController);

      theExternalPublisher.connect();

      // Tabs are added only after connect returns, one per entry in the parsed topic set.
      for (String aTopicname : aTopicSet)
      {
        ExternalPublisherTopicTabPanel aTopicPanel = new ExternalPublisherTopicTabPanel(aTopicname, theController);
        theTabbedPane.addTopicPanel(aTopicname, aTopicPanel);
      }

      theTabbedPane.invalidate();
      // The frame grows to LARGE_SIZE to show the topic tabs. The Connect and Disconnect actions
      // are not changed here; that waits for an action 8 event.
      theController.getFrame().setSize(LARGE_SIZE);
      theController.getFrame().validate();
      theController.getFrame().repaint();
    }
    catch (NumberFormatException ex)
    {
      new BaseExceptionDialog("Invalid port number", theController);
    }
    catch (DiffusionException ex)
    {
      new BaseExceptionDialog(ex, "Unable to connect", theController);
    }
  }

  /**
   * Does nothing without a publisher. On success it fires an action 9 event back through the
   * controller; a DiffusionException is shown in a dialog carrying only its message text.
   */
  private void doBroadcastMessage(ExternalPublisherBroadcastMessageEvent anEvent)
  {
    if (theExternalPublisher != null)
    {
        try
        {
          theExternalPublisher.broadcastMessage(anEvent.getTopic(), anEvent.getData(), anEvent.getEncoding());
          theController.processEvent(new ExternalPublisherEvent(this, 9));
        }
        catch (DiffusionException ex)
        {
          new BaseExceptionDialog(ex.getMessage(), theController);
        }
    }
  }

  /**
   * Follows the same pattern as doBroadcastMessage, but the message goes to the single client ID
   * carried by the event.
   */
  private void doSendSingleMessage(ExternalPublisherSendSingleMessageEvent anEvent)
  {
    if (theExternalPublisher != null)
    {
        try
        {
          theExternalPublisher.sendSingleMessage(anEvent.getTopic(), anEvent.getClientID(), anEvent.getData(),
              anEvent.getEncoding());
          theController.processEvent(new ExternalPublisherEvent(this, 9));
        }
        catch (DiffusionException ex)
        {
          new BaseExceptionDialog(ex.getMessage(), theController);
        }
    }

  }

  /**
   * Follows the same pattern as doSendSingleMessage but calls sendExclusiveMessage with the same
   * topic, client ID, data and encoding.
   */
  private void doSendExclusiveMessage(ExternalPublisherSendExclusiveMessageEvent anEvent)
  {
    if (theExternalPublisher != null)
    {
        try
        {
          theExternalPublisher.sendExclusiveMessage(anEvent.getTopic(), anEvent.getClientID(), anEvent.getData(),
              anEvent.getEncoding());
          theController.processEvent(new ExternalPublisherEvent(this, 9));
        }
        catch (DiffusionException ex)
        {
          new BaseExceptionDialog(ex.getMessage(), theController);
        }
    }
  }

  @Override
  public void handleEvent(BaseEvent anEvent)
  {
    // Each case casts the event to the subclass its code implies, for example 17 to
    // ExternalPublisherLoadEvent, so a code paired with the wrong event class throws
    // ClassCastException.
    int action = ((ExternalPublisherEvent) anEvent).getAction();

    switch (action)
    {
      case 16:
        // Action 16 asks for a file first; cancelling the dialog leaves every field and the
        // connection unchanged.
        int option = theFileChooser.showOpenDialog(this);
        if (option == JFileChooser.APPROVE_OPTION)
        {
          loadProperties(theFileChooser.getSelectedFile());
        }
        break;

      case 15:
        saveProperties();
        break;

      case 17:
        ExternalPublisherLoadEvent aLoadEvent = (ExternalPublisherLoadEvent) anEvent;
        // Action 17 loads a file named in the event, with no dialog, through the same
        // loadProperties path.
        loadProperties(new File(aLoadEvent.getFileName()));
        break;

      case 3:
        doConnect();
        break;

      case 11:
      // Actions 11 and 4 share one reset: close the publisher, drop every topic tab, shrink the
      // frame and restore the not-connected action states set in the constructor.
      case 4:
        doDisconnect();
        theTabbedPane.empty();
        theTabbedPane.invalidate();
        theController.getFrame().setSize(SMALL_SIZE);
        theController.getFrame().validate();
        theController.getFrame().repaint();
        theController.getConnectAction().setEnabled(true);
        theController.getDisconnectAction().setEnabled(false);
        theController.getRegisterTopicAction().setEnabled(false);
        theController.getUnregisterTopicAction().setEnabled(false);
        break;

      case 5:
        doBroadcastMessage((ExternalPublisherBroadcastMessageEvent) anEvent);
        break;

      case 6:
        doSendSingleMessage((ExternalPublisherSendSingleMessageEvent) anEvent);
        break;

      case 7:
        doSendExclusiveMessage((ExternalPublisherSendExclusiveMessageEvent) anEvent);
        break;

      case 13:
          registerTopic();
        break;

      case 14:
          unregisterTopic();
        break;

      case 8:
        // Action 8 switches the actions to the connected state.
        theController.getDisconnectAction().setEnabled(true);
        theController.getConnectAction().setEnabled(false);
        theController.getRegisterTopicAction().setEnabled(true);
        theController.getUnregisterTopicAction().setEnabled(true);
        break;

      case 10:
        // Action 10 answers a client subscription by sending that topic's load text to the
        // subscribing client. The text is converted with stringToInternalFormat and sent with the
        // encoding chosen on the load tab, and the tab is found by the event's topic name.
        ExternalPublisherClientSubscriptionEvent tLoadEvent = (ExternalPublisherClientSubscriptionEvent) anEvent;
        ExternalPublisherTopicTabPanel aTopicPanel =
            (ExternalPublisherTopicTabPanel) theTabbedPane.getTopicPanel(tLoadEvent.getTopic());
        ExternalPublisherTopicLoadTabPanel aLoadPanel = aTopicPanel.getTopicLoadTabPanel();
        try
        {
          String aString = MessageUtils.stringToInternalFormat(aLoadPanel.getTopicLoad());
          theExternalPublisher
              .sendTopicLoad(tLoadEvent.getTopic(), tLoadEvent.getClientID(), aString, aLoadPanel.getMessageEncoding());
        }
        catch (DiffusionException ex)
        {
          new BaseExceptionDialog("Unable to send Topic Load" + " " + ex.getMessage(), theController);
        }
        break;

      case 12:
        clientMessageReceived(anEvent);
        break;

      case 18:
        eventMessageReceived(anEvent);
        break;

      default:
        break;
    }

  }

  /**
   * Fills the receive tab of the message's topic with the client ID, a timestamp and the
   * display-converted text, then marks both the topic tab and its receive sub-tab as updated.
   */
  private void clientMessageReceived(BaseEvent anEvent)
  {
    ExternalPublisherMessageEvent aMessageEvent = (ExternalPublisherMessageEvent) anEvent;
    ClientTopicMessage aClientMessage = aMessageEvent.getMessage();
    ExternalPublisherTopicTabPanel aTopicPanel =
        (ExternalPublisherTopicTabPanel) theTabbedPane.getTopicPanel(aClientMessage.getTopicName());
    ExternalPublisherRecTabPanel aRecTabPanel = aTopicPanel.getRecTabPanel();
    aRecTabPanel.setClientId(aClientMessage.getClientID());
    aRecTabPanel.setMessageTime();
    // If conversion fails, the client ID and time are already updated while the text keeps its old
    // value, and the tabs are still marked updated.
    try
    {
      aRecTabPanel.setMessageText(MessageUtils.stringToDisplayFormat(aClientMessage.asString()));
    }
    catch (Exception e)
    {
      new BaseExceptionDialog(e, "Message character conversion failure", theController);
    }
    theTabbedPane.messageReceived(aClientMessage.getTopicName());
    aTopicPanel.updateRecTab();
  }

  /**
   * Routes broadcast event messages the same way, but shows only the converted text on the topic's
   * event tab, with no client ID or time.
   */
  private void eventMessageReceived(BaseEvent anEvent)
  {
    ExternalPublisherEventMessageEvent aMessageEvent = (ExternalPublisherEventMessageEvent) anEvent;
    TopicMessage aMessage = aMessageEvent.getMessage();
    ExternalPublisherTopicTabPanel aTopicPanel =
        (ExternalPublisherTopicTabPanel) theTabbedPane.getTopicPanel(aMessage.getTopicName());
    ExternalPublisherEventTabPanel anEventTabPanel = aTopicPanel.getEventTabPanel();
    try
    {
      anEventTabPanel.setEventMessage(MessageUtils.stringToDisplayFormat(aMessage.asString()));
    }
    catch (Exception e)
    {
      new BaseExceptionDialog(e, "Message char conversion error", theController);
    }

    theTabbedPane.messageReceived(aMessage.getTopicName());
    aTopicPanel.updateEventTab();
  }

  /**
   * Asks for topics with RegistrationDialog and, if accepted, sends the whole set as one
   * registration string and then adds a tab per topic. An empty set is raised as a
   * DiffusionException so it reaches the same error dialog as a failed send.
   */
  private void registerTopic()
  {
    RegistrationDialog aDialog = new RegistrationDialog(theController.getFrame(), "Register Topic");

    if (aDialog.isOK())
    {
      try
      {
        TopicSet aTopicSet = aDialog.getTopicSet();
        if (aTopicSet.isEmpty())
        {
          throw new DiffusionException("Invalid topic");
        }

        // Tabs are added only after sendRegistration returns, so a failed send adds none.
        theExternalPublisher.sendRegistration(aTopicSet.toString());

        for (String aTopic : aTopicSet)
        {
          ExternalPublisherTopicTabPanel aPanel = new ExternalPublisherTopicTabPanel(aTopic, theController);
          theTabbedPane.addTopicPanel(aTopic, aPanel);
        }
      }
      catch (NumberFormatException e)
      {
        // A NumberFormatException from anything in the try block is reported as an invalid max
        // clients value.
        new BaseExceptionDialog("Invalid max clients", theController);
      }
      catch (DiffusionException ex)
      {
        new BaseExceptionDialog("Unable to send registration message" + " "
            + ex.getLocalizedMessage(), theController);
      }
    }
  }

  /**
   * Offers the current tab topics for removal and sends the chosen set as one unregistration
   * string. Each tab is removed only after the send returns.
   */
  private void unregisterTopic()
  {
    UnregistrationDialog aDialog =
        new UnregistrationDialog(theController.getFrame(), theTabbedPane.getTopics(), "Remove Topic");

    if (aDialog.isOK())
    {
      try
      {
        TopicSet aTopicSet = aDialog.getTopicSet();
        theExternalPublisher.sendUnregistration(aTopicSet.toString());

        for (String aTopic : aTopicSet)
        {
          theTabbedPane.removeTopicPanel(aTopic);
        }
      }
      catch (DiffusionException ex)
      {
        new BaseExceptionDialog("Unable to send unregistration message" + " "
            + ex.getLocalizedMessage(), theController);
      }
    }
  }

  /**
   * Copies name, port, server and topic request from the file into the fields, then connects so
   * the topic tabs exist before the loop fills each one from the file. If doConnect fails after
   * emptying the tabs, the loop finds no topics and only the fields change.
   */
  private void loadProperties(File aFile)
  {
    ExternalPublisherProperties theProps = new ExternalPublisherProperties();
    try
    {
      theProps.loadProperties(aFile);
      theNameBox.setText(theProps.getName());
      thePortBox.setText(theProps.getPort());
      theServerBox.setText(theProps.getServer());
      theTopicBox.setText(theProps.getTopicRequest());
      doConnect();
      ExternalPublisherTopicTabPanel aPanel = null;
      Iterator it = theTabbedPane.getTopics().iterator();
      String aTopic;
      String aEncoding;
      while (it.hasNext())
      {
        aTopic = (String) it.next();
        aPanel = (ExternalPublisherTopicTabPanel) theTabbedPane.getTopicPanel(aTopic);
        aPanel.getTopicLoadTabPanel().setTopicLoad(theProps.getTopicLoad(aTopic));

        aEncoding = theProps.getTopicLoadEncoding(aTopic);
        // An encoding is applied only when the file has one for the topic, so a missing entry
        // keeps the panel's current encoding; load and send text are always overwritten.
        if (aEncoding != null)
        {
          aPanel.getTopicLoadTabPanel().setTopicLoadEncoding(theProps.getTopicLoadEncoding(aTopic));
        }
        aPanel.getSendTabPanel().setMessageToSendText(theProps.getTopicSend(aTopic));
        aEncoding = theProps.getTopicSendEncoding(aTopic);
        if (aEncoding != null)
        {
          aPanel.getSendTabPanel().setSendEncoding(theProps.getTopicSendEncoding(aTopic));
        }
      }
    }
    catch (DiffusionException ex)
    {
      new BaseExceptionDialog("Unable to load properties" + " " + ex.getLocalizedMessage(),
          theController);
    }
  }

  /**
   * Gathers the connection fields and, for each topic tab, its load text, send text and both
   * encodings. The topic request is rebuilt from the tab names rather than the topic field, so
   * topics registered or removed since connecting are included.
   */
  private void saveProperties()
  {
    ExternalPublisherProperties theProps = new ExternalPublisherProperties();
    theProps.setPort(thePortBox.getText());
    theProps.setServer(theServerBox.getText());
    theProps.setName(theNameBox.getText());
    TopicSet aTopicSet = new TopicSet();
    Iterator it = theTabbedPane.getTopics().iterator();
    String aTopic;
    while (it.hasNext())
    {
      aTopic = (String) it.next();
      ExternalPublisherTopicTabPanel aTopicPanel =
          (ExternalPublisherTopicTabPanel) theTabbedPane.getTopicPanel(aTopic);
      theProps.setTopicLoad(aTopic, aTopicPanel.getTopicLoadTabPanel().getTopicLoad());
      theProps.setTopicSend(aTopic, aTopicPanel.getSendTabPanel().getMessageToSendText());
      theProps.setTopicLoadEncoding(aTopic, aTopicPanel.getTopicLoadTabPanel().getTopicLoadEncoding());
      theProps.setTopicSendEncoding(aTopic, aTopicPanel.getSendTabPanel().getSendEncoding());
      aTopicSet.add(aTopic);
    }
    theProps.setTopicRequest(aTopicSet.toString());

    /*
     * Choose the file
     */
    int option = theFileChooser.showSaveDialog(this);

    // The file dialog opens only after everything is gathered; cancelling discards the collected
    // properties.
    if (option == JFileChooser.APPROVE_OPTION)
    {
      File aFile = theFileChooser.getSelectedFile();
      if (aFile != null)
      {
        try
        {
          theProps.saveProperies(aFile);
        }
        catch (DiffusionException ex)
        {
         new BaseExceptionDialog("Unable to save properties" + " " + ex.getLocalizedMessage(),
             theController);
        }
      }
    }
  }
}
