/*
 * Holds one EventListeners group for each of six listener categories, plus a list that references
 * the same six groups. addListener sorts a listener into groups by the listener interfaces it
 * implements. removeListener and close walk the list so they reach every group. The getters hand
 * single groups to the static facade for its has...Listeners and notify calls. The fields are set
 * once in the constructor and never reassigned.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.ClientListener;
import com.dortaria.diffusion.api.publisher.EventConnectionListener;
import com.dortaria.diffusion.api.publisher.ServerEventListener;
import com.dortaria.diffusion.api.publisher.ServerNotificationListener;
import com.dortaria.diffusion.api.publisher.XMLPropertiesListener;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.api.webserver.HTTPRequestListener;
import com.dortaria.diffusion.events.EventListeners;

import java.util.ArrayList;

public final class ServerEventManagerImpl
{
    private EventListeners theClientListeners;
    private EventListeners thePublisherListeners;
    private EventListeners theHTTPRequestListeners;
    private EventListeners theEventConnectionListeners;
    private EventListeners theXMLPropertiesListeners;
    private EventListeners theServerNotificationListeners;

    /**
     * Must hold exactly the six groups the fields reference; a group left out of it would be
     * skipped by removeListener and close.
     */
    private ArrayList<EventListeners> theEventListeners = new ArrayList<EventListeners>();

    /**
    * package-private constructor
    */
    ServerEventManagerImpl()
    {
        // Each group is added to the list right after it is created, so the list order is client,
        // publisher, HTTP request, event connection, XML properties, server notification.
        theClientListeners = new EventListeners();
        theEventListeners.add(theClientListeners);
        thePublisherListeners = new EventListeners();
        theEventListeners.add(thePublisherListeners);
        theHTTPRequestListeners = new EventListeners();
        theEventListeners.add(theHTTPRequestListeners);
        theEventConnectionListeners = new EventListeners();
        theEventListeners.add(theEventConnectionListeners);
        theXMLPropertiesListeners = new EventListeners();
        theEventListeners.add(theXMLPropertiesListeners);
        theServerNotificationListeners = new EventListeners();
        theEventListeners.add(theServerNotificationListeners);
    }

    /**
     * Registers the listener in every group whose interface it implements, all with the same
     * thread pool and mask; for example, a listener that is both a ClientListener and a
     * ServerNotificationListener joins two groups.
     */
    void addListener(ServerEventListener listener, ThreadPool threadPool, int notificationMask) throws APIException
    {
        if (listener == null)
        {
            throw new APIException("Null listener");
        }

        // A listener may implement several interfaces and is registered for each of them
        boolean added = false;
        if (listener instanceof ClientListener)
        {
            theClientListeners.addListener(listener, threadPool, notificationMask);
            added = true;
        }
        if (listener instanceof PublisherListener)
        {
            thePublisherListeners.addListener(listener, threadPool, notificationMask);
            added = true;
        }
        if (listener instanceof HTTPRequestListener)
        {
            theHTTPRequestListeners.addListener(listener, threadPool, notificationMask);
            added = true;
        }
        if (listener instanceof EventConnectionListener)
        {
            theEventConnectionListeners.addListener(listener, threadPool, notificationMask);
            added = true;
        }
        if (listener instanceof ServerNotificationListener)
        {
            theServerNotificationListeners.addListener(listener, threadPool, notificationMask);
            added = true;
        }
        if (listener instanceof XMLPropertiesListener)
        {
            theXMLPropertiesListeners.addListener(listener, threadPool, notificationMask);
            added = true;
        }

        // Reached only after every interface check, so the exception means the listener matched
        // none of the six.
        if (!added)
        {
            throw new APIException(listener + " is not an instance of a permitted listener " +
                    "interface in the Publishers API");
        }
    }
    /**
     * Asks every group to remove the listener without stopping at the first hit, since one
     * listener may be in several groups; the result is true if at least one group reported a
     * removal.
     */
    boolean removeListener(ServerEventListener listener)
    {
        boolean result = false;

        for (EventListeners aListener : theEventListeners)
        {
            if (aListener.removeListener(listener))
            {
                result = true;
            }
        }

        return result;
    }

    EventListeners getClientListeners()
    {
        return theClientListeners;
    }
    EventListeners getPublisherListeners()
    {
        return thePublisherListeners;
    }
    EventListeners getHTTPRequestListeners()
    {
        return theHTTPRequestListeners;
    }
    EventListeners getEventConnectionListeners()
    {
        return theEventConnectionListeners;
    }
    EventListeners getServerNotificationListeners()
    {
        return theServerNotificationListeners;
    }
    EventListeners getXMLPropertiesListeners()
    {
        return theXMLPropertiesListeners;
    }

    void close()
    {
        for (EventListeners listener : theEventListeners)
        {
            listener.close();
        }
    }
}
