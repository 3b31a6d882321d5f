package com.dortaria.diffusion.client.callbacks;

import java.io.Serializable;

/**
 * Equality based (but not identity based) reason for errors.
 *
 * <p>
 * All instances should be treated as immutable.
 *
 * <p>
 * Reason codes:
 * <ul>
 * <li>100-199: client/communication related
 * <li>200-299: topic related
 * </ul>
 *
 */
public final class ErrorReason implements Serializable {

    /**
     * Serial version identifier for <code>Serializable</code>.
     */
    private static final long serialVersionUID = -278742823083362248L;

    // Communication --------------------------------------------------
    /**
     * Failed to communicate with the server.
     */
    public static final ErrorReason COMMUNICATION_FAILURE = new ErrorReason(100,
        "Communication with server failed");

    /**
     * The session has been closed and this should not be possible.
     */
    public static final ErrorReason SESSION_CLOSED = new ErrorReason(101, "Session is closed");

    /**
     * Requests sent have not been replied to within the configured time out.
     */
    public static final ErrorReason REQUEST_TIME_OUT = new ErrorReason(102, "Request time out");

    /**
     * The request associated with the callback is denied access to the service.
     */
    public static final ErrorReason ACCESS_DENIED = new ErrorReason(103, "Access denied");

    /**
     * Unsupported service / unsupported connection protocol used.
     */
    public static final ErrorReason UNSUPPORTED = new ErrorReason(104, "Unsupported service");

    /**
     * Callback threw an exception.
     */
    public static final ErrorReason CALLBACK_EXCEPTION = new ErrorReason(105,
        "An application callback threw an exception. Check logs for more information.");

    /**
     * Given data is invalid.
     */
    public static final ErrorReason INVALID_DATA = new ErrorReason(106, "Invalid data.");

    /**
     * No such session.
     */
    public static final ErrorReason NO_SUCH_SESSION = new ErrorReason(107, "No session was found");

    /**
     * Incompatible data type for performed operation.
     */
    public static final ErrorReason INCOMPATIBLE_DATATYPE = new ErrorReason(108, "Datatype is incompatible");

    /**
     * A message was sent to the server that could not be handled.
     */
    public static final ErrorReason UNHANDLED_MESSAGE = new ErrorReason(109, "A message was not handled");

    /**
     * Cluster repartition occurred.
     */
    public static final ErrorReason CLUSTER_REPARTITION = new ErrorReason(110,
        "The cluster was repartitioning and the request could not be routed.");

    /**
     * Incompatible state for performed operation.
     */
    public static final ErrorReason INCOMPATIBLE_STATE = new ErrorReason(111,
        "Topic operation not performed because it is managed by a component that prohibits external updates");

    /**
     * The cluster operation could not be routed.
     */
    public static final ErrorReason CLUSTER_ROUTING = new ErrorReason(112, "The cluster operation could not be routed.");

    // Topic-related --------------------------------------------------
    /**
     * Node type or path validation failed when new/incoming topic was added to
     * topic tree.
     */
    public static final ErrorReason TOPIC_TREE_REGISTRATION_CONFLICT = new ErrorReason(200,
            "A conflicting registration exists on the same branch of the topic tree");

    /**
     * A handler with the expected details already exists.
     */
    public static final ErrorReason HANDLER_CONFLICT = new ErrorReason(201, "Conflict with existing handler");

    /**
     * Invalid path.
     */
    public static final ErrorReason INVALID_PATH = new ErrorReason(202, "Invalid path");

    /**
     * The integer value representing this error.
     */
    private final int reasonCode;

    /**
     * The description associated with this error.
     */
    private final String description;

    /**
     * Constructor.
     *
     * @param reasonCode
     *            reason code
     * @param description
     *            description
     */
    public ErrorReason(int reasonCode, String description) {
        // The code and description are not validated. Codes outside the documented ranges and null
        // descriptions are accepted.
        this.reasonCode = reasonCode;
        this.description = description;
    }

    /**
     * @return the reason code
     */
    public int getReasonCode() {
        return reasonCode;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    @Override
    public int hashCode() {
        // The hash uses only the reason code, matching equals, so reasons that differ only in
        // description share a hash.
        return getReasonCode();
    }

    @Override
    public boolean equals(Object o) {
        // Identity is only a fast path. A deserialized copy of a constant is a distinct object
        // that still compares equal, so callers must compare with equals rather than ==.
        if (o == this) {
            return true;
        }

        // The class is final, so this exact-class test behaves like instanceof and also rejects
        // null.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }

        ErrorReason other = (ErrorReason) o;

        // The description plays no part. Two reasons with code 103 and different texts are equal.
        return other.getReasonCode() == getReasonCode();
    }

    @Override
    public String toString() {
        // For example, ACCESS_DENIED renders as "103: Access denied".
        return reasonCode + ": " + description;
    }

}
