package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.message.MessageChannel;

/**
 * A factory for creating message channels.
 *
 */
@FunctionalInterface
public interface MessageChannelFactory<T> {

    /**
     * Create a message channel.
     *
     * @param connectionInfo the connection information
     * @param client the channel's client
     * @param config the (optional) URI scheme specific configuration
     * @param channelId the ID to assign to the channel
     * @return the new message channel
     */
    MessageChannel create(
        ConnectionInfo connectionInfo,
        MessageChannelMultiplexerClient client,
        T config,
        int channelId);
}
