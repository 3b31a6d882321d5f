package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.collections.ExpandableArray;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.CacheLinePrePadding;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import com.dortaria.diffusion.utils.bytebuffer.MultiplexerByteBufferPool;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Keep track of the multiplexer state
 *
 */
@NotThreadSafe
@MultiplexerOnly
public class MultiplexerStateImpl extends CacheLinePrePadding implements MultiplexerState {
    private static final Logger LOG = I18nLogger.getLogger(MultiplexerStateImpl.class);
    /**
     * Client ids can range from 0 to Integer.MAX_VALUE.
     */
    private static final int MAXIMUM_SUBSCRIBERS = Integer.MAX_VALUE;
    /**
     * Defaults to 5 minutes = 300000 ms.
     */
    private static final int MAXIMUM_RECOVERY_TRIM_TIME_MS = ConfigurationUtils
        .getIntegerSystemProperty(
            "diffusion.recovery.trim_time",
            (int) TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES)
        );
    private final MultiplexerByteBufferPool bufferPool = new MultiplexerByteBufferPool();
    private final Deque<MultiplexerClientState> processingQueue = new ArrayDeque<>();
    private final IntegerPool clientIdPool = new IntegerPool(MAXIMUM_SUBSCRIBERS);
    private final ExpandableArray<MultiplexerClientState> clients = new ExpandableArray<>();
    private final ClientTimerWheel recoveryBufferTimer;
    private final int maximumRecoveryTrimTimeMS;
    private final String multiplexerName;
    /**
     * The callback is created once per state rather than on every drain.
     */
    private final ClientTimerWheel.ExpiryCallback<MultiplexerClientState> trimRecoveryBuffer =
        (now, client) -> client.trimRecoveryBuffer(this, now);
    private final MultiplexerRecorder recorder;

    /**
     * Construct multiplexer state for a client multiplexer
     *
     * @param recorder
     * @return multiplexer state
     */
    public static MultiplexerStateImpl createClientMultiplexerState(MultiplexerRecorder recorder) {
        return new MultiplexerStateImpl("ClientMultiplexer", recorder);
    }

    /**
     * Construct multiplexer state
     *
     * @param multiplexerName
     * @param recorder
     */
    protected MultiplexerStateImpl(String multiplexerName, MultiplexerRecorder recorder) {
        this(multiplexerName, recorder, MAXIMUM_RECOVERY_TRIM_TIME_MS);
    }

    /**
     * Construct multiplexer state with an explicit maximum recovery trim time.
     *
     * @param multiplexerName
     * @param recorder
     * @param maximumRecoveryTrimTimeMS
     */
    MultiplexerStateImpl(String multiplexerName, MultiplexerRecorder recorder, int maximumRecoveryTrimTimeMS) {
        this.multiplexerName = multiplexerName;
        this.maximumRecoveryTrimTimeMS = maximumRecoveryTrimTimeMS;
        this.recorder = recorder;
        // Slots are 2^12 = 4096 ms wide, so the 300000 ms default gives 73 slots. A trim time
        // under 4096 ms gives an empty wheel, and then every trimRecoveryBufferAfter throws.
        this.recoveryBufferTimer =
            new ClientTimerWheel(maximumRecoveryTrimTimeMS >> 12, 12);
    }

    public final String getMultiplexerName() {
        return multiplexerName;
    }

    /**
     * @return the client expandable array
     */
    protected final ExpandableArray<MultiplexerClientState> clients() {
        return clients;
    }

    /**
     * Get a client by identity
     *
     * @param id
     *            the identity of the client
     * @return the multiplexer client state
     */
    protected final MultiplexerClientState getClient(int id) {
        return clients()
            .getUnchecked(id);
    }

    /**
     * @return the peak number of clients the multiplexer has managed
     */
    protected final int getPeakClientId() {
        // The pool's peak is the highest identity allocated, -1 before the first
        return clientIdPool.getPeak() + 1;
    }

    @Override
    public int register(MultiplexerClientState client) {
        // The client must not be registered yet; this is checked only when assertions are enabled.
        // This method does not set the identity on the client.
        assert client.getIdentity() == -1;
        final int id = clientIdPool.allocate();
        clients.set(id, client);
        return id;
    }

    @Override
    public void unregister(int identity) {
        // Clearing the entry makes timer drains skip this identity. The id may be handed out again
        // by the next register.
        clientIdPool.recycle(identity);
        clients.set(identity, null);
    }

    /**
     * @return obtain the next client state that requires processing
     */
    final MultiplexerClientState pollClientForProcessing() {
        return processingQueue.poll();
    }

    @Override
    public final long getLastTime() {
        return recorder.getLastTime();
    }

    @Override
    public final long processClient() {
        // Uses the recorder's last time, not a fresh clock read. It is only current if the
        // recorder was updated this cycle.
        long now = getLastTime();

        processClient(now);

        // Timers can become redundant if the client is removed prior to the trimRecoveryBuffer occuring
        return queueDelayedClientsForProcessing(now);
    }

    private boolean processClient(long now) {
        final MultiplexerClientState client = pollClientForProcessing();
        if (client != null) {
            try {
                // A client that returns false is not counted. An exception is logged, and the
                // client is neither counted nor queued again here.
                if (!client.process(this, now)) {
                    return false;
                }
                recorder.clientsProcessed(1);
                return true;
            } catch (RuntimeException e) {
                LOG.warn("MULTIPLEXER_ERROR_PROCESSING_CLIENT", client, e);
            }
        }
        return false;
    }

    @Override
    public final long processClientsOrPark(long startTime, long endTime) {
        long now = startTime;
        for (;;) {
            if (processClient(now)) {
                // clientsProcessed just advanced the recorder's time, so this reads a fresh clock
                // value.
                now = getLastTime();
            }
            // Timers can become redundant if the client is removed prior to the trimRecoveryBuffer occuring
            final long processingDelay = queueDelayedClientsForProcessing(now);
            // Nothing is due before endTime, so park until then and return. A delay of 0 means the
            // queue is not empty; the park below returns at once and the loop processes the next
            // client.
            if (processingDelay >= endTime - now) {
                return park(now, endTime);
            }
            now = park(now, now + processingDelay);
        }
    }

    private static long park(long startTime, long endTime) {
        long now = startTime;
        while (now < endTime) {
            // parkNanos can return early, so the clock is read again until endTime. The interrupt
            // flag is cleared and turned into an unchecked exception.
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(endTime - now));
            if (Thread.interrupted()) {
                throw new DiffusionInterruptedException();
            }
            now = SystemTime.currentTimeMillis();
        }
        return now;
    }

    @Override
    public void queueForProcessing(MultiplexerClientState client) {
        // markForProcessing stops the same client being queued twice.
        if (client.markForProcessing()) {
            processingQueue.add(client);
        }
    }

    /**
     * Check the recovery buffers
     */
    protected long queueDelayedClientsForProcessing(long now) {
        // Returns 0 when clients are waiting in the queue, otherwise the delay until the next
        // recovery timer, which may be Long.MAX_VALUE.
        return Math
            .min(
                recoveryBufferTimer
                    .drainExpired(now, clients(), trimRecoveryBuffer),
                    (processingQueue.isEmpty() ? Long.MAX_VALUE : 0L)
            );
    }

    /**
     * Destroy the multiplexer state
     */
    public final void destroy() {
        // Only the buffer pool is released. This runs on the multiplexer thread after the final
        // drain.
        bufferPool.destroy();
    }

    @Override
    public final ByteBufferPool getByteBufferPool() {
        return bufferPool;
    }

    @Override
    public final DirectByteBufferPool getDirectByteBufferPool() {
        return bufferPool;
    }

    /**
     * Add a client to the recovery buffer schedule with a time after which the buffer can be trimmed. Note that this is
     * not necessarily at delay from now time but a similar audit will need to be performed.
     *
     * @param delay
     *            a positive number of milliseconds before the client can be removed from the queue
     * @param client
     *            the client to add to the queue
     */
    @Override
    public void trimRecoveryBufferAfter(int delay, MultiplexerClientState client) {
        final int identity = client.getIdentity();
        // The client must be registered. The delay counts from the wheel's current slot, and a
        // delay beyond the wheel's range throws IllegalArgumentException.
        assert identity >= 0 : client;
        recoveryBufferTimer.add(identity, delay);
    }

    @Override
    public final int getMaximumRecoveryTrimTime() {
        return maximumRecoveryTrimTimeMS;
    }

    /**
     * @return the recorder for this multiplexer
     */
    public final MultiplexerRecorder getMultiplexerRecorder() {
        return recorder;
    }
}
