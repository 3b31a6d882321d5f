package com.dortaria.diffusion.multiplexer.messageclient;

/**
 * Callbacks from a multiplexer client that sends the messages of an outbound
 * message queue.
 */
public interface MessageQueueMultiplexerClientCallbacks {

    /**
     * @return how long, in milliseconds, a session whose connection is lost
     *         may reconnect; zero if it may not
     */
    long getReconnectPeriod();
}
