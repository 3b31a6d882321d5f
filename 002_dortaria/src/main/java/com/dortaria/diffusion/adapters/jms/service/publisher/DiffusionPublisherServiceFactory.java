/*
 * Builds a publisher service from its subscription config. It looks up the named JMS provider,
 * opens a temporary session only to resolve destinations, and creates one subscription per topic
 * detail, each with its own message listener. The temporary session is closed before the service
 * exists, and the service opens its own session when started. Each service also gets a fresh
 * operations status register named after the service.
 */
package com.dortaria.diffusion.adapters.jms.service.publisher;

import com.dortaria.diffusion.adapters.jms.configuration.model.JMSSubscriptionConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSSubscriptionOptions;
import com.dortaria.diffusion.adapters.jms.configuration.model.PublisherTopicDetail;
import com.dortaria.diffusion.adapters.jms.configuration.model.TransactedMode;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.JMSProvider;
import com.dortaria.diffusion.adapters.jms.core.publisher.DiffusionUpdateStatusRegister;
import com.dortaria.diffusion.adapters.jms.core.publisher.JMSConsumerStatusRegister;
import com.dortaria.diffusion.adapters.jms.core.publisher.JMSMessageListenerFactory;
import com.dortaria.diffusion.adapters.jms.core.publisher.JMSSubscription;
import com.dortaria.diffusion.adapters.jms.service.jmsprovider.JMSProviderRegister;
import com.dortaria.diffusion.adapters.jms.service.jmsprovider.JMSProviderService;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.HashSet;
import java.util.Set;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;

import net.jcip.annotations.ThreadSafe;

/**
 * Factory for creating {@link DiffusionPublisherService} instances.
 *
 */
@ThreadSafe
public final class DiffusionPublisherServiceFactory {

    private final JMSProviderRegister jmsProviderRegister;
    private final JMSMessageListenerFactory jmsMessageListenerFactory;
    private final DiffusionUpdateStatusRegister diffusionUpdateStatusRegister;
    private final JMSConsumerStatusRegister jmsConsumerStatusRegister;

    public DiffusionPublisherServiceFactory(
            JMSProviderRegister jmsProviderRegister,
            JMSMessageListenerFactory jmsMessageListenerFactory,
            DiffusionUpdateStatusRegister diffusionUpdateStatusRegister,
            JMSConsumerStatusRegister jmsConsumerStatusRegister) {
        this.jmsProviderRegister = jmsProviderRegister;
        this.jmsMessageListenerFactory = jmsMessageListenerFactory;
        this.diffusionUpdateStatusRegister = diffusionUpdateStatusRegister;
        this.jmsConsumerStatusRegister = jmsConsumerStatusRegister;
    }

    public DiffusionPublisherService create(
            String serviceName,
            Gateway.Service service,
            JMSSubscriptionConfig jmsSubscriptionConfig)
            throws JMSException {
        String providerName = jmsSubscriptionConfig.getProviderName();
        // The provider register is consulted on every call, so a service rebuilt later picks up
        // whichever provider is registered under that name at that moment.
        JMSProviderService jmsProviderService = jmsProviderRegister.get(providerName);
        if (jmsProviderService == null) {
            // Nothing has been opened yet, so failing here needs no cleanup.
            throw new IllegalArgumentException("No JMS provider service found with provider name: " + providerName);
        }
        JMSProvider jmsProvider = jmsProviderService.getJmsProvider();

        TransactedMode transactedMode = jmsSubscriptionConfig.getTransactedMode();
        // This session serves only createDestination below. It uses the configured transacted mode
        // and is closed in the finally block whether or not building the subscriptions succeeds.
        Session jmsSession = jmsProvider.createSession(transactedMode);
        JMSSubscriptionOptions jmsSubscriptionOptions = jmsSubscriptionConfig.getOptions();

        // A set, so subscriptions that JMSSubscription treats as equal are kept once; with no
        // topic details the service has no subscriptions.
        Set<JMSSubscription> jmsSubscriptions = new HashSet<>();
        try {
            for (PublisherTopicDetail publisherTopicDetail : jmsSubscriptionConfig.getTopicDetails()) {
                String destinationName = publisherTopicDetail.getDestination();
                Destination destination = JMSProvider.createDestination(
                        jmsSession,
                        destinationName,
                        publisherTopicDetail.getDestinationType());
                // Each listener is built from the topic detail's getPublish value, the provider
                // name and the transacted mode, so messages from this destination are handled
                // according to that detail.
                MessageListener messageListener = jmsMessageListenerFactory.createMessageListener(
                        publisherTopicDetail.getPublish(),
                        providerName,
                        transactedMode);
                jmsSubscriptions.add(
                        new JMSSubscription(
                                destination,
                                messageListener,
                                jmsSubscriptionOptions,
                                jmsConsumerStatusRegister));
            }
        }
        finally {
            jmsSession.close();
        }

        // The provider's service name is passed so that the register can later find and restart
        // every service built on that provider service.
        return new DiffusionPublisherService(
                serviceName,
                service,
                jmsProvider,
                jmsSubscriptions,
                jmsSubscriptionConfig,
                diffusionUpdateStatusRegister,
                jmsProviderService.getServiceName(),
                new DiffusionPublisherOperationsStatusRegister(serviceName));
    }

}
