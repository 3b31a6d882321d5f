package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.Logs;
import com.dortaria.diffusion.io.InputOutputException;

import java.nio.channels.SocketChannel;

/**
 * Handles the acceptors in a client.
 *
 */
public final class TCPClientAcceptor extends TCPAcceptor {

    /**
     * Registration goes through the request queue so that it executes on the selector thread
     * between selects. Calling register on a selector while another thread is blocked in its
     * select would block.
     */
    public TCPClientAcceptor(String name) throws InputOutputException {
        super(name);
        try {
            // The pool is fetched once here. Any failure is wrapped, so a constructed instance
            // always has an inbound pool set.
            setInboundThreadPool(DiffusionVM.INSTANCE.getThreadPoolManager().
                                                  getInboundPool());
        } catch (Exception ex) {
            throw new InputOutputException("Inbound thread pool error", ex);
        }
    }

    /**
     * Register a channel for notification.
     *
     * @param socketChannel The socket.
     * @param nioNodeTask   The NIOTask for the socket.
     */
    public final void register(
            SocketChannel socketChannel,
            NIOTask nioNodeTask) {
        // Register on the request queue to avoid registering on selector now
        getRequestQueue().offer(new SelectorQueueRequestRegister(
            getSelector(), socketChannel, nioNodeTask));
    }

    /**
     * Notification to subclasses that this Acceptor has encountered a fatal
     * error and the subclasses response is expected.
     */
    @Override
    protected void doFail() {
        // A failed client acceptor just closes itself; nothing replaces it.
        Logs.severe(this + " : Acceptor failure");
        close();
    }
}
