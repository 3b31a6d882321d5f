package com.dortaria.diffusion.io.nio;

import java.nio.channels.Channel;

/**
 * Interface for closing a {@link Channel}.
 *
 */
public interface ChannelCloser {

    /**
     * Closes a {@link Channel}. Implementations may close it later rather
     * than immediately, e.g. by scheduling it.
     *
     * @param channel the channel to close.
     */
    void close(Channel channel);
}
