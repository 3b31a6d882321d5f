package com.dortaria.diffusion.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.rest.exception.RequestValidationException;

/**
 * A Handler to take the request-specific workload away from
 * {@link com.dortaria.diffusion.rest.CommandRestService}
 * (including JSON handling) and place it in instances specific to
 * the rest service to be invoked.
 *
 */
public interface RequestResponseHandler<Q, R> {

    /**
     * Create the control client request obtained from the HTTP
     * request.
     *
     * @param httpRequest HTTP request
     * @param objectMapper JSON mapper
     * @return Request
     */
    Q getRequest(final HTTPRequest httpRequest, ObjectMapper objectMapper)
        throws RequestValidationException;

    /**
     * Convert the control client response into JSON that can be posted
     * as HTTP response.
     *
     *
     * @param httpRequest HTTP request
     * @param response Response
     * @param objectMapper JSON mapper
     * @return Response as JSON string
     */
    String convertToJsonString(HTTPRequest httpRequest, R response, ObjectMapper objectMapper)
        throws JsonProcessingException;
}
