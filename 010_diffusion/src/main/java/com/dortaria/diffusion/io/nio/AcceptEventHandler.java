package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A selector that accepts new nio connections on channels that accept
 * connections.
 */
@ThreadSafe
public class AcceptEventHandler implements SelectorThread.EventHandler {
    private static final Logger LOG =
            I18nLogger.getLogger(AcceptEventHandler.class);

    @Override
    public void onSelectorStart(final Selector s) throws ClosedChannelException {
    }

    @Override
    public void onKeySelected(final SelectionKey selectedKey)
        throws CancelledKeyException {

        try {
            ServerSocketChannel serverSocketChannel =
                    (ServerSocketChannel) (selectedKey.channel());
            // A channel registered with a selector is non-blocking, so accept returns null when no
            // connection is pending.
            SocketChannel socketChannel = serverSocketChannel.accept();

            // No pending connection means there is nothing to do. The key stays registered for the
            // next accept.
            if (socketChannel == null) {
                return;
            }

            // The key's attachment must be a KeyAttachment that holds a connector. Any other
            // failure here is not an IOException, so it escapes this handler.
            KeyAttachment keyAttachment =
                    (KeyAttachment) selectedKey.attachment();
            onNewConnection(socketChannel, keyAttachment.getConnector());

        } catch (IOException ex) {
            // A failed accept is only logged, and the selector keeps serving other keys.
            LOG.warn("IO_NIO_UNABLE_TO_ACCEPT_CONNECTION", this, ex);
        }
    }

    @Override
    public void onSelectorExit() {
    }

    /**
     * Hook to override the action on a new connection.
     *
     * @param socketChannel The socket channel for the connection.
     * @param nioConnector the {@link NIOConnector} to use for this connection.
     */
    public void onNewConnection(SocketChannel socketChannel,
            NIOConnector nioConnector) {

        // Channel setup is handed to the connector's inbound pool, so channelSetup never runs on
        // the thread calling onKeySelected.
        Executor inboundThreadPool = nioConnector.getInboundThreadPool();
        inboundThreadPool.execute(new SetUpChannel(socketChannel,
                nioConnector));
    }

    /**
     * Runnable installed to receive new connections.
     * <P>
     */
    private final class SetUpChannel implements Runnable {
        private final SocketChannel channel;
        private final NIOConnector connector;

        /**
         * Instantiates a new connection receiver.
         *
         * @param channel The socket channel for the new connection.
         * @param nioConnector the {@link NIOConnector} to use for this connection.
         */
        SetUpChannel(
            final SocketChannel channel,
            final NIOConnector nioConnector) {
            this.channel = channel;
            connector = nioConnector;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            connector.channelSetup(channel);
        }
    }
}
