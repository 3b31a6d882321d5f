package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.message.MessageChannel;

/**
 * Creates or reuses message channels
 * 
 */
public interface MessageChannelFactory {
    /**
     * Creates a new message channel or return an existing one
     * for the the given connection info
     * 
     * @param connectionInfo
     * @return the message channel
     */
    MessageChannel create(ConnectionInfo connectionInfo);
}
