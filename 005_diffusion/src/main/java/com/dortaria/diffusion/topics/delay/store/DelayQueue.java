/*
 * Holds topic events for one fixed delay in two file buffers and passes each to the drain once it
 * is old enough. Enqueue calls append to the write buffer under the object lock and, when the
 * queue was idle, schedule a timeout through the supervisor. The timeout reads events older than
 * now minus the delay from the read buffer. When that buffer runs out, the two buffers trade roles
 * so earlier writes become readable, and the queue reschedules itself for the next pending
 * timestamp. A small state machine keeps reads to one at a time and stops all work after an I/O
 * failure.
 */
package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A queue for a single delay value.
 */
@ThreadSafe
final class DelayQueue implements DelayQueueConsumer, Closeable {
    private static final Logger LOG = I18nLogger.getLogger(DelayQueue.class);

    private final TimeoutSupervisor timeoutSupervisor;
    private final long delayMilliseconds;
    private final DelayQueueDrain drain;
    /**
     * Added to every timeout that schedule sets.
     */
    private final long precisionMilliseconds;

    /**
     * Swapped with readBuffer by swapBuffers; the lock keeps enqueue from writing to a buffer
     * while its role changes.
     */
    @GuardedBy("this")
    private FileBuffer writeBuffer;
    /**
     * Volatile because the reading path replaces it without the lock, while close reads it from
     * other threads.
     */
    private volatile FileBuffer readBuffer;
    private volatile DelayedEventBufferReader reader;

    private enum State {
        /**
         * No read is scheduled; the next enqueued event schedules one.
         */
        EMPTY,
        /**
         * A read of ripe events is scheduled.
         */
        SCHEDULED,
        /**
         * The scheduled timeout has fired and ripe events are being read.
         */
        READING,

        /**
         * Entered after any buffer I/O failure and never left: later enqueues are not applied and
         * throw nothing, and timeouts return at once.
         */
        FAILED
    }

    @GuardedBy("this")
    private State state = State.EMPTY;

    /**
     * Ensures only the first failure is logged, however many threads hit one.
     */
    private final AtomicBoolean failureLogged = new AtomicBoolean(false);
    /**
     * Set by close; DelayStoreImpl reads it through isClosed so it does not hand out a closed
     * queue.
     */
    private volatile boolean closed = false;

    /**
     * Count of events passed to the drain, compared before and after a read to decide whether to
     * flush; only the reading path touches it, and the READING state keeps that path to one
     * thread.
     */
    private long dispatched = 0;

    DelayQueue(
            TimeoutSupervisor timeoutSupervisor,
            long delayMilliseconds,
            DelayQueueDrain drain,
            FileBuffer writeBuffer,
            FileBuffer readBuffer,
            long precisionMilliseconds) throws DelayQueueException {
        this.delayMilliseconds = delayMilliseconds;
        this.timeoutSupervisor = timeoutSupervisor;
        this.drain = drain;
        this.writeBuffer = writeBuffer;
        this.readBuffer = readBuffer;
        this.precisionMilliseconds = precisionMilliseconds;
        // Only the read buffer is switched here; the write buffer is used for writing as given.
        this.reader = readBuffer.switchToReading();
    }

    @Override
    public void close()  {
        closed = true;
        FileBuffer wb;
        // Read under the lock because swapBuffers may be replacing the write buffer.
        synchronized (this) {
            wb = writeBuffer;
        }
        FileBuffer rb = readBuffer;
        IOUtils.closeQuietly(wb);
        IOUtils.closeQuietly(rb);
        wb.deleteFile();
        rb.deleteFile();
    }

    @Override
    public void add(int topicId) throws DelayQueueException {
        logTopic("enqueue add", topicId);
        enqueue(wb -> wb.add(topicId));
    }

    @Override
    public void remove(int topicId) throws DelayQueueException {
        logTopic("enqueue remove", topicId);
        enqueue(wb -> wb.remove(topicId));
    }

    @Override
    public void update(int topicId, IBytes value) throws DelayQueueException {
        logTopic("enqueue value update", topicId);
        enqueue(wb -> wb.update(topicId, value));
    }

    @Override
    public void applyDelta(int topicId, IBytes delta) throws DelayQueueException {
        logTopic("enqueue delta update", topicId);
        enqueue(wb -> wb.applyDelta(topicId, delta));
    }

    /**
     * Applies the write while holding the lock so it cannot interleave with a buffer swap. Only
     * the move from EMPTY to SCHEDULED sets a timeout, after the lock is released; writes made
     * while SCHEDULED or READING rely on the pending or running read to find them.
     */
    private void enqueue(FileBufferOperation op) throws DelayQueueException {
        State oldState;
        synchronized (this) {
            oldState = state;

            if (oldState != State.FAILED) {
                try {
                    op.apply(writeBuffer);
                } catch (DelayQueueException e) {
                    throw onFatalIOException(e, writeBuffer);
                }

                if (oldState == State.EMPTY) {
                    state = State.SCHEDULED;
                }
            }
        }

        if (oldState == State.EMPTY) {
            schedule(delayMilliseconds);
        }
    }

