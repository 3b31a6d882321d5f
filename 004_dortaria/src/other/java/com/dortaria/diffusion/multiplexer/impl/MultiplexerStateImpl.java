/*
 * Tracks the clients served by one multiplexer. Each client gets an integer identity from a pool
 * and is stored at that index in an expandable array. Clients ready to run wait in a FIFO deque,
 * and two timer wheels keyed by identity handle delayed work. queueForProcessing either puts a
 * client in the deque or, when write coalescing is on and the client asks to delay, parks it on
 * the write wheel. queueDelayedClientsForProcessing drains both wheels and returns how long the
 * caller may wait before calling again. A client must be registered before it can use either
 * wheel.
 */
package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.collections.ExpandableArray;
import com.dortaria.diffusion.collections.IntegerPool;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import com.dortaria.diffusion.utils.bytebuffer.MultiplexerByteBufferPool;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements message queuing and queue draining based on per-recipient
 * timeouts.
 *
 */
@NotThreadSafe
@MultiplexerOnly
public class MultiplexerStateImpl implements MultiplexerState {

    /**
     * Upper bound handed to the identity pool.
     */
    private static final int MAXIMUM_SUBSCRIBERS = Integer.MAX_VALUE;

    private static final Logger LOG = LoggerFactory.getLogger(MultiplexerState.class);

