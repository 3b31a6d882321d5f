package com.dortaria.diffusion.tools.servicebrowser;

import com.dortaria.diffusion.base.gui.BaseEvent;
import com.dortaria.diffusion.base.gui.BaseEventListener;
import com.dortaria.diffusion.base.gui.BaseExceptionDialog;
import com.dortaria.diffusion.base.gui.BasePanel;
import com.dortaria.diffusion.jmdns.DiffusionDNSService;

import java.awt.GridBagConstraints;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Browses mDNS service types and services. Only the Diffusion types are listed until the user
 * turns on other services. Types found in the meantime are kept in theTypesCache.
 */
public class ServiceBrowserPanel extends BasePanel implements
    ServiceListener, ServiceTypeListener,
    ListSelectionListener, BaseEventListener
{
    // ------------------------------------
    // Attributes

    // The mDNS helper
    private JmDNS theJmDNS;

    // Contains all the known service types
    private ArrayList<String> theTypesCache;

    // The list of service types currently shown
    private DefaultListModel theTypes;

    // The list of service types in display
    private JList theTypeList;

    // The list of services for the selected type
    private DefaultListModel theServices;

    // The list of services for the selected type
    private JList theServiceList;

    // The text area displaying the service details
    private JTextArea theInfoArea;

    // Showing other services flag
    private boolean isShowingOtherServices;

    // Searching for services flag
    private boolean isSearching;

    // The string selected from the serviceTypes list before the current
    // selection
    private String theOldServiceType;

    // serial version UID
    private static final long serialVersionUID = 1L;

    // The controller that made this panel
    private final ServiceBrowserController theController;

    // ------------------------------------
    // Methods

    /**
     * Class Constructor
     * 
     * @param controller
     *            - controller
     */
    ServiceBrowserPanel(ServiceBrowserController controller)
    {
        // Initialised
        isShowingOtherServices = false;
        // Starts true so that the first service, or the first non-Diffusion type, sends
        // STOP_SEARCHING once. After that it stays false.
        isSearching = true;
        // Filled with every type that arrives.
        theTypesCache = new ArrayList<String>();
        theOldServiceType = null;

        // Build the panel
        theController = controller;
        layoutPanel();
    }

    /**
     * Layout the GUI.
     */
    private void layoutPanel()
    {
        // Get our usual base constraints for controlling the grid bag...
        GridBagConstraints gBC = getBaseConstraints();

        // add the header labels
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.weightx = 1.0;
        gBC.weighty = 0.0;
        JLabel label = new JLabel("Types");
        add(label, gBC);

        gBC.gridx++;
        label = new JLabel("Services");
        add(label, gBC);
        
        gBC.gridy++;
        // The next row starts again at column 0.
        gBC.gridx=0;

        // add the types list
        gBC.fill = GridBagConstraints.BOTH;
        gBC.weightx = 0.5;
        gBC.weighty = 0.5;
        theTypes = new DefaultListModel<String>();
        theTypeList = new JList<String>(theTypes);
        theTypeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Both lists share this listener, and valueChanged tells them apart by event source.
        theTypeList.addListSelectionListener(this);
        add(createScrollPane(theTypeList), gBC);

        gBC.gridx++;

        // add the services list
        theServices = new DefaultListModel<String>();
        theServiceList = new JList<String>(theServices);
        theServiceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        theServiceList.addListSelectionListener(this);

        add(createScrollPane(theServiceList), gBC);

        gBC.gridx = 0;
        gBC.gridy++;

        // add the info message area label
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.weightx = 1.0;
        gBC.weighty = 0.0;
        add(new JLabel("Info"), gBC);

        // add the info message area
        gBC.fill = GridBagConstraints.BOTH;
        gBC.weightx = 0.5;
        gBC.weighty = 0.5;
        gBC.gridy++;
        // A width of 2 lets the info area span both list columns.
        gBC.gridwidth = 2;
        // The preferred size is 6 rows by 40 columns.
        theInfoArea = new JTextArea(6, 40);
        theInfoArea.setEditable(false);
        theInfoArea.setLineWrap(true);
        add(createScrollPane(theInfoArea), gBC);
    }

    /**
     * Start up the jmdns magic
     */
    void startup()
    {
        try
        {
            // If this throws, the handler below runs. The controller listener is not registered
            // and START_SEARCHING is not sent.
            theJmDNS = new JmDNS();

            // Registered before the types are added. Selecting index 0 then fires valueChanged,
            // which registers the service listener for that type.
            theJmDNS.addServiceTypeListener(this);
            
            // Add all the Diffusion service types
            addDiffusionTypes();
            
            // Select the first type in the list
            theTypeList.setSelectedIndex(0);
            
            // searching started
            theController.processEvent(new ServiceBrowserEvent(this,
                ServiceBrowserEvent.START_SEARCHING));

            // Registered only after START_SEARCHING is sent and only on success, so toggle events
            // are not handled if mDNS failed to start.
            theController.addListener(this);
        }
        catch (IOException ex)
        {
            // Reports the failure in a dialog; the panel stays without a JmDNS instance.
            new BaseExceptionDialog(ex, "Unable to start mDNS-SD",
                theController);
        }
    }

    @Override
    public void serviceAdded(ServiceEvent event)
    {
        final String name = event.getName();

        // Seeing the first service of any listened type ends the searching status.
        if (isSearching)
        {
            // Searching stopped
            isSearching = false;
            theController.processEvent(new ServiceBrowserEvent(this,
                ServiceBrowserEvent.STOP_SEARCHING));
        }
        
        // Only services of the currently selected type are listed. Others are dropped, not kept.
        if (event.getType().equals(theTypeList.getSelectedValue()))
        {
            // invoke later in event thread
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    // List models are changed only on the Swing event thread, hence invokeLater
                    // from the mDNS callback.
                    insertSorted(theServices, name);
                }
            });
        }
    }

    @Override
    public void serviceRemoved(ServiceEvent event)
    {
        final String name = event.getName();
        // A removal is applied only if its type matches the current selection.
        if (event.getType().equals(theTypeList.getSelectedValue()))
        {
            // invoke later in event thread
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    // remove from the services list
                    theServices.removeElement(name);
                }
            });
        }
    }

    @Override
    public void serviceTypeAdded(ServiceEvent event)
    {
        // Add the type even if we don't add it to the visible list yet
        final String type = event.getType();

        // remove multicast lookups
        if (type.endsWith(".ip6.arpa."))
        {
            // Reverse-lookup types under ip6.arpa. are dropped entirely: neither cached nor shown.
            return;
        }

        // remove the dns-sd lookup
        if (type.equals("_services._dns-sd._udp.local."))
        {
            // This exact type string is also dropped entirely.
            return;
        }

        // Any type not ending in "_diffusion._tcp.local." enables the menu item and ends
        // searching. Diffusion types do neither.
        if (!event.getType().endsWith("_diffusion._tcp.local."))
        {
            // Other services are possible
            theController.processEvent(new ServiceBrowserEvent(this,
                ServiceBrowserEvent.ENABLE_SHOWING_OTHER_SERVICES));
            
            // The flag keeps STOP_SEARCHING to one send, shared with serviceAdded.
            if (isSearching)
            {
                // Searching stopped
                isSearching = false;
                theController.processEvent(new ServiceBrowserEvent(this,
                    ServiceBrowserEvent.STOP_SEARCHING));
            }
        }
        
        // Display the new type?
        // invoke later in event thread
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Cache the type. The cache and the showing flag are used only on the event
                // thread.
                theTypesCache.add(type);
                if (isShowingOtherServices)
                {
                    // A type added while other services are shown also goes straight to the
                    // visible list.
                    insertSorted(theTypes, type);
                }
            }
        });
    }

    /**
     * Insert a string in sorted order in the given list model
     * 
     * @param model
     *            - model for a JList
     * @param value
     *            - value to insert
     */
    private void insertSorted(DefaultListModel model, String value)
    {
        // Case-insensitive ascending order with no duplicate check. Inserting "b" into ["A","C"]
        // compares greater than "A" and less than "C", so it goes in at index 1. An empty model
        // just appends.
        int n = model.getSize();
        for (int i = 0; i < n; i++)
        {
            // The comparison is strictly less, so a value equal to an existing entry goes after
            // it.
            if (value.compareToIgnoreCase((String) model.elementAt(i)) < 0)
            {
                // insert
                model.insertElementAt(value, i);
                return;
            }
        }
        // add at the end
        model.addElement(value);
    }

    @Override
    public void serviceResolved(final ServiceEvent event)
    {
        // invoke later in event thread
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                showResolved(event);
            }
        });
    }

    /**
     * Show the details of a resolved service. Runs on the event thread.
     * 
     * @param event
     *            - the resolution event
     */
    private void showResolved(ServiceEvent event)
    {
        String name = event.getName();
        String type = event.getType();
        ServiceInfo info = event.getInfo();

        // Only the selected service's details are shown, matched by name alone. Resolutions for
        // anything else are ignored.
        if (name.equals(theServiceList.getSelectedValue()))
        {
            if (info == null)
            {
                theInfoArea.setText("service not found");
            }
            else
            {
                StringBuilder buf = new StringBuilder();
                buf.append(name);
                buf.append('.');
                buf.append(type);
                buf.append('\n');
                // Lines are name.type, then server:port, address:port, and one key=value line per
                // property.
                buf.append(info.getServer());
                buf.append(':');
                buf.append(info.getPort());
                buf.append('\n');
                buf.append(info.getAddress());
                buf.append(':');
                buf.append(info.getPort());
                buf.append('\n');
                Enumeration<String> names = info.getPropertyNames();
                while (names.hasMoreElements())
                {
                    String prop = names.nextElement();
                    buf.append(prop);
                    buf.append('=');
                    buf.append(info.getPropertyString(prop));
                    buf.append('\n');
                }
                theInfoArea.setText(buf.toString());
                // Moves the caret to 0 so the scroll pane shows the top of the text.
                theInfoArea.setCaretPosition(0);
            }
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        // Skips the intermediate events fired while a selection is still being dragged.
        if (e.getValueIsAdjusting())
        {
            return;
        }
        if (e.getSource() == theTypeList)
        {
            // user selected a new type
            String type = (String) theTypeList.getSelectedValue();
            if (theOldServiceType != null)
            {
                // The previous type's listener is removed before the new one is added, so only one
                // type's services arrive at a time.
                theJmDNS.removeServiceListener(theOldServiceType, this);
            }
            theOldServiceType = type;
            // Clearing the services drops their selection too, which clears the info area through
            // the service-list branch.
            theServices.setSize(0);
            theInfoArea.setText("");
            // The type is null when nothing is selected, for example after the model is emptied;
            // then no listener is added.
            if (type != null)
            {
                theJmDNS.addServiceListener(type, this);
            }
        }
        else if (e.getSource() == theServiceList)
        {
            // user selected a new service
            String type = (String) theTypeList.getSelectedValue();
            String name = (String) theServiceList.getSelectedValue();
            if (name == null)
            {
                theInfoArea.setText("");
            }
            else
            {
                // A resolve is requested only if a lookup finds the service. Its result arrives
                // later in serviceResolved, which fills the info area.
                ServiceInfo service = theJmDNS.getServiceInfo(type, name);
                if (service == null)
                {
                    theInfoArea.setText("service not found");
                }
                else
                {
                    theJmDNS.requestServiceInfo(type, name);
                }
            }
        }
    }

    @Override
    public void handleEvent(BaseEvent ev)
    {
        if (ev instanceof ServiceBrowserEvent)
        {
            ServiceBrowserEvent event = (ServiceBrowserEvent)ev;
            // Only the show-other-services toggle is handled here.
            if (event.isShowOtherServices())
            {
                toggleShowOtherServices();
            }
        }
    }
    
    /**
     * Toggle whether other services are shown.
     */
    private void toggleShowOtherServices()
    {
        // In both branches the selection listener is off while theTypes is rebuilt, so clearing
        // and refilling it fires no valueChanged calls.
        if (isShowingOtherServices)
        {
            // Back to Diffusion types only. The first type is selected again after the listener
            // returns, which registers its service listener.
            isShowingOtherServices = false;
            
            // Remove list selection listener
            theTypeList.removeListSelectionListener(this);
            
            // Remove all the types
            theTypes.removeAllElements();
            
            // Add all the Diffusion types
            addDiffusionTypes();
            
            // Remove the services
            theServices.setSize(0);
            theInfoArea.setText("");
            
            // Add list selection listener
            theTypeList.addListSelectionListener(this);
            
            // Select the first type in the list
            theTypeList.setSelectedIndex(0);
        }
        else
        {
            // Showing all types rebuilds the list from the cache, and no type is selected
            // afterwards.
            isShowingOtherServices = true;
            
            // Remove list selection listener
            theTypeList.removeListSelectionListener(this);
            
            // Delete all the types
            theTypes.removeAllElements();
            
            // Add the cached entries
            for (String type : theTypesCache)
            {
                // The fixed Diffusion types appear here only if mDNS reported them and they were
                // cached.
                insertSorted(theTypes, type);
            }
            
            // Remove the services
            theServices.setSize(0);
            theInfoArea.setText("");
            
            // Add list selection listener
            theTypeList.addListSelectionListener(this);
        }
    }

    /**
     * Add the entries representing the Diffusion specific service types to the list model.
     */
    private void addDiffusionTypes()
    {
        // Inserted sorted, so index 0 is the alphabetically first Diffusion type.
        for (String type : DiffusionDNSService.DIFFUSION_SERVICE_TYPES)
        {
            insertSorted(theTypes, type);
        }        
    }
}
