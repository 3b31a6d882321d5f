package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.CommandError;
import com.dortaria.diffusion.command.ErrorReasonException;

import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

/**
 * Interface for services which receive command requests.
 *
 */
public interface CommandService<C, R, S> {

    /**
     * Callback for sending a response.
     */
    public static interface ServiceCallback<R> {

        /**
         * Respond to the peer.
         *
         * @param response
         */
        void respond(R response);

        /**
         * Fail with the given reason.
         *
         * @param errorReason the reason
         * @param description the description of the failure
         */
        void fail(ErrorReason errorReason, String description);

        /**
         * Fail with the given error.
         *
         * @param error
         */
        default void fail(CommandError error) {
            fail(error.getErrorReason(), error.getDescription());
        }

        /**
         * Respond with the result of a stage when it completes, or fail with
         * the reason of its failure.
         *
         * @param stage the stage
         */
        default void bind(CompletionStage<? extends R> stage) {
            stage.whenComplete((response, ex) -> {
                if (ex == null) {
                    respond(response);
                }
                else {
                    final Throwable cause =
                        ex instanceof CompletionException && ex.getCause() != null ?
                            ex.getCause() : ex;
                    fail(
                        ErrorReasonException.localExceptionToErrorReason(cause),
                        cause.getMessage());
                }
            });
        }
    }

    /**
     * Called when the service receives a request from a peer.
     *
     * @param session
     * @param request
     */
    void onRequest(S session, C request, ServiceCallback<R> callback);

}
