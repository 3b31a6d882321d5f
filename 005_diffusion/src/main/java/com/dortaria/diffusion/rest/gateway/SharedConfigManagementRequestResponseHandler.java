/*
 * Supplies the shared-configuration parts of ConfigManagementRequestResponseHandler: which
 * SubConfiguration class represents an entry, and how one Gateway.ServiceDetail becomes that
 * entry. The name and type come from the detail's service id, the description is copied, and the
 * stored configuration text is parsed into a JSON tree. Entries are written with the keys
 * sharedConfigName, sharedConfigType, description and config, in that order, where the service
 * handler uses serviceName and serviceType instead.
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
 * Shared configuration management request response handler.
 */
@Immutable
public final class SharedConfigManagementRequestResponseHandler extends ConfigManagementRequestResponseHandler {

    static final SharedConfigManagementRequestResponseHandler SHARED_CONFIG_MANAGEMENT_REQUEST_RESPONSE_HANDLER =
            new SharedConfigManagementRequestResponseHandler();

    private SharedConfigManagementRequestResponseHandler() {
    }

    @Override
    protected Class<? extends SubConfiguration> getSubConfigurationType() {
        // The base handler uses this class for entries, which is what gives the output its
        // sharedConfig-prefixed keys.
        return SharedConfiguration.class;
    }

    @Override
    protected SubConfiguration createSubConfigurationInstance(
            final Gateway.ServiceDetail serviceDetail,
            final ObjectMapper objectMapper) throws JsonProcessingException {
        Gateway.ServiceId serviceDetailId = serviceDetail.getId();
        // Parsing with readTree nests the stored configuration as JSON in the output. Text that is
        // not valid JSON makes this method throw JsonProcessingException.
        return new SharedConfiguration(
            serviceDetailId.getName(),
            serviceDetailId.getType(),
            serviceDetail.getDescription(),
            objectMapper.readTree(serviceDetail.getConfiguration()));
    }

    /**
     * Fixes the key order, e.g.
     * {"sharedConfigName":…,"sharedConfigType":…,"description":…,"config":…}.
     */
    @JsonPropertyOrder({"sharedConfigName", "sharedConfigType", "description", "config"})
    private static final class SharedConfiguration implements SubConfiguration {

        @JsonProperty("sharedConfigName")
        private String sharedConfigName;
        @JsonProperty("sharedConfigType")
        private String sharedConfigType;
        private String description;
        private JsonNode config;

        // Leaves every field null. It allows the class to be created without arguments, as default
        // Jackson binding needs.
        SharedConfiguration() {
        }

        SharedConfiguration(
            String sharedConfigName,
            String sharedConfigType,
            String description,
            JsonNode config) {
            this.sharedConfigName = sharedConfigName;
            this.sharedConfigType = sharedConfigType;
            this.description = description;
            this.config = config;
        }

        // The getter and field share one JSON name, so Jackson writes only sharedConfigName and no
        // separate name key; getType is paired the same way.
        @JsonProperty("sharedConfigName")
        @Override
        public String getName() {
            return sharedConfigName;
        }

        @JsonProperty("sharedConfigType")
        @Override
        public String getType() {
            return sharedConfigType;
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
