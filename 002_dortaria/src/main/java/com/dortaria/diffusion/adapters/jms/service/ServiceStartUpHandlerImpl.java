/*
 * Turns a JSON configuration string into service registrations. It parses the string into
 * JMSRootConfig and adds one provider-registration service per JMS provider. It then adds one
 * publisher service per JMS subscription and one subscriber service per Diffusion subscription,
 * each carrying its own part of the config written back to JSON. Each request handler is looked up
 * in JMSServiceTypeRegister by the name of its service type. Providers are added first, and when
 * there are none the method returns before any publisher or subscriber is added.
 */
package com.dortaria.diffusion.adapters.jms.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.adapters.common.config.InvalidConfigException;
import com.dortaria.adapters.common.gateway.services.ServiceRequestHandler;
import com.dortaria.adapters.common.gateway.services.ServiceStartUpHandler;
import com.dortaria.diffusion.adapters.jms.clients.gateway.services.JMSServiceType;
import com.dortaria.diffusion.adapters.jms.clients.gateway.services.JMSServiceTypeRegister;
import com.dortaria.diffusion.adapters.jms.configuration.model.DiffusionSubscription;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSProviderConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSRootConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSSubscriptionConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.PublisherConfiguration;
import com.dortaria.diffusion.adapters.jms.configuration.model.SubscriberConfiguration;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * An instance of {@link ServiceStartUpHandler} that reads the configuration and adds the JMS provider,
 * publisher and subscriber services with the set of input arguments derived from the configuration.
 *
 */
@NotThreadSafe
public final class ServiceStartUpHandlerImpl implements ServiceStartUpHandler {
    private static final Logger LOG = I18nLogger.getLogger(ServiceStartUpHandlerImpl.class);

    /**
     * Provider service names are the provider name plus this suffix, so a provider named p1
     * becomes p1_jmsProvider.
     */
    static final String JMS_PROVIDER_REGISTER_SERVICE_NAME_SUFFIX = "_jmsProvider";
    static final String JMS_PROVIDER_REGISTER_SERVICE_DESCRIPTION =
            "JMS provider registered via config file";
    /**
     * Publisher names are this prefix, the provider name, an underscore and a running index; two
     * subscriptions on p1 and one on p2 give publisher_from_p1_0, publisher_from_p1_1 and
     * publisher_from_p2_2.
     */
    static final String PUBLISHER_SERVICE_NAME_PREFIX = "publisher_from_";
    static final String PUBLISHER_SERVICE_DESCRIPTION = "Diffusion publisher service registered via config file";

    static final String SUBSCRIBER_SERVICE_NAME_PREFIX = "subscriber_from_";
    static final String SUBSCRIBER_SERVICE_DESCRIPTION = "Diffusion subscriber service registered via config file";

    private final JMSServiceTypeRegister jmsServiceTypeRegister;
    /**
     * Parses the configuration and turns each config part back into JSON for its service.
     */
    private final ObjectMapper objectMapper;

    public ServiceStartUpHandlerImpl(final JMSServiceTypeRegister jmsServiceTypeRegister,
                                     final ObjectMapper objectMapper) {
        this.jmsServiceTypeRegister = jmsServiceTypeRegister;
        this.objectMapper = objectMapper;
    }

    @Override
    public void handle(final String configuration) throws InvalidConfigException, JsonProcessingException {
        // Malformed JSON throws JsonProcessingException, which propagates to the caller before any
        // service is added.
        final JMSRootConfig jmsRootConfig = objectMapper.readValue(configuration, JMSRootConfig.class);
        final Set<JMSProviderConfig> jmsProviderConfigs = jmsRootConfig.getProviders();

        // A null or empty provider set ends the method here, so publisher and subscriber sections
        // are ignored even when present.
        if (jmsProviderConfigs == null || jmsProviderConfigs.isEmpty()) {
            LOG.info("JmsProvider config is not available. Hence, services dependent on JMS provider config will not "
                             + "be initialized yet.");
            return;
        }

        final ServiceRequestHandler jmsProviderServiceReqHandler =
                jmsServiceTypeRegister.get(JMSServiceType.JMS_PROVIDER_REGISTRATION.name());
        jmsProviderConfigs.forEach(jmsProviderConfig -> {
            // Each provider is serialised on its own, so its service receives only its provider's
            // config as the JSON string.
            final JsonNode providerJsonNode = objectMapper.valueToTree(jmsProviderConfig);
            jmsProviderServiceReqHandler.addService(
                    jmsProviderConfig.getName() + JMS_PROVIDER_REGISTER_SERVICE_NAME_SUFFIX,
                    JMS_PROVIDER_REGISTER_SERVICE_DESCRIPTION,
                    providerJsonNode.toString());
        });

        final PublisherConfiguration publisherConfiguration = jmsRootConfig.getPublisher();
        if (publisherConfiguration != null) {
            final ServiceRequestHandler publisherServiceRequestHandler =
                    jmsServiceTypeRegister.get(JMSServiceType.DIFFUSION_PUBLISHER.name());

            // Post-incremented inside the name expression, so the first publisher gets index 0;
            // the index runs across all providers, not per provider.
            int publisherServiceCount = 0;
            for (final JMSSubscriptionConfig subscription : publisherConfiguration.getSubscriptions()) {
                final JsonNode jsonNode = objectMapper.valueToTree(subscription);
                publisherServiceRequestHandler.addService(PUBLISHER_SERVICE_NAME_PREFIX +
                                                                  subscription.getProviderName() + "_" +
                                                                  publisherServiceCount++,
                                                          PUBLISHER_SERVICE_DESCRIPTION,
                                                          jsonNode.toString());
            }
        }

        final SubscriberConfiguration subscriberConfiguration = jmsRootConfig.getSubscriber();
        if (subscriberConfiguration != null) {
            final ServiceRequestHandler subscriberServiceRequestHandler =
                    jmsServiceTypeRegister.get(JMSServiceType.DIFFUSION_SUBSCRIBER.name());

            // Counted separately from the publisher index, so subscriber names also start at 0,
            // such as subscriber_from_p1_0.
            int subscriberServiceCount = 0;
            for (final DiffusionSubscription subscription : subscriberConfiguration.getSubscriptions()) {
                final JsonNode jsonNode = objectMapper.valueToTree(subscription);
                subscriberServiceRequestHandler.addService(SUBSCRIBER_SERVICE_NAME_PREFIX +
                                                                  subscription.getProviderName() + "_" +
                                                                   subscriberServiceCount++,
                                                           SUBSCRIBER_SERVICE_DESCRIPTION,
                                                           jsonNode.toString());
            }
        }
    }
}
