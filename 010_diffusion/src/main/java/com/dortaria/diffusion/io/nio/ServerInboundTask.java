package com.dortaria.diffusion.io.nio;

import java.nio.channels.SelectionKey;
import java.util.concurrent.Executor;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * inbound task for the server.
 * <P>This variant has awareness of the amount of time a connection has existed <br>
 *
 * Time can be set within the current delegation period
 */
@ThreadSafe
public class ServerInboundTask extends InboundTask {

    /**
     * Constructor
     *
     * @param handler
     * @param eventKey
     * @param byteBufferProvider
     * @param registrant
     * @param inboundThreadPool
     * @param time
     *            the current time
     */
    public ServerInboundTask(ReadChannelHandler handler, SelectionKey eventKey, ByteBufferProvider byteBufferProvider,
            SelectorRegistrant registrant, Executor inboundThreadPool, long time) {
        super(handler, eventKey, byteBufferProvider, registrant, inboundThreadPool);
        this.time = time;
        // The connection counts as having seen bytes at creation time. It passes the timeout check
        // only if the deadline is not after creation, or bytes arrive later.
        lastBytesSeen = time;
    }

    private static final Logger LOG = LoggerFactory.getLogger(ServerInboundTask.class);
    private volatile long	time;
    private volatile long lastBytesSeen;

    /**
     * This stamps the time last given to setTime or the constructor, not the wall clock. Call
     * setTime before handling an event for the stamp to be current.
     */
    @Override
    protected void bytesSeen() {
        // record the time at which bytes were last seen
        lastBytesSeen = time;
    }

    /**
     * update time on the current event
     *
     * @param time the current time
     */
    void setTime(long time) {
        this.time = time;
    }

    /**
     * Check the connection against the connection timeout deadline, closing it
     * if no bytes were seen in time.
     *
     * @param deadline
     *            the time by which bytes must have been seen
     * @param connectTimeout
     *            the connection timeout in milliseconds
     *
     * @return true if bytes were seen at or after the deadline
     */
    public boolean checkConnectionTimeout(final long deadline, long connectTimeout) {
        // No listener or already closed, nothing to check
        final ReadChannelHandler.TimeoutListener tl = getHandler().getConnectTimeoutListener();
        // False here means there is nothing to check. The connection is not closed and the
        // listener is not called.
        if (tl == null || isClosed()) {
            return false;
        }

        // Otherwise check the deadline
        if (lastBytesSeen >= deadline) {
            // The boundary counts as in time: with a deadline of 1000, bytes last seen at 1000
            // pass, while 999 times out.
            return true;
        }

        // No bytes seen in time, it is a connection timeout
        LOG.trace("'{}' connection timeout, not completed within {} ms", this, connectTimeout);
        // The listener is told about the timeout before the connection is closed.
        tl.onTimeout(connectTimeout);
        close();
        return false;
    }

}
