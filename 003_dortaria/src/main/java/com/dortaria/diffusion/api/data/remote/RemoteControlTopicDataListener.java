package com.dortaria.diffusion.api.data.remote;

import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * An API to enable the services registered on the remote control server to be discovered dynamically.
 *
 */
public interface RemoteControlTopicDataListener {

    /**
     * Notification that this service has registered
     *
     * @param service
     *            the topic representing the service
     */
    public void serviceRegistered(RemoteServiceTopicData service);

    /**
     * Notification that this service has un-registered
     *
     * @param service
     *            the topic representing the service
     */
    public void serviceUnregistered(RemoteServiceTopicData service);

    /**
     * Handle incoming message from the service that this topic data represents. This specialised interface depends on
     * the direction of this remote control topic data instance.
     *
     * @param service
     *            the topic representing the service
     * @param message
     *            the incoming message on the topic data or topic that this represents
     */
    public void messageFromService(RemoteServiceTopicData service, TopicMessage message);
}
