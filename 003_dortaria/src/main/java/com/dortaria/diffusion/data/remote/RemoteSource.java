package com.dortaria.diffusion.data.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.remote.RemoteServiceTopicData;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.remote.RemoteServiceCloseReason;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all remote sources
 *
 *
 */
abstract class RemoteSource
{
    /**
     * Logger
     */
    private final static Logger LOG = LoggerFactory.getLogger(RemoteSource.class);

    /**
     * The message source for this source
     */
    private final MessageSource theMessageSource;

    /**
     * If this source notifies the client of subscriptions and unsubscriptions
     */
    private boolean thisDoesClientNotifications;

    /**
     * Set of all known clients
     */
    private final Set<String> theKnownClients;

    /**
     * The services
     */
    private Map<String, RemoteServiceTopicData> theServices;

    /**
     * Control data
     */
    private final RemoteControlTopicDataImpl theControlData;


    /**
     * Constructor
     *
     * @param theMessageSource
     *            the message source
     * @param theControlData
     *            the control data
     *
     */
    RemoteSource(
        MessageSource theMessageSource,
        RemoteControlTopicDataImpl theControlData)
    {
        super();
        thisDoesClientNotifications = false;
        // Both collections are synchronized wrappers. Single calls need no extra locking, but any
        // iteration over theServices must hold the map's lock, as getServices does.
        theKnownClients = Collections.synchronizedSet(new HashSet<String>());
        // The linked map keeps services in the order they were added, so getServices and close
        // visit them in that order. The key is the topic name, so adding a service whose topic
        // name is already present replaces the earlier one.
        theServices = Collections.synchronizedMap(
            new LinkedHashMap<String, RemoteServiceTopicData>());

        this.theMessageSource = theMessageSource;
        this.theControlData = theControlData;
    }


    /**
     * @return the message source
     */
    final MessageSource getMessageSource()
    {
        return theMessageSource;
    }


    /**
     * Called when a client registers with us
     *
     * @param client
     *            the client
     */
    final void addKnownClient(String client)
    {
        // While the source does its own client notifications, the known-client set is not
        // maintained. Entries added before the flag was set stay in it.
        if(!thisDoesClientNotifications)
        {
            theKnownClients.add(client);
        }
    }


    /**
     * Called when a client unregisters with us
     *
     * @param client
     *            the client
     */
    final void removeKnownClient(String client)
    {
        if(!thisDoesClientNotifications)
        {
            theKnownClients.remove(client);
        }
    }


    /**
     * Returns if we know about this client
     *
     * @param client
     *            the client
     * @return if we know this client
     */
    final boolean knowsClient(String client)
    {
        // With notifications on, every client counts as known, whatever the set holds.
        if(thisDoesClientNotifications)
        {
            return true;
        }
        else
        {
            return theKnownClients.contains(client);
        }
    }


    /**
     * @return If this source notifies the client of subscriptions and unsubscriptions
     */
    final boolean doesClientNotifications()
    {
        return thisDoesClientNotifications;
    }


    /**
     * Sets that the source does/doesn't do client notifications
     *
     * @param doesNotifications
     *            if the source notifies
     */
    final void setDoesClientNotifications(boolean doesNotifications)
    {
        this.thisDoesClientNotifications = doesNotifications;
    }


    /**
     * Adds a service
     *
     * @param service
     *            the service data
     */
    final void addService(RemoteServiceTopicData service)
    {
        theServices.put(service.getTopic().getName(), service);
    }


    /**
     * Removes a service
     *
     * @param service
     *            the service data
     * @return true if it was removed, false if it wasn't there
     */
    final boolean removeService(RemoteServiceTopicData service)
    {
        // The topic is removed before the map entry, and its name is read again afterwards.
        // getName must therefore still work on a removed topic.
        service.getTopic().remove();
        return theServices.remove(service.getTopic().getName()) != null;
    }


    /**
     * Closes this source
     *
     * @param code
     *            the close code
     */
    final void close(RemoteServiceCloseReason code)
    {
        //remove from control first
        theControlData.removeSource(this);
        // This iterates over a copy because removeService changes theServices inside the loop.
        // Iterating the live values would fail fast with ConcurrentModificationException.
        for(RemoteServiceTopicData nextService : getServices())
        {
            ((RemoteServiceTopicDataImpl)nextService).sourceClosed(this, code);
            removeService(nextService);
        }
        // doClose only runs while still connected. Closing a disconnected source only tears down
        // its services.
        if(isConnected())
        {
            doClose();
        }
    }


    /**
     * Actually closes
     */
    abstract void doClose();


    /**
     * @return If we have any services
     */
    final boolean hasServices()
    {
        return !theServices.isEmpty();
    }


    /**
     * @return a copy of all the services
     */
    public final List<RemoteServiceTopicData> getServices()
    {
        // Copying the values iterates the map, so the wrapper's lock must be held for the whole
        // copy.
        synchronized(theServices)
        {
            return new ArrayList<RemoteServiceTopicData>(theServices.values());
        }
    }


    /**
     * @param domainTopicName
     *            the domain topic for the service
     * @return the service data or null
     */
    public final RemoteServiceTopicData getService(String domainTopicName)
    {
        return theServices.get(domainTopicName);
    }


    /**
     * @return if this source is still connected
     */
    abstract boolean isConnected();


    /**
     * Send a message
     *
     * @param message
     *            the message
     * @return true if anything was sent
     */
    final boolean send(TopicMessage message)
    {
        try
        {
            return doSend(message);
        }
        catch(APIException e)
        {
            LOG.trace("Error sending {} to {} {}", message, this, e);
            // Any send failure closes the whole source with a null reason, and every service then
            // receives sourceClosed with null. Callers see false, never the exception.
            close(null);

            return false;
        }
    }


    /**
     * Do the actual sending implementation
     *
     * @param message
     *            the message
     * @return if the message was sent
     * @throws APIException
     *             on error
     */
    abstract boolean doSend(TopicMessage message) throws APIException;


    /**
     * @return if using relay
     */
    abstract boolean isRelay();


    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(Object obj)
    {
        if(obj == null || !(obj instanceof RemoteSource))
        {
            return false;
        }

        RemoteSource other = (RemoteSource)obj;
        // Two sources are equal only when they wrap the very same MessageSource instance.
        return this.theMessageSource == other.theMessageSource;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString()
    {
        return theMessageSource.toString();
    }
}
