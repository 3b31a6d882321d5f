/*
 * Turns a GET into a parameterless configuration request for a gateway client, and turns the
 * answer into JSON. getGatewayRequest only checks the HTTP method and returns a shared request
 * constant. convertToJsonString parses the schema and configuration strings from the response into
 * JSON trees and writes them as one object through a private holder class. The handler keeps no
 * state, and the package uses the single instance held in
 * GET_CONFIGURATION_REQUEST_RESPONSE_HANDLER.
 */
package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.configuration.GetConfigurationRequest;
import com.dortaria.diffusion.command.commands.gateway.configuration.GetConfigurationResponse;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;

import net.jcip.annotations.Immutable;

/**
 * A handler to handle the responses from GetConfiguration commands
 *
 */
@Immutable
public class GetConfigurationRequestResponseHandler extends GatewayClientRequestResponseHandler {
    /**
     * The singleton instance of this class.
     */
    static final GetConfigurationRequestResponseHandler GET_CONFIGURATION_REQUEST_RESPONSE_HANDLER =
        new GetConfigurationRequestResponseHandler();

    /**
     * Package-private constructor
     */
    /*package*/ GetConfigurationRequestResponseHandler() {
    }

    @Override
    protected GatewayRequest getGatewayRequest(HTTPRequest request, ObjectMapper objectMapper)
        throws RequestValidationException {
        GatewayHTTPRequestValidator.validateHttpMethod(request, HTTPMethod.GET);
        // The request takes no parameters, so every call returns the same constant.
        return GetConfigurationRequest.GET_CONFIGURATION_REQUEST;
    }

    @Override
    public String convertToJsonString(
        HTTPRequest request,
        GatewayResponse response,
        ObjectMapper objectMapper)
        throws JsonProcessingException {
        // The cast relies on the response matching the request built above; any other
        // GatewayResponse type throws ClassCastException.
        GetConfigurationResponse getConfigurationResponse = (GetConfigurationResponse) response;
        // Parsing to JsonNode embeds both values as nested JSON instead of quoted strings; a
        // schema of {"type":"object"} is written as "schema":{"type":"object"}. Text that is not
        // valid JSON makes readTree throw JsonProcessingException, which leaves this method
        // unhandled.
        GetConfigurationRestResponse getConfigurationRestResponse = new GetConfigurationRestResponse(
            objectMapper.readTree(getConfigurationResponse.getSchema()),
            objectMapper.readTree(getConfigurationResponse.getConfiguration()));
        // Jackson builds the object from the public getters, giving exactly two properties, schema
        // and configuration.
        return objectMapper.writeValueAsString(getConfigurationRestResponse);
    }

    /**
     * Exists only to give the output its shape; nothing reads it after serialization.
     */
    private static final class GetConfigurationRestResponse {
        private final JsonNode schema;
        private final JsonNode configuration;

        /**
         * Constructor
         *
         * @param schema the configuration schema
         * @param configuration the configuration
         */
        /*package*/ GetConfigurationRestResponse(JsonNode schema, JsonNode configuration) {
            this.schema = schema;
            this.configuration = configuration;
        }

        /**
         * Retrieve the schema.
         *
         * @return the schema
         */
        public JsonNode getSchema() {
            return schema;
        }

        /**
         * Retrieves the configuration.
         *
         * @return the configuration
         */
        public JsonNode getConfiguration() {
            return configuration;
        }
    }
}
