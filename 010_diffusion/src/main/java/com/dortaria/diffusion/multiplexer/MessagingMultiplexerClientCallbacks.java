package com.dortaria.diffusion.multiplexer;

/**
 * Callbacks used by entities that create and use a multiplexer to implement the client side of messaging.
 */
public interface MessagingMultiplexerClientCallbacks {

    /**
     * Create a human-readable string describing the session.
     *
     * @return a human-readable string describing the session.
     */
    @Override
    String toString();

    /**
     * Handle error from multiplexer.
     *
     * @param error the error.
     */
    void onMultiplexerError(Throwable error);
}
