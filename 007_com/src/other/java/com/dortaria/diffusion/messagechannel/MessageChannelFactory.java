package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelListener;

/**
 * Creates message channels.
 */
public interface MessageChannelFactory {
    
    /**
     * Creates a new {@link MessageChannel} instance.
     * 
     * @param connectionInfo the connection information
     * @param messageChannelMultiplexerClient the multiplexer client
     * @param listener the listener to notify of events on this channel
     * @return the new message channel instance
     */
    MessageChannel create(
            ConnectionInfo connectionInfo,
            MessageChannelMultiplexerClient messageChannelMultiplexerClient,
            MessageChannelListener listener);
}
