package com.dortaria.diffusion.api.client.service;

import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * Response returned from a Service Topic.
 */
public interface ServiceTopicResponse {

    /**
     * Gets the handler associated with the response.
     */
    ServiceTopicHandler getHandler();

    /**
     * Get the message type of the response message.
     */
    String getResponseType();

    /**
     * Gets the id of the request.
     */
    String getRequestId();

    /**
     * Gets the response message.
     */
    TopicMessage getResponseMessage();
}
