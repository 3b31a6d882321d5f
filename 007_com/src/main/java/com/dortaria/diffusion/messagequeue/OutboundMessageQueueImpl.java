package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.unsafe.UnsafeAccess;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.slf4j.Logger;

/**
 * The outbound message queue is used for buffering all messages going to a client.
 *
 * <p>
 * This class is thread safe in relation to queue/poll, and is not thread safe against other methods. In practise
 * this isn't an issue, because all usage of the queueSize field is done on the multiplexer thread and multiplexer thread
 * state to be changed outside of the multiplexer thread (ie. in the config thread) does not occur, but see
 * {@link #getSequence()}, {@link #setSequence(int)}, {@link #size()} and {@link #getLargestSize()}.
 * </p>
 *
 */
@SuppressFBWarnings({ "AT_NONATOMIC_64BIT_PRIMITIVE", "AT_NONATOMIC_OPERATIONS_ON_SHARED_VARIABLE" })
@MultiplexerOnly
public class OutboundMessageQueueImpl implements OutboundMessageQueue {
    private static final Logger LOG = I18nLogger.getLogger(OutboundMessageQueueImpl.class);
    // Read once at class load, so trace output appears only if trace was enabled when this class
    // was loaded and is still enabled now.
    private static final boolean IS_TRACE_LOGGING = LOG.isTraceEnabled();
    /**
     * Holds the outbound messages.
     */
    private final Queue<Message> messageQueue;
    /**
     * The configuration used for controlling this instance.
     */
    @MultiplexerOnly
    private volatile OutboundQueueConfiguration configuration;
    /**
     * Unsafe handle to the configuration field.
     */
    private static final long CONFIGURATION_OFFSET;

