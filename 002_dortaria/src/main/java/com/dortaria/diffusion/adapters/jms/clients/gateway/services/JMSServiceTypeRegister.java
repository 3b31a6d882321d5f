/*
 * Builds the adapter's three service types and a request handler for each, all during
 * construction, and then serves them to the gateway. For each type it reads the JSON schema named
 * by the enum constant, creates a gateway service type from the constant's name, description and
 * schema, and wraps a type-specific service handler in a request handler. Handlers are looked up
 * by enum constant name, e.g. DIFFUSION_PUBLISHER. The type list keeps construction order:
 * provider registration, publisher, subscriber. Neither collection is changed after the
 * constructor returns.
 */
package com.dortaria.diffusion.adapters.jms.clients.gateway.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.adapters.common.gateway.services.ServiceRequestHandler;
import com.dortaria.adapters.common.gateway.services.ServiceTypeRegister;
import com.dortaria.adapters.common.util.SchemaReader;
import com.dortaria.diffusion.adapters.jms.configuration.JMSProviderConfigValidator;
import com.dortaria.diffusion.adapters.jms.configuration.validators.DiffusionSubscriptionValidator;
import com.dortaria.diffusion.adapters.jms.configuration.validators.JMSSubscriptionValidator;
import com.dortaria.diffusion.adapters.jms.service.jmsprovider.JMSProviderRegister;
import com.dortaria.diffusion.adapters.jms.service.jmsprovider.JMSProviderRegisterServiceHandler;
import com.dortaria.diffusion.adapters.jms.service.jmsprovider.JMSProviderRegisterServiceRequestHandler;
import com.dortaria.diffusion.adapters.jms.service.publisher.DiffusionPublisherRegister;
import com.dortaria.diffusion.adapters.jms.service.publisher.DiffusionPublisherServiceHandler;
import com.dortaria.diffusion.adapters.jms.service.publisher.DiffusionPublisherServiceRequestHandler;
import com.dortaria.diffusion.adapters.jms.service.subscriber.DiffusionSubscriberRegister;
import com.dortaria.diffusion.adapters.jms.service.subscriber.DiffusionSubscriberServiceHandler;
import com.dortaria.diffusion.adapters.jms.service.subscriber.DiffusionSubscriberServiceRequestHandler;
import com.dortaria.diffusion.gateway.DiffusionGateway;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service type register implementation for diffusion-jms adapter.
 *
 */
public final class JMSServiceTypeRegister implements ServiceTypeRegister {

    /**
     * Keyed by JMSServiceType constant name and sized for the three types added in the
     * constructor.
     */
    private final Map<String, ServiceRequestHandler> serviceTypeToServiceReqHandlerMap;
    /**
     * Filled only in the constructor, in the order of the three add calls there.
     */
    private final List<Gateway.ServiceType> serviceTypes;

    /**
     * Constructor
     * @param objectMapper {@link ObjectMapper ObjectMapper}.
     * @param jmsProviderRegister {@link JMSProviderRegister JMSProviderRegister }.
     * @param schemaReader {@link SchemaReader SchemaReader}.
     * @param jmsProviderConfigValidator {@link JMSProviderConfigValidator JMSProviderConfigValidator }
     * @param diffusionPublisherRegister {@link DiffusionPublisherRegister DiffusionPublisherRegister }.
     * @param jmsSubscriptionValidator {@link JMSSubscriptionValidator JMSSubscriptionValidator }
     * @param diffusionSubscriberRegister {@link DiffusionSubscriberRegister DiffusionSubscriberRegister}.
     * @param diffusionSubscriptionValidator {@link DiffusionSubscriptionValidator DiffusionSubscriptionValidator }
     */
    public JMSServiceTypeRegister(
        ObjectMapper objectMapper,
        JMSProviderRegister jmsProviderRegister,
        SchemaReader schemaReader,
        JMSProviderConfigValidator jmsProviderConfigValidator,
        DiffusionPublisherRegister diffusionPublisherRegister,
        JMSSubscriptionValidator jmsSubscriptionValidator,
        DiffusionSubscriberRegister diffusionSubscriberRegister,
        DiffusionSubscriptionValidator diffusionSubscriptionValidator) {
        // Both collections must exist before the add methods run, because each add method writes
        // into them.
        serviceTypeToServiceReqHandlerMap = new ConcurrentHashMap<>(3);
        serviceTypes = new ArrayList<>(3);

        // Besides the provider register, the provider registration handler receives the publisher
        // and subscriber registers, so it can work with all three.
        addJmsProviderRegisterServiceType(
            objectMapper,
            schemaReader,
            jmsProviderRegister,
            jmsProviderConfigValidator,
            diffusionPublisherRegister,
            diffusionSubscriberRegister
        );
        addDiffusionPublicationServiceType(
            objectMapper, schemaReader, diffusionPublisherRegister, jmsSubscriptionValidator
        );
        addDiffusionSubscriptionServiceType(
            objectMapper, schemaReader, diffusionSubscriberRegister, diffusionSubscriptionValidator
        );
    }

