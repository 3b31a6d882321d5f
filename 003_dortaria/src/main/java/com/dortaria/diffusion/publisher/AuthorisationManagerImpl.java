/*
 * Decides whether clients may connect, subscribe, fetch and write by asking an optional
 * authorisation handler, and counts the outcomes for JMX. The handler is built from the configured
 * class name in the constructor, or it can be replaced later through setAuthorisationHandler. With
 * no handler every request is allowed, and any exception the handler throws is logged and turned
 * into false. Each permission check passes through a StatisticPair, which counts allowed and
 * denied results and sends a JMX notification on each denial; credentialsSupplied is not counted.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.config.SecurityConfig;
import com.dortaria.diffusion.api.publisher.AuthorisationHandler;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.management.ManagementServiceSupport;
import com.dortaria.diffusion.publishers.diffusion.jmx.TopicPermissionNotification;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanNotificationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authorisation Manager.
 * <ul>
 * <li>delegates to security handler</li>
 * </ul>
 *
 */
@ThreadSafe
public class AuthorisationManagerImpl extends NotificationBroadcasterSupport
        implements AuthorisationManager, AuthorisationManagerInstanceMBean {

    /**
     * Domain part of the MBean name built in the constructor.
     */
    private final static Object JMX_DOMAIN = "com.dortaria.diffusion";

    /**
     * There is one counter per kind of check; both canSubscribe overloads share the subscriptions
     * counter and both canFetch overloads share the fetches counter.
     */
    private final StatisticPair theConnectionsCounter = new StatisticPair("connections");

    private final StatisticPair theSubscriptionsCounter = new StatisticPair("subscriptions");

    private final StatisticPair theFetchesCounter = new StatisticPair("fetches");

    private final StatisticPair theWritesCounter = new StatisticPair("writes");

    /**
     * Null means no handler, so every check allows. Each method reads the reference once into a
     * local, so a single call uses one handler even if it is replaced concurrently.
     */
    private final AtomicReference<AuthorisationHandler> theAuthorisationHandler = new AtomicReference<>();

    private static final Logger LOG = LoggerFactory.getLogger(AuthorisationManagerImpl.class);

    /**
     * Public constructor.
     *
     * @param securityContainer the container to use to instantiate
     * @param configuration the config to load
     */
    public AuthorisationManagerImpl(
        ApplicationContainer securityContainer,
        SecurityConfig configuration,
        ManagementServiceSupport mangement) throws InstantiateInstanceException {
        ObjectName objectName;
        try {
            // The name comes from a constant, so MalformedObjectNameException is not expected; it
            // is turned into an AssertionError rather than declared.
            objectName = new ObjectName(JMX_DOMAIN + ":type=AuthorisationManager");
        } catch (MalformedObjectNameException ex) {
            // This can never happen
            throw new AssertionError(ex);
        }
        // The MBean is registered before the handler is built, and a failure below does not undo
        // the registration.
        mangement.registerAnnotated(this, AuthorisationManagerInstanceMBean.class, objectName);

        final String authClassName = configuration.getAuthorisationHandlerClass();
        // A null or empty class name leaves the handler unset and logs no start message.
        if (authClassName != null && !authClassName.isEmpty()) {
            try {
                theAuthorisationHandler.set(
                    securityContainer.instantiate(
                        AuthorisationHandler.class,
                        authClassName));
            } catch (InstantiateInstanceException e) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(
                            I18nUtils.getText("SECURITY_AUTHORISATION_HANDLER_CREATION_EXCEPTION"),
                        authClassName,
                        e);
                }
                // The error is logged and then rethrown, so construction fails instead of running
                // without the configured handler.
                throw e;
            }
            if (LOG.isInfoEnabled()) {
                LOG.info(
                        I18nUtils.getText("PUBLISHER_AUTHORISATIONMANAGER_STARTED"),
                    authClassName);
            }
        }

    }

    @Override
    public void setAuthorisationHandler(AuthorisationHandler handler) {

        AuthorisationHandler old;
        // The loop installs the new handler and captures the one it replaced, which the warning
        // below names. Passing null removes the handler, so all checks then allow.
        do {
            old = theAuthorisationHandler.get();
        } while (!theAuthorisationHandler.compareAndSet(old, handler));

        // Only replacing an existing handler logs a warning; the first one set is silent.
        if (old != null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                        I18nUtils.getText("PUBLISHER_AUTHORISATIONMANAGER_HANDLER_CHANGED"),
                        old,
                        handler);
            }
        }
    }

    @Override
    public boolean credentialsSupplied(Client client, Credentials credentials) {
        // With no handler any credentials are accepted, and a handler that throws yields false.
        AuthorisationHandler handler = theAuthorisationHandler.get();
        if (handler != null) {
            try {
                return handler.credentialsSupplied(client, credentials);
            } catch (Exception ex) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(
                            I18nUtils.getText("PUBLISHER_AUTHORISATIONHANDLER_EXCEPTION"),
                        new Object[] {"credentialsSupplied", theAuthorisationHandler,
                            ex});
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean canConnect(Client client) {

        final AuthorisationHandler handler = theAuthorisationHandler.get();
        if (handler == null) {
            // Even without a handler the connection goes through the counter and is counted as
            // allowed.
            return theConnectionsCounter.process(true, client, null);
        }

        try {
            return theConnectionsCounter.process(
                    handler.canConnect(client),
                    client,
                    null);
        } catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(
                        I18nUtils.getText("PUBLISHER_AUTHORISATIONHANDLER_EXCEPTION"),
                    new Object[] {"canConnect", theAuthorisationHandler, ex});
            }
            // An exception skips process, so the refusal is neither counted as denied nor sent as
            // a notification; the other checks below behave the same way.
            return false;
        }
    }

    @Override
    public boolean canSubscribe(Client client, Topic topic) {
        final AuthorisationHandler handler = theAuthorisationHandler.get();
        if (handler == null) {
            return theSubscriptionsCounter.process(true, client, topic);
        }

        try {
            return theSubscriptionsCounter.process(
                    handler.canSubscribe(client, topic),
                    client,
                    topic);
        } catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(
                        I18nUtils.getText("PUBLISHER_AUTHORISATIONHANDLER_EXCEPTION"),
                    new Object[] {"canSubscribe", theAuthorisationHandler, ex});
            }
            return false;
        }
    }

    @Override
    public boolean canSubscribe(Client client, TopicSelector selector) {
        final AuthorisationHandler handler = theAuthorisationHandler.get();
        if (handler == null) {
            // Selector results land in the same counter as topic subscriptions, so
            // getSubscriptions and getSubscriptionsDenied mix both kinds.
            return theSubscriptionsCounter.process(true, client, selector);
        }

        try {
            return theSubscriptionsCounter.process(
                handler.canSubscribe(client, selector),
                client,
                selector);
        } catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(
                        I18nUtils.getText("PUBLISHER_AUTHORISATIONHANDLER_EXCEPTION"),
                    new Object[] {"canSubscribe(selector)", theAuthorisationHandler, ex});
            }
            return false;
        }
    }

    @Override
    public boolean canFetch(Client client, Topic topic) {
        final AuthorisationHandler handler = theAuthorisationHandler.get();
        if (handler == null) {
            return theFetchesCounter.process(true, client, topic);
        }

        try {
            return theFetchesCounter.process(
                    handler.canFetch(client, topic),
                    client,
                    topic);
        } catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(
                        I18nUtils.getText("PUBLISHER_AUTHORISATIONHANDLER_EXCEPTION"),
                    new Object[] {"canFetch", theAuthorisationHandler, ex});
            }
            return false;
        }
    }

    @Override
    public boolean canFetch(Client client, TopicSelector selector) {
        final AuthorisationHandler handler = theAuthorisationHandler.get();
        if (handler == null) {
            // As with subscriptions, selector fetches share the fetches counter with topic
            // fetches.
            return theFetchesCounter.process(true, client, selector);
        }

        try {
            return theFetchesCounter.process(
                handler.canFetch(client, selector), client, selector);
        } catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(
                        I18nUtils.getText("PUBLISHER_AUTHORISATIONHANDLER_EXCEPTION"),
                    new Object[] {"canFetch(selector)", theAuthorisationHandler, ex});
            }
            return false;
        }
    }

    @Override
    public boolean canWrite(Client client, Topic topic) {
        final AuthorisationHandler handler = theAuthorisationHandler.get();
        if (handler == null) {
            return theWritesCounter.process(true, client, topic);
        }
        try {
            return theWritesCounter.process(
                    handler.canWrite(client, topic),
                    client,
                    topic);
        } catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(
                        I18nUtils.getText("PUBLISHER_AUTHORISATIONHANDLER_EXCEPTION"),
                    new Object[] {"canWrite", theAuthorisationHandler, ex});
            }
            return false;
        }
    }

    @Override
    public int getConnections() {
        // Counters start at zero at construction and are not reset when the handler changes.
        return theConnectionsCounter.getAllowed();
    }

    @Override
    public int getConnectionsDenied() {
        return theConnectionsCounter.getDenied();
    }

    @Override
    public int getSubscriptions() {
        return theSubscriptionsCounter.getAllowed();
    }

    @Override
    public int getSubscriptionsDenied() {
        return theSubscriptionsCounter.getDenied();
    }

    @Override
    public int getFetches() {
        return theFetchesCounter.getAllowed();
    }

    @Override
    public int getFetchesDenied() {
        return theFetchesCounter.getDenied();
    }

    @Override
    public int getWrites() {
        return theWritesCounter.getAllowed();
    }

    @Override
    public int getWritesDenied() {
        return theWritesCounter.getDenied();
    }

    @Override
    public boolean isHasHandler() {
        // Reads the current reference, so this turns false again after null is set.
        return theAuthorisationHandler.get() != null;
    }

    @Override
    public String getHandlerClassName() {
        final AuthorisationHandler handler = theAuthorisationHandler.get();
        return handler == null ? null : handler.getClass().getName();
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {

        // Each type is a counter name plus ".denied", for example "connections.denied", and these
        // four are the only types StatisticPair.process sends.
        String[] types = new String[] {
            theConnectionsCounter.getNotifType(),
            theSubscriptionsCounter.getNotifType(),
            theFetchesCounter.getNotifType(),
            theWritesCounter.getNotifType()};
        String name = TopicPermissionNotification.class.getName();
        String description = "Topic authentication notifications";
        MBeanNotificationInfo info = new MBeanNotificationInfo(types, name,
                description);

        return new MBeanNotificationInfo[] {info};
    }

    /**
     * A non-static inner class, so it can call the outer sendNotification and pass the outer
     * instance as the notification source.
     */
    private class StatisticPair {

        private final AtomicInteger theAllowed = new AtomicInteger(0);

        private final AtomicInteger theDenied = new AtomicInteger(0);

        private final String name;

        public StatisticPair(String name) {
            this.name = name;
        }

        public String getNotifType() {
            return name + ".denied";
        }

        /**
         * The topic argument is a Topic, a TopicSelector, or null for connection checks, and is
         * passed unchanged into the notification.
         */
        public boolean process(
            boolean result,
            Client client,
            Object topic) {
            if (result) {
                theAllowed.incrementAndGet();
            } else {
                // The new denied count is used as the sequence number, so each counter numbers its
                // own notifications 1, 2, 3 and so on. The first connection denial and the first
                // subscription denial therefore both carry 1.
                int seqNo = theDenied.incrementAndGet();
                sendNotification(
                    new TopicPermissionNotification(
                        AuthorisationManagerImpl.this,
                        seqNo,
                        client,
                        topic,
                        getNotifType()));
            }
            // The result is returned unchanged, so callers can return process(...) directly.
            return result;
        }

        public int getAllowed() {
            return theAllowed.get();
        }

        public int getDenied() {
            return theDenied.get();
        }
    }
}
