/*
 * Gives the rest of the server static access to one shared ServerEventManagerImpl, to which every
 * method delegates. Listeners are registered through addListener, and that instance sorts them
 * into per-category groups. Event sources then call the matching has...Listeners method to see
 * whether a category has anyone registered, and call notify with a concrete event. Each notify
 * overload goes straight to the group for that event's category. close shuts down all groups of
 * the shared instance.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.ServerEventListener;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.publisher.events.ClientEvent;
import com.dortaria.diffusion.publisher.events.EventConnectionEvent;
import com.dortaria.diffusion.publisher.events.HTTPRequestEvent;
import com.dortaria.diffusion.publisher.events.PublisherEvent;
import com.dortaria.diffusion.publisher.events.ServerNotificationEvent;
import com.dortaria.diffusion.publisher.events.XMLPropertiesEvent;

/**
* Server Event Manager
*
*/
public final class ServerEventManager
{
    /**
     * Created eagerly when the class initialises, so every caller registers into and notifies
     * through the same six groups.
     */
    private static ServerEventManagerImpl theInstance = new ServerEventManagerImpl();

    /**
    * private constructor
    */
    private ServerEventManager()
    {
    }

    /**
     * The instance throws APIException for a null listener or for one implementing none of the
     * permitted interfaces. Otherwise the listener joins each matching group with this pool and
     * mask.
     */
    public static void addListener(ServerEventListener listener, ThreadPool threadPool, int notificationMask) throws APIException
    {
        theInstance.addListener(listener, threadPool, notificationMask);
    }
    public static boolean removeListener(ServerEventListener listener)
    {
        return theInstance.removeListener(listener);
    }

    public static boolean hasClientListeners()
    {
        return theInstance.getClientListeners().hasListeners();
    }
    /**
     * The overload is picked at compile time from the argument's declared type, so an event must
     * be typed as its category class to reach that category's group.
     */
    public static boolean notify(ClientEvent event)
    {
        return theInstance.getClientListeners().notify(event);
    }

    public static boolean hasPublisherListeners()
    {
        return theInstance.getPublisherListeners().hasListeners();
    }
    public static boolean notify(PublisherEvent event)
    {
        return theInstance.getPublisherListeners().notify(event);
    }

    public static boolean hasHTTPRequestListeners()
    {
        return theInstance.getHTTPRequestListeners().hasListeners();
    }
    public static boolean notify(HTTPRequestEvent event)
    {
        return theInstance.getHTTPRequestListeners().notify(event);
    }

    public static boolean hasEventConnectionListeners()
    {
        return theInstance.getEventConnectionListeners().hasListeners();
    }
    public static boolean notify(EventConnectionEvent event)
    {
        return theInstance.getEventConnectionListeners().notify(event);
    }

    public static boolean hasServerNotificationListeners()
    {
        return theInstance.getServerNotificationListeners().hasListeners();
    }
    public static boolean notify(ServerNotificationEvent event)
    {
        return theInstance.getServerNotificationListeners().notify(event);
    }

    public static boolean hasXMLPropertiesListeners()
    {
        return theInstance.getXMLPropertiesListeners().hasListeners();
    }
    public static boolean notify(XMLPropertiesEvent event)
    {
        return theInstance.getXMLPropertiesListeners().notify(event);
    }

    public static void close()
    {
        theInstance.close();
    }
}
