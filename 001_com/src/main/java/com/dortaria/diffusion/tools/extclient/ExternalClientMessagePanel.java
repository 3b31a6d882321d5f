/*
 * Shows a grey header row holding the time the last message arrived and a Clear button, above a
 * scrolling topic tree panel that takes the remaining space. The constructor registers this panel
 * with the controller, so handleEvent is called for controller events. Only action 10, the code
 * ExternalClientMessageEvent passes, is acted on: it stamps the current time into the read-only
 * field. Clear empties the tree panel's topics and invalidates the layout.
 */
package com.dortaria.diffusion.tools.extclient;

import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.base.gui.BaseEvent;
import com.dortaria.diffusion.base.gui.BaseEventListener;
import com.dortaria.diffusion.base.gui.BasePanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The panel which lays out the topic tree and message details in the
 * external client tool. 
 */
public class ExternalClientMessagePanel extends BasePanel implements BaseEventListener{
   
   private static final long serialVersionUID = 1L;
   
   
   /* The controller */
   private final ExternalClientController theController;
   
   /* The field that holds the time when the last message was received. */
   private JTextField theMessageTime;
   
   /* Topic tree */
   private ExternalClientTreePanel theTreePanel;
   
   /* Clear button */
   private JButton theClearButton;
   
   /**
    * Constructor
    * @param controller   the controller
    */
   ExternalClientMessagePanel(ExternalClientController controller)
   {
      theController = controller;
      // handleEvent writes to theMessageTime, which layoutPanel creates on the next line.
      controller.addListener(this);
      layoutPanel();
   }
   
   /**
    * Lays out the panel.
    */
   private void layoutPanel()
   {
      GridBagConstraints gBC = getBaseConstraints();
      setBackground(Color.white);
      
      // Header bar above the message tree
      gBC.fill = GridBagConstraints.HORIZONTAL;
      gBC.weightx = 1.0;
      // Zero vertical weight keeps the header row at its preferred height, so extra height goes to
      // the tree row added below it.
      gBC.weighty = 0.0;
      gBC.gridx = 0;
      
      BasePanel panel = new BasePanel(ExternalClient.GREY_COLOUR);
      GridBagConstraints panelGbc = panel.getBaseConstraints();
      
      panelGbc.weightx = 1.0;
      panelGbc.weighty = 0.0;
      panelGbc.fill = GridBagConstraints.HORIZONTAL;
      panel.add(new JLabel("<html><b>Last message received</b></html>"), panelGbc);
      panelGbc.gridx++;
      
      theMessageTime = new JTextField(12);
      theMessageTime.setEditable(false);
      panel.add(theMessageTime, panelGbc);
      panelGbc.gridx++;
      // NONE with EAST keeps Clear at its natural size at the right edge, while the label and the
      // time field stretch horizontally.
      panelGbc.fill = GridBagConstraints.NONE;
      panelGbc.anchor = GridBagConstraints.EAST;
      theClearButton = new JButton("Clear");
      theClearButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            doClearTree();
         }
      });
      panel.add(theClearButton, panelGbc);
      add(panel, gBC);
      
      theTreePanel = new ExternalClientTreePanel(theController);
      // Sets how small layout may make the tree panel: 100 by 50 pixels.
      Dimension minimumSize = new Dimension(100, 50);
      theTreePanel.setMinimumSize(minimumSize);
      
      gBC.gridy++;
      gBC.weightx = 0.5;
      gBC.weighty = 0.5;
      gBC.fill = GridBagConstraints.BOTH;
      
      add(createScrollPane(theTreePanel), gBC); 
   }   
   
   /**
    * Performs the operation to clear the message tree
    */
   private void doClearTree()
   {
      theTreePanel.emptyTopics();
      // Marks this panel's layout as out of date now that the tree's contents have changed.
      invalidate();
   }

   /* (non-Javadoc)
    * @see com.dortaria.diffusion.base.gui.BaseEventListener#handleEvent(com.dortaria.diffusion.base.gui.BaseEvent)
    */
   @Override
   public void handleEvent(BaseEvent ev) 
   {
      // Casts every event to ExternalClientEvent; any other BaseEvent subclass sent by the
      // controller would throw ClassCastException.
      int action = ((ExternalClientEvent)ev).getAction();
      switch(action)
      {
         // message received
         case 10:
            // Records the local time the event was handled, read from TimeService and formatted by
            // Utils.formatTime, not any time carried in the message.
            theMessageTime.setText(Utils.formatTime(TimeService.getCurrentTimeMillis()));
         break;
         
         default:
         break;
           
      }
   }   
}
