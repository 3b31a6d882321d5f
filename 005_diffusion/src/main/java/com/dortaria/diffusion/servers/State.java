package com.dortaria.diffusion.servers;

/**
 * The state of a link to a remote server, or of one connection of a link.
 */
enum State {
    /**
     * Not in use.
     */
    INACTIVE,
    /**
     * Connecting for the first time.
     */
    CONNECTING,
    /**
     * Connected.
     */
    CONNECTED,
    /**
     * Connecting again after a failure.
     */
    RETRYING,
    /**
     * The connection failed.
     */
    FAILED,
    /**
     * Closed for good.
     */
    CLOSED
}
