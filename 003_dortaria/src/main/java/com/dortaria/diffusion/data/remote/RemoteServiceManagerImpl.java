package com.dortaria.diffusion.data.remote;

import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.management.ManagementService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to keep track of registered remote services
 *
 */
public final class RemoteServiceManagerImpl  {

    /** Class Logger */
    private static final Logger LOG = LoggerFactory.getLogger(RemoteServiceManagerImpl.class);

    /** True if there is at least one domain registered with a service. Default is false (yet). */
    private boolean thisHasServices = false;

    /** True if there is at least one domain registered with a service that routes by selector. Default is false (yet). */
    private boolean thisRoutesSelectorSubscribes = false;

    /** All services - domain to service mapping */
    private Map<String, RemoteServiceTopicDataEdgeImpl> theServices  = new HashMap<>();

    /** All services that route selector subscriptions - domain to service mapping */
    private Map<String, RemoteServiceTopicDataEdgeImpl> theRoutingServices = new HashMap<>();


   //
   // Package methods called by the Control Topic
   //

    /**
     * Add the service for handling the domain topic.
     * @param domainName
     * @param remoteServiceData
     */
    synchronized void addService(String domainName, RemoteServiceTopicDataEdgeImpl remoteServiceData) {
        // Adding an existing domain replaces its service in the map; the old service is unregistered
        // and the new service is registered with the management service.
        RemoteServiceTopicDataEdgeImpl previous = theServices.put(domainName, remoteServiceData);
        if (null != previous && previous != remoteServiceData) {
            ManagementService.unregister((Manageable)previous);
        }
        thisHasServices = true;
        ManagementService.registerAnnotated(remoteServiceData, RemoteServiceTopicDataEdgeImplMBean.class);
        if (remoteServiceData.routesSelectorSubscribes()) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Remote Service '{}' added which routes selector subscribes", domainName);
            }
            // Routing services are also kept in a second map, so selector lookups only scan those.
            theRoutingServices.put(domainName, remoteServiceData);
            thisRoutesSelectorSubscribes = true;
        } else {
            theRoutingServices.remove(domainName);
            if (theRoutingServices.isEmpty()) {
                thisRoutesSelectorSubscribes = false;
            }
        }
    }

    /**
     * Remove the specified service. Synchronized as potentially called by message processing and close operation
     * @param domainName - the domain
     * @return true if a service was removed
     */
    synchronized boolean removeService(String domainName) {
        // Both flags are recomputed from map emptiness after every removal, even when the domain
        // was not registered.
        Object removedService = theServices.remove(domainName);
        if (theServices.isEmpty()) {
            thisHasServices = false;
        }
        theRoutingServices.remove(domainName);
        if (theRoutingServices.isEmpty()) {
            thisRoutesSelectorSubscribes = false;
        }
        if (null != removedService) {
            // Only a service that was actually present is unregistered from management.
            ManagementService.unregister((Manageable)removedService);
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * Return true if we route selector subscribes to domains
     * @return true if we route selector subscribes.
     */
    boolean isRoutingSubscribes() {
        return thisRoutesSelectorSubscribes;
    }

    /**
     * Return true if we have at least one registered service
     * @return true if there are services
     */
    boolean hasServices() {
        return thisHasServices;
    }

    /**
     * Return a routing service for the selector. Only topic name selectors are routed; the first routing
     * service for which the selector is a subdomain is returned.
     * @param selector
     * @return The service or null if none found
     */
    RemoteServiceTopicDataEdgeImpl getRemoteRoutingService(TopicSelector selector) {
        // Only topic name selectors can be routed; any other kind returns null at once.
        if (!selector.isTopicNameSelector()) {
            return null;
        }
        // Take a copy under the lock

        List<RemoteServiceTopicDataEdgeImpl> services = null;
        synchronized(this) {
            // The values are copied under the lock and matched outside it, so isSubdomain is never
            // called while the manager lock is held.
            services = new ArrayList<>(theRoutingServices.values());
        }

        for (RemoteServiceTopicDataEdgeImpl service : services) {
            // HashMap order is undefined, so when several routing services match, which one is
            // returned is not fixed.
            if (service.isSubdomain(selector.toString())) {
                return service;
            }
        }
        return null;
    }


}
