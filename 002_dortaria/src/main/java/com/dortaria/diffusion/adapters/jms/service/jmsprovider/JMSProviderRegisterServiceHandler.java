/*
 * Gateway-side handler for JMS provider services. add builds the gateway Service with its request
 * stream and registers the provider, remove tears it down, and update replaces it by a remove
 * followed by an add. Before removing or renaming a provider, it asks the publisher and subscriber
 * registers whether any of their services depends on this provider service, and refuses with
 * JMS_PROVIDER_NAME_USED_IN_OTHER_SERVICE if so. The base class parses and validates
 * configurations against the schema from the service type.
 */
package com.dortaria.diffusion.adapters.jms.service.jmsprovider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.adapters.common.gateway.services.GatewayErrorReason;
import com.dortaria.adapters.common.gateway.services.GatewayServiceException;
import com.dortaria.adapters.common.service.AdapterServiceHandlerImpl;
import com.dortaria.diffusion.adapters.jms.configuration.JMSProviderConfigValidator;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSProviderConfig;
import com.dortaria.diffusion.adapters.jms.service.publisher.DiffusionPublisherRegister;
import com.dortaria.diffusion.adapters.jms.service.subscriber.DiffusionSubscriberRegister;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.ThreadSafe;

/**
 * A service handler for {@link JMSProviderService} instances.
 */
@ThreadSafe
public final class JMSProviderRegisterServiceHandler
    extends AdapterServiceHandlerImpl<JMSProviderConfig> {

    /**
     * The type name is returned by getServiceType; the schema kept next to it is handed to each
     * new request stream.
     */
    private final String serviceType;
    private final String schema;
    private final JMSProviderRegister jmsProviderRegister;
    private final DiffusionPublisherRegister diffusionPublisherRegister;
    private final DiffusionSubscriberRegister diffusionSubscriberRegister;

    /**
     * Constructor.
     *
     * @param serviceType  service type info (name, schema)
     * @param objectMapper  {@link ObjectMapper} object mapper
     * @param jmsProviderRegister  {@link JMSProviderRegister} service register
     * @param jmsProviderConfigValidator  {@link JMSProviderConfigValidator} gateway config
     * @param diffusionPublisherRegister  the DiffusionPublisherRegister service register
     * @param diffusionSubscriberRegister  the DiffusionSubscriberRegister service register
     */
    public JMSProviderRegisterServiceHandler(
        Gateway.ServiceType serviceType,
        final ObjectMapper objectMapper,
        final JMSProviderRegister jmsProviderRegister,
        JMSProviderConfigValidator jmsProviderConfigValidator,
        DiffusionPublisherRegister diffusionPublisherRegister,
        DiffusionSubscriberRegister diffusionSubscriberRegister) {
        super(jmsProviderConfigValidator, serviceType.getSchema(), objectMapper, JMSProviderConfig.class);
        this.serviceType = serviceType.getName();
        this.schema = serviceType.getSchema();
        this.jmsProviderRegister = jmsProviderRegister;
        this.diffusionPublisherRegister = diffusionPublisherRegister;
        this.diffusionSubscriberRegister = diffusionSubscriberRegister;
    }

    @Override
    public Gateway.Service add(
        String serviceName,
        String description,
        final String configuration,
        final JMSProviderConfig config) {

        // The gateway Service is created first because the register needs it to build the
        // JMSProviderService. register can still throw GatewayServiceException on a failed JNDI
        // lookup after the Service has been created.
        final Gateway.Service service = createService(
            serviceName,
            description,
            configuration,
            new JMSProviderRegisterRequestStream(
                jmsProviderRegister,
                serviceName,
                configuration,
                this.schema));

        this.jmsProviderRegister.register(serviceName, config, service);

        return service;
    }

    @Override
    public Gateway.Service update(
        String serviceName,
        String description,
        final String configuration) {

        final JMSProviderConfig config = validateAndGetForUpdate(configuration);
        final JMSProviderService oldJmsProviderService = jmsProviderRegister.getAdapterService(serviceName);

        // A non-null name means some publisher or subscriber service refers to this provider
        // service.
        final String publisherServiceName = diffusionPublisherRegister.getPublisherServiceName(serviceName);
        final String subscriberServiceName = diffusionSubscriberRegister.getSubscriberServiceName(serviceName);

        // Dependents block only a change of provider name. For example, while a publisher uses the
        // service, a configuration that renames provider p1 to p2 is rejected, but one that keeps
        // the name p1 and changes other settings goes through.
        if ((publisherServiceName != null || subscriberServiceName != null) &&
                !oldJmsProviderService.getProviderName().equals(config.getName())) {
            throw new GatewayServiceException(GatewayErrorReason.JMS_PROVIDER_NAME_USED_IN_OTHER_SERVICE);
        }

        // The old provider is shut down and unregistered before the new one is created, so the two
        // never run side by side; if add then throws, the old provider is already gone.
        jmsProviderRegister.remove(serviceName);
        Gateway.Service newService = add(serviceName, description, configuration, config);

        // Dependents restart only after the new provider is registered, so they reconnect through
        // it. Every dependent of this provider service is restarted.
        diffusionPublisherRegister.restartServices(serviceName);
        diffusionSubscriberRegister.restartServices(serviceName);

        return newService;
    }

    @Override
    public void remove(String serviceName) throws GatewayServiceException {
        final String publisherServiceName = diffusionPublisherRegister.getPublisherServiceName(serviceName);
        final String subscriberServiceName = diffusionSubscriberRegister.getSubscriberServiceName(serviceName);

        // Removal is refused whenever any publisher or subscriber service depends on this provider
        // service, unlike update, which allows it when the provider name is unchanged.
        if (publisherServiceName != null || subscriberServiceName != null) {
            throw new GatewayServiceException(GatewayErrorReason.JMS_PROVIDER_NAME_USED_IN_OTHER_SERVICE);
        }

        this.jmsProviderRegister.remove(serviceName);
    }

    @Override
    public String getServiceType() {
        return this.serviceType;
    }
}
