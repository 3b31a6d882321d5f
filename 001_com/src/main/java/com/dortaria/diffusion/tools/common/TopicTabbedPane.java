package com.dortaria.diffusion.tools.common;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TopicTabbedPane extends JTabbedPane implements ChangeListener {

	
	private static final long serialVersionUID = 1L;

	private HashMap<String,JPanel> theTopicPanels = new HashMap<String,JPanel>();
	
	/**
	 * This map is keyed by tab position, not by topic name.
	 */
	private HashMap<Integer, Boolean> isTabUpdated = new HashMap<Integer, Boolean>();
	
	
	public TopicTabbedPane() {
		super();
		addChangeListener(this);
		// The pane stays hidden until the first tab is added, and empty() hides it again.
		setVisible(false);
	}
	
	/**
	 * Add a new Topic tab
	 * 
	 * @param aTopicName Name of the topic
	 * @param theTopicPanel The panel to display in the Tab
	 */
	public void addTopicPanel(String aTopicName, JPanel theTopicPanel) {
		theTopicPanels.put(aTopicName, theTopicPanel);
		this.add(aTopicName, theTopicPanel);
		setVisible(true);
	}
	
	/**
	 * Remove a Topic tab
	 * 
	 * @param aTopicName Name of the topic
	 */
	public void removeTopicPanel(String aTopicName) {
		Integer index = new Integer(indexOfComponent(theTopicPanels.get(aTopicName)));
		isTabUpdated.remove(index);
		HashMap<Integer, Boolean> shifted = new HashMap<Integer, Boolean>();
		for (Integer aKey : isTabUpdated.keySet()) {
			boolean after = index.intValue() >= 0 && aKey.intValue() > index.intValue();
			shifted.put(after ? new Integer(aKey.intValue() - 1) : aKey, isTabUpdated.get(aKey));
		}
		isTabUpdated = shifted;
		this.remove(theTopicPanels.get(aTopicName));
		theTopicPanels.remove(aTopicName);
	}
	
	/**
	 * Remove all the Topic tabs.
	 */
	public void empty() {
		theTopicPanels.clear();
		isTabUpdated.clear();
		this.removeAll();
		setVisible(false);
	} 
	
	/**
	 * Highlight the tab containing data from this topic.
	 * 
	 * @param aTopicName
	 */
	public void messageReceived(String aTopicName) {
		int index = indexOfComponent(theTopicPanels.get(aTopicName));
		// The selected tab is never marked as updated.
		if (getSelectedIndex() == index) { return; }
		isTabUpdated.put(new Integer(index),new Boolean(true));
		repaint();
	}
	
	/**
	 * Retrieve the panel that is store in this topic tab.
	 * 
	 * @param aTopicName
	 * @return The panel
	 */
	public JPanel getTopicPanel(String aTopicName) {
		return theTopicPanels.get(aTopicName);
	}
	
	/**
	 * @return The current list of registered topic names.
	 */
	public ArrayList<String> getTopics() {
		// The result is a new list in HashMap order, which need not match the tab order.
		ArrayList<String> aList = new ArrayList<String>();
		for (String aStr : theTopicPanels.keySet()) {
			aList.add(aStr);
		}
		return aList;
	}
	
    /**
     * Updated, unselected tabs are shown in red once.
     */
    public Color getForegroundAt(int aTabIndex) {
    	if (getSelectedIndex() == aTabIndex) { return super.getForegroundAt(aTabIndex); }
    	// The flag is removed when it is first read, so the red lasts only until the next repaint
    	// asks again.
    	if (isTabUpdated.containsKey(new Integer(aTabIndex))) {
       		isTabUpdated.remove(new Integer(aTabIndex));
    		return Color.red; 
    	}
    	else
    		return super.getForegroundAt(aTabIndex);
    }
    
	public void stateChanged(ChangeEvent arg0) {
		// Selecting a tab clears its highlight.
		isTabUpdated.remove(new Integer(getSelectedIndex()));
		repaint();
	}

}
