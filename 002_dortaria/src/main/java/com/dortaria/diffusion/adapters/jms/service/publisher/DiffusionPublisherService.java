/*
 * Runs one publisher service: a fixed set of JMS subscriptions that share a single JMS session,
 * which this object opens and closes. Start and resume open a session and start every subscription
 * on it. Pause and shutdown close every subscription and then the session, and restart is shutdown
 * followed by start. Lifecycle methods and the mutable gateway service are guarded by the object's
 * lock, so a pause cannot interleave with a start. Statuses combine per-destination update and
 * consumer items with the items from the operations status register.
 */
package com.dortaria.diffusion.adapters.jms.service.publisher;

import com.dortaria.adapters.common.gateway.operations.OperationsStatusRegister;
import com.dortaria.adapters.common.gateway.status.StatusCollector;
import com.dortaria.adapters.common.service.Adapter;
import com.dortaria.adapters.common.service.AdapterService;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSSubscriptionConfig;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.JMSProvider;
import com.dortaria.diffusion.adapters.jms.core.publisher.DiffusionUpdateStatusRegister;
import com.dortaria.diffusion.adapters.jms.core.publisher.JMSSubscription;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Session;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for operations on a registered JMS Diffusion Publisher.
 *
 */
@ThreadSafe
public final class DiffusionPublisherService implements AdapterService, Adapter, StatusCollector {

    private static final Logger LOG = LoggerFactory.getLogger(DiffusionPublisherService.class);

    private final JMSProvider jmsProvider;
    private final Set<JMSSubscription> jmsSubscriptions;
    private final JMSSubscriptionConfig jmsSubscriptionConfig;
    private final DiffusionUpdateStatusRegister diffusionUpdateStatusRegister;
    private final String serviceName;
    /**
     * Read from the provider once at construction and used both in status keys and when starting
     * and closing subscriptions.
     */
    private final String jmsProviderName;
    /**
     * Name of the provider service through which the factory found the provider; it is distinct
     * from jmsProviderName, and the register filters on each.
     */
    private final String jmsProviderServiceName;
    private final OperationsStatusRegister operationsStatusRegister;

    @GuardedBy("this")
    private Gateway.Service service;
    /**
     * Null until the first start and after every shutdown; each start replaces it with a new
     * session.
     */
    @GuardedBy("this")
    private Session session;

    public DiffusionPublisherService(
            String serviceName,
            Gateway.Service service,
            JMSProvider jmsProvider,
            Set<JMSSubscription> jmsSubscriptions,
            JMSSubscriptionConfig jmsSubscriptionConfig,
            DiffusionUpdateStatusRegister diffusionUpdateStatusRegister,
            String jmsProviderServiceName,
            OperationsStatusRegister operationsStatusRegister) {
        this.serviceName = serviceName;
        this.service = service;
        this.jmsProvider = jmsProvider;
        this.jmsSubscriptions = jmsSubscriptions;
        this.jmsSubscriptionConfig = jmsSubscriptionConfig;
        this.diffusionUpdateStatusRegister = diffusionUpdateStatusRegister;
        this.jmsProviderName = jmsProvider.getName();
        this.jmsProviderServiceName = jmsProviderServiceName;
        this.operationsStatusRegister = operationsStatusRegister;
    }

    @Override
    public List<Gateway.StatusItem> getStatuses() {
        List<Gateway.StatusItem> statusItems = new ArrayList<>();
        jmsSubscriptions.forEach(jmsSubscription -> {
            // The status key is the destination's string form followed by the provider name; for
            // example, destination "orders" with provider "p1" gives "ordersp1". Both registers
            // are looked up by that key, and missing items are skipped.
            String identifier = jmsSubscription.getDestination() + jmsProviderName;
            Gateway.StatusItem statusItem = diffusionUpdateStatusRegister.getStatusItem(identifier);
            if (statusItem != null) {
                statusItems.add(statusItem);
            }
            Gateway.StatusItem jmsConsumerStatus = jmsSubscription.getConsumerStatus(identifier);
            if (jmsConsumerStatus != null) {
                statusItems.add(jmsConsumerStatus);
            }
        });
        // Runs without the object's lock because it reads only final fields.
        statusItems.addAll(operationsStatusRegister.getStatuses());
        return statusItems;
    }

    @Override
    public synchronized void start() {
        startJmsSubscriptions();
    }

    @Override
    public synchronized void pause() {     
        // Pausing is a full shutdown, so resume builds a new session rather than restarting a
        // stopped one.
        shutdown();
    }

    @Override
    public synchronized void resume() {
        startJmsSubscriptions();
    }

    @Override
    public synchronized void shutdown() {
        // Subscriptions close before the session they were started on. A failed session close is
        // logged and the field is still cleared, so later starts are not blocked.
        jmsSubscriptions.forEach(jmsSubscription -> jmsSubscription.close(jmsProviderName));
        if (session != null) {
            try {
                session.close();
            } catch (JMSException ex) {
                LOG.error("Failed to close JMS session", ex);
            }
            session = null;
        }
    }

    public synchronized void restart() {
        shutdown();
        start();
    }

    @Override
    public synchronized Gateway.Service getService() {
        return service;
    }

    @Override
    public OperationsStatusRegister getOperationsStatusRegister() {
        return operationsStatusRegister;
    }

    public JMSSubscriptionConfig getJmsSubscriptionConfig() {
        return jmsSubscriptionConfig;
    }

    public String getJmsProviderName() {
        return jmsProviderName;
    }

    public String getJmsProviderServiceName() {
        return jmsProviderServiceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public synchronized void setService(Gateway.Service service) {
        this.service = service;
    }

    private synchronized void startJmsSubscriptions() {
        try {
            // The session is assigned before the subscriptions start so that, if one of them
            // fails, the shutdown below closes it along with any subscriptions already started.
            session = jmsProvider.createSession(jmsSubscriptionConfig.getTransactedMode());
            for (JMSSubscription jmsSubscription : jmsSubscriptions) {
                jmsSubscription.start(session, jmsProviderName);
            }
        } catch (JMSException ex) {
            LOG.error("Failed to start Diffusion Publisher service", ex);
            shutdown();
            // The checked JMSException becomes IllegalStateException, the type that the register's
            // startEach catches.
            throw new IllegalStateException("Failed to start Diffusion Publisher service", ex);
        }
    }
}
