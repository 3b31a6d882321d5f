package com.dortaria.diffusion.jmdns;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.properties.InternalProperties;
import com.dortaria.diffusion.properties.ManagementProperties;

import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * The <code>DiffusionDNSService</code> enables use of mDNS service discovery.
 *
 */

public class DiffusionDNSService implements ServiceListener {
    /**
     * Every service type ends with this suffix. For example, the event publisher type becomes
     * "_event_publisher_diffusion._tcp.local.".
     */
    public static final String DIFFUSION_PUBLISHER_SRV_POSTFIX = "_diffusion._tcp.local.";

    public static final String EVENT_PUBLISHER_CONNECTOR_SERVICE_TYPE =
            "_event_publisher" + DIFFUSION_PUBLISHER_SRV_POSTFIX;
    public static final String EXTERNAL_CLIENT_CONNECTOR_SERVICE_TYPE =
            "_client_connector" + DIFFUSION_PUBLISHER_SRV_POSTFIX;
    public static final String EXTERNAL_PUBLISHER_CONNECTOR_SERVICE_TYPE =
            "_external_publisher" + DIFFUSION_PUBLISHER_SRV_POSTFIX;

    /**
     * The constructor adds a JmDNS listener for each type in this array, and getCache maps each
     * type to its own cache. A new type needs an entry in both places.
     */
    public static final String[] DIFFUSION_SERVICE_TYPES =
            new String[] {EVENT_PUBLISHER_CONNECTOR_SERVICE_TYPE,
                          EXTERNAL_CLIENT_CONNECTOR_SERVICE_TYPE,
                          EXTERNAL_PUBLISHER_CONNECTOR_SERVICE_TYPE};

    /**
     * These are TXT record keys written by createProperties. DiffusionService.isGroup reads the
     * group key back from discovered services.
     */
    public static final String INFO_RECORD_ACCEPTORS = "Acceptors"; // Integer
                                                                    // specifying number of accepter threads
    public static final String INFO_RECORD_VERSION = "Version"; // Version of server

    public static final String INFO_RECORD_GROUP_NAME = "Group"; // the group name

    /**
     * Created on the first call to instance(). The listener methods and the count call instance()
     * even when broadcasting is off.
     */
    private static volatile DiffusionDNSService theInstance = null;

    /** The JmDNS instance used for the DNS-SD service */
    private JmDNS theDNSSD = null;

    private LogWriter theLogger = Logs.createLogger(getClass());

    // Whether services are broadcast, taken from the management properties
    private static boolean isBroadcasting = ManagementProperties.broadcastServices();

    private static final String MESSAGE_PREFIX = "mDNS-SD: ";

    // service cache for each service type
    private HashMap<String, ServiceInfo> theEventPublisherCache;
    private HashMap<String, ServiceInfo> theClientConnectorCache;
    private HashMap<String, ServiceInfo> thePublisherConnectorCache;

    /** The list of registered listeners */
    private Vector<ServiceDiscoveryListener> theListeners = new Vector<ServiceDiscoveryListener>();

    // Service discovery fast registration mode
    private boolean isFastRegistration;
    private String theGroupName;

    /**
     * Any exception during start-up is logged and switches broadcasting off; it is not propagated.
     * Fields after the failing step keep their earlier values.
     */
    private DiffusionDNSService() {
        try {
            theDNSSD = new JmDNS();
            theEventPublisherCache = new HashMap<String, ServiceInfo>();
            theClientConnectorCache = new HashMap<String, ServiceInfo>();
            thePublisherConnectorCache = new HashMap<String, ServiceInfo>();
            theListeners = new Vector<ServiceDiscoveryListener>();
            isFastRegistration = ManagementProperties.fastRegistration();
            // Listeners are added only after the caches exist, because JmDNS callbacks write into
            // them through getCache.
            for (String type : DIFFUSION_SERVICE_TYPES) {
                theDNSSD.addServiceListener(type, this);
            }
            // createProperties writes this fixed group name into every registration's Group
            // record.
            theGroupName = "dist";
            theLogger.info("Started mDNS-SD for group " + theGroupName);
        } catch (Exception ex) {
            theLogger.warning(MESSAGE_PREFIX + "Unable to start the DNS-SD service");
            isBroadcasting = false;
        }
    }

    /**
     * Creates the singleton on the first call. The second null check inside the lock stops two
     * racing threads from both constructing it.
     */
    private static DiffusionDNSService instance() {
        if (theInstance == null) {
            synchronized (DiffusionDNSService.class) {
                if (theInstance == null) {
                    theInstance = new DiffusionDNSService();
                }
            }
        }
        return theInstance;
    }

    /**
     * Add a listener for changes to the service discovery
     * 
     * @param aListener
     */
    public static void addServiceListener(ServiceDiscoveryListener aListener) {
        instance().addServiceListenerImpl(aListener);
    }

