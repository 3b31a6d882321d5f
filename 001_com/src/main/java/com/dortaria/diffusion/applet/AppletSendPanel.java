/*
 * Builds the Send tab, where the user collects header strings in a list, enters a topic and a
 * message body, and sends them as a delta message over the shared connection. Add Header appends
 * the header field's text to the list model and clears the field; Clear Headers empties the model.
 * doSend reads the list, topic, body and Send Crypt box at the moment Send is pressed.
 */
package com.dortaria.diffusion.applet;

import com.dortaria.diffusion.api.client.ExternalClientConnection;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.TopicMessage;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The sending tab on the applet.
 * 
 */
public class AppletSendPanel extends JPanel {

  /**
   * Serial UID
   */
  private static final long serialVersionUID = 1L;
  
  private JList theUserHeadersList;
  /**
   * Model behind the header list; its order is the order in which headers are sent.
   */
  private DefaultListModel theUserHeaders;
  private JTextField theUserHeader;
  private JButton theAddHeaderButton;
  private JButton theClearHeadersButton;
  private JTextArea theMessageToSend;
  private JButton theSendButton;
  private JCheckBox theSendCryptBox;
  private JTextField theTopicBox;
  private final ExternalClientConnection theClientConnection;

  /**
   * Constructor.
   * 
   * @param clientConnection is an external client connection to 
   * perform the send with.
   */
  AppletSendPanel(ExternalClientConnection clientConnection) {
   
    theClientConnection = clientConnection;
    
    layoutUI();
  }

  /**
   * Lays out the UI.
   */
  private void layoutUI() {

    /* Initialise grid bag layout */
    setLayout(new GridBagLayout());
    GridBagConstraints gBC = new GridBagConstraints();
    gBC.anchor = GridBagConstraints.NORTHWEST;
    gBC.gridx = 0;
    gBC.gridy = 0;
    gBC.weightx = 1;
    gBC.weighty = 0;
    gBC.fill = GridBagConstraints.HORIZONTAL;

    JLabel label = new JLabel("User Headers");
    add(label, gBC);
    
    gBC.gridy++;
    gBC.gridx = 0;
    gBC.gridheight = 3;
    gBC.weightx = 0.5;
    gBC.weighty = 0.5;

    gBC.fill = GridBagConstraints.BOTH;
    theUserHeaders = new DefaultListModel();
    theUserHeadersList = new JList(theUserHeaders);
    add(theUserHeadersList, gBC);
    
    gBC.gridx++;
    gBC.gridheight = 1;
    gBC.weightx = 1;
    gBC.weighty = 0;

    theUserHeader = new JTextField(20);
    add(theUserHeader, gBC);
    
    gBC.gridy++;

    gBC.fill = GridBagConstraints.NONE;
    theAddHeaderButton = new JButton("Add Header");
    theAddHeaderButton.addActionListener(new ActionListener() {
    
      @Override
      public void actionPerformed(ActionEvent e) {
      
        // Any text is appended as-is, an empty string included.
        theUserHeaders.addElement(theUserHeader.getText());
        theUserHeader.setText("");
      }
    });
    add(theAddHeaderButton, gBC);
    
    gBC.gridy++;
    theClearHeadersButton = new JButton("Clear Headers");
    theClearHeadersButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {

        theUserHeaders.removeAllElements();
      }
    });
    add(theClearHeadersButton, gBC);

    gBC.gridx = 0;
    gBC.gridy++;
    
    add(new JLabel("Topic"),gBC);
    
    gBC.gridx++;
    theTopicBox = new JTextField(20);
    add(theTopicBox, gBC);
    
    gBC.gridx = 0;
    gBC.gridy++;
    
    add(new JLabel("Message to send"), gBC);
 
    gBC.gridy++;
    // The message area spans 2 columns and 6 rows, which is why the Send row below moves gridy on
    // by 6.
    gBC.gridheight=6;
    gBC.gridwidth =2;

    gBC.weightx = 0.5;
    gBC.weighty = 0.5;
    gBC.fill = GridBagConstraints.BOTH;

    theMessageToSend = new JTextArea(5, 40);
    add(new JScrollPane (theMessageToSend), gBC);
  
    gBC.gridy += 6;
    gBC.gridheight = 1;
    gBC.gridwidth = 1;
    gBC.fill = GridBagConstraints.NONE;
    gBC.weightx = 0.5;
    gBC.weighty = 0.5;
    
    theSendButton = new JButton("Send");
    theSendButton.addActionListener(new ActionListener() {
    
      @Override
      public void actionPerformed(ActionEvent e) {
      
        doSend();
      }
    });
    add(theSendButton, gBC);
    
    gBC.gridx++;
    theSendCryptBox = new JCheckBox("Send Crypt");
    add(theSendCryptBox, gBC);
  }

  /**
   * Actions to perform when the send button is pressed.
   */
  private void doSend() {

      try {
        
        // The topic text is passed unchanged; an exception from createDeltaMessage goes to the
        // catch below and nothing is sent.
        TopicMessage topicMessage = 
          theClientConnection.createDeltaMessage(theTopicBox.getText());
        
        List <String> headers = new ArrayList<String>();
        
        // Copies the model in display order, so headers added as "a" then "b" become the list [a,
        // b].
        for (int i=0; i< theUserHeaders.getSize(); i++)
        {
          // The cast holds because Add Header only ever adds Strings.
          headers.add((String)theUserHeaders.get(i));
        }
        
        topicMessage.setHeaders(headers);

        // The whole text area, newlines included, goes into the message as a single field.
        topicMessage.put(new String[]{theMessageToSend.getText()});

        // The encoding is set only when the box is ticked; otherwise the message keeps its default
        // encoding.
        if (theSendCryptBox.isSelected()) {

          topicMessage.setEncoding(Encoding.ENCRYPT);
        }

        theClientConnection.send(topicMessage);

      } catch (Exception ex) {
        // Exceptions open a dialog, while other Throwables, such as Errors, are only printed to
        // standard error.
        new AppletExceptionDialog(ex);
      } catch (Throwable t) {
        System.err.println(t);
      }
    }
}
