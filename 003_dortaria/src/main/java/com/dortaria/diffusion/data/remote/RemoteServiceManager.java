package com.dortaria.diffusion.data.remote;

import com.dortaria.diffusion.api.topic.TopicSelector;

/**
 * Static access to the single remote service manager, which tracks the registered remote services and those
 * that route selector subscriptions.
 */
public class RemoteServiceManager {

    /** The singleton instance */
    private static RemoteServiceManagerImpl theInstance = new RemoteServiceManagerImpl();


    //
    // API Level functions
    //

    public static void addService(String domain, RemoteServiceTopicDataEdgeImpl service) {
        // All calls go to one instance created when the class loads, so every caller shares the
        // same service maps.
        theInstance.addService(domain, service);
    }

    public static boolean removeService(String domain) {
        // Returns true only if a service was registered for the domain.
        return theInstance.removeService(domain);
    }

    public static boolean isRoutingSubscribes() {
        return theInstance.isRoutingSubscribes();
    }

    public static RemoteServiceTopicDataEdgeImpl getRemoteRoutingService(TopicSelector selector)  {
        return theInstance.getRemoteRoutingService(selector);
    }

}
