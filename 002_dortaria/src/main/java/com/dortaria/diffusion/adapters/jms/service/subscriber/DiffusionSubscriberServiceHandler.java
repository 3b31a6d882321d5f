/*
 * Creates, replaces and removes subscriber services in the shared subscriber register. Adding
 * builds a request stream, wraps it in a gateway service, registers that service with its
 * subscription, and only then gives the stream an operations handler built from the registered
 * adapter service, since that handler needs what registration returns. Updating validates the new
 * configuration, removes the service by name and adds it again.
 */
package com.dortaria.diffusion.adapters.jms.service.subscriber;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.adapters.common.gateway.operations.OperationsHandler;
import com.dortaria.adapters.common.service.Adapter;
import com.dortaria.adapters.common.service.AdapterService;
import com.dortaria.adapters.common.service.AdapterServiceHandlerImpl;
import com.dortaria.diffusion.adapters.jms.configuration.model.DiffusionSubscription;
import com.dortaria.diffusion.adapters.jms.configuration.validators.DiffusionSubscriptionValidator;
import com.dortaria.diffusion.adapters.jms.service.OperationsHandlerProvider;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.ThreadSafe;

/**
 * Service handler for Diffusion Subscriber services.
 *
 */
@ThreadSafe
public final class DiffusionSubscriberServiceHandler extends AdapterServiceHandlerImpl<DiffusionSubscription> {

    /**
     * Holds the service type's name, which getServiceType reports; the type object itself is not
     * kept.
     */
    private final String serviceType;
    private final String schema;
    private final DiffusionSubscriberRegister diffusionSubscriberRegister;

    public DiffusionSubscriberServiceHandler(
            Gateway.ServiceType serviceType,
            ObjectMapper objectMapper,
            DiffusionSubscriberRegister diffusionSubscriberRegister,
            DiffusionSubscriptionValidator diffusionSubscriptionValidator) {
        // The schema goes both to the base class, with the validator and mapper, and into the
        // field below for each new request stream.
        super(diffusionSubscriptionValidator, serviceType.getSchema(), objectMapper, DiffusionSubscription.class);
        this.serviceType = serviceType.getName();
        this.schema = serviceType.getSchema();
        this.diffusionSubscriberRegister = diffusionSubscriberRegister;
    }

    @Override
    public Gateway.Service add(
            String serviceName,
            String description,
            String configuration,
            DiffusionSubscription diffusionSubscription) {
        DiffusionSubscriberRequestStream diffusionSubscriberRequestStream = new DiffusionSubscriberRequestStream(
                diffusionSubscriberRegister,
                serviceName,
                configuration,
                schema);
        Gateway.Service service = createService(serviceName, description, configuration, diffusionSubscriberRequestStream);
        AdapterService adapterService = diffusionSubscriberRegister.register(serviceName, diffusionSubscription, service);
        // The register must return an adapter service that is also an Adapter, or this cast throws
        // ClassCastException.
        OperationsHandler operationsHandler = OperationsHandlerProvider.createSubscriberOpHandler(
                (Adapter) adapterService,
                adapterService.getOperationsStatusRegister());
        // Until this call the stream has no operations handler, so registration above happens with
        // a stream that is not yet fully set up.
        diffusionSubscriberRequestStream.setOperationsHandler(operationsHandler);
        return service;
    }

    @Override
    public Gateway.Service update(String serviceName, String description, String configuration) {
        // Validation runs before remove, so a configuration that fails to validate leaves the
        // running service in place.
        DiffusionSubscription diffusionSubscription = validateAndGetForUpdate(configuration);
        remove(serviceName);
        return add(serviceName, description, configuration, diffusionSubscription);
    }

    @Override
    public void remove(String serviceName) {
        diffusionSubscriberRegister.remove(serviceName);
    }

    @Override
    public String getServiceType() {
        return serviceType;
    }

}