    private void addServiceListenerImpl(ServiceDiscoveryListener aListener) {
        // Changes to the listener list are made under the vector's lock, so the copies taken in
        // processServiceAdd and processServiceRemove see a consistent list.
        synchronized (theListeners) {
            theListeners.add(aListener);
        }
    }

    /**
     * Remove a listener for changes to the service discovery
     * 
     * @param aListener
     */
    public static void removeServiceListener(ServiceDiscoveryListener aListener) {
        instance().removeServiceListenerImpl(aListener);
    }

    private void removeServiceListenerImpl(ServiceDiscoveryListener aListener) {
        synchronized (theListeners) {
            theListeners.remove(aListener);
        }
    }

    /**
     * Publish that a service has been added on the network. This information is given to all
     * registered {@link ServiceDiscoveryListener}s
     * 
     * @param aService
     */
    private void processServiceAdd(DiffusionService aService) {
        // Listeners are notified from a copy. A listener may add or remove listeners during the
        // callback without disturbing this loop, and a listener removed meanwhile still receives
        // this event.
        Vector<ServiceDiscoveryListener> theLocalListeners = null;
        synchronized (theListeners) {
            theLocalListeners = new Vector<ServiceDiscoveryListener>(theListeners);
        }
        for (ServiceDiscoveryListener lListener : theLocalListeners) {
            lListener.serviceAdded(aService);
        }
    }

    /**
     * Publish that a service has been removed on the network. This information is given to all
     * registered {@link ServiceDiscoveryListener}s
     * 
     * @param aService
     */
    private void processServiceRemove(DiffusionService aService) {
        // Notification uses a copy of the list, as in processServiceAdd.
        Vector<ServiceDiscoveryListener> theLocalListeners = null;
        synchronized (theListeners) {
            theLocalListeners = new Vector<ServiceDiscoveryListener>(theListeners);
        }
        for (ServiceDiscoveryListener lListener : theLocalListeners) {
            lListener.serviceRemoved(aService);
        }
    }

    /**
     * Register an Event publisher with the mDNS-SD. The VM name is appended to <code>aName</code>
     * to form the service instance name.
     * 
     * @param aName The name given to the service.
     * @param aServerPort The port number the Diffusion server is running on
     * @param aNumberAcceptorThreads The number of acceptor threads available on the server
     */
    public static void registerEventPublisher(String aName, int aServerPort, int aNumberAcceptorThreads) {
        if (isBroadcasting) {
            instance().registerEventPublisherImpl(aName, aServerPort, aNumberAcceptorThreads);
        }
    }

    private void registerEventPublisherImpl(String aName, int aServerPort, int aNumberAcceptorThreads) {
        String instanceName = aName + "@" + DiffusionVM.INSTANCE.getVMName() + "." + EVENT_PUBLISHER_CONNECTOR_SERVICE_TYPE;
        Properties theProperties = createProperties(aNumberAcceptorThreads);
        // The two zeros are the weight and the priority of the service record.
        ServiceInfo service =
                new ServiceInfo(EVENT_PUBLISHER_CONNECTOR_SERVICE_TYPE, /* Type */
                instanceName, /* name */
                aServerPort, /* port */
                0, 0, theProperties);
        try {
            // The cache entry is written only if registerService returns normally, so a failed
            // registration leaves nothing to unregister later.
            theDNSSD.registerService(service);
            // We add the service to the cache to ensure that there is no
            // registration time lag.
            synchronized (theEventPublisherCache) {
                theEventPublisherCache.put(instanceName, service);
            }
            theLogger.fine(MESSAGE_PREFIX + "Event publisher " + aName + " registered on port " + aServerPort);
        } catch (Exception ex) {
            theLogger.warning(MESSAGE_PREFIX + "Unable to register Event Publisher " + aName, ex);
        }
    }

    /**
     * Unregister an Event publisher with the mDNS-SD.
     * 
     * @param aName The name the service was registered with.
     */
    public static void unregisterEventPublisher(String aName) {
        if (isBroadcasting) {
            instance().unregisterEventPublisherImpl(aName);
        }
    }

    /**
     * Only names held in the cache are unregistered. An unknown or already-removed name does
     * nothing.
     */
    public void unregisterEventPublisherImpl(String aName) {
        String instanceName = aName + "@" + DiffusionVM.INSTANCE.getVMName() + "." + EVENT_PUBLISHER_CONNECTOR_SERVICE_TYPE;
        ServiceInfo service;
        synchronized (theEventPublisherCache) {
            service = theEventPublisherCache.get(instanceName);
        }
        if (service != null) {
            theDNSSD.unregisterService(service);
            synchronized (theEventPublisherCache) {
                theEventPublisherCache.remove(instanceName);
            }
        }
    }

