package com.dortaria.diffusion.command;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.client.features.UnsatisfiedConstraintException;
import com.dortaria.diffusion.client.session.SessionSecurityException;
import com.dortaria.diffusion.command.sender.CancelledServiceRequestException;
import com.dortaria.diffusion.command.sender.UnsupportedServiceRequestException;
import com.dortaria.diffusion.conversation.RegisteredHandlerException;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * An exception that carries an {@link ErrorReason}, used to report the
 * failure of a service request.
 */
public class ErrorReasonException extends SessionException {

    private static final long serialVersionUID = 2795361842093751641L;

    /**
     * The request was rejected.
     */
    public static final ErrorReason REJECTED_REQUEST =
        new ErrorReason(113, "Request rejected");

    /**
     * There is no topic at the path.
     */
    public static final ErrorReason NO_SUCH_TOPIC =
        new ErrorReason(203, "No such topic");

    /**
     * The topic path is invalid.
     */
    public static final ErrorReason TOPIC_PATH_INVALID =
        new ErrorReason(204, "Invalid topic path");

    /**
     * The topic specification is invalid.
     */
    public static final ErrorReason TOPIC_SPECIFICATION_INVALID =
        new ErrorReason(205, "Invalid topic specification");

    /**
     * The topic would exceed the licensed limit of topics.
     */
    public static final ErrorReason TOPIC_LICENSE_LIMIT =
        new ErrorReason(206, "Topic license limit exceeded");

    /**
     * An update constraint was not satisfied.
     */
    public static final ErrorReason UNSATISFIED_CONSTRAINT =
        new ErrorReason(207, "Unsatisfied constraint");

    /**
     * A JSON patch is invalid.
     */
    public static final ErrorReason INVALID_JSON_PATCH =
        new ErrorReason(208, "Invalid JSON patch");

    /**
     * A JSON patch could not be applied.
     */
    public static final ErrorReason APPLY_PATCH_FAIL =
        new ErrorReason(209, "Failed to apply patch");

    /**
     * The update is incompatible with the topic.
     */
    public static final ErrorReason INCOMPATIBLE_UPDATE =
        new ErrorReason(500, "Update type is incompatible with topic type");

    /**
     * The topic to update does not exist.
     */
    public static final ErrorReason MISSING_TOPIC =
        new ErrorReason(503, "Topic does not exist");

    private final ErrorReason theErrorReason;

    /**
     * Constructor.
     *
     * @param errorReason the reason; its description is the message
     */
    public ErrorReasonException(ErrorReason errorReason) {
        this(errorReason, errorReason.getDescription());
    }

    /**
     * Constructor.
     *
     * @param errorReason the reason
     * @param message the detail message
     */
    public ErrorReasonException(ErrorReason errorReason, String message) {
        super(message);
        theErrorReason = errorReason;
    }

    /**
     * @return the error reason
     */
    public ErrorReason getErrorReason() {
        return theErrorReason;
    }

    /**
     * Convert an error reason and description to the exception reported to
     * API callers.
     *
     * @param errorReason the reason
     * @param description the description
     * @return the exception
     */
    public static SessionException toApiException(
        ErrorReason errorReason,
        String description) {

        if (ErrorReason.SESSION_CLOSED.equals(errorReason)) {
            return new SessionClosedException(
                new ErrorReasonException(errorReason, description));
        }
        else if (ErrorReason.ACCESS_DENIED.equals(errorReason)) {
            return new SessionSecurityException(
                new ErrorReasonException(errorReason, description));
        }
        return new ErrorReasonException(errorReason, description);
    }

    /**
     * Convert a failure reported by the local service machinery to the
     * exception reported to API callers.
     *
     * @param reason the local failure
     * @return the exception; a failure that is already an API exception is
     *         returned as is
     */
    public static Throwable toApiException(Throwable reason) {
        final Throwable cause = unwrap(reason);
        if (cause instanceof ErrorReasonException) {
            final ErrorReasonException ex = (ErrorReasonException) cause;
            return toApiException(ex.getErrorReason(), ex.getMessage());
        }
        else if (cause instanceof SessionException) {
            return cause;
        }
        final ErrorReason errorReason = localExceptionToErrorReason(cause);
        return toApiException(errorReason, errorReason.getDescription());
    }

    /**
     * Convert a failure reported by the local service machinery to an error
     * reason.
     *
     * @param reason the local failure
     * @return the error reason
     */
    public static ErrorReason localExceptionToErrorReason(Throwable reason) {
        final Throwable cause = unwrap(reason);
        if (cause instanceof ErrorReasonException) {
            return ((ErrorReasonException) cause).getErrorReason();
        }
        else if (cause instanceof SessionClosedException) {
            return ErrorReason.SESSION_CLOSED;
        }
        else if (cause instanceof SessionSecurityException || cause instanceof AccessDeniedException) {
            return ErrorReason.ACCESS_DENIED;
        }
        else if (cause instanceof CancelledServiceRequestException ||
            cause instanceof CancellationException ||
            cause instanceof TimeoutException) {
            return ErrorReason.REQUEST_TIME_OUT;
        }
        else if (cause instanceof UnsupportedServiceRequestException) {
            return ErrorReason.UNSUPPORTED;
        }
        else if (cause instanceof CommandErrorException) {
            return ((CommandErrorException) cause).getCommandError().getErrorReason();
        }
        else if (cause instanceof RegisteredHandlerException) {
            return ErrorReason.CALLBACK_EXCEPTION;
        }
        else if (cause instanceof InvalidDataException) {
            return ErrorReason.INVALID_DATA;
        }
        else if (cause instanceof UnsatisfiedConstraintException) {
            return UNSATISFIED_CONSTRAINT;
        }
        else if (cause instanceof TopicAddException) {
            return ((TopicAddException) cause).toErrorReason();
        }
        return ErrorReason.COMMUNICATION_FAILURE;
    }

    private static Throwable unwrap(Throwable reason) {
        Throwable result = reason;
        while ((result instanceof CompletionException ||
            result instanceof ExecutionException) &&
            result.getCause() != null) {
            result = result.getCause();
        }
        return result;
    }
}
