package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.selector.SelectorTask;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;

/**
 * The operations a selector offers to the channels it serves.
 */
public interface SelectorOperations {

    /**
     * Execute a selector task on the selector thread.
     *
     * @param selectorTask wrapper for command
     */
    void request(SelectorTask selectorTask);

    /**
     * Register for accept.
     *
     * @param connector for selector to notify
     * @param channel to be registered
     */
    void registerForAccept(NIOConnector connector, ServerSocketChannel channel);

    /**
     * Register the channel of a handler for its first read.
     *
     * @param inboundThreadPool to run the read task in
     * @param bufferCapacity receive buffer size
     * @param initialHandler for read events, its channel is registered
     * @param initialBuffer bytes already read from the channel, or null
     */
    void registerForInitialRead(
        ExecutionPool inboundThreadPool,
        int bufferCapacity,
        ReadChannelHandler initialHandler,
        ByteBuffer initialBuffer);

    /**
     * Register for read.
     *
     * @param channel to be registered
     */
    void registerForRead(SelectableChannel channel);

    /**
     * Register for write.
     *
     * @param channel to be registered
     * @param writeCallbacks notified when the channel is ready for writing
     */
    void registerForWrite(SelectableChannel channel, SelectorOpCallback writeCallbacks);

    /**
     * Cancel requests.
     *
     * @param channel to cancel requests for
     */
    void cancel(SelectableChannel channel);
}
