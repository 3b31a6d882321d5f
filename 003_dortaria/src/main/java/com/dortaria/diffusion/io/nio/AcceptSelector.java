/*
 * Accepts incoming connections on a server socket channel and spreads them round-robin over a
 * fixed set of read selectors created up front. A dedicated selector thread drives it: on start it
 * starts every read selector, marks them all as running and registers the server channel for
 * accepts. Each accepted channel goes to the next running selector. If read selectors exit on
 * their own, they drop out of the running list, and losing the last one stops the acceptor. On
 * exit it closes the server channel and stops the remaining selectors.
 */
package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This selector basically just listens for connection establishments and delegates each accepted connection to the
 * set of {@link ServerReadSelector}s round-robin.
 *
 */
@ThreadSafe
public class AcceptSelector
{
    private static final Logger LOG = LoggerFactory.getLogger(AcceptSelector.class);

    private final SelectorThread selectorThread;
    private final List<ServerReadSelector> connectionSelectors;
    private final List<ServerReadSelector> runningSelectors =
        new CopyOnWriteArrayList<ServerReadSelector>();

    /**
     * Counter only ever grows; the selector index is derived from it modulo the current running
     * count.
     */
    private volatile int nextConnectionSelector = 0;
    private final AtomicLong totalAcceptedConnections = new AtomicLong();
    private volatile ServerSocketChannel serverSocketChannel;

    /**
     * Callbacks run on the acceptor's own selector thread.
     */
    private final class SelectorEventHandler implements SelectorThread.EventHandler
    {
        @Override
        public void onSelectorStart(
            final Selector selector) throws
                ClosedChannelException
        {
            // Read selectors are started and listed as running before accept interest is
            // registered, so the first accepted connection already has a target.
            for (final ReadSelector s : connectionSelectors)
            {
                s.start();
            }

            runningSelectors.clear();
            runningSelectors.addAll(connectionSelectors);

            serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
        }

        @Override
        public void onKeySelected(
            final SelectionKey selectedKey) throws
                CancelledKeyException
        {
            try
            {
                if (selectedKey.isAcceptable())
                {
                    final SocketChannel socketChannel = serverSocketChannel.accept();

                    // A non-blocking accept can find no pending connection and return null; there
                    // is then nothing to hand off.
                    if (socketChannel == null)
                    {
                        return;
                    }

                    // The same list is re-read for its size on each pass, so removals by the exit
                    // listener are seen on a retry.
                    final List<ServerReadSelector> rs = runningSelectors;

                    while (true)
                    {
                        final int n = rs.size();

                        if (n == 0)
                        {
                            LOG.debug("No connection selectors, ignoring accepted connection"); //$NON-NLS-1$
                            IOUtils.closeQuietly(socketChannel);
                            return;
                        }

                        ServerReadSelector connectionSelector;
                        
                        try {
                        	// floorMod keeps the index in 0..n-1 even after the counter wraps past
                        	// Integer.MAX_VALUE to negative values; e.g. with n = 3 and counter 0,
                        	// the increment gives 1 and index 1, then 2, then 3 which maps to 0.
                        	connectionSelector = rs.get(Math.floorMod(++nextConnectionSelector, n));
                        } catch (IndexOutOfBoundsException e)
                        { // Connection selectors have been changed (e.g. another one stopped unexpectedly; retry)
                        	// The list shrank between size() and get(), so the loop starts over
                        	// with the new size, or closes the channel if none are left.
                        	continue;
                        }

                        // connect the current channel to the selector
                        connectionSelector.onNewConnection(socketChannel);
                        // Counted only after a successful handoff, so closed or failed connections
                        // are not included.
                        totalAcceptedConnections.getAndIncrement();
                        return;
                    }
                }
            }
            catch (IOException ex)
            {
                // A failed accept is only logged; the selector keeps listening.
                if (LOG.isWarnEnabled())
                {
                    LOG.warn(I18nUtils.getText("IO_NIO_UNABLE_TO_ACCEPT_CONNECTION"), this, ex); //$NON-NLS-1$
                }
            }
        }

        @Override
        public void onSelectorExit()
        {
            IOUtils.closeQuietly(serverSocketChannel);
            // With the channel null, a read selector that reports its exit during this shutdown
            // does not trigger the error log or another stop().
            serverSocketChannel = null;

            for (final ReadSelector s : runningSelectors)
            {
                s.stop();
            }

            runningSelectors.clear();
        }
    }

    private final ServerReadSelectorImpl.ExitListener connectionSelectorExitListener =
        new ServerReadSelectorImpl.ExitListener()
        {
            @Override
            public void onSelectorExit(
                final ReadSelector connectionSelector)
            {
                // managing this list is outside the responsibility of the ReadSelector
                runningSelectors.remove(connectionSelector);

                // Only while still accepting (channel not null) does losing the last read selector
                // count as a failure that shuts the whole acceptor down.
                if (serverSocketChannel != null && runningSelectors.isEmpty())
                {
                    if (LOG.isErrorEnabled())
                    {
                        LOG.error(I18nUtils.getText("IO_NIO_CONNECTOR_HAS_NO_MORE_ACCEPTORS"), this); //$NON-NLS-1$
                    }

                    stop();
                }
            }
        };

    /**
     * Constructor
     * @param connector 
     * @param connectionSelectorFactory
     * @param numberOfConnectionSelectors
     */
    public AcceptSelector(
        final NIOConnector connector,
        final ServerReadSelectorFactory connectionSelectorFactory,
        final int numberOfConnectionSelectors)
    {
        if (numberOfConnectionSelectors < 1)
        {
            throw new IllegalArgumentException("Must have at least one connection selector"); //$NON-NLS-1$
        }

        // The read selectors are only created here; they are started later on the selector thread
        // in onSelectorStart.
        this.selectorThread = new SelectorThreadImpl(connector.getName(), 10, 1024, new SelectorEventHandler());

        this.connectionSelectors = new ArrayList<ServerReadSelector>(numberOfConnectionSelectors);

        for (int i = 0; i < numberOfConnectionSelectors; i++)
        {
            this.connectionSelectors.add(connectionSelectorFactory.create(connector, connectionSelectorExitListener));
        }
    }

    /**
     * Start the selector
     *
     * @param channel the {@link ServerSocketChannel} to accept connections on
     */
    public void start(
        final ServerSocketChannel channel)
    {
        // The channel must be set before the thread starts, since onSelectorStart registers it.
        this.serverSocketChannel = channel;
        this.selectorThread.start();
    }

    /**
     * Is the selector running?
     *
     * @return true if running
     */
    public boolean isRunning()
    {
        return selectorThread.isRunning();
    }

    /**
     * Stop the selector
     */
    public void stop()
    {
        // The accepted-connection total restarts from zero on every stop.
        selectorThread.stop();

        // reset the total
        totalAcceptedConnections.set(0);
    }

    /**
     * @return the number of running connection selectors
     */
    public int getNumberOfRunningConnectionSelectors()
    {
        // Zero before the selector thread has started and after it exits.
        return runningSelectors.size();
    }

    /**
     * @return the total number of accepted connections
     */
    public long getNumberOfAcceptedConnections()
    {
        return totalAcceptedConnections.get();
    }
}
