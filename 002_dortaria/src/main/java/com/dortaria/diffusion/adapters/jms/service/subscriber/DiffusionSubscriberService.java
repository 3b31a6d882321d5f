package com.dortaria.diffusion.adapters.jms.service.subscriber;

import com.dortaria.adapters.common.gateway.operations.OperationsStatusRegister;
import com.dortaria.adapters.common.gateway.status.StatusCollector;
import com.dortaria.adapters.common.service.Adapter;
import com.dortaria.adapters.common.service.AdapterService;
import com.dortaria.diffusion.adapters.jms.configuration.model.DiffusionSubscription;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.JMSProvider;
import com.dortaria.diffusion.adapters.jms.core.subscriber.JMSUpdateStatusRegister;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Session;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a Diffusion Subscriber service to allow Diffusion messages to be translated to JMS.
 * This class is not thread safe.
 */
@NotThreadSafe
public final class DiffusionSubscriberService implements AdapterService, Adapter, StatusCollector {

    private static final Logger LOG = LoggerFactory.getLogger(DiffusionSubscriberService.class);
    private final String serviceName;
    private final OperationsStatusRegister operationsStatusRegister;
    private final JMSUpdateStatusRegister jmsUpdateStatusRegister;
    private final JMSProvider jmsProvider;
    /**
     * Fixed at construction. There is one item per configured topic selector, and all items share
     * jmsSession.
     */
    private final Set<DiffusionSubscriberItem> diffusionSubscriberItems;
    private final DiffusionSubscription diffusionSubscription;
    private final String jmsProviderName;
    private final String jmsProviderServiceName;
    /**
     * Replaced by restartJmsPublisher and set to null by shutdown.
     */
    private Session jmsSession;
    /**
     * Null until setTopics is called. pause and resume do nothing while it is null.
     */
    private Topics topics;
    private Gateway.Service service;

    /**
     * Constructor for {@link DiffusionSubscriberService}.
     * @param serviceName Name of the service.
     * @param operationsStatusRegister Maintains details of statuses (related to pause/resume) for the service.
     * @param jmsUpdateStatusRegister Maintains details of statuses (related to JMS providers) for the service.
     * @param jmsProvider JMSProvider instances that the service is associated to.
     * @param diffusionSubscriberItems Set of {@link DiffusionSubscriberItem}s which represent the Diffusion topic selectors that subscriptions are created for.
     * @param diffusionSubscription Diffusion configuration (used to generate this service) that defines a Diffusion subscription.
     * @param jmsProviderServiceName Name of the JMS provider service associated to the service.
     * @param jmsSession The JMS session used to create JMS publishers.
     * @param service Service related to this Diffusion subscriber service.
     */
    public DiffusionSubscriberService (
        String serviceName,
        OperationsStatusRegister operationsStatusRegister,
        JMSUpdateStatusRegister jmsUpdateStatusRegister,
        JMSProvider jmsProvider,
        Set<DiffusionSubscriberItem> diffusionSubscriberItems,
        DiffusionSubscription diffusionSubscription,
        String jmsProviderServiceName,
        Session jmsSession,
        Gateway.Service service) {

        this.serviceName = serviceName;
        this.operationsStatusRegister = operationsStatusRegister;
        this.jmsUpdateStatusRegister = jmsUpdateStatusRegister;
        this.jmsProvider = jmsProvider;
        this.diffusionSubscriberItems = diffusionSubscriberItems;
        this.diffusionSubscription = diffusionSubscription;
        // Read once from the provider, so later lookups by provider name use this value.
        this.jmsProviderName = jmsProvider.getName();
        this.jmsProviderServiceName = jmsProviderServiceName;
        this.jmsSession = jmsSession;            
        this.service = service;
    }

    @Override
    public void start() {
        // A publisher that fails to start is logged, and the remaining publishers are still
        // started. start never throws JMSException.
        for (DiffusionSubscriberItem diffusionSubscriberItem : diffusionSubscriberItems) {
            try {
                diffusionSubscriberItem.startJmsPublisher(jmsSession);
            } catch (JMSException ex) {
                LOG.error("Failed to start JMS Publisher in Diffusion subscriber service : " + serviceName, ex);
            }
        }
    }

