package com.dortaria.diffusion.management;

import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.properties.ManagementProperties;
import com.dortaria.diffusion.publisher.PublisherTopic;

/**
 * Provides gateway to Management objects - singleton
 */
public class Management {

    /**
     * Created by start() or by the first static call. close() clears it so that a later call
     * builds a fresh instance.
     */
    private static volatile Management theInstance = null;

    private ManagementServer theManagementServer = null;
    private boolean thisIsRegisteringTopics = false;

    /**
     * Private singleton Constructor
     */
    private Management() {
        // Whether Topics are registered with the Management Server
        thisIsRegisteringTopics = ManagementProperties.registerTopics();

        // If the Management Server isn't disabled create it.
        if (ManagementProperties.isManagementEnabled()) {
            // Assigned before start(). If start fails, the object is kept, and later register
            // calls are still passed to it.
            theManagementServer = new ManagementServer();
            try {
                theManagementServer.start();
                Logs.getLogger().info("Management Service Started");
            }
            catch (final Throwable ex) {
                Logs.getLogger().severe("Unable to Start Management Server", ex);
            }
        }
        else {
            Logs.getLogger().info("Management Service is Disabled");
        }
    }

    /**
     * Get an instance.
     * 
     * @return The instance.
     */
    private static Management instance() {
        // Any static method creates the instance on demand. That reads ManagementProperties and
        // may start the server.
        if (theInstance == null) {
            synchronized (Management.class) {
                if (theInstance == null) {
                    theInstance = new Management();
                }
            }
        }

        return theInstance;
    }

    /**
     * Creates the singleton, starting the Management Server if enabled
     */
    public static void start() {
        instance();
    }

    /**
     * Delegate to Management Server
     * 
     * @param theTopic - the topic
     * @throws DiffusionException - if there is a problem
     */
    public static void registerTopic(PublisherTopic theTopic) throws DiffusionException {
        instance().registerTopicImpl(theTopic);
    }

    /**
     * Delegate to Management Server if ManagementProperties does not prevent
     * registry otherwise just log this fact.
     * 
     * @param theTopic - the topic to register
     * @throws DiffusionException - if there is a problem
     */
    private void registerTopicImpl(final PublisherTopic theTopic) throws DiffusionException {

        final String topicName = theTopic.getName();

        // Both conditions are required. Otherwise the topic is only logged as registered and is
        // not registered with any server.
        if (theManagementServer != null && thisIsRegisteringTopics) {
            theManagementServer.register(theTopic);
        }
        else {
            Logs.getLogger().info("Registered Topic '" + topicName + "'");
        }
    }

    /**
     * Delegate to Management Server
     * 
     * @param theTopic - the topic to unregister
     * @throws DiffusionException - if there is a problem
     */
    public static void unRegisterTopic(PublisherTopic theTopic) throws DiffusionException {
        instance().unRegisterTopicImpl(theTopic);
    }

    /**
     * Delegate to Management Server
     * 
     * @param theTopic - the topic to unregister
     * @throws DiffusionException - if there is a problem
     */
    private void unRegisterTopicImpl(final PublisherTopic theTopic) throws DiffusionException {

        if (theManagementServer != null && thisIsRegisteringTopics) {
            theManagementServer.unregister(theTopic);
        }
        else {
            Logs.getLogger().info("Deregistered Topic '" + theTopic + "'");
        }
    }

    /**
     * Delegate to Management Server
     * 
     * @param theObject - the object to register
     */
    public static void register(Manageable theObject) {
        instance().registerImpl(theObject);
    }

    /**
     * Delegate to Management Server
     * 
     * @param theObject - the object to register
     */
    private void registerImpl(Manageable theObject) {

        // With management disabled, objects are ignored silently. Registration failures are logged
        // as warnings, not thrown.
        if (theManagementServer != null) {
            try {
                theManagementServer.register(theObject);
            }
            catch (DiffusionException ex) {
                Logs.getLogger().warning(
                        "Unable to register " + theObject.getManagementType() + " '" + theObject.getManagementName()
                                + "'", ex);
            }
        }
    }

    /**
     * Delegate to Management Server
     * 
     * @param theObject - the object to unregister
     */
    public static void unregister(Manageable theObject) {
        instance().unregisterImpl(theObject);
    }

    /**
     * Delegate to Management Server
     * 
     * @param theObject - the object to unregister
     */
    private void unregisterImpl(Manageable theObject) {

        if (theManagementServer != null) {
            try {
                theManagementServer.unregister(theObject);
            }
            catch (DiffusionException ex) {
                Logs.getLogger().warning(
                        "Unable to unregister " + theObject.getManagementType() + " '" + theObject.getManagementName() + "'", ex);
            }
        }
    }

    /**
     * Delegate to Management Server to close then reset the singleton
     */
    public static void close() {
        // If no instance exists, one is created, possibly starting the server, just to be closed.
        synchronized (Management.class) {
            instance().closeImpl();
            theInstance = null;
        }
    }

    /**
     * Close the Management Server, if any
     */
    private void closeImpl() {
        if (theManagementServer != null) {
            theManagementServer.close();
            // Cleared so that later register calls on this instance do nothing.
            theManagementServer = null;
        }
    }
}
