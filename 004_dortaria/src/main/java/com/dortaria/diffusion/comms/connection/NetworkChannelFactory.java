package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.UnifiedSelector;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.nio.ByteBuffer;

/**
 * A factory that accepts server details and creates network channels {@link NetworkChannel}.
 */
public interface NetworkChannelFactory {

    /**
     * Creates a network channel.
     *
     * @param serverDetails - the server details
     * @param initialBuffer - the initial buffer
     * @param selector - the selector to register this channel with
     * @param directBuffers - the direct buffer pool
     * @return the connected secure or unsecure network channel
     * @throws ConnectionException - if an error occurs
     */
    public NetworkChannel createChannel(
        ServerDetails serverDetails,
        ByteBuffer initialBuffer,
        UnifiedSelector selector,
        DirectByteBufferPool directBuffers) throws ConnectionException;
}
