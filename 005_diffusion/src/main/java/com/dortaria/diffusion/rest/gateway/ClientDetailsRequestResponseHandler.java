package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.RequestResponseHandler;
import com.dortaria.diffusion.rest.exception.RequestValidationException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 *
 * This class is responsible for the rest-to-java conversion of gateway client detail requests.
 */
@Immutable
@SuppressWarnings("squid:S1610")
public final class ClientDetailsRequestResponseHandler
    implements RequestResponseHandler<GatewayClientDetailListRequest, GatewayClientDetailList> {

    /**
     * The handler holds no per-request state, so this one shared instance serves every request.
     */
    static final ClientDetailsRequestResponseHandler CLIENT_DETAILS_REQUEST_RESPONSE_HANDLER =
        new ClientDetailsRequestResponseHandler();

    private static final String SEPARATOR = ",";
    static final String CLIENT_TYPES_QUERY_PARAM = "types";
    static final String CLIENT_IDENTIFIERS_QUERY_PARAM = "ids";

    private ClientDetailsRequestResponseHandler() {
        //Private constructor as singleton
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GatewayClientDetailListRequest getRequest(HTTPRequest httpRequest, ObjectMapper objectMapper) throws
        RequestValidationException {
        // Only GET is accepted, and any other method is rejected with UNSUPPORTED_HTTP_METHOD
        // before the query is read.
        GatewayHTTPRequestValidator.validateHttpMethod(httpRequest, HTTPMethod.GET);
        return new GatewayClientDetailListRequest(
            extractQueryParameterValues(httpRequest, CLIENT_TYPES_QUERY_PARAM),
            extractQueryParameterValues(httpRequest, CLIENT_IDENTIFIERS_QUERY_PARAM));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToJsonString(HTTPRequest httpRequest,
        GatewayClientDetailList response,
        ObjectMapper objectMapper) throws JsonProcessingException {
        // A null response still yields a valid empty JSON array, not the literal null.
        if(response == null) {
            return "[]";
        }

        return objectMapper.writeValueAsString(response.getGatewayClientDetails());
    }

    /**
     * Extract query parameter input by clients. The query parameter must be a single string separated by a comma (",").
     *
     * @param httpRequest    {@link HTTPRequest}
     * @param queryParameter query parameter to be found in the {@code httpRequest}
     * @return set of the query parameter values extracted from the HTTP request
     */
    private Set<String> extractQueryParameterValues(HTTPRequest httpRequest, String queryParameter) {
        String queryValue = httpRequest.getParameter(queryParameter);
        // A missing or empty parameter gives an empty set, not an error.
        if (queryValue == null || queryValue.isEmpty()) {
            return Collections.emptySet();
        } else {
            // Empty pieces are dropped and duplicates merge, so "a,,b,a" gives {a, b}. Whitespace
            // is kept, so "a, b" gives "a" and " b".
            String[] valueArray = queryValue.split(SEPARATOR);
            return Arrays.stream(valueArray).filter(value -> !value.isEmpty()).collect(Collectors.toSet());
        }
    }
}
