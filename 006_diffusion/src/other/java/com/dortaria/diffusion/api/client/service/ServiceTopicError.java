package com.dortaria.diffusion.api.client.service;

/**
 * Interface for service error objects.
 */
public interface ServiceTopicError {

    /**
     * Gets the handler associated with the request.
     */
    ServiceTopicHandler getHandler();

    /**
     * Gets the id of the request that errored or the id of the request
     * that resulted in the error.
     */
    String getRequestId();

    /**
     * Gets the error type.
     */
    ServiceErrorType getErrorType();

    /**
     * If this operation failed and returned an error,
     * you may use this operation to retrieve
     * the error message detailing the cause of the failure.
     * <P>
     * Note that an error message may simply
     * be a representation of an exception classname.
     */
    String getErrorMessage();

    /**
     * Get an error exception message.
     */
    String getExceptionMessage();

    /**
     * Gets any additional details about the error.
     */
    String getAdditionalDetails();
}