    static {
        try {
            // Field name must match the declared field; if it doesn't, the class fails to
            // initialise rather than failing on first use.
            CONFIGURATION_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(OutboundMessageQueueImpl.class.getDeclaredField("configuration"));
        } catch (final NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * The queue size at any give point in time.  Accessing this special field such that it is only used from a single thread, but can be read
     * from another.  This reduces the number of volatile write barriers incurred when adding/removing messages.  Use helper methods for access
     * as this is generally non-volatile (lp) except when required for writing (so)
     */
    private volatile int queueSize;
    /**
     * Ordered volatile handling for the size field, which is non-atomic, but can be read from another thread (lpSize).
     */
    private static final long QUEUE_SIZE_OFFSET;

    static {
        try {
            // Same rule as the configuration offset: renaming queueSize breaks class
            // initialisation.
            QUEUE_SIZE_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(OutboundMessageQueueImpl.class.getDeclaredField("queueSize"));
        } catch (final NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Largest queue size ever recorded.
     */
    private volatile int largestQueueSize = 0;
    private static final AtomicIntegerFieldUpdater<OutboundMessageQueueImpl> LARGEST_QUEUE_SIZE_UPDATER =
        AtomicIntegerFieldUpdater.newUpdater(OutboundMessageQueueImpl.class, "largestQueueSize");
    /**
     * The position in the stream, since this has to retain ordering, keep a tally of the next expected message index.  Update after every successful
     * queue operation.
     */
    private volatile int sequence = 0;
    private static final AtomicIntegerFieldUpdater<OutboundMessageQueueImpl> SEQUENCE_UPDATER =
        AtomicIntegerFieldUpdater.newUpdater(OutboundMessageQueueImpl.class, "sequence");
    /**
     * The maximum number of entries that this queue can hold. Any further attempts to queue messages will result in the
     * queue indicating that the client is too slow via
     * {@link com.dortaria.diffusion.messagequeue.OutboundMessageQueue.QueueResult#QUEUE_FULL}.
     */
    private volatile int maximumQueueSize;
    /**
     * A count of the bytes queued.
     */
    @MultiplexerOnly
    private long bytesQueued;

    /**
     * Creates a new message queue instance.
     *
     * @param configuration for the new queue
     * @param messageQueue for storing the messages destined for the client
     */
    public OutboundMessageQueueImpl(final OutboundQueueConfiguration configuration, final Queue<Message> messageQueue) {
        this.messageQueue = messageQueue;
        this.configuration = configuration;
        // Cached copy of the configured limit for getMaximumSize and describeOverflow; reconfigure
        // keeps it in step with configuration.
        this.maximumQueueSize = configuration.getMaximumQueueSize();
    }

    @Override
    public final int size() {
        return queueSize;
    }

    @Override
    public final int getLargestSize() {
        return largestQueueSize;
    }

    @Override
    public final int getMaximumSize() {
        return maximumQueueSize;
    }

    @Override
    public final int getSequence() {
        return sequence;
    }

    @Override
    public final void setSequence(final int sequence) {
        // Ordered store: no full fence, and other threads see the new value after earlier writes.
        SEQUENCE_UPDATER.lazySet(this, sequence);
    }

    @Override
    public final void addToSequence(final int numberOfMessages) {
        // Read-then-write is not atomic, so this is only correct with a single writing thread.
        setSequence(sequence + numberOfMessages);
    }

    @Override
    public final void reconfigure(final OutboundQueueConfiguration newConfiguration) {
        this.configuration = newConfiguration;
        this.maximumQueueSize = newConfiguration.getMaximumQueueSize();
    }

    @Override
    public final OutboundQueueConfiguration getConfiguration() {
        // Plain read through Unsafe, without the volatile barrier a normal field read would take.
        return (OutboundQueueConfiguration)UnsafeAccess.UNSAFE.getObject(this, CONFIGURATION_OFFSET);
    }

    @Override
    public final boolean hasCapacityFor(final Message message) {
        // Configuration is read once so both limits below come from the same instance even if
        // reconfigure replaces it.
        final OutboundQueueConfiguration c = configuration;
        return lpQueueSize() < c.getMaximumQueueSize() && hasCapacityForBytes(c, message.bodySize());
    }

    /**
     * Returns <code>true</code> if adding the required number of bytes is possible.
     *
     * @param c configuration
     * @param deltaBytes change to come
     *
     * @return <code>true</code> if enough room
     */
    protected boolean hasCapacityForBytes(final OutboundQueueConfiguration c, final long deltaBytes) {
        // Uses <=, so a message that exactly fills the limit fits: 900 queued + 100 with a 1000
        // limit is true.
        return bytesQueued + deltaBytes <= c.getMaximumQueuedBytes();
    }

    @Override
    public final boolean hasAvailableMessages() {
        return lpQueueSize() != 0;
    }

    @Override
    public void clear() {
        messageQueue.clear();
        // Size and byte count are reset along with the queue so they stay in step with its
        // contents.
        soCurrentSize(0);
        bytesQueued = 0L;
    }

    @Override
    public final Iterator<Message> iterator() {
        return messageQueue.iterator();
    }

    @Override
    public final Message poll() {
        final int oldSize = lpQueueSize();
        // Relies on the size counter matching messageQueue, so an empty queue is never polled.
        if (oldSize == 0) {
            return null;
        }
        final Message message = messageQueue.poll();
        // A non-zero size implies a message, so bodySize is not guarded against null.
        queueIsSmaller(oldSize - 1, message, message.bodySize());
        return message;
    }

    /**
     * Called when the queue is smaller (has just been polled).
     * <p>
     * Called while on the multiplexer.
     * </p>
     *
     * @param newSize new size of the queue
     * @param message that was removed from the queue
     * @param messageSize in bytes
     */
    protected void queueIsSmaller(final int newSize, final Message message, final int messageSize) {
        soCurrentSize(newSize);
        bytesQueued -= messageSize;
    }

    @Override
    public final Message peek() {
        return messageQueue.peek();
    }

    /**
     * If trace is enabled traces the state of the queue.
     *
     * @param what is happening here
     * @param message associated with the event
     */
    private void trace(final String what, final Message message) {
        if (IS_TRACE_LOGGING && LOG.isTraceEnabled()) {
            LOG.trace("{} {}: {} ({})", this, Integer.valueOf(lpQueueSize()), what, message);
        }
    }

    @Override
    public final QueueResult queue(final Message message) {
        // The message is added before any limit is checked, so it stays queued and counted even
        // when the result is MESSAGE_TOO_LARGE or QUEUE_FULL.
        messageQueue.add(message);

        trace("queued", message);

        final OutboundQueueConfiguration c = configuration;
        final int newSize = lpQueueSize() + 1;
        final int reportedSize = message.bodySize();
        final QueueResult result;

        // The largest message you can send is the smallest of the 'maximum bytes queued' and the maximum connector bytes

        if (reportedSize > Math.min(c.getMaximumQueuedBytes(), c.getMaximumConnectorBytes())) {
            // With 1000 maximum queued bytes and 500 connector bytes, any body over 500 bytes is
            // too large.
            result = QueueResult.MESSAGE_TOO_LARGE;
        } else if (newSize > c.getMaximumQueueSize() || !hasCapacityForBytes(c, reportedSize)) {
            // Only reached when the size check passed, so MESSAGE_TOO_LARGE takes precedence over
            // QUEUE_FULL.
            result = QueueResult.QUEUE_FULL;
        } else {
            result = QueueResult.ACCEPTED;
        }

        // Counters are updated after the checks; hasCapacityForBytes adds this message's bytes
        // itself, so updating first would count them twice.
        queueIsLarger(newSize, message, reportedSize);

        return result;
    }

    /**
     * Called when the queue is larger (has just queued a new message).
     * <p>
     * Called while on the multiplexer.
     * </p>
     *
     * @param newQueueSize new size of the queue
     * @param message that has just been queued
     * @param messageSize in bytes
     */
    protected void queueIsLarger(final int newQueueSize, final Message message, final int messageSize) {
        setSize(newQueueSize, messageSize);
    }

    /**
     * Updates the byte count, the current size and the largest size recorded.
     *
     * @param totalMessages in the queue
     * @param deltaBytes change in bytes now resident in the queue
     */
    protected final void setSize(final int totalMessages, final long deltaBytes) {
        bytesQueued += deltaBytes;
        soCurrentSize(totalMessages);
        // Peak only ever rises; the compare and lazy store are not atomic and rely on a single
        // writer.
        if (largestQueueSize < totalMessages) {
            soLargestSize(totalMessages);
        }
    }

    /**
     * Gets the size of the outbound message queue (currently).
     *
     * @return the queue size
     */
    protected final int lpQueueSize() {
        // Plain read of the volatile field with no barrier; current on the owning thread, possibly
        // stale elsewhere.
        return UnsafeAccess.UNSAFE.getInt(this, QUEUE_SIZE_OFFSET);
    }

    /**
     * Sets the size of the outbound message queue.
     *
     * @param newSize for the queue
     */
    private void soCurrentSize(final int newSize) {
        // Ordered store so other threads reading queueSize see it without paying for a volatile
        // write on every add or remove.
        UnsafeAccess.UNSAFE.putOrderedInt(this, QUEUE_SIZE_OFFSET, newSize);
    }

    /**
     * Sets the size of the largest outbound message queue.
     *
     * @param newSize for the queue
     */
    private void soLargestSize(final int newSize) {
        LARGEST_QUEUE_SIZE_UPDATER.lazySet(this, newSize);
    }

    @Override
    public String describeOverflow() {
        final String type;
        // A full message count is reported first; otherwise the byte limit is assumed to be the
        // cause.
        if (queueSize >= maximumQueueSize) {
            type = "outbound message";
        } else {
            type = "outbound byte";
        }
        return type;
    }

    @Override
    public String createSummary() {
        return new StringBuilder(240)
            .append(this)
            .append(" size=").append(queueSize)
            .append(" peak=").append(largestQueueSize)
            .append(" maxSize=").append(maximumQueueSize)
            .append(" sequence=").append(sequence)
            .append(" bytesQueued=").append(bytesQueued)
            .append(" maxBytesQueued=").append(configuration.getMaximumQueuedBytes())
            .toString();
    }

    @Override
    public final long bytesQueued() {
        return bytesQueued;
    }

    @Override
    public boolean canDelaySend() {
        return false;
    }

    /**
     * @return the {@link #messageQueue}
     */
    protected final Queue<Message> getMessageQueue() {
        return messageQueue;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "/" + messageQueue.getClass().getSimpleName();
    }
}
