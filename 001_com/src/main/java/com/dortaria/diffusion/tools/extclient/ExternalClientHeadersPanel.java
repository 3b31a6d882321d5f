package com.dortaria.diffusion.tools.extclient;

import com.dortaria.diffusion.base.gui.BasePanel;
import com.dortaria.diffusion.base.gui.SmallButton;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JOptionPane;

/**
 * Panel responsible for displaying the headers to send as well as allowing the user to provide new
 * headers, moving them around and deleting selected ones.
 */
public class ExternalClientHeadersPanel extends BasePanel {
   /**
    * Shared by this panel and its button column so both draw on the same background.
    */
   private final static Color GREY_COLOUR = new Color(222, 222, 221);

   private SmallButton theAddButton;
   private SmallButton theMoveToTopButton;
   private SmallButton theMoveUpButton;
   private SmallButton theMoveDownButton;
   private SmallButton theMoveToBottomButton;
   private SmallButton theDeleteButton;

   private JList theList;
   private Vector<String> theHeaders;

   private static final long serialVersionUID = 1L;

   /**
    * Constructor
    */
   ExternalClientHeadersPanel() {
      super(GREY_COLOUR);
      theHeaders = new Vector<String>();
      layoutUI();
   }

   /**
    * Lays out the panel by including the headers panel and the actions panel, which allows to
    * move headers around, delete them and add new ones.
    */
   private void layoutUI() {
      GridBagConstraints gBC = getBaseConstraints();
      gBC.fill = GridBagConstraints.BOTH;
      gBC.weightx = 0.5;
      gBC.weighty = 0.5;

      // A JList built from a Vector does not watch that vector for changes, so every edit below
      // calls setListData again to redisplay it.
      theList = new JList(theHeaders);
      add(theList, gBC);

      // The buttons take the next column. Its weightx of 0 gives all spare width to the header
      // list.
      gBC.gridx++;
      gBC.fill = GridBagConstraints.HORIZONTAL;
      gBC.weightx = 0.0;
      gBC.weighty = 1.0;

      add(createButtonPanel(), gBC);
   }

   /**
    * Creates the panel which contains the actions for moving headers around, adding them and
    * deleting ones.
    */
   private BasePanel createButtonPanel() {
      BasePanel panel = new BasePanel(GREY_COLOUR);
      GridBagConstraints panelGbc = panel.getBaseConstraints();

      theAddButton = new SmallButton("Plus16.gif", "Add Header");
      theAddButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            addHeader();
         }
      });
      panel.add(theAddButton, panelGbc);
      // Each button goes one row lower in a single column, in the order the buttons are added.
      panelGbc.gridy++;

      theMoveToTopButton = new SmallButton("MoveToTop.png", "Move to top");
      theMoveToTopButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            moveToTop();
         }
      });
      panel.add(theMoveToTopButton, panelGbc);

      panelGbc.gridy++;

      theMoveUpButton = new SmallButton("GoToPreviousMessage.png", "Move up");
      theMoveUpButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            moveUp();
         }
      });
      panel.add(theMoveUpButton, panelGbc);

      panelGbc.gridy++;

      theMoveDownButton = new SmallButton("GoToNextMessage.png", "Move down");
      theMoveDownButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            moveDown();
         }
      });
      panel.add(theMoveDownButton, panelGbc);

      panelGbc.gridy++;

      theMoveToBottomButton = new SmallButton("MoveToBottom.png", "Move to bottom");
      theMoveToBottomButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            moveToBottom();
         }
      });
      panel.add(theMoveToBottomButton, panelGbc);

      panelGbc.gridy++;

      theDeleteButton = new SmallButton("DeleteHS.png", "Delete header");
      theDeleteButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            deleteHeader();
         }
      });
      panel.add(theDeleteButton, panelGbc);

      return panel;
   }

   /**
    * Adds a new header to the list after prompting the user to enter a header
    */
   private void addHeader() {
      String response = JOptionPane.showInputDialog(null, "Header", "Add header",
            JOptionPane.QUESTION_MESSAGE);

      // Null means the dialog was cancelled, and empty input is also dropped. Duplicate headers
      // are accepted.
      if (response != null && !response.equals("")) {
         theHeaders.add(response);
         theList.setListData(theHeaders);
      }
   }

   /**
    * Moves the selected element to the top of the list. If the selected element is the first
    * do nothing
    */
   private void moveToTop() {
      if (theList.getSelectedIndex() <= 0) {
         return;
      }

      // Removing and then inserting at 0 moves every entry that was above it down by one.
      String tmpHeader = theHeaders.remove(theList.getSelectedIndex());
      theHeaders.insertElementAt(tmpHeader, 0);
      theList.setListData(theHeaders);
   }

   /**
    * Moves the selected element up one place in the list. If the selected element is the first
    * order, nothing happens.
    */
   private void moveUp() {
      if (theList.getSelectedIndex() <= 0) {
         return;
      }

      int index = theList.getSelectedIndex();
      String tmpHeader = theHeaders.remove(index);
      // Example: [a, b, c] with c selected (index 2) becomes [a, c, b].
      theHeaders.insertElementAt(tmpHeader, index - 1);

      theList.setListData(theHeaders);
   }

   /**
    * Moves the selected element down one place in the order. If the selected element is the last
    * order, nothing happens.
    */
   private void moveDown() {
      // Nothing is selected, or the entry is already last, so there is nothing below it to swap with.
      if (theList.getSelectedIndex() < 0 || theList.getSelectedIndex() == theHeaders.size() - 1) {
         return;
      }

      int index = theList.getSelectedIndex();
      String tmpHeader = theHeaders.remove(index);
      // The insert index applies to the list after removal. Example: [a, b, c] with a selected
      // leaves [b, c], and inserting at 1 gives [b, a, c].
      theHeaders.insertElementAt(tmpHeader, index + 1);

      theList.setListData(theHeaders);
   }

   /**
    * Moves the selected element to the end of the order
    */
   private void moveToBottom() {
      if (theList.getSelectedIndex() < 0 || theList.getSelectedIndex() == theHeaders.size() - 1) {
         return;
      }

      String tmpHeader = theHeaders.remove(theList.getSelectedIndex());
      // add appends after the removal, so the entry ends up at index size-1.
      theHeaders.add(tmpHeader);
      theList.setListData(theHeaders);
   }

   /**
    * Deletes the selected element in the order
    */
   private void deleteHeader() {
      if (theList.getSelectedIndex() < 0) {
         return;
      }
      theHeaders.remove(theList.getSelectedIndex());
      theList.setListData(theHeaders);
   }

   /**
    * Returns the headers being pre-sent.
    * @return the headers
    */
   public List<String> getHeaders() {
      // Returns the panel's own vector, not a copy, so later edits in the panel show through any
      // reference already handed out.
      return theHeaders;
   }
}
