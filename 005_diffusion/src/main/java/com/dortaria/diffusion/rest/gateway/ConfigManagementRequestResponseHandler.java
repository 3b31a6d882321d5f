/*
 * Converts REST requests that create or update gateway services and shared configs into gateway
 * requests, and turns the replies back into JSON. The HTTP method decides the request and reply
 * type: POST becomes an add and PUT becomes an update. Subclasses supply the concrete body type to
 * parse and rebuild the reply object from a service detail. Parsing the body and building the
 * reply both pass through a SubConfiguration, whose config tree is carried inside the service
 * detail as a JSON string.
 */
package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.AddServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.AddServiceResponse;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceDetail;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceId;
import com.dortaria.diffusion.command.commands.gateway.services.UpdateServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.UpdateServiceResponse;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.rest.exception.RestError;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 *
 * This abstract class implements the REST-to-Java conversion of REST endpoints available for creating and updating
 * services and shared configs.
 */
@Immutable
@SuppressWarnings("squid:S1610")
public abstract class ConfigManagementRequestResponseHandler extends GatewayClientRequestResponseHandler {

    /**
     * Called by the parent's final getRequest only after the client session id has been checked.
     * Any method other than POST or PUT fails here with UNSUPPORTED_HTTP_METHOD before the body is
     * read.
     */
    @Override
    protected GatewayRequest getGatewayRequest(HTTPRequest httpRequest, ObjectMapper objectMapper) throws
        RequestValidationException {

        String methodName = httpRequest.getMethodName();
        switch (methodName) {
            case "POST":
                return new AddServiceRequest(createServiceDetail(httpRequest, objectMapper));
            case "PUT":
                return new UpdateServiceRequest(createServiceDetail(httpRequest, objectMapper));
            default:
                throw new RequestValidationException(RestError.UNSUPPORTED_HTTP_METHOD);
        }
    }

    /**
     * Uses the method of the same HTTP request to choose the reply cast, so a POST must be paired
     * with an AddServiceResponse and a PUT with an UpdateServiceResponse.
     */
    @Override
    public String convertToJsonString(HTTPRequest httpRequest,
        GatewayResponse gatewayResponse,
        ObjectMapper objectMapper) throws JsonProcessingException {

        String methodName = httpRequest.getMethodName();
        switch (methodName) {
            case "POST":
                final AddServiceResponse addServiceResponse = (AddServiceResponse) gatewayResponse;
                return createSubConfigurationString(addServiceResponse.getServiceDetail(), objectMapper);

            case "PUT":
                final UpdateServiceResponse updateServiceResponse = (UpdateServiceResponse) gatewayResponse;
                return createSubConfigurationString(updateServiceResponse.getServiceDetail(), objectMapper);

            default:
                // Only reached for a method other than POST or PUT; getGatewayRequest rejects such
                // methods for the same request with a RequestValidationException.
                throw new IllegalStateException(methodName + " http method is not supported");
        }
    }

    /**
     * Any IOException from Jackson, whether from malformed JSON or a body that doesn't fit the
     * subclass type, is reported to the caller only as INVALID_REQUEST_BODY.
     */
    private Gateway.ServiceDetail createServiceDetail(HTTPRequest httpRequest, ObjectMapper objectMapper) throws
        RequestValidationException {
        try {
            final SubConfiguration subConfiguration =
                objectMapper.readValue(httpRequest.getContent(), getSubConfigurationType());

            // The id is built type first, then name. For example, a body with type "b", name "a"
            // and config {"x":1} gives GatewayServiceId("b", "a") and the config string {"x":1}.
            return new GatewayServiceDetail(
                new GatewayServiceId(subConfiguration.getType(), subConfiguration.getName()),
                subConfiguration.getDescription(),
                objectMapper.writeValueAsString(subConfiguration.getConfig()));
        }
        catch (IOException ex) {
            throw new RequestValidationException(RestError.INVALID_REQUEST_BODY);
        }
    }

    /**
     * The concrete class Jackson reads the request body into; it must implement SubConfiguration.
     */
    protected abstract Class<? extends SubConfiguration> getSubConfigurationType();

    /**
     * Rebuilds a SubConfiguration from a service detail for the reply, parsing its config string
     * back into a tree with the given mapper.
     */
    protected abstract SubConfiguration createSubConfigurationInstance(Gateway.ServiceDetail serviceDetail,
        ObjectMapper objectMapper) throws JsonProcessingException;

    private String createSubConfigurationString(Gateway.ServiceDetail serviceDetail, ObjectMapper objectMapper)
        throws JsonProcessingException {
        return objectMapper.writeValueAsString(createSubConfigurationInstance(serviceDetail, objectMapper));
    }

    /**
     * Shape shared by request bodies and replies: an id (name and type), a description and a
     * free-form JSON config.
     */
    @SuppressWarnings("squid:S1214")
    interface SubConfiguration {
        String getName();
        String getType();
        String getDescription();
        JsonNode getConfig();
    }

}
