package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.selector.SelectorTask;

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
     * Register for read.
     *
     * @param channel to be registered
     */
    void registerForRead(SelectableChannel channel);

    /**
     * Cancel requests.
     *
     * @param channel to cancel requests for
     */
    void cancel(SelectableChannel channel);
}
