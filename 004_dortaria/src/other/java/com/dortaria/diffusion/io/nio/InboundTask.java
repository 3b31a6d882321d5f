/*
 * Runs on an affinity-keyed pool whenever the current handler's channel has input. Each run claims
 * a buffer, either one stored by an earlier run or a new one, optionally reads into it, then
 * passes it to the handler. The handler's ReadControl action decides the next step: re-register
 * for reading, store a partial message, switch handler in this thread or by rescheduling, or wait
 * on a suspended step resolved through the Complete or SwitchHandler callbacks. The remainder
 * field, changed atomically, hands the buffer between runs and lets close() running on another
 * thread release it or mark it for release.
 */
package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.InterruptedByTimeoutException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Task that is executed when a channel that is registered for read returns
 * data or EOF.
 */
@NotThreadSafe
public final class InboundTask implements Runnable {

    private static final Logger LOG = I18nLogger.getLogger(InboundTask.class);

    /**
     * One shared EOF exception passed as the close reason whenever the peer ends the stream.
     */
    private static final EOFException EOF = new EOFException("EOF");

    /**
     * Zero-length sentinels compared by identity in remainder: PROCESSING means a run owns the
     * buffer, CLOSING means close() ran during that run.
     */
    private static final ByteBuffer PROCESSING = ByteBuffer.allocate(0);

    private static final ByteBuffer CLOSING = ByteBuffer.allocate(0);

    static {
        // An empty stack trace suits a shared instance that is thrown from many places.
        EOF.setStackTrace(new StackTraceElement[0]);
    }

    /**
     * Null when nothing is stored, a sentinel, or a stored buffer holding a partial message or
     * input a new handler must see.
     */
    private volatile ByteBuffer remainder;

    private static final AtomicReferenceFieldUpdater<InboundTask, ByteBuffer> REMAINDER =
            AtomicReferenceFieldUpdater.newUpdater(InboundTask.class, ByteBuffer.class, "remainder");

    private volatile ReadChannelHandler handler;

    /**
     * False tells the next run to give the stored buffer to the handler without reading the
     * channel first.
     */
    private volatile boolean readRequired;

    private final DirectByteBufferPool directBuffers;

    private final ExecutionPool inboundThreadPool;

    private final int bufferCapacity;

    public InboundTask(ExecutionPool inboundThreadPool,
                    DirectByteBufferPool directBuffers,
                    int bufferCapacity,
                    ReadChannelHandler handler) {
        this(inboundThreadPool, directBuffers, bufferCapacity, handler, null);
    }

    InboundTask(ExecutionPool inboundThreadPool,
                    DirectByteBufferPool directBuffers,
                    int bufferCapacity,
                    ReadChannelHandler handler,
                    ByteBuffer initialBuffer) {
        this.inboundThreadPool = inboundThreadPool;
        this.directBuffers = directBuffers;
        this.bufferCapacity = bufferCapacity;
        this.handler = handler;
        this.remainder = initialBuffer;
        // An initial buffer is handled before any channel read.
        this.readRequired = null == initialBuffer;
    }

    @Override
    public void run() {
        // The handler is read once here; a switch during this run does not change the EOF or read
        // target below.
        ReadChannelHandler firstHandler = handler;
        NetworkChannel channel = firstHandler.getChannel();
        ByteBuffer buffer = reserveBuffer(channel);
        // Reset immediately, so a false value skips only one read.
        boolean read = readRequired;
        readRequired = true;

        LOG.trace("'{}' entered, buffer={}, readRequired={}, channel={}", this, buffer, read, channel);

        int result;

        if (read) {
            try {
                result = channel.read(buffer);
            }
            catch (IOException e) {
                // Close the channel as it is an error
                closeIfOpen(channel, e);
                // Release the buffer
                release(buffer);
                // Running is complete
                return;
            }

            // The handler is told of EOF before the channel is closed with the shared EOF reason.
            if (result == -1) {
                firstHandler.handleEOF();
                // Close the channel as it is an error
                closeIfOpen(channel, EOF);
                // Release the buffer
                release(buffer);
                // Running is complete
                return;
            }

            if (result == 0) {
                LOG.trace("'{}' read no bytes {}", this, buffer);
                // Nothing was read: an empty buffer goes back to the pool, while stored bytes are
                // kept with position at their end so the next read appends after them.
                if (!buffer.hasRemaining()) {
                    release(buffer);
                }
                else {
                    buffer.position(buffer.limit());
                    storeOrRelease(buffer);
                }
                channel.registerForRead();
                // Running is complete
                return;
            }

            LOG.trace("'{}' after read {}", this, buffer);
        }

        // Loops only while a same-affinity handler switch returns a channel, letting the new
        // handler process this buffer in this thread.
        do {
            channel = handleInput(buffer, channel);
        }
        while (null != channel);
    }