    /**
     * Returns the exception so a caller can throw it in one statement.
     */
    private DelayQueueException onFatalIOException(DelayQueueException e, FileBuffer buffer) {
        if (failureLogged.compareAndSet(false, true)) {
            LOG.error("DELAY_QUEUE_IO_FAILURE", buffer, e);
        }
        synchronized (this) {
            state = State.FAILED;
        }
        return e;
    }

    /**
     * Example: with a delay of 1000 and a precision of 50, an enqueue on an empty queue triggers a
     * read 1050 ms later.
     */
    private void schedule(long delay) {
        timeoutSupervisor.scheduleTimeout(
                this::readRipeEventsIfNecessary,
                delay + precisionMilliseconds,
                TimeUnit.MILLISECONDS);
    }

    /**
     * A timeout arriving while another read runs, or after a failure, is ignored; otherwise the
     * READING state reserves the read path for this call.
     */
    void readRipeEventsIfNecessary(long now) {
        synchronized (this) {
            State oldState = state;
            if (oldState == State.READING || oldState == State.FAILED) {
                return;
            } else {
                state = State.READING;
            }
        }

        try {
            readRipeEvents(now);
        } catch (DelayQueueException e) {
            onFatalIOException(e, readBuffer);
        }
    }

    private void readRipeEvents(long now) throws DelayQueueException {
        // Events stamped before limit have waited at least the delay; for example a delay of 1000
        // and now of 5000 give a limit of 4000.
        long limit = now - delayMilliseconds;

        long oldCount = dispatched;
        long next = reader.readEarlier(limit, this::dispatch);
        // Buffers are swapped only when the read buffer is used up, so its events always come out
        // before those of the write buffer.
        if (next == DelayedEventBufferReader.EXHAUSTED) {
            next = swapBuffers(limit);
        }

        // Flushes once per pass, and only if something was dispatched.
        if (dispatched != oldCount) {
            drain.flush();
        }

        synchronized (this) {
            if (next == DelayedEventBufferReader.EXHAUSTED) {
                // An event enqueued while reading, as by the drain's flush, scheduled no read
                next = Math.max(limit, writeBuffer.pollFirst());
            }
            if (next == DelayedEventBufferReader.EXHAUSTED) {
                state = State.EMPTY;
            } else {
                state = State.SCHEDULED;
            }
        }

        // next minus limit is the wait until the next event ripens: with limit 4000 and a next
        // timestamp of 4300, the read is scheduled 300 ms plus precision later; a next raised to
        // limit gives a wait of zero.
        if (next != DelayedEventBufferReader.EXHAUSTED) {
            schedule (next - limit);
        }
    }

    /**
     * Turns the used-up read buffer into the new write buffer and reads the old write buffer with
     * the same limit. If that also runs out, returns the first timestamp in the new write buffer,
     * raised to at least limit; EXHAUSTED passes through Math.max unchanged because it is
     * Long.MAX_VALUE.
     */
    private long swapBuffers(long limit) throws DelayQueueException {
        FileBuffer previousReadBuffer = readBuffer;
        previousReadBuffer.switchToWriting();

        FileBuffer previousWriteBuffer;
        synchronized (this) {
            previousWriteBuffer = writeBuffer;
            writeBuffer = previousReadBuffer;
        }

        readBuffer = previousWriteBuffer;
        reader = previousWriteBuffer.switchToReading();

        long next = reader.readEarlier(limit, this::dispatch);

        if (next == DelayedEventBufferReader.EXHAUSTED) {
            long max;
            synchronized (this) {
                max = Math.max(limit, writeBuffer.pollFirst());
            }
            return max;
        } else {
            return next;
        }
    }

    /**
     * Forwards one ripe record to the matching drain method and counts it; an unknown record type
     * throws.
     */
    private void dispatch(RecordType type, long timestamp, int topicId, IBytes body) throws DelayQueueException {
        switch (type) {
            case ADD:
                logTopic("dequeue add", topicId);
                drain.add(topicId);
                break;
            case REMOVE:
                logTopic("dequeue remove", topicId);
                drain.remove(topicId);
                break;
            case UPDATE:
                logTopic("dequeue value update", topicId);
                drain.update(topicId, body);
                break;
            case DELTA:
                logTopic("dequeue delta update", topicId);
                drain.applyDelta(topicId, body);
                break;
            default:
                throw new IllegalArgumentException();
        }
        dispatched += 1;
    }

    boolean isClosed() {
        return closed;
    }

    private void logTopic(String op, int topicId) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: {} {}", this, op, topicId);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized String toString() {
        return "Delay Queue[" +
                "read=" + readBuffer +
                ", write=" + writeBuffer +
                ", state=" + state +
                ']';
    }

    /**
     * Lets the four enqueue methods share one locked write path.
     */
    @FunctionalInterface
    private interface FileBufferOperation {

        void apply(FileBuffer fileBuffer) throws DelayQueueException;
    }
}