    /**
     * Restarts the JMS publishers of the service.
     * The publishers are closed, a new JMS session is created from the JMS provider and the publishers are started with this new session.
     */
    public void restartJmsPublisher() {
        try {
            // Publishers are closed before the new session is created. If createSession throws,
            // they stay closed and jmsSession keeps its previous value.
            closeJmsPublisher();
            final Session previousSession = jmsSession;
            jmsSession = jmsProvider.createSession(diffusionSubscription.getTransactedMode());
            if (previousSession != null) {
                try {
                    previousSession.close();
                } catch (JMSException closeEx) {
                    LOG.error("Failed to close JMS session for {}", jmsProviderName, closeEx);
                }
            }
            start();
        } catch (JMSException ex) {
            LOG.error("Failed to restart JMS publishers associated with this service: " + serviceName, ex);
        }
    }

    /**
     * Unsubscribe the Diffusion subscription.
     */
    @Override
    public void pause() {
        // Without a Topics API nothing can be unsubscribed, so only a warning is logged.
        if (topics == null) {
            LOG.warn("Diffusion topics for {} service can not be unsubscribed as session is not connected yet.", serviceName);
            return;
        }
        diffusionSubscriberItems.forEach(
            diffusionSubscriberItem -> diffusionSubscriberItem.unSubscribe(topics));
    }

    /**
     * Subscribe a Subscription to the Diffusion path.
     */
    @Override
    public void resume() {
        if (topics == null) {
            LOG.warn("Diffusion topics for {} service can not be subscribed to, as session is not connected yet.", serviceName);
            return;
        }
        diffusionSubscriberItems.forEach(
            diffusionSubscriberItem -> diffusionSubscriberItem.subscribe(topics));
    }

    /**
     * Shutdown the Subscription. Unsubscribes and terminate resources.
     */
    @Override
    public void shutdown() {

        // Items get topics even when it is null; each item then only closes its publisher. The
        // session is closed after the publishers that were started on it.
        diffusionSubscriberItems.forEach(diffusionSubscriberItem -> diffusionSubscriberItem.shutdown(topics));
    
        if (jmsSession != null) {
            try {
                jmsSession.close();
            } catch (JMSException ex) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("Failed to close JMS session for {}", jmsProviderName, ex);
                }
            }
            // Cleared even if close failed, so a second shutdown does not try to close it again.
            jmsSession = null;
        }

    }

    @Override
    public List<Gateway.StatusItem> getStatuses() {
        final List<Gateway.StatusItem> statusItems = new ArrayList<>();

        // Items with no registered status yet return null and are left out.
        diffusionSubscriberItems.forEach(
            subscriberItem -> {
                final Gateway.StatusItem subscriptionStatus = subscriberItem.getSubscriptionStatus();
                    if (subscriptionStatus != null) {
                        statusItems.add(subscriptionStatus); 
                    }
                });
        
        // Order of the result: subscription statuses first, then JMS update statuses, then the
        // pause/resume status.
        statusItems.addAll(jmsUpdateStatusRegister.getStatusesForService(serviceName));
        statusItems.addAll(operationsStatusRegister.getStatuses());
        return statusItems;
    }

    @Override
    public Gateway.Service getService() {
        return service;
    }

    @Override
    public OperationsStatusRegister getOperationsStatusRegister() {
        return operationsStatusRegister;
    }

    public String getServiceName() { 
        return serviceName;
    }

    public DiffusionSubscription getDiffusionSubscription() {
        return diffusionSubscription;
    }

    public String getJmsProviderName() {
        return jmsProviderName;
    }

    public String getJmsProviderServiceName() {
        return jmsProviderServiceName;
    }

    /**
     * Set the topics instance to be used when subscribing and unsubscribing to a Diffusion topic path.
     * @param topics The topics instance to be used when subscribing and unsubscribing.
     */
    public void setTopics(Topics topics){
        this.topics = topics;
    }

    public void setService(Gateway.Service service) {
        this.service= service;
    }

    /**
     * Close the JMS publishers of the service.
     */
    private void closeJmsPublisher() {
        diffusionSubscriberItems.forEach(DiffusionSubscriberItem::closeJMSPublisher);
    }
}
