package com.dortaria.diffusion.tools.extpub;

import java.awt.Color;
import java.util.HashMap;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tabbed Pane used by the external publisher
 * 
 *
 */
public class ExternalPublisherMessageTabbedPane extends JTabbedPane implements ChangeListener
{
  /**
   * Rec tab
   */
  private static final int REC_TAB = 2;

  /**
   * Event tab
   */
  private static final int EVENT_TAB = 3;

  private static final long serialVersionUID = 1L;

  /**
   * Only the presence of a key matters. A tab index present here is drawn blue.
   */
  private HashMap<Integer, Boolean> isTabUpdated = new HashMap<Integer, Boolean>();

  /**
   * Construct a tabbed pane for the external publisher.
   */
  public ExternalPublisherMessageTabbedPane()
  {
    super();
    addChangeListener(this);
    setVisible(false);
  }

  /**
   * Event message has been recieved.
   */
  public void eventMessageRecieved()
  {
    // A message for the tab already on view needs no highlight.
    if (getSelectedIndex() == EVENT_TAB)
    {
      return;
    }
    updateTab(EVENT_TAB);
  }

  /**
   * Client message has been recieved.
   */
  public void clientMessageRecieved()
  {
    if (getSelectedIndex() == REC_TAB)
    {
      return;
    }
    updateTab(REC_TAB);
  }

  /**
   * Mark the tab as updated
   * 
   * @param anIndex The tab index
   */
  private void updateTab(int anIndex)
  {
    isTabUpdated.put(new Integer(anIndex), new Boolean(true));
    repaint();
  }

  @Override
  public Color getForegroundAt(int aIndex)
  {
    if (getSelectedIndex() == aIndex)
    {
      return super.getForegroundAt(aIndex);
    }
    // Reading the mark clears it, so the tab is blue for the first paint that asks and then
    // reverts.
    if (isTabUpdated.containsKey(new Integer(aIndex)))
    {
      isTabUpdated.remove(new Integer(aIndex));
      return Color.blue;
    }
    return super.getForegroundAt(aIndex);
  }

  @Override
  public void stateChanged(ChangeEvent e)
  {
    // Selecting a tab drops any pending highlight on it.
    isTabUpdated.remove(new Integer(getSelectedIndex()));
    repaint();
  }
}
