package com.dortaria.diffusion.message;

import java.util.concurrent.Executor;

/**
 * A {@link MessageChannelListener} for an HTTP polling channel, which must
 * be told when the channel is ready to make an HTTP request, so that the
 * request is made in the multiplexer.
 */
public interface HTTPPollingMessageChannelListener extends MessageChannelListener {

    /**
     * Called back, in the multiplexer, when the channel may make its HTTP
     * request.
     */
    interface MultiplexerNotifyingCallback {

        /**
         * Make the HTTP request.
         *
         * @param executor the executor of the multiplexer
         */
        void onReadyForHTTPRequest(Executor executor);
    }

    /**
     * The channel is ready to make an HTTP request.
     *
     * @param callback called back in the multiplexer to make the request
     */
    void onReadyForHTTPRequest(MultiplexerNotifyingCallback callback);
}
