package com.dortaria.diffusion.rest.exception;

/**
 * Error codes enum which will be returned if and when the request is malformed
 * or there is any other error that has occurred while processing the request.
 *
 */
public enum RestError {

    /**
     * This 'catch all' error will be used only for those errors which are not
     * mapped to any specific error code.
     */
    GENERIC_ERROR("REST-ERROR-1", "Error occurred while processing REST request", 500),

    /**
     * This error code will be returned when Diffusion user authentication
     * fails.
     */
    AUTHENTICATION_FAILED("REST-ERROR-2", "Authentication failed", 401),

    /**
     * This error code will be returned if and when 'authorization' header for
     * token is null or empty.
     */
    INVALID_SESSION_TOKEN("REST-ERROR-3", "Session token in 'authorization' header is null or empty", 400),

    /**
     * This error code will be returned if an unknown session token is set in
     * it's valid header.
     */
    UNKNOWN_SESSION_TOKEN("REST-ERROR-4", "Unknown sessionToken", 404),

    /**
     * This error code will be returned if and when the 'clientsessionid' param
     * in the query is null or empty.
     */
    NULL_CLIENT_SESSION_ID("REST-ERROR-5", "'clientsessionid' in request query is null or empty", 400),

    /**
     * This error code will be returned if and when the 'clientsessionid' param
     * in the query is invalid ie. has wrong format.
     */
    INVALID_CLIENT_SESSION_ID("REST-ERROR-6", "'clientsessionid' in request is invalid", 400),

    /**
     * This error code will be returned if and when 'servicename' param is
     * null or empty in the request query.
     */
    NULL_SERVICE_NAME_PARAM("REST-ERROR-7", "'servicename' in request query is null or empty", 400),

    /**
     * This error code will be returned if and when 'servicetype' param is
     * null or empty in the request query.
     */
    NULL_SERVICE_TYPE_PARAM("REST-ERROR-8", "'servicetype' in request query is null or empty", 400),

    /**
     * This error code will be returned if and when 'operationname' param is
     * null or empty in the request query.
     */
    NULL_OPERATION_NAME_PARAM("REST-ERROR-9", "'operationname' in request query is null or empty", 400),

    /**
     * This error code will be returned if the request body content does not
     * match with any of the mapped contents.
     */
    INVALID_REQUEST_BODY("REST-ERROR-10", "Content in request body is not as expected", 400),

    /**
     * This error code will be returned if a supported HTTP method is not
     * provided.
     */
    UNSUPPORTED_HTTP_METHOD("REST-ERROR-11", "Passed HTTP method is not supported", 400),

    /**
     * This error code will be returned if rest endpoint not available.
     */
    REST_ENDPOINT_NOT_FOUND("REST-ERROR-12", "REST endpoint not found", 404),

    /**
     * This error code will be returned if and when 'name' param is
     * null or empty in the request query.
     */
    NULL_CONFIG_NAME_PARAM("REST-ERROR-13", "'name' in request query is null or empty", 400),

    /**
     * This error code will be returned if and when 'type' param is
     * null or empty in the request query.
     */
    NULL_CONFIG_TYPE_PARAM("REST-ERROR-14", "'type' in request query is null or empty", 400),

    /**
     * This error code will be returned if REST Client requested HTTP method is
     * allowed but the client does not have the necessary permission.
     */
    ACCESS_DENIED("REST-ERROR-15",
            "Access denied for the request. The principal associated with the session "
                    + "token does not have permission to perform the operation",
            403),

    /**
     * This error code will be returned if 'authorization' header does not start with 'Basic ' and the request
     * is for a specific user.
     */
    INVALID_BASIC_AUTH("REST-ERROR-16",
            "Value of 'authorization' header does not start with 'Basic '. If using "
                    + "anonymous user, this header should not be set",
            400),

    /**
     * This error code will be returned if a bearer token is expected but a valid bearer token
     * containing a session token is not present in the request.
     */
    INVALID_BEARER_TOKEN("REST-ERROR-17",
            "Valid bearer token containing session token is absent from 'authorization' header",
            400),

    /**
     * This error code will be returned if the rest session was closed by the control client for some reason.
     */
    SESSION_CLOSED_BY_CONTROL_CLIENT("REST-ERROR-18",
        "REST session was closed by control client",
        404);

    /**
     * Each constant ties together three values: a code string of the form "REST-ERROR-n", the
     * message text and the HTTP status. The codes run from 1 to 18 with no repeats, so each error
     * can be told apart by its code alone.
     */
    private final String errorCode;
    private final String message;
    private final int statusCode;

    /**
     * Constructor.
     *
     * @param errorCode  the error code of this error
     * @param message    the description of this error
     * @param statusCode the HTTP status code that will be returned for this error
     */
    RestError(String errorCode, String message, int statusCode) {
        this.errorCode = errorCode;
        this.statusCode = statusCode;
        this.message = message;
    }

    /**
     * The description of this error.
     *
     * @return the description of the error.
     */
    public String getMessage() {
        // This text also becomes the message of any RequestValidationException built from this
        // constant.
        return message;
    }

    /**
     * The corresponding HTTP status code that will be returned for this error.
     *
     * @return the HTTP status code that will be returned for this error
     */
    public int getStatusCode() {
        // Malformed requests use 400, failed authentication 401 and denied permission 403. Unknown
        // tokens, closed sessions and missing endpoints use 404, and only the catch-all
        // GENERIC_ERROR uses 500.
        return statusCode;
    }

    /**
     * The error code of this error.
     *
     * @return the error code
     */
    public String getErrorCode() {
        // The code is paired with exactly one constant, so it stays the same when the message text
        // changes.
        return errorCode;
    }
}
