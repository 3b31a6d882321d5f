/*
 * Turns a JSON configuration string into a typed service config for add and update requests. Both
 * entry points share one path: the text is first checked against the JSON schema given at
 * construction, then bound by Jackson to the config class, and only then handed to the
 * adapter-specific validator, which applies separate rules for add and for update. Subclasses
 * supply the remaining handler methods.
 */
package com.dortaria.adapters.common.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.adapters.common.config.ServiceConfig;
import com.dortaria.adapters.common.gateway.services.GatewayErrorReason;
import com.dortaria.adapters.common.gateway.services.GatewayServiceException;
import com.dortaria.adapters.common.util.SchemaValidator;

public abstract class AdapterServiceHandlerImpl<T extends ServiceConfig> implements AdapterServiceHandler<T> {

    private final ServiceValidator<T> serviceValidator;
    private final String schema;
    private final ObjectMapper objectMapper;
    private final Class<T> clazz;

    protected AdapterServiceHandlerImpl(
        final ServiceValidator<T> serviceValidator,
        final String schema,
        final ObjectMapper objectMapper,
        final Class<T> clazz
    ) {
        this.serviceValidator = serviceValidator;
        this.schema = schema;
        this.objectMapper = objectMapper;
        this.clazz = clazz;
    }

    @Override
    public T validateAndGetForAdd(final String configuration) {

        final T serviceConfig = validateSchema(configuration);
        serviceValidator.validateForAdd(serviceConfig);
        return serviceConfig;
    }

    @Override
    public T validateAndGetForUpdate(final String configuration) {

        final T serviceConfig = validateSchema(configuration);
        serviceValidator.validate(serviceConfig);
        return serviceConfig;
    }

    /**
     * The schema check runs before binding, so Jackson only sees text that passed the schema; a
     * Jackson parse or mapping failure is rethrown as a gateway error with reason
     * INVALID_CONFIGURATION.
     */
    private T validateSchema(final String configuration) {

        SchemaValidator.validate(configuration, schema);
        try {
            return objectMapper.readValue(configuration, clazz);
        }
        catch (JsonProcessingException ex) {
            throw new GatewayServiceException(GatewayErrorReason.INVALID_CONFIGURATION, ex);
        }
    }
}
