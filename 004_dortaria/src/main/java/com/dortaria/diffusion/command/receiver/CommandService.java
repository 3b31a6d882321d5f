package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.command.CommandError;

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
         * Fail with the given error.
         *
         * @param error
         */
        void fail(CommandError error);

    }

    /**
     * Called when the service receives a request from a peer.
     *
     * @param session
     * @param request
     */
    void onRequest(S session, C request, ServiceCallback<R> callback);

}
