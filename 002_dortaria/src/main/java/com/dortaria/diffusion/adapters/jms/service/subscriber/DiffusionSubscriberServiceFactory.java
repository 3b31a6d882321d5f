/*
 * Builds a subscriber service from a subscription configuration. It looks up the JMS provider by
 * the configured provider name and opens one JMS session in the configured transacted mode. For
 * each topic detail it nests a JMS publisher inside a value stream inside a subscriber item. The
 * resulting service owns the session and the item set, and each call gets a fresh operations
 * status register, while the other collaborators are shared by every service the factory creates.
 */
package com.dortaria.diffusion.adapters.jms.service.subscriber;

import com.dortaria.adapters.common.client.DiffusionSessionProvider;
import com.dortaria.adapters.common.gateway.status.DiffusionSubscriptionStatusRegister;
import com.dortaria.diffusion.adapters.jms.configuration.model.CorrelationIdSelector;
import com.dortaria.diffusion.adapters.jms.configuration.model.DiffusionSubscription;
import com.dortaria.diffusion.adapters.jms.configuration.model.SubscriberTopicDetail;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.JMSProvider;
import com.dortaria.diffusion.adapters.jms.core.subscriber.BytesToStringTransformer;
import com.dortaria.diffusion.adapters.jms.core.subscriber.JMSPublicationDestinationCreator;
import com.dortaria.diffusion.adapters.jms.core.subscriber.JMSPublisher;
import com.dortaria.diffusion.adapters.jms.core.subscriber.JMSUpdateStatusRegister;
import com.dortaria.diffusion.adapters.jms.core.subscriber.ValueStreamImpl;
import com.dortaria.diffusion.adapters.jms.service.jmsprovider.JMSProviderRegister;
import com.dortaria.diffusion.adapters.jms.service.jmsprovider.JMSProviderService;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Session;

import net.jcip.annotations.ThreadSafe;

/**
 * Creates instances of {@link DiffusionSubscriberService}.
 */
@ThreadSafe
public final class DiffusionSubscriberServiceFactory {
    private final JMSProviderRegister jmsProviderRegister;
    private final TextMessageCreator textMessageCreator;
    private final JMSPublicationDestinationCreator jmsPublicationDestinationCreator;
    private final JMSUpdateStatusRegister jmsUpdateStatusRegister;
    private final DiffusionSubscriptionStatusRegister diffusionSubscriptionStatusRegister;
    private final BytesToStringTransformer bytesToStringTransformer;
    private final DiffusionSessionProvider diffusionSessionProvider;
    
    
    public DiffusionSubscriberServiceFactory (
        JMSProviderRegister jmsProviderRegister,
        TextMessageCreator textMessageCreator,
        JMSPublicationDestinationCreator jmsPublicationDestinationCreator,
        JMSUpdateStatusRegister jmsUpdateStatusRegister,
        DiffusionSubscriptionStatusRegister diffusionSubscriptionStatusRegister,
        BytesToStringTransformer bytesToStringTransformer,
        DiffusionSessionProvider diffusionSessionProvider) {

        this.jmsProviderRegister = jmsProviderRegister;
        this.textMessageCreator = textMessageCreator;
        this.jmsPublicationDestinationCreator = jmsPublicationDestinationCreator;
        this.jmsUpdateStatusRegister = jmsUpdateStatusRegister;
        this.diffusionSubscriptionStatusRegister = diffusionSubscriptionStatusRegister;
        this.bytesToStringTransformer = bytesToStringTransformer;
        this.diffusionSessionProvider = diffusionSessionProvider;
    }

    public DiffusionSubscriberService create(String serviceName, Gateway.Service service, DiffusionSubscription diffusionSubscription) throws JMSException  { 
        final String jmsProviderName = diffusionSubscription.getProviderName();
        
        // The provider service registered under the subscription's provider name supplies both the
        // JMS provider and the provider service name later handed to the new service.
        final JMSProviderService jmsProviderService =  jmsProviderRegister.get(jmsProviderName);
        final JMSProvider jmsProvider = jmsProviderService.getJmsProvider();
        final Set <SubscriberTopicDetail> topicDetails = diffusionSubscription.getTopicDetails();
        // DiffusionSubscriberItem keeps Object identity equality, so every topic detail yields its
        // own item, even when two details name the same topic.
        Set<DiffusionSubscriberItem> diffusionSubscriberItems = new HashSet<>(topicDetails.size());
        // One session serves every publisher's text message creator and is handed to the service,
        // which starts publishers on it, replaces it on restart and closes it on shutdown. If
        // creating it throws JMSException, create propagates it and no service is built; the
        // register turns that into a GatewayServiceException.
        final Session jmsSession = jmsProvider.createSession(diffusionSubscription.getTransactedMode());

        final DiffusionSubscription.MessageHeaders messageHeaders = diffusionSubscription.getMessageHeaders();
        final Map<String, String> messageProperties = diffusionSubscription.getMessageProperties();
        for (SubscriberTopicDetail subscriberTopicDetail : topicDetails) { 
            // Headers are optional: when none are configured, every publisher gets a null
            // correlation id selector and the text message creator receives null headers.
            final CorrelationIdSelector correlationIdSelector = messageHeaders == null ? null : messageHeaders.getCorrelationIdSelector();
            // Each topic gets its own publisher and its own text message creator, all built over
            // the same session and given the provider and service names.
            JMSPublisher jmsPublisher = new JMSPublisher(diffusionSessionProvider, 
            subscriberTopicDetail,
            jmsPublicationDestinationCreator,
            jmsProviderName,
            diffusionSubscription.getOptions(),
            jmsUpdateStatusRegister,
            textMessageCreator.create(jmsSession, messageHeaders, messageProperties),
            correlationIdSelector,
            serviceName);

            // The service name doubles as the subscription scope, so unsubscribing this item
            // leaves other services' subscriptions to the same selector in place. It also prefixes
            // the item's status key: service "orders" with topic "prices/#" gives the key "orders
            // prices/#".
            diffusionSubscriberItems.add(
            new DiffusionSubscriberItem(diffusionSubscriptionStatusRegister,
                subscriberTopicDetail.getDiffusionTopic(),
                serviceName,
                new ValueStreamImpl(jmsPublisher,
                bytesToStringTransformer)));
            }

        // A new operations status register per service keeps pause and resume statuses separate
        // between services. The provider service name stored here is the value the register
        // matches in restartServices and getSubscriberServiceName.
        return new DiffusionSubscriberService(
            serviceName,
            new DiffusionSubscriberOperationsStatusRegister(serviceName),
            jmsUpdateStatusRegister,
            jmsProvider,
            diffusionSubscriberItems,
            diffusionSubscription,
            jmsProviderService.getServiceName(),
            jmsSession,
            service);
    }

}
