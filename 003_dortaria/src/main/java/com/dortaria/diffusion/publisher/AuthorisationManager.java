/*
 * Static entry point for authorisation checks. Every method forwards to one lazily created
 * AuthorisationManagerInstance, which holds the handler, makes the checks and keeps the JMX
 * counters. Call start() at server start to load a configured handler, or call
 * setAuthorisationHandler() to set one directly. After that come the can* and credentialsSupplied
 * calls for each client action. Any check made before a handler is set simply allows the action.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.publisher.AuthorisationHandler;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSelector;

public final class AuthorisationManager
{
    /**
     * Initialisation-on-demand holder: the JVM creates INSTANCE, and so registers its MBean, on
     * the first getInstance() call, and class initialisation makes that creation thread-safe.
     */
    private static final class Holder
    {
        private static final AuthorisationManagerInstance INSTANCE =
            new AuthorisationManagerInstance();
    }
    
    private static AuthorisationManagerInstance getInstance()
    {
        return Holder.INSTANCE;
    }
    
    private AuthorisationManager() 
    {}
    
    public static void start() throws DiffusionException
    {
        getInstance().start();
    }
    
    public static void setAuthorisationHandler(AuthorisationHandler handler)
    {
        getInstance().setAuthorisationHandler(handler);
    }
    
    public static boolean credentialsSupplied(Client client, Credentials credentials)
    {
        return getInstance().credentialsSupplied(client, credentials);
    }

    public static boolean canConnect(Client client)
    {
        return getInstance().canConnect(client);
    }

    public static boolean canSubscribe(Client client, Topic topic)
    {
        return getInstance().canSubscribe(client, topic);
    }

    public static boolean canSubscribe(Client client, TopicSelector selector)
    {
        return getInstance().canSubscribe(client, selector);
    }

    public static boolean canFetch(Client client, Topic topic)
    {
        return getInstance().canFetch(client, topic);
    }

    public static boolean canFetch(Client client, TopicSelector selector)
    {
        return getInstance().canFetch(client, selector);
    }

    public static boolean canWrite(Client client, Topic topic)
    {
        return getInstance().canWrite(client, topic);
    }
}