    /**
     * Register an External Publisher with the mDNS-SD. The VM name is appended to
     * <code>aName</code> to form the service instance name.
     * 
     * @param aName The name given to the service.
     * @param aServerPort The port number the Diffusion server is running on
     * @param aNumberAcceptorThreads The number of acceptor threads available on the server
     */
    public static void registerExternalPublisher(String aName, int aServerPort, int aNumberAcceptorThreads) {
        if (isBroadcasting) {
            instance().registerExternalPublisherImpl(aName, aServerPort, aNumberAcceptorThreads);
        }
    }

    /**
     * Same steps as the event publisher registration, but the entry goes into the publisher
     * connector cache.
     */
    private void registerExternalPublisherImpl(String aName, int aServerPort, int aNumberAcceptorThreads) {
        String instanceName = aName + "@" + DiffusionVM.INSTANCE.getVMName() + "." + EXTERNAL_PUBLISHER_CONNECTOR_SERVICE_TYPE;
        Properties theProperties = createProperties(aNumberAcceptorThreads);
        ServiceInfo service =
                new ServiceInfo(EXTERNAL_PUBLISHER_CONNECTOR_SERVICE_TYPE, /* Type */
                instanceName, /* name */
                aServerPort, /* port */
                0, 0, theProperties);
        try {
            theDNSSD.registerService(service);
            // We add the service to the cache to ensure that there is no
            // registration time lag.
            synchronized (thePublisherConnectorCache) {
                thePublisherConnectorCache.put(aName, service);
            }
            theLogger.fine(MESSAGE_PREFIX + "External publisher " + aName + " registered on port " + aServerPort);
        } catch (Exception ex) {
            theLogger.warning(MESSAGE_PREFIX + "Unable to register External Publisher " + aName, ex);
        }

    }

    /**
     * Unregister an External Publisher with the mDNS-SD.
     * 
     * @param aName The name the service was registered with.
     */
    public static void unregisterExternalPublisher(String aName) {
        if (isBroadcasting) {
            instance().unregisterExternalPublisherImpl(aName);
        }
    }

    private void unregisterExternalPublisherImpl(String aName) {
        ServiceInfo service;
        synchronized (thePublisherConnectorCache) {
            service = thePublisherConnectorCache.get(aName);
        }
        if (service != null) {
            theDNSSD.unregisterService(service);
            synchronized (thePublisherConnectorCache) {
                thePublisherConnectorCache.remove(aName);
            }
        }
    }

    /**
     * Register an External Client with the mDNS-SD. The VM name is appended to <code>aName</code>
     * to form the service instance name.
     * 
     * @param aName The name given to the service.
     * @param aServerPort The port number the Diffusion server is running on
     * @param aNumberAcceptorThreads The number of acceptor threads available on the server
     */
    public static void registerExternalClient(String aName, int aServerPort, int aNumberAcceptorThreads) {
        if (isBroadcasting) {
            instance().registerExternalClientImpl(aName, aServerPort, aNumberAcceptorThreads);
        }
    }

    /**
     * Same steps as the event publisher registration, but the entry goes into the client connector
     * cache.
     */
    private void registerExternalClientImpl(String aName, int aServerPort, int aNumberAcceptorThreads) {
        String instanceName =
                aName + "@" + DiffusionVM.INSTANCE.getVMName() + "." + EXTERNAL_CLIENT_CONNECTOR_SERVICE_TYPE;
        Properties theProperties = createProperties(aNumberAcceptorThreads);
        ServiceInfo service =
                new ServiceInfo(EXTERNAL_CLIENT_CONNECTOR_SERVICE_TYPE, /* Type */
                instanceName, /* name */
                aServerPort, /* port */
                0, 0, theProperties);
        try {
            theDNSSD.registerService(service);
            // We add the service to the cache to ensure that there is no
            // registration time lag.
            synchronized (theClientConnectorCache) {
                theClientConnectorCache.put(aName, service);
            }
            theLogger.fine(MESSAGE_PREFIX + "External client " + aName + " registered on port " + aServerPort);
        } catch (Exception ex) {
            theLogger.warning(MESSAGE_PREFIX + "Unable to register External client " + aName, ex);
        }
    }

    /**
     * Unregister an External Client with the mDNS-SD.
     * 
     * @param aName The name the service was registered with.
     */
    public static void unregisterExternalClient(String aName) {
        if (isBroadcasting) {
            instance().unregisterExternalClientImpl(aName);
        }
    }

    private void unregisterExternalClientImpl(String aName) {
        ServiceInfo service;
        synchronized (theClientConnectorCache) {
            service = theClientConnectorCache.get(aName);
        }
        if (service != null) {
            theDNSSD.unregisterService(service);
            synchronized (theClientConnectorCache) {
                theClientConnectorCache.remove(aName);
            }
        }
    }