    /**
     * The default maximum period after which the recovery buffer is trimmed.
     *
     * The period may be trimmed to the configured reconnect period for the
     * recipient if it is lower than this value.
     */
    private static final int MAXIMUM_RECOVERY_TRIM_TIME_MS = Integer.getInteger(
        "diffusion.recovery.trim_time", (int) TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

    /** The number of queued bytes below which sending is delayed to coalesce writes. */
    private static final int WRITE_THRESHOLD_BYTES = Integer.getInteger("diffusion.write.theshold", 0);

    /** The maximum delay, in milliseconds, before a delayed client is queued for processing. */
    private static final int WRITE_MAXIMUM_DELAY_MS = Integer.getInteger("diffusion.write.maximum_delay", 0);

    /**
     * Runs when a client's recovery trim delay expires. The client's trimRecoveryBuffer may call
     * trimRecoveryBufferAfter again, which keeps trimming going while its buffer is non-empty.
     */
    private final ClientTimerWheel.ExpiryCallback<MultiplexerClientState> trimRecoveryBuffer =
        new ClientTimerWheel.ExpiryCallback<MultiplexerClientState>() {
            @Override
            public void onExpired(long now, MultiplexerClientState client) {
                client.trimRecoveryBuffer(MultiplexerStateImpl.this, now);
            }
        };

    /**
     * Runs when a write delay expires. It calls reallyQueueForProcessing directly and skips the
     * delaySend check, so a delayed client is queued after the maximum delay even if it is still
     * under the byte threshold.
     */
    private final ClientTimerWheel.ExpiryCallback<MultiplexerClientState> markForProcessing =
        new ClientTimerWheel.ExpiryCallback<MultiplexerClientState>() {
            @Override
            public void onExpired(long now, MultiplexerClientState client) {
                reallyQueueForProcessing(client);
            }
        };

    private final MultiplexerByteBufferPool bufferPool = new MultiplexerByteBufferPool();

    /**
     * A client is added only when its markForProcessing returns true.
     */
    private final Deque<MultiplexerClientState> processingQueue = new ArrayDeque<MultiplexerClientState>();
    private final IntegerPool clientIdPool = new IntegerPool(MAXIMUM_SUBSCRIBERS);
    /**
     * Indexed by client identity; slots of unregistered clients are set to null.
     */
    private final ExpandableArray<MultiplexerClientState> clients = new ExpandableArray<MultiplexerClientState>();

    private final ClientTimerWheel writeCoalescingTimer;
    private final ClientTimerWheel recoveryBufferTimer;

    /** The number of queued bytes below which sending is delayed to coalesce writes. */
    private final int writeThresholdBytes;

    /** The maximum delay, in milliseconds, before a delayed client is queued for processing. */
    private final int writeMaximumDelayMS;

    private final int maximumRecoveryTrimTimeMS;

    private final String multiplexerName;

    /**
     * @return a {@link MultiplexerStateImpl} configured for client-side
     *     operation.
     */
    public static MultiplexerStateImpl createClientMultiplexerState() {
        return new MultiplexerStateImpl("client multiplexer");
    }

    /**
     * Constructor for subclasses.
     */
    protected MultiplexerStateImpl(String multiplexerName) {
        this(
            multiplexerName,
            WRITE_THRESHOLD_BYTES, WRITE_MAXIMUM_DELAY_MS, MAXIMUM_RECOVERY_TRIM_TIME_MS);
    }

    /*package*/ MultiplexerStateImpl(
        String multiplexerName,
        int writeThresholdBytes,
        int writeMaximumDelayMS,
        int maximumRecoveryTrimTimeMS) {
        this.multiplexerName = multiplexerName;
        this.writeThresholdBytes = writeThresholdBytes;
        this.writeMaximumDelayMS = writeMaximumDelayMS;
        this.maximumRecoveryTrimTimeMS = maximumRecoveryTrimTimeMS;

        // With the default five-minute cap, the first argument is 300000 >> 12 = 73.
        this.recoveryBufferTimer = new ClientTimerWheel(maximumRecoveryTrimTimeMS >> 12, 12);
        // The write wheel exists only when a positive delay is configured. queueForProcessing
        // checks the same condition, so EMPTY is never added to.
        if (writeMaximumDelayMS > 0) {
            this.writeCoalescingTimer = new ClientTimerWheel(writeMaximumDelayMS, 0);
        }
        else {
            this.writeCoalescingTimer = ClientTimerWheel.EMPTY;
        }
    }

    public final String getMultiplexerName() {
        return multiplexerName;
    }

    /**
     * @return the collection of registered clients, including gaps in the
     *     stream where they are unregistered.
     */
    protected final ExpandableArray<MultiplexerClientState> clients() {
        return clients;
    }

    /**
     * @return the peak client identity allocated since start-up.
     */
    protected final int getPeakClientId() {
        return clientIdPool.getPeak();
    }

    @Override
    public int register(MultiplexerClientState client) {
        // Only clients not yet registered, which still carry identity -1, may register; this is
        // checked only when assertions are enabled.
        assert client.getIdentity() == -1;

        int id = clientIdPool.allocate();
        // Sizes the array from the pool's peak so that any allocated id is a valid index for set.
        clients.ensureCapacity(clientIdPool.getPeak() + 1);
        clients.set(id, client);
        return id;
    }

    @Override
    public void unregister(int identity) {
        // Returns the identity to the pool so a later register can reuse it. The slot is cleared
        // so the array no longer holds the client.
        clientIdPool.recycle(identity);
        clients.set(identity, null);
    }

    final MultiplexerClientState pollClientForProcessing() {
        return processingQueue.poll();
    }

    @Override
    public final void queueForProcessing(MultiplexerClientState client) {
        if (writeMaximumDelayMS > 0) {
            int identity = client.getIdentity();
            // A negative identity means the client is not registered. Such a client is never
            // delayed, because the wheel keys entries by identity.
            if (identity >= 0 && client.delaySend(writeThresholdBytes)) {
                LOG.trace(
                    "{} queue has fewer than {} bytes, delaying for {} ms",
                    client, writeThresholdBytes, writeMaximumDelayMS);
                writeCoalescingTimer.add(identity, writeMaximumDelayMS);
                return;
            }
        }
        reallyQueueForProcessing(client);
    }

    private void reallyQueueForProcessing(MultiplexerClientState client) {
        // Adds the client only when markForProcessing returns true.
        if (client.markForProcessing()) {
            processingQueue.add(client);
        }
    }

    protected final long queueDelayedClientsForProcessing(long now) {
        ExpandableArray<? extends MultiplexerClientState> cs = clients();
        // Takes the smaller of the two wheel delays in milliseconds and converts it to
        // nanoseconds. If the deque already holds clients, the result is 0. For example, delays of
        // 5 ms and 2000 ms give 5000000 ns.
        return Math.min(
            TimeUnit.MILLISECONDS.toNanos(Math.min(writeCoalescingTimer.drainExpired(now, cs, markForProcessing),
                recoveryBufferTimer.drainExpired(now, cs, trimRecoveryBuffer))),
            processingQueue.isEmpty() ? Long.MAX_VALUE : 0);

    }

    public final void destroy() {
        bufferPool.destroy();
    }

    @Override
    public final DirectByteBufferPool getDirectByteBufferPool() {
        return bufferPool;
    }

    @Override
    public void trimRecoveryBufferAfter(int delay, MultiplexerClientState client) {
        int identity = client.getIdentity();
        // Trims can be scheduled only for a registered client, since the wheel entry is keyed by
        // identity.
        assert identity >= 0 : client;
        recoveryBufferTimer.add(identity, delay);
    }

    @Override
    public final int getMaximumRecoveryTrimTime() {
        // Clients cap their trim period with this value, using the smaller of it and their
        // reconnect period.
        return maximumRecoveryTrimTimeMS;
    }
}
