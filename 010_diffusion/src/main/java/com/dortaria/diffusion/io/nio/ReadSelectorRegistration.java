package com.dortaria.diffusion.io.nio;

import java.nio.channels.SelectableChannel;

/**
 * Provides the ability to register a selectable channel for read processing
 * threads.
 * <P>
 *
 */
public interface ReadSelectorRegistration {
    /**
     * @param channel the channel to register.
     * @param handler the channel handler for the read task.
     * @param registrant the registrant for events from the selector on this channel.
     */
    void register(
        SelectableChannel channel,
        ReadChannelHandler handler,
        UnifiedSelector registrant);
}
