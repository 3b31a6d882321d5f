/*
 * Builds a form for sending one message: topic and encoding inputs on top, the editable header
 * list in the middle, and a message text area with a Send button at the bottom. Pressing Send runs
 * doSend. It checks that a topic was typed and that the controller has a client. It then builds a
 * delta message for that topic, sets its headers, body and encoding, and sends it. A successful
 * send fires an action 7 event through the controller, which the status bar shows as "Message
 * Sent". API failures are shown in an exception dialog.
 */
package com.dortaria.diffusion.tools.extclient;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.client.ExternalClientConnection;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.base.gui.BaseExceptionDialog;
import com.dortaria.diffusion.base.gui.BasePanel;
import com.dortaria.diffusion.message.ByteEncoding;
import com.dortaria.diffusion.message.MessageUtils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Panel responsible for providing an interface for the user to send a message
 * to a topic.
 */
public class ExternalClientSendPanel extends BasePanel{

   private static final long serialVersionUID = 1L;
   
   private ExternalClientController theController;
   
   private JTextField theTopicBox;
   
   private JComboBox theEncodingBox;
   
   private JTextArea theMessageBox;
   
   private JButton theSendButton;
   
   private ExternalClientHeadersPanel theHeaderPanel;
   
   /**
    * Constructor
    * @param controller the controller
    */
   ExternalClientSendPanel(ExternalClientController controller) {
      theController = controller;
      
      layoutUI();
   }
   
   /**
    * Lays out the UI for the send panel.
    */
   private void layoutUI()
   {
      // Only this outer panel is white; the sub-panels added to it are grey.
      setBackground(Color.white);
      GridBagConstraints gBC = getBaseConstraints();
      
      gBC.anchor = GridBagConstraints.NORTHWEST;
      
      // The same 0.5 weights are reused for all three rows added below: the topic panel, the
      // headers panel and the message panel, so extra space is shared equally.
      gBC.weightx = 0.5;
      gBC.weighty = 0.5;
      
      gBC.gridx = 0;
      gBC.gridy = 0;
      gBC.fill = GridBagConstraints.BOTH;
      
      BasePanel panel = new BasePanel();
      panel.setBackground(ExternalClient.GREY_COLOUR);
      GridBagConstraints panelGbc = panel.getBaseConstraints();
      
      panel.add(new JLabel("<html><b>Topic</b></html>"), panelGbc);
      
      panelGbc.gridx++;
      
      panel.add(new JLabel("<html><b>Encoding</b></html>"), panelGbc);
      
      // Returns to the first column on the next row, so each input sits under its label.
      panelGbc.gridx = 0;
      panelGbc.gridy++;
      
      theTopicBox = new JTextField(20);
      panel.add(theTopicBox, panelGbc);
      
      panelGbc.gridx++;
      
      theEncodingBox = new JComboBox();
      
      /* Set up the encoding types permitted in the combo box */
      for(String encoding: ByteEncoding.supportedEncodings()) {
         theEncodingBox.addItem(encoding);
      }
      // Selects the first supported encoding. setSelectedIndex(0) throws IllegalArgumentException
      // if supportedEncodings() is empty.
      theEncodingBox.setSelectedIndex(0);
      
      panel.add(theEncodingBox, panelGbc);
      
      add(panel, gBC);
      
      gBC.gridy++;
      
      // doSend reads this panel's header list when it builds each message.
      theHeaderPanel = new ExternalClientHeadersPanel();
      add(theHeaderPanel, gBC);
      
      panel = new BasePanel();
      panel.setBackground(ExternalClient.GREY_COLOUR);
      panelGbc = panel.getBaseConstraints();
      
      panelGbc.weightx = 0.5;
      panelGbc.weighty = 0.5;
      panelGbc.fill = GridBagConstraints.BOTH;
      
      panel.add(new JLabel("<html><b>Message</b></html>"), panelGbc);
      
      panelGbc.gridy++;
      
      theMessageBox = new JTextArea(8, 40);
      // Word wrapping only applies once line wrap is on, which is not set here, so long lines
      // extend sideways inside the scroll pane.
      theMessageBox.setWrapStyleWord(true);      
      
      panel.add(panel.createScrollPane(theMessageBox), panelGbc);
      
      panelGbc.gridy++;
      
      // NONE keeps the Send button at its preferred size instead of filling the cell.
      panelGbc.fill = GridBagConstraints.NONE;
      theSendButton = new JButton("Send");
      theSendButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            doSend();
         }
      });
      panel.add(theSendButton, panelGbc);
      
      gBC.gridy++;
      add(panel, gBC);      
   }
   
   /**
    * Sends the message to the server
    */
   private void doSend()
   {
      // Only an exactly empty topic is rejected; a topic made only of spaces passes this check.
      if (theTopicBox.getText().equals(""))
      {
         new BaseExceptionDialog("Topic Required", theController);
         return;
      }
      
      // Checked before getClientConnection is called on the client, so pressing Send while not
      // connected shows a dialog.
      if (theController.getClient() == null)
      {
         new BaseExceptionDialog("Client not connected", theController);
         return;
      }
      ExternalClientConnection client = theController.getClient().getClientConnection();
      
      try {
         TopicMessage message = client.createDeltaMessage(theTopicBox.getText());
         // Headers go onto the message in the order they appear in the headers panel's list.
         message.setHeaders(theHeaderPanel.getHeaders());
         // The text box content becomes a single-element field array, converted by
         // stringToInternalFormat first.
         message.put(new String[] { MessageUtils.stringToInternalFormat(theMessageBox.getText()) });
         message.setEncoding(getSelectedEncoding());
         client.send(message);
         // Reached only if every step above completed without an APIException.
         theController.processEvent(new ExternalClientEvent(this, 7));
      } 
      catch (APIException ex) {
         // Any step in the block can throw here, so the message may not have been sent. Exceptions
         // other than APIException are not caught.
         new BaseExceptionDialog(ex, "Issue sending", theController);
      }
   }
   
   /**
    * @return the selected encoding as an Encoding object
    */
   public Encoding getSelectedEncoding()
   {
      // The combo box always has a selection, because layoutUI selects index 0. For example,
      // choosing "Compress" returns Encoding.COMPRESS.
      String type = (String)theEncodingBox.getSelectedItem();
      Encoding encoding = Encoding.NONE;
      
      // Compares against the combo box entries, which come from ByteEncoding.supportedEncodings().
      // Any string other than these three gives Encoding.NONE.
      if (type.equals("Encrypt"))
      {
         encoding = Encoding.ENCRYPT;
      }
      if (type.equals("Compress"))
      {
         encoding = Encoding.COMPRESS;
      }
      if (type.equals("Base64"))
      {
         encoding = Encoding.BASE64;
      }
      
      return encoding;
   }

}