    /**
     * Returns a read-only view, so callers cannot add or remove types; an attempt throws
     * UnsupportedOperationException.
     */
    @Override
    public List<Gateway.ServiceType> getAll() {
        return Collections.unmodifiableList(serviceTypes);
    }

    /**
     * Lookup uses the exact enum constant name; an unknown name returns null, and a null name
     * makes ConcurrentHashMap throw NullPointerException.
     */
    @Override
    public ServiceRequestHandler get(String serviceTypeName) {
        return serviceTypeToServiceReqHandlerMap.get(serviceTypeName);
    }

    /**
     * Every add method follows the same steps: read the schema, create the service type, record
     * it, build the handler, and map a request handler under the type name. The service type
     * object created here is both listed and given to the handler.
     */
    private void addJmsProviderRegisterServiceType(
        ObjectMapper objectMapper, SchemaReader schemaReader, JMSProviderRegister jmsProviderRegister,
        JMSProviderConfigValidator jmsProviderConfigValidator,
        DiffusionPublisherRegister diffusionPublisherRegister,
        DiffusionSubscriberRegister diffusionSubscriberRegister) {
        JMSServiceType serviceType = JMSServiceType.JMS_PROVIDER_REGISTRATION;
        String serviceTypeName = serviceType.name();
        // The schema file name comes from the enum, e.g. jmsProviderSchema.json for this type; any
        // exception the reader throws propagates out of the constructor.
        String schema = schemaReader.readSchemaFile(objectMapper, serviceType.getSchemaFilename());
        Gateway.ServiceType jmsProviderRegisterServiceType = DiffusionGateway.newServiceType(
            serviceTypeName, serviceType.getDesc(), schema
        );
        serviceTypes.add(jmsProviderRegisterServiceType);
        // The handler is bound to the same service type instance that was just added to the list.
        JMSProviderRegisterServiceHandler jmsProviderRegisterServiceHandler = new JMSProviderRegisterServiceHandler(
            jmsProviderRegisterServiceType, objectMapper, jmsProviderRegister,
            jmsProviderConfigValidator, diffusionPublisherRegister, diffusionSubscriberRegister
        );
        // The request handler wraps the service handler together with the register and the mapper;
        // each type name is put only once, so no entry is replaced.
        serviceTypeToServiceReqHandlerMap.put(
            serviceTypeName, new JMSProviderRegisterServiceRequestHandler(
                jmsProviderRegister, jmsProviderRegisterServiceHandler, objectMapper
            ));
    }

    /**
     * Same steps for the publisher type, which is validated with the JMS subscription validator
     * and uses diffusionPublisherSchema.json.
     */
    private void addDiffusionPublicationServiceType(
        ObjectMapper objectMapper, SchemaReader schemaReader,
        DiffusionPublisherRegister diffusionPublisherRegister, JMSSubscriptionValidator jmsSubscriptionValidator) {
        JMSServiceType serviceType = JMSServiceType.DIFFUSION_PUBLISHER;
        String serviceTypeName = serviceType.name();
        String schema = schemaReader.readSchemaFile(objectMapper, serviceType.getSchemaFilename());
        Gateway.ServiceType diffusionPublisherServiceType = DiffusionGateway.newServiceType(
            serviceTypeName, serviceType.getDesc(), schema
        );
        serviceTypes.add(diffusionPublisherServiceType);
        DiffusionPublisherServiceHandler diffusionPublisherServiceHandler = new DiffusionPublisherServiceHandler(
            diffusionPublisherServiceType, objectMapper, diffusionPublisherRegister, jmsSubscriptionValidator
        );
        serviceTypeToServiceReqHandlerMap.put(
            serviceTypeName, new DiffusionPublisherServiceRequestHandler(
                diffusionPublisherRegister, diffusionPublisherServiceHandler, objectMapper
            ));
    }

    /**
     * Same steps for the subscriber type, which is validated with the Diffusion subscription
     * validator and uses diffusionSubscriberSchema.json.
     */
    private void addDiffusionSubscriptionServiceType(
        ObjectMapper objectMapper, SchemaReader schemaReader,
        DiffusionSubscriberRegister diffusionSubscriberRegister, DiffusionSubscriptionValidator diffusionSubscriptionValidator) {
        JMSServiceType serviceType = JMSServiceType.DIFFUSION_SUBSCRIBER;
        String serviceTypeName = serviceType.name();
        String schema = schemaReader.readSchemaFile(objectMapper, serviceType.getSchemaFilename());
        Gateway.ServiceType diffusionSubscriberServiceType = DiffusionGateway.newServiceType(
            serviceTypeName, serviceType.getDesc(), schema
        );
        serviceTypes.add(diffusionSubscriberServiceType);
        DiffusionSubscriberServiceHandler diffusionSubscriberServiceHandler =
            new DiffusionSubscriberServiceHandler(
                diffusionSubscriberServiceType, objectMapper, diffusionSubscriberRegister, diffusionSubscriptionValidator
            );
        serviceTypeToServiceReqHandlerMap.put(
            serviceTypeName, new DiffusionSubscriberServiceRequestHandler(
                diffusionSubscriberRegister, diffusionSubscriberServiceHandler, objectMapper
            ));
    }

}
