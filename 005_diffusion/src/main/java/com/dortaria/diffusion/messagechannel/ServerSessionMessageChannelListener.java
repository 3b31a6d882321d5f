package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.message.MessageChannelListener;

/**
 * A message channel listener for server sessions.
 *
 */
public interface ServerSessionMessageChannelListener extends MessageChannelListener {
}
