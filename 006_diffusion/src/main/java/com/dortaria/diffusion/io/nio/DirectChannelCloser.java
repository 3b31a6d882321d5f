package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.utils.io.IOUtils;

import java.nio.channels.Channel;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link ChannelCloser} that closes the {@link Channel} immediately.
 *
 */
@ThreadSafe
public final class DirectChannelCloser implements ChannelCloser {

    @Override
    public void close(Channel channel) {
        // Closes on the calling thread. Errors from close are not reported.
        IOUtils.closeQuietly(channel);
    }
}
