package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.base.gui.BasePanel;

import java.awt.GridBagConstraints;

import javax.swing.SwingConstants;

/**
 * One panel per topic, with four tabs that share a single controller. Only the Send tab is given
 * the topic.
 */
public class ExternalPublisherTopicTabPanel extends BasePanel
{
    // ------------------------------------
    // Constants

    // Serial version UID....
    private static final long serialVersionUID = 1L;

    // ------------------------------------
    // Attributes
    
    // Topic associated with this panel...
    private final String theTopic;

    // Reference to our controller...
    private final ExternalPublisherController theController;
    
    // Reference to our send tab panel...
    private ExternalPublisherSendTabPanel theSendPanel;
    
    // Reference to our topic load tab panel...
    private ExternalPublisherTopicLoadTabPanel theTopicLoadPanel;

    // Reference to our recieve tab panel...
    private ExternalPublisherRecTabPanel theRecPanel;

    // Event tab panel
    private ExternalPublisherEventTabPanel theEventPanel;
    
    // Message tab Pane
    private ExternalPublisherMessageTabbedPane theTabbedPane;

    // ------------------------------------
    // Methods

    /**
     * Create a new topic tab panel...
     */
    ExternalPublisherTopicTabPanel(String topic, ExternalPublisherController controller)
    {
        // Save off topic specific variables...
        theTopic = topic;
        // Both fields must be set before layoutPanel runs, because it passes them to the tab
        // panels it builds.
        theController = controller;
        
        // Layout our panels...
        layoutPanel();        
    }

    /**
     * Layout the tab panes on which the types of messages can be sent or
     * recieved.
     */
    private void layoutPanel()
    {
        // Get our usual base constraints for controlling the grid bag...
        GridBagConstraints gBC = getBaseConstraints();

        // BOTH lets the tabbed pane grow with this panel in width and height.
        gBC.fill = GridBagConstraints.BOTH;

        // Create our tab panels...
        theSendPanel = new ExternalPublisherSendTabPanel(theController, theTopic);
        
        theTopicLoadPanel = new ExternalPublisherTopicLoadTabPanel(theController);
        
        theRecPanel = new ExternalPublisherRecTabPanel(theController);
        
        theEventPanel = new ExternalPublisherEventTabPanel(theController);
        
        // Create our tabbed pane here...
        theTabbedPane = new ExternalPublisherMessageTabbedPane();
        // Tab labels run down the left edge instead of across the top.
        theTabbedPane.setTabPlacement(SwingConstants.LEFT);

        // Insert all our panels with their respected labels...
        theTabbedPane.addTab("Initial Load", theTopicLoadPanel);
        
        // The order of addTab calls fixes the tab order, so Initial Load is index 0 and is shown
        // first.
        theTabbedPane.addTab("Send", theSendPanel);
        
        theTabbedPane.addTab("Rec", theRecPanel);
        
        theTabbedPane.addTab("Event", theEventPanel);
        
        // Setup and add our tabbed pane....
        theTabbedPane.setVisible(true);
        
        add(theTabbedPane, gBC);                
    }
    
    /**
     * Accsess to the recieve tab panel
     * 
     * @return reference to the recieve tab panel
     */
    ExternalPublisherRecTabPanel getRecTabPanel()
    {
        // All four tab panels are created once in layoutPanel during construction, so these
        // getters never return null afterwards.
        return theRecPanel;
    }

    /**
     * Accsess to the topic load tab panel
     * 
     * @return reference to the topic load tab panel
     */
    ExternalPublisherTopicLoadTabPanel getTopicLoadTabPanel()
    {
        return theTopicLoadPanel;
    }

    /**
     * Accsess to the send tab panel
     * 
     * @return reference to the send tab panel
     */
    ExternalPublisherSendTabPanel getSendTabPanel()
    {
        return theSendPanel;
    }
    
    /**
     * Accessor
     * 
     * @return reference to the event tab panel
     */
    ExternalPublisherEventTabPanel getEventTabPanel()
    {
        return theEventPanel;
    }
    
    /**
     * Notify the tabbed pane that the recieve tab panels model has changed, so that panel can be updated...
     */
    public void updateRecTab()
    {
        // This goes through the tabbed pane, not to theRecPanel directly.
        theTabbedPane.clientMessageRecieved();
    }
    
    /**
     * Notify the tabbed pane that the event tab panels model has changed, so that panel can be updated...
     */
    public void updateEventTab()
    {
        // This goes through the tabbed pane, not to theEventPanel directly.
        theTabbedPane.eventMessageRecieved();
    }    
}