    /**
     * The number of Event publishers registered with mDNS-SD and available on the network.
     * 
     * @return The number of event publishers on the network including self.
     */

    public static int getNumberOfEventPubslihers() {
        return instance().getNumberOfEventPublishersImpl();
    }

    /**
     * This is the cache size, which counts entries registered locally as well as entries found by
     * discovery.
     */
    private int getNumberOfEventPublishersImpl() {
        if (theEventPublisherCache == null) {
            return 0;
        }
        synchronized (theEventPublisherCache) {
            return theEventPublisherCache.size();
        }
    }

    /**
     * Create the zeroConf properties for a service registration
     * 
     * @param aNumberAcceptorThreads The number of acceptor threads available on the server
     * @return An instance of the properties to use with the dnssd registration
     */
    private Properties createProperties(int aNumberAcceptorThreads) {
        // A TXT record value must be a String or bytes, so the acceptor count is stored as its
        // decimal text. The group comes from theGroupName.
        Properties prop = new Properties();
        prop.put(INFO_RECORD_ACCEPTORS, Integer.toString(aNumberAcceptorThreads));
        prop.put(INFO_RECORD_VERSION, InternalProperties.getReleaseString());
        prop.put(INFO_RECORD_GROUP_NAME, theGroupName);
        return prop;
    }

    /**
     * Returns null for any type outside DIFFUSION_SERVICE_TYPES.
     */
    private HashMap<String, ServiceInfo> getCache(String aServiceType) {
        if (aServiceType.equals(EVENT_PUBLISHER_CONNECTOR_SERVICE_TYPE)) {
            return theEventPublisherCache;
        } else if (aServiceType.equals(EXTERNAL_CLIENT_CONNECTOR_SERVICE_TYPE)) {
            return theClientConnectorCache;
        } else if (aServiceType.equals(EXTERNAL_PUBLISHER_CONNECTOR_SERVICE_TYPE)) {
            return thePublisherConnectorCache;
        } else {
            return null;
        }
    }

    /**
     * A new service has been added - this method handles the logic.
     * 
     * @see javax.jmdns.ServiceListener#serviceAdded(javax.jmdns.ServiceEvent)
     */
    public void serviceAdded(ServiceEvent event) {

        // Request resolution when the event carries no service info
        ServiceInfo info = event.getInfo();
        // When the event carries no info, resolution is requested and the result arrives through
        // serviceResolved. Listeners are told about a new service only on resolution, never here.
        if (info == null) {
            theDNSSD.requestServiceInfo(event.getType(), event.getName());
        } else {
            // cache the servicInfo for later use
            HashMap<String, ServiceInfo> cache = getCache(event.getType());
            synchronized (cache) {
                cache.put(info.getName(), info);
            }
            if (theLogger.isFinestLogging()) {
                theLogger.finest(MESSAGE_PREFIX + " service added to cache " + info.getName());
            }
        }
    }

    /**
     * A new service has been removed - this method handles the logic.
     * 
     * @see javax.jmdns.ServiceListener#serviceRemoved(javax.jmdns.ServiceEvent)
     */
    public void serviceRemoved(ServiceEvent event) {
        // Listeners are notified only for services found in the cache, so a removal for a name
        // never cached is ignored. They are told before the entry is dropped.
        HashMap<String, ServiceInfo> cache = getCache(event.getType());
        ServiceInfo serviceInfo;
        synchronized (cache) {
            serviceInfo = cache.get(event.getName());
        }
        if (serviceInfo != null) {
            processServiceRemove(new DiffusionService(serviceInfo));
            // Completely remove all traces of the service
            synchronized (cache) {
                cache.remove(event.getName());
            }
            if (theLogger.isFinestLogging()) {
                theLogger.finest(MESSAGE_PREFIX + " service removed from cache " + event.getName());
            }
        }
    }

    /**
     * A new service has been resolved - this method handles the logic. Resolved services are not
     * added to the list until after all the info for the service has been resolved via DNS-SD.
     * 
     * @see javax.jmdns.ServiceListener#serviceResolved(javax.jmdns.ServiceEvent)
     */
    public void serviceResolved(ServiceEvent event) {
        // Listeners receive serviceAdded on every resolve event, so a service that is resolved
        // again is reported again.
        ServiceInfo info = event.getInfo();
        if (info != null) {
            processServiceAdd(new DiffusionService(info));
            // Overwrite cache information with the resolved serviceInfo
            HashMap<String, ServiceInfo> cache = getCache(event.getType());
            synchronized (cache) {
                cache.put(info.getName(), info);
            }
        }
    }

}
