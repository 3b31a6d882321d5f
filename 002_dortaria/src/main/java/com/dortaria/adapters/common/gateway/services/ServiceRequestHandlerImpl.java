/*
 * Turns gateway requests to add, update and remove services into calls on an
 * AdapterServiceHandler, and reads the current service from an AdapterServiceRegister when
 * updating. An add first validates the configuration into a typed config. An update compares the
 * stored and new configurations as parsed JSON and takes one of three paths: a full update through
 * the handler, a rebuild for a changed description that reuses the old request stream and
 * re-registers the service, or returning the old service unchanged. Removal is delegated straight
 * to the handler.
 */
package com.dortaria.adapters.common.gateway.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.adapters.common.config.ServiceConfig;
import com.dortaria.adapters.common.service.AdapterService;
import com.dortaria.adapters.common.service.AdapterServiceHandler;
import com.dortaria.adapters.common.service.AdapterServiceRegister;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of ServiceRequestHandler.
 * Handles the addition, update and removal of services.
 */
@ThreadSafe
public class ServiceRequestHandlerImpl<T extends ServiceConfig> implements ServiceRequestHandler {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceRequestHandlerImpl.class);
    private final AdapterServiceRegister<T> adapterServiceRegister;
    private final AdapterServiceHandler<T> adapterServiceHandler;
    /**
     * Used only to parse configurations into trees so they can be compared regardless of key
     * order.
     */
    private final ObjectMapper objectMapper;

    /**
     * Initialise service request handler with service configurations, service creator and validation.
     *
     * @param adapterServiceRegister AdapterServiceRegister where services are registered.
     * @param adapterServiceHandler AdapterServiceHandler to handle adding, updating and removing a service.
     * @param objectMapper The Jackson object mapper.
     */
    protected ServiceRequestHandlerImpl(
        final AdapterServiceRegister<T> adapterServiceRegister,
        final AdapterServiceHandler<T> adapterServiceHandler,
        final ObjectMapper objectMapper) {
        this.adapterServiceRegister = adapterServiceRegister;
        this.adapterServiceHandler = adapterServiceHandler;
        this.objectMapper = objectMapper;
    }

    @Override
    public final Gateway.Service addService(String serviceName, String description, String configuration)
        throws GatewayServiceException {
        // Logs only the service name, not the description or configuration.
        LOG.debug("Adding service with name: {}", serviceName);
        // Validation runs first, and its typed result is passed to add together with the raw
        // configuration string.
        final T serviceConfig = adapterServiceHandler.validateAndGetForAdd(configuration);

        return adapterServiceHandler.add(serviceName, description, configuration, serviceConfig);
    }

    @Override
    public final Gateway.Service updateService(String serviceName, String description, String configuration)
        throws GatewayServiceException {
        LOG.debug("Updating service with name: {}", serviceName);
        // The stored description and configuration are the baseline that the new values are
        // compared against.
        final AdapterService oldAdapterService = adapterServiceRegister.getAdapterService(serviceName);
        final Gateway.Service oldService = oldAdapterService.getService();
        final Gateway.ServiceDetail oldServiceDetail = oldService.getDetail();
        final String oldDescription = oldServiceDetail.getDescription();
        final String oldConfiguration = oldServiceDetail.getConfiguration();

        // Defaults to the existing service, which is returned as is when the configuration is null
        // or JSON-equal and the description is null or unchanged.
        Gateway.Service newService = oldService;
        // Configuration has changed.
        if (configuration != null && !isEqual(oldConfiguration, configuration)) {

            // Keep the old description if none is given.
            String newDescription = null;
            if (description == null) {
                newDescription = oldDescription;
            } else {
                newDescription = description;
            }

            // A configuration change goes through the handler's update, which receives the raw
            // configuration string rather than a pre-validated config.
            newService = adapterServiceHandler.update(serviceName, newDescription, configuration);

            // Description has changed.
        } else if (description != null && !oldDescription.equals(description)) {
            // Create a new service with the new description.
            newService = adapterServiceHandler.createService(
                serviceName,
                description,
                oldConfiguration,
                oldService.getRequestStream());

            // Update service in the service register.
            adapterServiceRegister.updateService(serviceName, newService);
        }

        return newService;
    }

    @Override
    public final void removeService(String serviceName) throws GatewayServiceException {
        LOG.debug("Removing service with name: {}", serviceName);
        adapterServiceHandler.remove(serviceName);
    }

    //This function compares two JSON-strings with different key-value order as true.
    private boolean isEqual(String jsonString1, String jsonString2) {
        try {
            // Parsing both sides into trees makes key order and whitespace irrelevant, so
            // {"a":1,"b":2} equals {"b":2,"a":1}.
            JsonNode jsonNode1 = objectMapper.readTree(jsonString1);
            JsonNode jsonNode2 = objectMapper.readTree(jsonString2);
            return jsonNode1.equals(jsonNode2);
        } catch (JsonProcessingException ex) {
            // A parse failure in either the stored or the new string becomes a
            // GatewayServiceException, with the Jackson exception kept as its cause.
            throw new GatewayServiceException("Failed to read json configuration.", ex);
        }
    }


}
