/*
 * Runs on the selector thread to take on a newly accepted socket channel. It first checks the peer
 * address against the connector's connection policy. It then builds and initialises an acceptor
 * handler and wraps it in an NIOTask. Next it conditions the socket, registers it for reads with
 * the task as the key's attachment, and records the task with the acceptor and the key counter. If
 * any step throws, it logs a warning unless the connector ignores errors from that address, then
 * closes the channel.
 */
package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.logs.I18nUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A selector queue request for a newly connected socket
 *
 */
final class SelectorQueueRequestAccept implements SelectorTask {

    /**
     * Logger.
     */
    private  static final Logger LOG = LoggerFactory.getLogger(SelectorQueueRequestAccept.class);

    /**
     * The connector
     */
    private final Connector theConnector;

    /**
     * The acceptor
     */
    private final ServerReadSelector theAcceptor;

    /**
     * The channel
     */
    private final SocketChannel theChannel;

    SelectorQueueRequestAccept(Connector connector, ServerReadSelector acceptor, SocketChannel channel) {
        theConnector = connector;
        theAcceptor = acceptor;
        theChannel = channel;
    }

    @Override
    public void run(Selector selector, SelectorKeyCounter counter) {
        try {
            final InetSocketAddress remoteAddress = (InetSocketAddress) theChannel.socket().getRemoteSocketAddress();
            // A denied peer is routed through the same catch block as any other failure, so the
            // channel is closed and the counter is never incremented.
            if (!DiffusionVM.INSTANCE.isConnectionAllowed(theConnector.getConfig(), remoteAddress)) {
             throw new ConnectionException("Connection validation policy denies access from " + remoteAddress);
            }

            final NIOTaskHandlerAcceptor initialHandler = NIOTaskHandlerFactory.createAcceptorTaskHandler(theConnector.getName());
            // Initialise the handler
            initialHandler.initialise(theChannel, theConnector);

            // Get a task
            final NIOTask task = new NIOTask(theAcceptor, initialHandler);

            // Set socket options
            theAcceptor.conditionSocket(theChannel);

            final SelectionKey selectionKey = theChannel.register(selector, SelectionKey.OP_READ, task);
            // The task keeps its key so that later unregister requests can find and cancel it.
            task.setSelectionKey(selectionKey);
            // ServerReadSelector.addTask also puts the task in its connecting set, where the
            // periodic tidy checks it for timeout.
            theAcceptor.addTask(task);
            if (counter != null) {
                counter.inc();
            }

        } catch (Throwable ex) {
            // The address is read again here because the one in the try block is out of scope, and
            // getRemoteAddress returns a string even when the socket lookup fails.
            if (!theConnector.ignoresErrorsFrom(getRemoteAddress()) && LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("IO_NIO_FAILED_TO_ACCEPT_CONNECTION"), theAcceptor, theConnector, ex);
            }

            // Closing the channel here keeps a rejected or half-set-up connection from staying
            // open with no key; any error from close is dropped.
            try {
                theChannel.close();
            } catch (Exception ignore) {
                // Ignore
            }
        }
    }

    /**
     * Get remote address.
     *
     * @return remote address
     */
    private String getRemoteAddress() {
        // Returns "disconnected" when the socket has no peer and "unknown" if the lookup itself
        // throws, so the caller always gets a string.
        try {
            final InetAddress inetAddress = theChannel.socket().getInetAddress();
            if (inetAddress == null) {
                return "disconnected";
            } else {
                return inetAddress.getHostAddress();
            }
        } catch (Throwable ex) {
            return "unknown";
        }
    }

    @Override
    public String toString() {
        return "Accept : " + theChannel;
    }
}