    /**
     * Handle input.
     *
     * @param buffer the buffer.
     * @param channel the channel.
     * @return the channel if looping over handler required.
     */
    private NetworkChannel handleInput(ByteBuffer buffer, NetworkChannel channel) {
        if (!channel.isOpen()) {
            release(buffer);
            return null;
        }

        ReadControlSource.ReadControl control;
        try {
            // Any exception from the handler closes the channel with that exception as the error.
            control = handler.handleInput(buffer);
        }
        catch (Exception e) {
            closeIfOpen(channel, e);
            release(buffer);
            return null;
        }

        LOG.trace("'{}' returned {}, buffer={}", this, control, buffer);

        switch (control.getAction()) {
            case SWITCH_HANDLER:
                return handleSwitchHandler(buffer, control);

            case SUSPENDED_SWITCH_HANDLER:
                return handleSuspendedSwitchHandler(buffer, control);

            case PARTIAL:
                return handlePartial(buffer, channel);

            case COMPLETE:
                return handleComplete(buffer, channel);

            case SUSPENDED_COMPLETE:
                return handleSuspendComplete(buffer, control);

            // Any other action closes the task.
            default:
                return handleClose(buffer);
        }
    }

    private NetworkChannel handleSwitchHandler(ByteBuffer buffer, ReadControlSource.ReadControl control) {
        ReadChannelHandler nextHandler = control.getNextHandler();
        LOG.trace("nextHandler={}", nextHandler);

        Object previousKey = handler.inboundThreadAffinityKey();
        handler = nextHandler;

        Object affinityKey = nextHandler.inboundThreadAffinityKey();
        // Affinity keys are compared by identity; a different key means the new handler must run
        // on its own key's thread, so the buffer is stored and this task rescheduled without a
        // read.
        if (affinityKey != previousKey) {
            readRequired = false;
            storeOrRelease(buffer);
            schedule(affinityKey);
            return null;
        }

        return nextHandler.getChannel();
    }

    private NetworkChannel handleSuspendedSwitchHandler(ByteBuffer buffer, ReadControlSource.ReadControl control) {
        // Unconsumed bytes are kept for the handler chosen when the suspended step resolves;
        // otherwise the buffer is freed.
        if (buffer.hasRemaining()) {
            storeOrRelease(buffer);
            readRequired = false;
        }
        else {
            release(buffer);
        }
        control.resumeThen(new SwitchHandler());
        return null;
    }

    private NetworkChannel handlePartial(ByteBuffer buffer, NetworkChannel channel) {
        // Grows only when free space after the data is at or below the channel's minimum read
        // size; with minimum 0 and capacity 1024, that means position 1024, giving a 2048 buffer.
        if (buffer.capacity() - buffer.position() <= channel.minimumReadBufferSize()) {
            LOG.warn("IO_NIO_MESSAGE_EXCEED_INPUT_BUFFER", channel);

            // Move the data across into new larger buffer
            ByteBuffer largeBuffer = channel.bufferForReading(directBuffers, buffer.capacity() * 2);
            buffer.flip();
            largeBuffer.put(buffer);
            // The pool is used directly rather than release(), which would clear remainder from
            // PROCESSING and make the following store fail.
            directBuffers.release(buffer);

            storeOrRelease(largeBuffer);
        }
        else {
            storeOrRelease(buffer);
        }

        // The stored partial buffer is picked up by the run triggered by the next readable event.
        channel.registerForRead();
        return null;
    }

    private NetworkChannel handleComplete(ByteBuffer buffer, NetworkChannel channel) {
        warnIfRemaining(buffer);
        release(buffer);

        channel.registerForRead();
        return null;
    }

    private NetworkChannel handleSuspendComplete(ByteBuffer buffer, ReadControlSource.ReadControl control) {
        warnIfRemaining(buffer);
        release(buffer);

        // Reading resumes only when the suspended step resolves; rejection closes the task.
        control.resumeThen(new Complete());
        return null;
    }

    private NetworkChannel handleClose(ByteBuffer buffer) {
        close();
        release(buffer);
        return null;
    }

    /**
     * Reserve access to buffer for processing. Switch to processing state, obtain a buffer either from the remainder
     * or by allocating one using bufferForReading on the channel.
     */
    private ByteBuffer reserveBuffer(NetworkChannel channel) {
        // Atomically claims ownership: whatever was stored is taken and PROCESSING left in its
        // place, so close() can see a run is active.
        ByteBuffer reserved = REMAINDER.getAndSet(this, PROCESSING);
        if (null == reserved) {
            return channel.bufferForReading(directBuffers, bufferCapacity);
        }

        assert null != reserved && reserved != PROCESSING && reserved != CLOSING : reserved;

        return reserved;
    }

