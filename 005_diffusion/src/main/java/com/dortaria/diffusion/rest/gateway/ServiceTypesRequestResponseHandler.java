/*
 * Serves a list of gateway service types as JSON. A GET request maps to the single
 * GetServiceTypesRequest constant. When the response arrives, the request path decides whether
 * shared-configuration types or ordinary service types are listed. Each kept type becomes a name,
 * a description and a parsed schema, and the whole list is written as one JSON array.
 */
package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceTypesRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceTypesResponse;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;

import java.util.List;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link GatewayClientRequestResponseHandler} for gateway request
 * {@link GetServiceTypesRequest}.
 */
@Immutable
public final class ServiceTypesRequestResponseHandler extends GatewayClientRequestResponseHandler {

    static final ServiceTypesRequestResponseHandler SERVICE_TYPES_REQUEST_RESPONSE_HANDLER =
            new ServiceTypesRequestResponseHandler();

    private ServiceTypesRequestResponseHandler() {
    }

    @Override
    protected GatewayRequest getGatewayRequest(HTTPRequest httpRequest, ObjectMapper unsused)
        throws RequestValidationException {
        GatewayHTTPRequestValidator.validateHttpMethod(httpRequest, HTTPMethod.GET);
        // The request carries no parameters, so one shared constant serves every call.
        return GetServiceTypesRequest.GET_SERVICE_TYPES_REQUEST;
    }

    @Override
    public String convertToJsonString(
        HTTPRequest request,
        GatewayResponse gatewayResponse,
        ObjectMapper objectMapper) throws JsonProcessingException {
        // Only this exact path selects shared-configuration types. Any other path, including this
        // one with a trailing slash, lists the non-shared types.
        boolean serveSharedConfig =
            "/rest/gateway/control/v1/client/sharedConfigTypes".equals(request.getPath());

        // The cast relies on the response answering the GetServiceTypesRequest built above; any
        // other response type would throw ClassCastException.
        GetServiceTypesResponse serviceTypesResponse = (GetServiceTypesResponse) gatewayResponse;
        // A type is kept only when its shared flag equals serveSharedConfig, so the two paths give
        // disjoint lists. When nothing matches, the output is [].
        List<ServiceTypeResponse> serviceTypes = serviceTypesResponse.getServiceTypes().stream()
            .filter(serviceType -> serveSharedConfig == serviceType.isSharedConfig())
            .map(serviceType -> {
                try {
                    // A null schema is replaced by an empty string before parsing, so readTree is
                    // never given null.
                    String schema = serviceType.getSchema();
                    return new ServiceTypeResponse(
                        serviceType.getName(),
                        serviceType.getDescription(),
                        objectMapper.readTree(schema == null ? "" : schema));
                } catch (JsonProcessingException ex) {
                    // readTree throws a checked exception, which a map lambda cannot declare, so
                    // it is wrapped unchecked. The first schema that fails to parse aborts the
                    // whole conversion, and no partial list is returned.
                    throw new IllegalStateException(
                        "Failed to parse schema for " + serviceType.getName() + " schema",
                        ex);
                }
            })
            .collect(Collectors.toList());

        // Jackson writes each element through its public getters, giving objects with name,
        // description and schema keys.
        return objectMapper.writeValueAsString(serviceTypes);
    }

    /**
     * Holds one output element for serialization only. Keeping the schema as a JsonNode nests it
     * as JSON in the output rather than as an escaped string.
     */
    private static class ServiceTypeResponse {

        private final String name;
        private final String description;
        private final JsonNode schema;

        ServiceTypeResponse(String name, String description, JsonNode schema) {
            this.name = name;
            this.description = description;
            this.schema = schema;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public JsonNode getSchema() {
            return schema;
        }
    }
}
