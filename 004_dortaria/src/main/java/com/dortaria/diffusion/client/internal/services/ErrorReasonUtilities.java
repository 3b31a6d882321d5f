package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.command.CommandError;
import com.dortaria.diffusion.command.CommandErrorException;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.sender.CancelledServiceRequestException;
import com.dortaria.diffusion.command.sender.UnsupportedServiceRequestException;
import com.dortaria.diffusion.conversation.RegisteredHandlerException;

/**
 * Utility class for converting errors.
 *
 */
public final class ErrorReasonUtilities {

    /**
     * Private constructor.
     */
    private ErrorReasonUtilities() {
        // empty
    }

    /**
     * Converts errors from the conversation handler to those used in dimensions.
     *
     * @param reason
     *            the Throwable thrown by conversation handler.
     * @return the converted reason
     */
    public static ErrorReason throwableToErrorReason(final Throwable reason) {
        // Map the failure into dimensions reasons
        if (reason instanceof SessionClosedException) {
            return ErrorReason.SESSION_CLOSED;
        } else if (reason instanceof CancelledServiceRequestException) {
            // A cancelled request is reported to the caller as a time-out.
            return ErrorReason.REQUEST_TIME_OUT;
        } else if (reason instanceof UnsupportedServiceRequestException) {
            return ErrorReason.UNSUPPORTED;
        } else if (reason instanceof ErrorReasonException) {
            // A failure the server reports carries its reason too.
            return ((ErrorReasonException) reason).getErrorReason();
        } else if (reason instanceof CommandErrorException) {
            // A command error carries the reason supplied with the error itself.
            final CommandError commandError = ((CommandErrorException) reason).getCommandError();
            return commandError.getErrorReason();
        } else if (reason instanceof RegisteredHandlerException) {
            // A RegisteredHandlerException wraps an exception thrown by a registered handler's
            // callback.
            return ErrorReason.CALLBACK_EXCEPTION;
        } else {
            // Any other throwable, including null, maps to COMMUNICATION_FAILURE.
            return ErrorReason.COMMUNICATION_FAILURE;
        }
    }
}
