package com.dortaria.diffusion.api;

import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * Listener for use with {@link ServerConnection#setAckListener(ServerAckListener) ServerConnection.setAckListener(ServerAckListener)}.
 * It is used to inform the application of failures to acknowledge sent messages.
 *
 * @see ServerConnection
 *
 */
public interface ServerAckListener {

    /**
     * Called when a message was not acknowledged by the server.
     *
     * @param connection
     *            The Server Connection reporting this status.
     * @param tMsg
     *            The topic message that was not acknowledged.
     */
    public void messageNotAcknowledged(ServerConnection connection, TopicMessage tMsg);

} // ServerAckListener
