/*
 * Supplies the service-specific parts of ConfigManagementRequestResponseHandler: which
 * SubConfiguration class represents a service entry, and how one Gateway.ServiceDetail becomes
 * such an entry. Each entry takes the name and type from the detail's service id, copies the
 * description, and parses the stored configuration text into a JSON tree. Entries are written as
 * JSON with the fields serviceName, serviceType, description and config, in that order.
 */
package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * Services management request response handler
 */
@Immutable
public final class ServiceManagementRequestResponseHandler extends ConfigManagementRequestResponseHandler {

    static final ServiceManagementRequestResponseHandler SERVICE_MANAGEMENT_REQUEST_RESPONSE_HANDLER =
            new ServiceManagementRequestResponseHandler();

    private ServiceManagementRequestResponseHandler() {
    }

    /**
     * Tells the base handler which class to use for service entries. The shared-configuration
     * handler returns a different class whose JSON names differ.
     */
    @Override
    protected Class<? extends SubConfiguration> getSubConfigurationType() {
        return ServiceConfiguration.class;
    }

    @Override
    protected SubConfiguration createSubConfigurationInstance(Gateway.ServiceDetail serviceDetail,
        ObjectMapper objectMapper) throws JsonProcessingException {
        Gateway.ServiceId serviceDetailId = serviceDetail.getId();
        // The configuration string is parsed with readTree so it is emitted as nested JSON rather
        // than as a quoted string. Stored text that is not valid JSON makes this method throw
        // JsonProcessingException.
        return new ServiceConfiguration(
            serviceDetailId.getName(),
            serviceDetailId.getType(),
            serviceDetail.getDescription(),
            objectMapper.readTree(serviceDetail.getConfiguration()));
    }

    /**
     * Fixes the key order of the serialized object, e.g.
     * {"serviceName":…,"serviceType":…,"description":…,"config":…}.
     */
    @JsonPropertyOrder({"serviceName", "serviceType", "description", "config"})
    private static final class ServiceConfiguration implements SubConfiguration {

        @JsonProperty("serviceName")
        private String serviceName;
        @JsonProperty("serviceType")
        private String serviceType;
        private String description;
        private JsonNode config;

        // Leaves every field null. It allows the class to be created without arguments, as default
        // Jackson binding needs.
        ServiceConfiguration() {
        }

        ServiceConfiguration(
            String serviceName,
            String serviceType,
            String description,
            JsonNode config) {
            this.serviceName = serviceName;
            this.serviceType = serviceType;
            this.description = description;
            this.config = config;
        }

        // The getter carries the same JSON name as its field, so Jackson writes a single
        // serviceName key instead of an extra name key.
        @JsonProperty("serviceName")
        @Override
        public String getName() {
            return serviceName;
        }

        // Same pairing as getName, so the type appears only under serviceType.
        @JsonProperty("serviceType")
        @Override
        public String getType() {
            return serviceType;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public JsonNode getConfig() {
            return config;
        }
    }
}
