/*
 * Turns add, update and remove requests for publisher services into calls on the publisher
 * register. Adding creates a request stream and a gateway service, registers (and so starts) the
 * adapter service, then attaches to the stream an operations handler built from that service.
 * Update is a validated remove followed by an add.
 */
package com.dortaria.diffusion.adapters.jms.service.publisher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.adapters.common.gateway.operations.OperationsHandler;
import com.dortaria.adapters.common.service.Adapter;
import com.dortaria.adapters.common.service.AdapterService;
import com.dortaria.adapters.common.service.AdapterServiceHandlerImpl;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSSubscriptionConfig;
import com.dortaria.diffusion.adapters.jms.configuration.validators.JMSSubscriptionValidator;
import com.dortaria.diffusion.adapters.jms.service.OperationsHandlerProvider;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.ThreadSafe;

/**
 * Service handler for Diffusion Publisher services.
 *
 */
@ThreadSafe
public final class DiffusionPublisherServiceHandler extends AdapterServiceHandlerImpl<JMSSubscriptionConfig> {

    private final String serviceType;
    /**
     * Kept from the service type so that each new request stream is built against the same schema.
     */
    private final String schema;
    private final DiffusionPublisherRegister diffusionPublisherRegister;

    public DiffusionPublisherServiceHandler(
            Gateway.ServiceType serviceType,
            ObjectMapper objectMapper,
            DiffusionPublisherRegister diffusionPublisherRegister,
            JMSSubscriptionValidator jmsSubscriptionValidator) {
        super(jmsSubscriptionValidator, serviceType.getSchema(), objectMapper, JMSSubscriptionConfig.class);
        this.serviceType = serviceType.getName();
        this.schema = serviceType.getSchema();
        this.diffusionPublisherRegister = diffusionPublisherRegister;
    }

    @Override
    public Gateway.Service add(
            String serviceName,
            String description,
            String configuration,
            JMSSubscriptionConfig jmsSubscriptionConfig) {
        // The stream is made before the service exists because createService needs it. Its
        // operations handler is attached only at the end, once the registered service is
        // available.
        DiffusionPublisherRequestStream diffusionPublisherRequestStream = new DiffusionPublisherRequestStream(
                diffusionPublisherRegister,
                serviceName,
                configuration,
                schema);
        Gateway.Service service = createService(serviceName, description, configuration, diffusionPublisherRequestStream);
        AdapterService adapterService = diffusionPublisherRegister.register(serviceName, jmsSubscriptionConfig, service);
        // The cast holds because the register returns a DiffusionPublisherService, which
        // implements Adapter.
        OperationsHandler operationsHandler = OperationsHandlerProvider.createPublisherOpHandler(
                (Adapter) adapterService,
                adapterService.getOperationsStatusRegister());
        diffusionPublisherRequestStream.setOperationsHandler(operationsHandler);
        return service;
    }

    @Override
    public Gateway.Service update(String serviceName, String description, String configuration) {
        // Validation runs before removal, so an invalid configuration throws and leaves the
        // running service in place.
        JMSSubscriptionConfig jmsSubscriptionConfig = validateAndGetForUpdate(configuration);
        remove(serviceName);
        return add(serviceName, description, configuration, jmsSubscriptionConfig);
    }

    @Override
    public void remove(String serviceName) {
        // Delegates entirely; an unknown name throws GatewayServiceException from the register.
        diffusionPublisherRegister.remove(serviceName);
    }

    @Override
    public String getServiceType() {
        return serviceType;
    }

}
