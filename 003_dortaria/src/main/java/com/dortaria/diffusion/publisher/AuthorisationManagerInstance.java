/*
 * Makes authorisation decisions for client connections, subscriptions, fetches and writes, and
 * publishes counts of them over JMX. One AuthorisationHandler is held in a volatile field; start()
 * loads it from configuration or setAuthorisationHandler() sets it. Each check reads the field
 * once and allows the action when it is null; otherwise it asks the handler and treats any
 * Throwable it throws as a denial. Counted results pass through one StatisticPair per action kind,
 * which also emits a JMX notification for each counted denial; the
 * AuthorisationManagerInstanceMBean getters expose the counts.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.SecurityConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.publisher.AuthorisationHandler;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.publishers.diffusion.jmx.TopicPermissionNotification;

import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanNotificationInfo;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AuthorisationManagerInstance 
    extends NotificationBroadcasterSupport 
    implements AuthorisationManagerInstanceMBean
{
    /**
     * The constructor combines this with the type into the name
     * com.dortaria.diffusion:type=AuthorisationManager.
     */
    private static final Object JMX_DOMAIN = "com.dortaria.diffusion";
    
    /**
     * Kept in step with theAuthorisationHandler being non-null. Every check reads the handler once
     * and tests that copy, so it never calls a null handler.
     */
    private volatile boolean thisHasHandler = false;
    private volatile AuthorisationHandler theAuthorisationHandler = null;
    
    /**
     * There is one counter pair per action kind. Both canSubscribe overloads share
     * theSubscriptionsCounter and both canFetch overloads share theFetchesCounter, so topic and
     * selector checks add into the same MBean attributes.
     */
    private StatisticPair theConnectionsCounter = new StatisticPair("connections");
    private StatisticPair theSubscriptionsCounter = new StatisticPair("subscriptions");
    private StatisticPair theFetchesCounter = new StatisticPair("fetches");
    private StatisticPair theWritesCounter = new StatisticPair("writes");


    private static final Logger LOG = LoggerFactory.getLogger(AuthorisationManagerInstance.class);

    
    /**
     * Registers this object as an MBean. Any failure is only logged at debug level, and the
     * authorisation checks still work without JMX access.
     */
    AuthorisationManagerInstance()
    {
        try
        {
            ObjectName objectName = 
                new ObjectName(String.format("%s:type=%s",JMX_DOMAIN, "AuthorisationManager"));
            ManagementService.registerAnnotated(this, AuthorisationManagerInstanceMBean.class, objectName);
        }
        catch(Exception ex)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Auth Manager failed to register with MBean server {}", ex.getMessage());
            }
        }
    }
    
    /**
     * Reads the handler class name from the server security configuration. A null name, or one of
     * two characters or fewer, leaves the current handler untouched, so checks keep their existing
     * behaviour.
     */
    void start() throws DiffusionException
    {
        ServerConfig serverConfig = ConfigManager.getServerConfig();
        SecurityConfig securityConfig = serverConfig.getSecurity();
        
        String authClassName = securityConfig.getAuthorisationHandlerClass();
        if ((authClassName != null) && (authClassName.length() > 2))
        {
            // Specified in the initialisation file
            try 
            {
                // The class needs an accessible no-argument constructor and must implement
                // AuthorisationHandler. A missing class gives a DiffusionException with no cause.
                // Any other failure, including a failed cast or an exception from the constructor,
                // is wrapped with its cause by the Throwable branch.
                theAuthorisationHandler = (AuthorisationHandler) Class.forName(authClassName).newInstance();
                thisHasHandler = true;
                
                // Log a message
                if (LOG.isInfoEnabled())
                {
                    LOG.info(I18nUtils.getText("PUBLISHER_AUTHORISATIONMANAGER_STARTED"), authClassName);
                }
            } 
            catch (ClassNotFoundException ex) 
            {
                throw new DiffusionException(
                    "Authorisation Manager can not find specified class " + authClassName);
            } 
            catch (Throwable ex) 
            {
                throw new DiffusionException(
                    "Authorisation Manager exception loading class  " + authClassName, ex);
            }
        }
    }
    
    /**
     * Replaces the handler at any time, including after start(). Passing null puts every check
     * back to allow-by-default and clears the flag reported by isHasHandler().
     */
    void setAuthorisationHandler(AuthorisationHandler handler)
    {
        theAuthorisationHandler = handler; 
        if (handler == null)
        {
            thisHasHandler = false;
        }
        else
        {
            thisHasHandler = true;
        }
    }
    
    /**
     * Updates no statistic. Without a handler, the credentials are stored on the client and the
     * result is always true. With a handler, they are not set here; the handler's result is
     * returned, and a handler exception yields false.
     */
    boolean credentialsSupplied(Client client, Credentials credentials)
    {
        final AuthorisationHandler handler = theAuthorisationHandler;
        if (handler != null)
        {
            try
            {
                return handler.credentialsSupplied(client, credentials);
            }
            catch (Throwable ex)
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.error(I18nUtils.getText("PUBLISHER_AUTHORISATIONHANDLER_EXCEPTION"), 
                        "credentialsSupplied", 
                        theAuthorisationHandler,
                        ex);
                }
                return false;
            }
        }
        else
        {
            // No Authorisation Handler, simply set the client's credentials
            client.setCredentials(credentials);
            return true;
        }
    }

    /**
     * Example: with no handler, three calls return true and getConnections() reports 3. With a
     * handler that returns false, a call counts one denial and sends a connections.denied
     * notification. If the handler throws, false is returned but neither counter changes and no
     * notification is sent.
     */
    boolean canConnect(Client client)
    {
        final AuthorisationHandler handler = theAuthorisationHandler;
        if (handler == null)
        {
            return theConnectionsCounter.process(true, client, null);
        }
        
        try
        {
            return theConnectionsCounter.process(handler.canConnect(client),client, null);
        }
        catch (Throwable ex)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error(I18nUtils.getText("PUBLISHER_AUTHORISATIONHANDLER_EXCEPTION"), 
                    "canConnect", 
                    theAuthorisationHandler,
                    ex);
            }
            return false;
        }
    }
    
    /**
     * Same steps as canConnect, applied to a single topic; the topic goes to the counter so that a
     * denial notification carries it.
     */
    boolean canSubscribe(Client client, Topic topic)
    {
        final AuthorisationHandler handler = theAuthorisationHandler;
        if (handler == null)
        {
            return theSubscriptionsCounter.process(true, client, topic);
        }
        
        try
        {
            boolean canSubscribe = 
                handler.canSubscribe(client, topic);
            
            return theSubscriptionsCounter.process(canSubscribe, client, topic);
        }
        catch (Throwable ex)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error(I18nUtils.getText("PUBLISHER_AUTHORISATIONHANDLER_EXCEPTION"), 
                    "canSubscribe", 
                    theAuthorisationHandler,
                    ex);
            }
            return false;
        }
    }

    /**
     * In this selector form, the selector object itself, not a topic, goes into any denial
     * notification, and results share the subscription counters.
     */
    boolean canSubscribe(Client client, TopicSelector selector)
    {
        final AuthorisationHandler handler = theAuthorisationHandler;
        if (handler == null)
        {
            return theSubscriptionsCounter.process(true, client, selector);
        }
        
        try
        {
            boolean canSubscribe = 
                handler.canSubscribe(client, selector);
            
            return theSubscriptionsCounter.process(canSubscribe, client, selector);
        }
        catch (Throwable ex)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error(I18nUtils.getText("PUBLISHER_AUTHORISATIONHANDLER_EXCEPTION"), 
                    "canSubscribe(selector)", 
                    theAuthorisationHandler,
                    ex);
            }
            return false;
        }
    }

    /**
     * Fetch check for one topic, following the same allow-by-default, count and deny-on-exception
     * steps as canConnect.
     */
    boolean canFetch(Client client, Topic topic)
    {
        final AuthorisationHandler handler = theAuthorisationHandler;
        if (handler == null)
        {
            return theFetchesCounter.process(true, client, topic);            
        }
        
        try
        {
            return theFetchesCounter.process(handler.canFetch(client, topic), client, topic);
        }
        catch (Throwable ex)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error(I18nUtils.getText("PUBLISHER_AUTHORISATIONHANDLER_EXCEPTION"), 
                    "canFetch", 
                    theAuthorisationHandler,
                    ex);
            }
            return false;
        }
    }

    /**
     * Selector form of canFetch; its results are counted together with topic fetches.
     */
    boolean canFetch(Client client, TopicSelector selector)
    {
        final AuthorisationHandler handler = theAuthorisationHandler;
        if (handler == null)
        {
            return theFetchesCounter.process(true, client, selector);            
        }
        
        try
        {
            return theFetchesCounter.process(
                handler.canFetch(client, selector), client, selector);
        }
        catch (Throwable ex)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error(I18nUtils.getText("PUBLISHER_AUTHORISATIONHANDLER_EXCEPTION"), 
                    "canFetch(selector)", 
                    theAuthorisationHandler,
                    ex);
            }
            return false;
        }
    }

    /**
     * Write check; a handler exception returns false without being counted in getWritesDenied().
     */
    boolean canWrite(Client client, Topic topic)
    {
        final AuthorisationHandler handler = theAuthorisationHandler;
        if (handler == null)
        {
            return theWritesCounter.process(true, client, topic);            
        }
        
        try
        {
            return theWritesCounter.process(handler.canWrite(client, topic), client, topic);
        }
        catch (Throwable ex)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error(I18nUtils.getText("PUBLISHER_AUTHORISATIONHANDLER_EXCEPTION"), 
                    "canWrite", 
                    theAuthorisationHandler,
                    ex);
            }
            return false;
        }
    }

    /**
     * The getters read the atomic counters without locking, so values read together may come from
     * different moments. A counter wraps to negative after Integer.MAX_VALUE increments, as
     * AtomicInteger does.
     */
    @Override
    public int getConnections() 
    {
        return theConnectionsCounter.getAllowed();
    }

    @Override
    public int getConnectionsDenied() 
    {
        return theConnectionsCounter.getDenied();
    }

    @Override
    public int getSubscriptions() 
    {
        return theSubscriptionsCounter.getAllowed();
    }

    @Override
    public int getSubscriptionsDenied() 
    {
        return theSubscriptionsCounter.getDenied();
    }

    @Override
    public int getFetches() 
    {
        return theFetchesCounter.getAllowed();
    }

    @Override
    public int getFetchesDenied() 
    {
        return theFetchesCounter.getDenied();
    }

    @Override
    public int getWrites() 
    {
        return theWritesCounter.getAllowed();
    }

    @Override
    public int getWritesDenied() 
    {
        return theWritesCounter.getDenied();
    }

    @Override
    public boolean isHasHandler()
    {
        return thisHasHandler;
    }

    /**
     * Reads the handler field rather than the flag and returns the runtime class name of the
     * current handler, or null when none is set.
     */
    @Override
    public String getHandlerClassName()
    {
        return theAuthorisationHandler == null ? 
            null : theAuthorisationHandler.getClass().getName();
    }

    /**
     * Declares the four denial types that process() emits, such as subscriptions.denied. Allowed
     * results send no notification, so they have no type here.
     */
    @Override
    public MBeanNotificationInfo[] getNotificationInfo()
    {
        // create notification descriptors
        String[] types = new String[]{
                theConnectionsCounter.getNotifType(), 
                theSubscriptionsCounter.getNotifType(),
                theFetchesCounter.getNotifType(), 
                theWritesCounter.getNotifType()};
        
        String name = TopicPermissionNotification.class.getName();
        String description = "Topic authentication notifications";
        MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);

        return new MBeanNotificationInfo[]{info};
    }
    
    /**
     * A non-static inner class, so process() can call the enclosing instance's sendNotification
     * and pass that instance as the notification source.
     */
    private class StatisticPair
    {
        private AtomicInteger theAllowed = new AtomicInteger(0);
        private AtomicInteger theDenied = new AtomicInteger(0);
        
        private String name;
            
        public StatisticPair(String name)
        {
            this.name = name;
        }
        
        /**
         * Built from the pair's name, so "writes" gives "writes.denied". getNotificationInfo and
         * process both rely on this same string.
         */
        public String getNotifType()
        {
            return name + ".denied";
        }
        
        /**
         * Returns result unchanged so callers can return it directly. A denial's sequence number
         * is the denied count after the increment: the first denial gets 1, the second 2. The
         * topic argument may be a Topic, a TopicSelector, or null for connections.
         */
        public boolean process(boolean result, Client client, Object topic)
        {
            if (result)
            {
                theAllowed.incrementAndGet();
            }
            else
            {
                int seqNo = theDenied.incrementAndGet();
                sendNotification(
                    new TopicPermissionNotification(
                        AuthorisationManagerInstance.this,
                        seqNo,
                        client,
                        topic,
                        getNotifType()));
            }
            return result;
        }
        
        public int getAllowed()
        {
            return theAllowed.get();
        }

        public int getDenied() 
        {
            return theDenied.get();
        }
    }
}