    /**
     * Close the handler with the given error if the channel is open.
     *
     * @param channel the channel.
     * @param e the exception
     */
    private void closeIfOpen(NetworkChannel channel, Throwable e) {
        if (channel.isOpen()) {
            handler.closeTaskOnError(e);
            LOG.trace("'{}' closed", this, e);
        }
    }

    private void release(ByteBuffer buffer) {
        // Returns the buffer to the pool and sets remainder to null in every state, sentinels
        // included.
        directBuffers.release(buffer);

        ByteBuffer r = remainder;
        assert (null == r) || (r == buffer) || (r == PROCESSING) || (r == CLOSING) : r;

        remainder = null;
    }

    /**
     * Attempt to replace the reserved buffer with the new one.
     *
     * @param buffer the new buffer.
     */
    private void storeOrRelease(ByteBuffer buffer) {
        // Fails only if close() swapped PROCESSING for CLOSING during this run; the buffer is then
        // freed instead of kept on a closed task.
        if (!REMAINDER.compareAndSet(this, PROCESSING, buffer)) {
            release(buffer);
        }
    }

    private void warnIfRemaining(ByteBuffer buffer) {
        if (buffer.hasRemaining()) {
            LOG.debug("{}: {} left unprocessed bytes in buffer {}", this, handler, buffer);
        }
    }

    public void onConnectionTimeout(long timeout) {
        ReadChannelHandler h = handler;
        ReadChannelHandler.TimeoutListener tl = h.getConnectTimeoutListener();

        // Acts only when the handler has a connect-timeout listener and the channel is still open;
        // the listener is told first, then the task closes with a timeout exception as its error.
        if ((null != tl) && h.getChannel().isOpen()) {
            tl.onTimeout(timeout);
            close(new InterruptedByTimeoutException());
        }
    }

    void close() {
        close(null);
    }

    /**
     * Close the handler, if the channel is open, and release the remainder buffer.
     *
     * @param reason reason for closing, or null if not to be regarded as an error.
     */
    private void close(Throwable reason) {
        // Uses the current handler, which may have been switched since the task started.
        ReadChannelHandler h = handler;
        if (h.getChannel().isOpen()) {
            if (null != reason) {
                h.closeTaskOnError(reason);
            }
            else {
                h.closeTask();
            }
            LOG.trace("'{}' closed'", this);
        }

        // Retries because a run may change remainder concurrently: nothing to do on null or
        // CLOSING, PROCESSING becomes CLOSING so the running thread frees its own buffer, and a
        // stored buffer is cleared and released here.
        while (true) {
            ByteBuffer r = remainder;
            if ((null == r) || (r == CLOSING)) {
                break;
            }

            if (r == PROCESSING) {
                if (REMAINDER.compareAndSet(this, r, CLOSING)) {
                    break;
                }
            }
            else {
                if (REMAINDER.compareAndSet(this, r, null)) {
                    release(r);
                    break;
                }
            }
        }
    }

    void schedule() {
        schedule(handler.inboundThreadAffinityKey());
    }

    /**
     * Hands this task to the pool under the given affinity key.
     */
    private void schedule(Object affinityKey) {
        inboundThreadPool.execute(affinityKey, this);
    }

    @Override
    public String toString() {
        return String.format("%s@%x %s",
                getClass().getSimpleName(),
                hashCode(),
                handler);
    }

    /**
     * The complete action.
     */
    private final class Complete implements Resolvable<Void> {

        /**
         * Resuming after a suspended completion re-registers the current handler's channel for
         * reading.
         */
        @Override
        public void resolve(Void ignored) {
            LOG.trace("'{}' Complete.resolve()", InboundTask.this);
            handler.getChannel().registerForRead();
        }

        /**
         * A rejected suspended step closes the task.
         */
        @Override
        public void reject() {
            LOG.trace("'{}' Complete.reject()", InboundTask.this);
            close();
        }
    }

    /**
     * The switch handler action.
     */
    private final class SwitchHandler implements Resolvable<ReadChannelHandler> {

        /**
         * Installs the handler chosen by the suspended step and reschedules under its key; the run
         * then uses any stored buffer and the readRequired value set before suspending.
         */
        @Override
        public void resolve(ReadChannelHandler nextHandler) {
            LOG.trace("'{}' SwitchHandler.resolve(), next handler={}, remainder={}", InboundTask.this, nextHandler, remainder);
            handler = nextHandler;
            schedule(nextHandler.inboundThreadAffinityKey());
        }

        /**
         * A rejected handler switch closes the task and frees any stored buffer.
         */
        @Override
        public void reject() {
            LOG.trace("'{}' SwitchHandler.reject()", InboundTask.this);
            close();
        }
    }
}
