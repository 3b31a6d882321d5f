/*
 * Dialog that lets the user pick topics to drop from a given list of names. Each name becomes a
 * radio button under a Topic label, with OK and Cancel below; both buttons hide the dialog, only
 * OK sets isOK, and getTopicSet gathers the names whose buttons are selected.
 */
package com.dortaria.diffusion.tools.common;

import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.base.gui.BaseDialog;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class UnregistrationDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;
    
    private boolean isOK = false;
    private ArrayList<String> theTopics;
    private Vector<JRadioButton> theButtons;

	public UnregistrationDialog(JFrame aFrame, ArrayList<String> aList,String aName) {
		super(aFrame, true);
		setTitle(aName);
		// This must be stored before layoutDialog runs, because layoutDialog builds one button per
		// entry from it.
		theTopics = aList;
		layoutDialog();
		pack();
		setVisible(true);
	}
	
	private void layoutDialog() {
		Container theContainer = getContentPane();
		theContainer.setLayout(new GridBagLayout());
		GridBagConstraints gBC = getBaseConstraints();
		JLabel aLabel = new JLabel("Topic");
		theContainer.add(aLabel,gBC);
		gBC.gridy++;

		// The buttons are not put in a ButtonGroup, so each toggles on its own and several topics
		// can be chosen at once.
		theButtons = new Vector<JRadioButton>();
		for (String anEntry: theTopics) {
			JRadioButton aRadioButton = new JRadioButton(anEntry);
			// The topic name is kept as the action command so getTopicSet can read it back.
			aRadioButton.setActionCommand(anEntry);
			theButtons.add(aRadioButton);
			theContainer.add(aRadioButton,gBC);
			gBC.gridy++;
		}
		
		// OK and Cancel sit on the row after the last topic, one column each.
		gBC.gridwidth = 1;  		
		JButton aButton = new JButton("OK");
		aButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent anEvent) {
				doOKAction();
			}
		});
		theContainer.add(aButton,gBC);
		gBC.gridx++;
		
		aButton = new JButton("Cancel");
		aButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent anEvent) {
				doCancelAction();
			}
		});
		theContainer.add(aButton,gBC);
	}

	private void doOKAction() {
		isOK = true;
		setVisible(false);
	}

	private void doCancelAction() {
		setVisible(false);
	}
	
	public TopicSet getTopicSet() {
		ArrayList<String> aList = new ArrayList<String>();
		for (JRadioButton aButton : theButtons) {
			if (aButton.isSelected())
				aList.add(aButton.getActionCommand());
		}
		return new TopicSet(aList);
	}
	
	public boolean isOK() {
		return isOK;
	}
}
