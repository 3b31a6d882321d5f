package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The generic network channel implementation.
 */
@NotThreadSafe
public class NetworkChannel implements ReadableNetworkChannel, WritableNetworkChannel {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkChannel.class);

    /**
     * 131072 bytes, the most flushBuffer passes to a single socket write.
     */
    private static final int MAX_CHUNK_SIZE = 128 * 1024;

    private static final AtomicReferenceFieldUpdater<NetworkChannel, ByteBuffer> REMAINING_BUFFER =
        AtomicReferenceFieldUpdater.newUpdater(NetworkChannel.class, ByteBuffer.class, "remainingBuffer");

    /**
     * The remote address of the network channel when it is used in conjunction with a tunneling proxy. The host:port
     * will be that of the tunneling proxy server which has opened a tcp socket connection to this server on behalf of
     * the remote client.
     */
    private final InetSocketAddress proxiedRemoteAddress;

    private final SocketChannel socketChannel;

    // the amount of time to give the remote peer to actually close a socket connection that the local
    // peer has initiated the closing for.  Beyond this time (in milliseconds) an IOException will be thrown.
    private static final String SERVER_CLOSE_GRACE_PERIOD_PROPERTY = "diffusion.client.close.timeout2";
    /**
     * Static and read once when the class loads; the default is 1000ms. The setter changes it for
     * every channel.
     */
    private static int serverCloseGracePeriod =
            ConfigurationUtils.getIntegerSystemProperty(SERVER_CLOSE_GRACE_PERIOD_PROPERTY, 1_000);

    static void setServerCloseGracePeriod(int gracePeriodMillis) {
        serverCloseGracePeriod = gracePeriodMillis;
    }

    // set while a non-blocking write has not been completed
    private volatile ByteBuffer remainingBuffer;

    private final NetworkContext networkContext;
    private volatile boolean closed = true;
    private volatile boolean inputClosed = true;

    private static final AtomicIntegerFieldUpdater<NetworkChannel> OUTBOUND_STATE_UPDATER =
        AtomicIntegerFieldUpdater.newUpdater(NetworkChannel.class, "outboundClosed");
    /**
     * An int rather than a boolean because AtomicIntegerFieldUpdater needs a volatile int field; 0
     * is open, 1 is closed.
     */
    private volatile int outboundClosed = 1;

    /**
     * Constructor.
     * @param socketChannel
     *            the socket channel to wrap
     */
    public NetworkChannel(final SocketChannel socketChannel, final NetworkContext networkContext) {
        this(socketChannel, networkContext, null);
    }

    /**
     * Constructor for when this server is being used together with a network tunneling proxy.
     * @param socketChannel
     *            the socket channel to wrap
     * @param proxiedRemoteAddress
     *            the remote address of the client when using a tunneling proxy.
     */
    private NetworkChannel(
        final SocketChannel socketChannel,
        final NetworkContext networkContext,
        final InetSocketAddress proxiedRemoteAddress) {

        this.socketChannel = socketChannel;
        this.networkContext = networkContext;
        this.proxiedRemoteAddress = proxiedRemoteAddress;
        // The volatile defaults are overridden from the socket's actual state, so wrapping an open
        // socket yields an open channel.
        this.closed = !socketChannel.isOpen();

        // initialize the atomic reference properly for the future state change
        NetworkChannel.OUTBOUND_STATE_UPDATER.set(this, this.closed || socketChannel.socket().isOutputShutdown() ? 1 : 0);
        this.inputClosed = this.closed || socketChannel.socket().isInputShutdown();
    }

    /**
     * Constructor.
     * @param originalChannel
     *            the original channel to wrap
     */
    protected NetworkChannel(final NetworkChannel originalChannel) {
       // Shares the socket, context and proxied address. The parked remainder is not carried over,
       // and the open flags are derived again from the socket.
       this(
           originalChannel.socketChannel,
           originalChannel.networkContext,
           originalChannel.proxiedRemoteAddress);
    }

    /**
     * Gets the socket channel.
     *
     * @return the socketChannel
     */
    public final SocketChannel getSocketChannel() {
        return this.socketChannel;
    }

    /**
     * @return the direct buffer pool
     */
    protected final DirectByteBufferPool directBufferPool() {
        return this.networkContext.getBufferPool();
    }

    /**
     * @return the network context.
     */
    public final NetworkContext networkContext() {
        return this.networkContext;
    }

    @Override
    public int write(final ByteBuffer buffer, final long writeTimeout)
        throws IOException {
        // A blocking write must not start while a non-blocking remainder is parked, or the new
        // bytes would reach the socket ahead of the older ones.
        assert !hasRemainingOutputData() : "write() called in conjunction with non-blocking I/O";

        // Captured before writing because writeBuffer advances the position. The full count is
        // returned even when flushBuffer sends the rest.
        final int bytesToWrite = buffer.remaining();
        writeBuffer(buffer);

        // if there are bytes left to send, block until they are all sent
        if (buffer.hasRemaining()) {
            this.flushBuffer(buffer, writeTimeout);
        }

        return bytesToWrite;
    }

    /**
     * write the buffer to the channel, track the statistics
     * @param buffer
     *            buffer of data to send
     * @return the number of bytes written as returned by the channel write
     *            call and tracked by the statistics
     * @throws IOException
     *            if the channel write fails
     */
    private int writeBuffer(final ByteBuffer buffer) throws IOException {
        int wanted = buffer.remaining();
        final int bytes = this.socketChannel.write(buffer);
        if (bytes < wanted) {
            NetworkChannel.LOG.trace("{}: Tried to write {} bytes, but only managed {}", this, wanted, bytes);
        }

        // accumulate the outbound (tx) statistics
        this.networkContext.getNetworkStatistics().updateNetworkOutbound(bytes);
        return bytes;
    }

    @Override
    @MultiplexerOnly
    public CompletableFuture<Integer> nonBlockingWrite(
            final ByteBuffer buffer, final DirectByteBufferPool directPool, final MultiplexerExecutor multiplexerExecutor) {
        try {
            // try and dump it directly into the channel
            if (nonBlockingWriteImmediate(buffer, directPool)) {
                // Shared completed future meaning no extra flush was needed; it is never completed
                // again.
                return COMPLETED_FUTURE_0;
            } else {
                return flushWhenWriteReady(multiplexerExecutor);
            }
        } catch (IOException e) {
            // either there was an error writing the buffer, or closing the
            // channel
            CompletableFuture<Integer> result = new CompletableFuture<>();
            result.completeExceptionally(e);
            return result;
        }
    }

    @Override
    @MultiplexerOnly
    public boolean nonBlockingWriteImmediate(
            final ByteBuffer buffer, final DirectByteBufferPool directPool) throws IOException {
        // Only one non-blocking write may be outstanding; the remainder must be flushed before the
        // next buffer is accepted.
        if (this.remainingBuffer != null) {
            throw new IllegalStateException(
                    "previous write has not completed; remaining buffer="
                        + this.remainingBuffer);
        }

        return nonBlockingWrite(buffer, directPool);
    }

    /**
     * Performs a possibly non-blocking write of the given buffer. If a partial write occurs then the rest of the buffer
     * is parked pending the next write.
     *
     * @param buffer The buffer to write
     * @param directPool The buffer pool to hand the ByteBuffer back to
     * @return true if the write was complete
     * @throws IOException If there is any problem writing to the channel.
     */
    private boolean nonBlockingWrite(
            final ByteBuffer buffer, final DirectByteBufferPool directPool) throws IOException {
        final int bytesWritten;
        try {
            bytesWritten = writeBuffer(buffer);
        } catch (IOException ioe) {
            // return the buffer to the pool and propagate the error
            directPool.release(buffer);
            throw ioe;
        }

        // we need to deal with remaining data - chances are the buffer we were given will
        // not be used again so it's safe to set the remaining buffer in both cases
        if (buffer.hasRemaining()) {
            NetworkChannel.LOG.trace("Partial write of '{}' bytes, remaining buffer '{}'", bytesWritten, buffer);
            setRemainingBuffer(buffer, directPool);
            return false;
        } else {
            directPool.release(buffer);
            return true;
        }
    }

    /**
     * {@link WritableNetworkChannel#flushWhenWriteReady(MultiplexerExecutor)}
     */
    @Override
    @MultiplexerOnly
    public final CompletableFuture<Integer> flushWhenWriteReady(final MultiplexerExecutor multiplexerExecutor) {
        final CompletableFuture<Integer> result = new CompletableFuture<>();
        onReadyToWrite(multiplexerExecutor, new MultiplexerExecutor.Task() {

            // Counts write-ready callbacks including the first, so the future completes with 1
            // when one callback is enough.
            private int flushes = 1;

            @Override
            public void execute(final DirectByteBufferPool buffers) {
                try {
                    if (nonBlockingFlush(buffers)) {
                        result.complete(this.flushes);
                    } else {
                        this.flushes++;
                        // Not fully written yet: register again and retry on the next write-ready
                        // signal.
                        onReadyToWrite(multiplexerExecutor, this);
                    }
                } catch (IOException e) {
                    result.completeExceptionally(e);
                }
            }
        });
        return result;
    }

    /**
     * Marks the outbound side closed. The close() call is usually done in application threads, but some paths
     * (input shutdown) already happen on the multiplexer thread and need a way to mark the channel closed there. See
     * {@link #nonBlockingCloseInbound(MultiplexerExecutor, Runnable)} and
     * {@link #nonBlockingCloseOutbound(DirectByteBufferPool, MultiplexerExecutor)}.
     *
     * @return true if changed from open to closed, or false if it was already closed.
     */
    @MultiplexerOnly
    final boolean markOutboundClosed() {
        // CAS from open (0) to closed (1), so only the first caller runs the outbound close work;
        // later callers get false.
        return NetworkChannel.OUTBOUND_STATE_UPDATER.compareAndSet(this, 0, 1);
    }

    public final boolean isInputShutdown() {
        return this.inputClosed;
    }

    public boolean isOutputShutdown() {
        return this.outboundClosed > 0;
    }

    @MultiplexerOnly
    private CompletableFuture<Integer> doNonBlockingCloseOutbound(final DirectByteBufferPool directPool,
        final MultiplexerExecutor multiplexerExecutor) {
        final long startTime = SystemTime.currentTimeMillis();
        NetworkChannel.LOG.debug("nonBlockingCloseOutbound() {}", this);
        try {
            if (doCloseOutbound(directPool)) {
                NetworkChannel.LOG.debug("nonBlockingCloseOutbound() complete {}", this);
                return COMPLETED_FUTURE_0;
            }

            // Reached only when doCloseOutbound returns false. The task is rescheduled on write
            // readiness until it returns true or the grace period passes.
            NetworkChannel.LOG.trace("nonBlockingCloseOutbound() flushing pending data {}", this);
            final CompletableFuture<Integer> result = new CompletableFuture<>();
            onReadyToWrite(multiplexerExecutor, new MultiplexerExecutor.Task() {

                private int retries = 0;

                @Override
                public void execute(final DirectByteBufferPool buffers) {
                    try {
                        if (doCloseOutbound(buffers)) {
                            NetworkChannel.LOG.debug("nonBlockingCloseOutbound() complete {}", this);
                            result.complete(this.retries);
                        } else {
                            this.retries++;
                            if (this.retries > 0) {
                                // Elapsed time is measured from the first close attempt, against
                                // serverCloseGracePeriod (1000ms unless the system property is
                                // set).
                                if (SystemTime.currentTimeMillis() - startTime > serverCloseGracePeriod) {
                                    throw new IOException("Timeout in non-blocking close of channel");
                                }
                            }
                            // the close has not completed yet - add this task back on the list to retry
                            onReadyToWrite(multiplexerExecutor, this);
                        }
                    } catch (IOException e) {
                        if (NetworkChannel.LOG.isDebugEnabled()) {
                            NetworkChannel.LOG.debug("Error in nonBlockingCloseOutbound() after {} tries in {}ms {}",
                                    this.retries, SystemTime.currentTimeMillis() - startTime, NetworkChannel.this, e);
                        }
                        // A failed outbound close falls back to closing the whole channel and
                        // releasing its remainder.
                        doCloseSelector(buffers);
                        result.completeExceptionally(e);
                    }
                }
            });
            return result;
        } catch (IOException ioe) {
            NetworkChannel.LOG.debug("Error in nonBlockingCloseOutbound(), closing channel {}", this, ioe);
            doCloseSelector(directPool);
            final CompletableFuture<Integer> result = new CompletableFuture<>();
            result.completeExceptionally(ioe);
            return result;
        }
    }

    @Override
    @MultiplexerOnly
    public CompletableFuture<Integer> nonBlockingCloseOutbound(
            final DirectByteBufferPool directPool, final MultiplexerExecutor multiplexerExecutor) {
        // Only the caller that flips the outbound state performs the shutdown; repeat calls
        // complete immediately with 0.
        if (markOutboundClosed()) {
            return doNonBlockingCloseOutbound(directPool, multiplexerExecutor);
        } else {
            NetworkChannel.LOG.debug("nonBlockingCloseOutbound() complete, outbound already closed {}", this);
            return COMPLETED_FUTURE_0;
        }
    }

    @Override
    @MultiplexerOnly
    public final void nonBlockingCloseInbound(
        final MultiplexerExecutor multiplexerExecutor,
        final Runnable onComplete) {
        // Input is shut down before the outbound close starts, so no further reads are taken while
        // pending output drains.
        doCloseInbound();

        // always close the outbound part too. If the inbound is closed then the outbound may as well be closed too.
        NetworkChannel.LOG.debug("nonBlockingCloseInbound() - closing outbound side {}", this);
        DirectByteBufferPool directPool = directBufferPool();
        // whenComplete runs on success and failure, so the selector-side close and onComplete
        // always happen once the outbound close settles.
        nonBlockingCloseOutbound(directPool, multiplexerExecutor).whenComplete((result, ex) -> {
            doCloseSelector(directPool);
            onComplete.run();
            NetworkChannel.LOG.debug("nonBlockingCloseInbound() - complete {}", this, ex);
        });
    }

    @MultiplexerOnly
    private void onReadyToWrite(final MultiplexerExecutor executor, final MultiplexerExecutor.Task task) {
        // The selector callback only schedules the task, so the task itself runs on the
        // multiplexer.
        this.networkContext.getSelector().registerForWrite(
            this.socketChannel,
            () -> executor.executeInMultiplexer(task));
    }

    /**
     * Flushes the remaining buffer to the channel.
     *
     * @param directPool A pool to grab direct byte buffers from to do the flush.
     * @return true when the flush is complete. False if it needs to be called again (no bytes flushed)
     * @throws IOException If there is any problem writing to the channel.
     */
    @Override
    @MultiplexerOnly
    public boolean nonBlockingFlush(final DirectByteBufferPool directPool) throws IOException {
        // check for whether we can write to this object
        if (isOutputShutdown()) {
            // someone has already shut down the writer part
            throw new ClosedChannelException();
        }

        boolean flushed = false;
        ByteBuffer ob;
        do {
            // Take ownership of the parked remainder by swapping it to null before writing. If a
            // close releases it at the same moment, the CAS fails and the loop rereads, so a
            // buffer is never written after it went back to the pool.
            ob = this.remainingBuffer;
            if (ob == null) {
                // no remaining buffer to write - flush complete
                flushed = true;
                break;
            }
        } while (!casRemainingBuffer(ob, null));
        if (flushed) {
            return true;
        }

        // we are trying to write data to the output, and we now own the remaining output buffer
        // which means no-one else can do anything with it, and has to set a new buffer to write -
        // so we know that if there is a remaining buffer left after the write, we are safe in
        // setting it since the following writes will now always have to create a new
        // remainingBuffer
        return nonBlockingWrite(ob, directPool);
    }

    /**
     * Performs the bulk of the work of both blocking and non-blocking writes.
     *
     * @param buffer
     *            the buffer to flush
     * @param writeTimeout
     *            the timeout for the operation
     * @throws IOException
     *             if the timeout is reached
     */
    protected final void flushBuffer(final ByteBuffer buffer, final long writeTimeout) throws IOException {
        SelectionKey key = null;
        Selector writeSelector = null;
        int attempts = 0;
        final int maxAttempts = 3;
        // Each select waits a third of the timeout, e.g. 3000ms gives 1000ms per select. The error
        // is raised once attempts reaches maxAttempts, i.e. on the third consecutive empty
        // select.
        final long attemptTimeout = writeTimeout / maxAttempts;

        try {
            while (buffer.hasRemaining()) {
                int bytesWritten;

                if (buffer.remaining() > MAX_CHUNK_SIZE) {
                    final int originalLimit = buffer.limit();
                    // Writes at most MAX_CHUNK_SIZE by narrowing the limit for one write. E.g.
                    // position 10 and limit 300000 give a temporary limit of 131082, and the
                    // original limit is restored right after.
                    final int chunkSizeLimit = buffer.position() + MAX_CHUNK_SIZE;
                    buffer.limit(chunkSizeLimit);
                    bytesWritten = writeBuffer(buffer);
                    buffer.limit(originalLimit);
                } else {
                    // write the buffer to the channel
                    bytesWritten = writeBuffer(buffer);
                }

                if (bytesWritten > 0) {
                    // check to see if the buffer has been totally flushed
                    if (!buffer.hasRemaining()) {
                        break;
                    }

                    // some data has been flushed to the client - reset the
                    // timeout for flushing the remainder
                    attempts = 0;
                } else {
                    if (writeSelector == null) {
                        writeSelector = ThreadTemporarySelector.getSelector();
                    }

                    // block until a key is signaled
                    key = this.socketChannel.register(writeSelector, SelectionKey.OP_WRITE);
                    final int ready = writeSelector.select(attemptTimeout);
                    if (ready == 0) {
                        // could not flush data in allotted time
                        attempts++;
                        NetworkChannel.LOG.trace("{}: blocking select time out, attempt={}", this, attempts);

                        if (attempts >= maxAttempts) {
                            throw new IOException("Write timeout after " + writeTimeout + "ms");
                        }
                    }
                }
            }
        } finally {
            if (key != null) {
                key.cancel();
            }

            if (writeSelector != null) {
                ThreadTemporarySelector.returnSelector(writeSelector);
            }
        }
   }

    /**
     * Write all the data to the channel.
     * @param buffer
     *            buffer of data to send
     * @param timeout
     *            a timeout in milliseconds, to help prevent blocking forever
     * @throws IOException
     *             if there is an issue with the write
     */
    protected final void flush(final ByteBuffer buffer, final long timeout) throws IOException {
        // In blocking mode each write waits for the socket, so no timeout is applied; the timeout
        // only applies in non-blocking mode.
        if (this.socketChannel.isBlocking()) {
            // blocking mode
            while (buffer.hasRemaining()) {
                // write the buffer to the channel
                writeBuffer(buffer);
            }
        } else {
            // non-blocking mode
            flushBuffer(buffer, timeout);
        }
    }

    @Override
    public int read(final ByteBuffer buffer)
        throws IOException {
        try {
            // read into the framing buffer
            final int n = this.socketChannel.read(buffer);
            // Only positive reads are counted; 0 and -1 (end of stream) leave the statistics
            // unchanged.
            if (n > 0) {
                this.networkContext.getNetworkStatistics().updateNetworkInbound(n);
            }
            return n;
        } catch (ClosedChannelException ex) {
            return -1;
        }
    }

    public boolean isOpen() {
        return !this.closed;
    }

    @Override
    public void close() {
        // Flags are set at once on the calling thread; the socket itself is closed later on the
        // selector thread.
        this.closed = true;

        // reads will now fail as the closed flag is picked up on the mux thread
        this.inputClosed = true;
        markOutboundClosed();

        // close the socket on the selector thread
        this.networkContext.getSelector().request((s) -> {
            if (LOG.isTraceEnabled()) {
                LOG.trace("doCloseSelector(): {} {}", hexHashCode(), socketChannel);
            }
            doClose();
        });
    }

    /**
     * Closes the inbound and outbound channel completely - can only be called from the multiplexer.
     *
     * @param directByteBufferPool
     *            to return used byte buffers back to.
     * @return always true
     */
    @MultiplexerOnly
    private boolean doCloseSelector(final DirectByteBufferPool directByteBufferPool) {
        this.closed = true;
        this.inputClosed = true;
        // don't accept any new reads or writes and don't remember them if they are called
        markOutboundClosed();

        // close the socket on the selector thread
        this.networkContext.getSelector().request((s) -> {
            try {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("doCloseSelector(): {} {}", hexHashCode(), socketChannel);
                }
                this.socketChannel.close();
            } catch (IOException ignore) {
                DiffusionInterruptedException.ioException(ignore);
            }
        });

        releaseRemainingBuffer(directByteBufferPool);
        return true;
    }

    /**
     * This method should only be called on the multiplexer thread.
     */
    @MultiplexerOnly
    protected void doCloseInbound() {
        this.inputClosed = true;

        // shut down the input on the selector thread
        this.networkContext.getSelector().request((s) -> {
            try {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("doCloseInbound(): {} {}", hexHashCode(), socketChannel);
                }
                // If shutting down input fails, the whole socket is closed quietly.
                this.socketChannel.socket().shutdownInput();
            } catch (IOException ignore) {
                IOUtils.closeQuietly(this.socketChannel);
                DiffusionInterruptedException.ioException(ignore);
            }
        });
    }

    /**
     * Closes the outbound channel - can only be called from the multiplexer.
     *
     * @param directByteBufferPool
     *            to return used byte buffers back to.
     * @return true if the outbound close is complete
     * @throws IOException
     *            if the outbound side cannot be closed
     */
    @MultiplexerOnly
    protected boolean doCloseOutbound(final DirectByteBufferPool directByteBufferPool) throws IOException {
        // always set the channel outbound to be closed - especially important if IO Exception occurs. Once the IO
        // exception has been signaled, we know that no other data will flow over this network channel from us
        NetworkChannel.OUTBOUND_STATE_UPDATER.set(this, 1);

        // shut down the output on the selector thread
        this.networkContext.getSelector().request((s) -> {
            try {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("doCloseOutbound(): {} {}", hexHashCode(), socketChannel);
                }
                // If shutting down output fails, the whole socket is closed quietly.
                this.socketChannel.socket().shutdownOutput();
            } catch (IOException ignore) {
                IOUtils.closeQuietly(this.socketChannel);
                DiffusionInterruptedException.ioException(ignore);
            }
        });

        releaseRemainingBuffer(directByteBufferPool);

        return true;
    }

    /**
     * Finally closes the channel when resources are no longer needed during shutdown.
     */
    protected void doClose() {
        IOUtils.closeQuietly(this.socketChannel);
        releaseRemainingBuffer(directBufferPool());
    }

    /**
     * Helper to atomically null out the remaining buffer and release it back to the pool. The method repeats attempts
     * until null is set.
     *
     * @param pool
     *            The pool to release the remaining buffer to.
     */
    private void releaseRemainingBuffer(final DirectByteBufferPool pool) {
        ByteBuffer ob;
        // Swaps whatever is current to null, so only the thread whose CAS wins releases a given
        // buffer. A null remainder releases nothing.
        do {
            ob = this.remainingBuffer;
        } while (!casRemainingBuffer(ob, null));
        if (ob != null) {
            pool.release(ob);
        }
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(getClass().getSimpleName()).append('@')
            .append(hexHashCode())
            .append('[')
            .append(this.socketChannel.isConnected() ? "connected" : "disconnected")
            .append(" local=")
            .append(getLocalAddress());

        // may be the "true" remote - directly connected client, or
        // proxy - depends whether we have proxied server to server.
        final InetSocketAddress directRemoteAddress = getDirectRemoteAddress();
        // When proxied, both the client address and the proxy connection are shown.
        if (this.proxiedRemoteAddress != null) {
            sb.append(" remote=").append(this.proxiedRemoteAddress).append(" proxied via ").append(directRemoteAddress);
        } else {
            sb.append(" remote=").append(directRemoteAddress);
        }
        sb.append(']');
        return sb.toString();
    }

    private String hexHashCode() {
        return Integer.toHexString(this.socketChannel.hashCode());
    }

    public final NetworkChannel getProxiedChannel(final InetSocketAddress sourceAddress) {
        // The new channel wraps the same socket, so closing either one closes the shared
        // connection.
        return new NetworkChannel(this.socketChannel, this.networkContext, sourceAddress);
    }

    @Override
    public final void registerForRead() {
        this.networkContext.getSelector().registerForRead(this.socketChannel);
    }

    public void cancelRegistration() {
        this.networkContext.getSelector().cancel(this.socketChannel);
    }

    @Override
    @MultiplexerOnly
    public ByteBuffer bufferForWriting(final DirectByteBufferPool directPool, final int minimumCapacity) {
        return directPool.provide(minimumCapacity);
    }

    @Override
    public ByteBuffer bufferForReading(final int minimumCapacity) {
        return directBufferPool().provide(minimumCapacity);
    }

    /**
     * Atomically compare the current value of the remaining byte buffer with the expected remaining buffer and, if
     * equal, replace it with the new buffer.
     *
     * @return True if the remaining buffer was replaced
     */
    private boolean casRemainingBuffer(final ByteBuffer expectedBuffer, final ByteBuffer newBuffer) {
        return REMAINING_BUFFER.compareAndSet(this, expectedBuffer, newBuffer);
    }

    /**
     * Atomically set the remaining byte buffer.
     */
    @MultiplexerOnly
    private void setRemainingBuffer(final ByteBuffer newBuffer, final DirectByteBufferPool directPool) {
        // After parking the buffer, check whether the channel was closed meanwhile. Close paths
        // release the remainder, and this release covers a close that ran before the buffer was
        // set, so the buffer does not stay parked on a dead channel.
        REMAINING_BUFFER.lazySet(this, newBuffer);
        if (!isOpen()) {
            releaseRemainingBuffer(directPool);
        }
    }

    /**
     * Is there data waiting to be flushed?
     *
     * @return True if waiting, False if idle
     */
    protected boolean hasRemainingOutputData() {
        return this.remainingBuffer != null;
    }

    @Override
    public int minimumReadBufferSize() {
        return 0;
    }

    public final InetSocketAddress getLocalAddress() {
        int localPort = this.socketChannel.socket().getLocalPort();
        // The port is -1 while the socket is unbound, and then no local address is reported.
        if (localPort == -1) {
            return null;
        }
        return new InetSocketAddress(
            this.socketChannel.socket().getLocalAddress(), localPort);
    }

    /**
     * @return the remote address of the peer connected to our server on this network channel
     */
    @Override
    public final InetSocketAddress getRemoteAddress() {
        // The proxied address wins over the socket peer, which would be the proxy itself.
        if (this.proxiedRemoteAddress != null) {
            return this.proxiedRemoteAddress;
        } else {
            return getDirectRemoteAddress();
        }
    }

    private InetSocketAddress getDirectRemoteAddress() {
        final InetAddress remoteAddress = this.socketChannel.socket().getInetAddress();
        // Null until the socket is connected, so toString and getRemoteAddress can show a null
        // remote.
        if (remoteAddress == null) {
            return null;
        }
        return new InetSocketAddress(
                remoteAddress, this.socketChannel.socket().getPort());
    }

    /**
     * Convenient constant, a future than can immediately be used to signal a completed state.
     */
    private static final CompletableFuture<Integer> COMPLETED_FUTURE_0 = CompletableFuture.completedFuture(0);
}
