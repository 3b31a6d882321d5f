package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.io.message.MessageChannel;

import net.jcip.annotations.Immutable;

/**
 * The result of a successful connection.
 * <P>
 *
 * @param <T> The type of the messages that are received after the connection
 *        has been established.
 */
@Immutable
public final class ConnectionResult<T> {
    private final ConnectionResponse response;
    private final MessageChannel<T> messageChannel;

    /**
     * Creates a new instance.
     *
     * @param response a {@link ConnectionResponse}
     * @param messageChannel a {@link MessageChannel}
     * @return the connection result.
     */
    public static <T> ConnectionResult<T> createConnectionResult(
        final ConnectionResponse response,
        final MessageChannel<T> messageChannel) {
        return new ConnectionResult<>(response, messageChannel);
    }

    /**
     * Private constructor to enforce use of the factory method.
     * <P>
     *
     * @param response the response.
     * @param messageChannel the message channel.
     */
    private ConnectionResult(
        final ConnectionResponse response,
        final MessageChannel<T> messageChannel) {
        // Only successful codes are accepted, so every instance holds a successful response. A
        // null response throws NullPointerException here. The message channel is not checked.
        if (!response.getCode().isSuccess()) {
            throw new IllegalArgumentException("Response must be successful");
        }
        this.response = response;
        this.messageChannel = messageChannel;
    }

    /**
     * @return the response.
     */
    public ConnectionResponse getResponse() {
        return response;
    }

    /**
     * @return the message channel.
     */
    public MessageChannel<T> getMessageChannel() {
        return messageChannel;
    }
}
