package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.io.nio.InboundTask;
import com.dortaria.diffusion.io.nio.NIOConnector;
import com.dortaria.diffusion.io.nio.SelectorOperations;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Adds tasks for monitoring readiness to read to specific selectors
 * with corresponding timeout monitors.
 * Operates in a single thread associated with this instance, which
 * is safe when used in conjunction with a ExecutionPool of the
 * connector's inbound threads where selection keys on a specific
 * selector become routed to a specific inbound thread.
 *
 */
@NotThreadSafe
final class ConnectionRegistrar {

    private static final Logger LOG =
        I18nLogger.getLogger(ConnectionRegistrar.class);

    /**
     * One monitor is kept per selector. The weak keys mean an entry does not keep a selector
     * reachable. The map is not thread-safe, so access is confined to this instance's single
     * thread.
     */
    private final Map<SelectorOperations, ConnectTimeoutMonitor> timeoutMonitors = new WeakHashMap<>();
    private final ScheduledExecutorService scheduler;
    private final long timeout;

    /**
     * Constructor.
     *
     * @param scheduler for monitoring timeouts
     * @param timeout connection timeout in milliseconds
     */
    ConnectionRegistrar(ScheduledExecutorService scheduler, long timeout) {
        this.scheduler = scheduler;
        this.timeout = timeout;
    }

    /**
     * A monitor is created on first use for a selector, and its drain task starts before it is
     * stored.
     */
    private ConnectTimeoutMonitor timeoutMonitorFor(SelectorOperations selector) {
        final ConnectTimeoutMonitor existing = timeoutMonitors.get(selector);
        if (existing != null) {
            return existing;
        }
        final ConnectTimeoutMonitor newMonitor = new ConnectTimeoutMonitor(timeout);
        newMonitor.start(scheduler, selector);
        timeoutMonitors.put(selector, newMonitor);

        return newMonitor;
    }

    void register(NIOConnector connector, SelectorOperations selector, SocketChannel channel, InboundTask task) {
        // The monitor is looked up on the calling thread, which owns the map, rather than inside
        // the selector task.
        final ConnectTimeoutMonitor monitor = timeoutMonitorFor(selector);
        // The channel is registered on the selector's own thread.
        selector.request(s -> {
            try {
                // The selectors read the attachment of a read or write key as its InboundTask.
                channel.register(s, SelectionKey.OP_READ, task);
            }
            catch (IOException ex) {
                if (LOG.isWarnEnabled() && !connector.ignoresErrorsFrom(channel.socket().getInetAddress())) {
                    LOG.warn("IO_NIO_FAILED_TO_ACCEPT_CONNECTION", connector, ex);
                }
                IOUtils.closeQuietly(channel);
                return;
            }

            // The timeout is scheduled only after successful registration, so its clock starts
            // from registration.
            monitor.addTask(task);
        });
    }
}
