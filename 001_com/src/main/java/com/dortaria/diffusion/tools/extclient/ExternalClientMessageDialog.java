package com.dortaria.diffusion.tools.extclient;

import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.base.gui.BaseDialog;
import com.dortaria.diffusion.base.gui.BasePanel;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * Shows a dialog with contents of message received by an external client.
 */
public class ExternalClientMessageDialog extends BaseDialog
{
   private static final long serialVersionUID = 1L;

   /* Topic message */
   private TopicMessage theMessage;
   
   /**
    * Constructor
    * @param controller the controller
    * @param messageNode the message node
    */
   public ExternalClientMessageDialog(ExternalClientController controller,
                                      ExternalClientTopicMessageLeaf messageNode)
   {
      super(controller.getFrame(), false);
      // Must be assigned before dialogSetup, because the title and both tabs read it.
      theMessage = messageNode.getTopicMessage();
      dialogSetup();
   }
   
   /**
    * Sets up the dialog.
    */
   private void dialogSetup()
   {
      // Display the message dialog with topic in the title.
      setTitle(theMessage.getTopicName());
      
      // Content is laid out before pack so that pack sizes the window to it. The dialog then shows
      // itself, so constructing it is enough to display it.
      layoutGui();     

      // Set the screen size
      pack();

      // Bring dialog to front
      setVisible(true);
   }
   
   /**
    * Layout the GUI for the dialog.
    */
   private void layoutGui()
   {
      Container cp = getContentPane();
      cp.setLayout( new GridBagLayout() );
      GridBagConstraints gBC = getBaseConstraints();
      gBC.fill = GridBagConstraints.BOTH;
      JTabbedPane tabbedPane = new JTabbedPane();
      
      // Add text panel
      tabbedPane.add("Text", getTextPanel());
      
      // Add hex panel
      tabbedPane.add("Hex", getHexPanel());
      
      cp.add(tabbedPane, gBC);
   }
   
   /**
    * Gets the pane with the text representation of the message.
    * @return the pane
    */
   private BasePanel getTextPanel()
   {
      BasePanel panel = new BasePanel();
      GridBagConstraints gBC = panel.getBaseConstraints();
      gBC.fill = GridBagConstraints.BOTH;
      JTextArea textArea = new JTextArea(4, 30);
      // The Text tab uses the message's toString and does not depend on asBytes, so it is filled
      // even when the Hex tab stays empty.
      textArea.setText(theMessage.toString());
      panel.add(panel.createScrollPane(textArea), gBC);
      return panel;
   }
   
   /**
    * Gets the pane with the hex representation of the message.
    * @return the pane
    */
   private BasePanel getHexPanel()
   {
      BasePanel panel = new BasePanel();
      GridBagConstraints gBC = panel.getBaseConstraints();
      gBC.fill = GridBagConstraints.BOTH;
      JTextArea textArea = new JTextArea(4, 30);
      // With line wrapping on, the hex string stays inside the 30-column area instead of needing a
      // sideways scroll.
      textArea.setWrapStyleWord(true);
      textArea.setLineWrap(true);
      try
      {
         // If asBytes throws a MessageException, the exception is dropped and the Hex tab is shown
         // empty.
         byte[] messageBytes = theMessage.asBytes();
         StringBuilder display = new StringBuilder(Utils.bytesToHex(messageBytes,
                                                                    0,
                                                                    messageBytes.length));
         textArea.setText(display.toString());
      }
      catch(MessageException ignore)
      {
      }
      panel.add(panel.createScrollPane(textArea), gBC);
      return panel;
   }

}
