package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.selector.SelectorTask;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;

/**
 * Single unified selector.
 *
 */
public interface UnifiedSelector extends SelectorOperations {

    /**
     * Execute a selector task.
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
     * Register for read.
     *
     * @param executorService to use for creating tasks
     * @param recvBuffer receive buffer size
     * @param selectorHandler for read events, its channel is registered
     * @param initialBuffer initial buffer for the channel
     */
    void registerForInitialRead(
        ExecutionPool executorService,
        int recvBuffer,
        ReadChannelHandler selectorHandler,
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
     * @param writeCallbacks for selector notification
     */
    void registerForWrite(SelectableChannel channel, SelectorOpCallback writeCallbacks);

    /**
     * Cancel requests.
     *
     * @param channel to cancel requests for
     */
    void cancel(SelectableChannel channel);

    /**
     * Start selector.
     */
    void start();

    /**
     * Stop selector.
     *
     * @param timeoutMs maximum time to wait for shutdown
     */
    void stop(long timeoutMs);

    /**
     * Check state.
     *
     * @return {@code true} if the selector is running, otherwise {@code false}
     */
    boolean isRunning();

}
