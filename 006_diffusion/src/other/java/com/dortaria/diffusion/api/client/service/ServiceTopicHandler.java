package com.dortaria.diffusion.api.client.service;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * Service handler.
 */
public interface ServiceTopicHandler {

    /**
     * Get the server connection associated with this handler.
     */
    ServerConnection getConnection();

    /**
     * The name of the service that this service topic handler communicates
     * with.
     */
    String getServiceType();

    /**
     * The load balanced service data associated with this service handler.
     * The load balanced service data is not a subscription model and the
     * data will be null unless it has been explicitly set.
     */
    TopicMessage getServiceData();

    /**
     * Request to be serviced.
     * The requestType will be the content type.
     * The request data must exactly follow the specification of what the
     * service topic supports at the server.
     * <P>
     * The server will respond with a ServiceTopicResponse on the messageHandler.
     * The returned result will indicate which message handler
     * triggered the event.
     *
     * @param requestType    the type of request being made
     * @param requestData    the data provided in the request
     * @return the generated request id
     */
    String request(String requestType, TopicMessage requestData) throws APIException;

    /**
     * Generate a new, unique, request id for this handler.
     */
    String getNextRequestId();

    /**
     * Request to be serviced with a user specified id.
     * The requestType will be the content type.
     * The request data must exactly follow the specification of what the
     * service topic supports at the server.
     * <P>
     * The server will respond with a ServiceTopicResponse on the messageHandler
     * with the given request id.
     *
     * @param requestType    the type of request being made
     * @param requestData    the data provided in the request
     * @param requestId      the externally provided request id
     */
    void request(String requestId, String requestType, TopicMessage requestData) throws APIException;
}
