package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;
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
 * A non-blocking ByteChannel socket implementation.
 */
@NotThreadSafe
public class NetworkChannel implements ReadableNetworkChannel, WritableNetworkChannel {
    private static final Logger LOG = LoggerFactory.getLogger(NetworkChannel.class);
    /**
     * 128 * 1024 = 131072 bytes per write in flushBuffer.
     */
    private static final int MAX_CHUNK_SIZE = 128 * 1024; // write in 128k chunks
    private static final AtomicReferenceFieldUpdater<NetworkChannel, ByteBuffer> REMAINING_BUFFER =
        AtomicReferenceFieldUpdater.newUpdater(NetworkChannel.class, ByteBuffer.class, "remainingBuffer");
    private static final CompletableFuture<Integer> COMPLETED_FUTURE_0 = CompletableFuture.completedFuture(0);

    /**
     * If this channel is a proxy of {@link NetworkChannel}, this is the source address of the proxied client.
     */
    private final InetSocketAddress proxiedRemoteAddress;

    private final SocketChannel socketChannel;

    /**
     * The system property controlling the grace period allowed for a non-blocking close of the outbound side.
     */
    private static final String SERVER_CLOSE_GRACE_PERIOD_PROPERTY = "diffusion.client.close.timeout2";
  /**
   * Time to wait in milliseconds on close to allow the outbound data to be sent to the remote client & send a FIN.
   */
  private static int serverCloseGracePeriod =
      ConfigurationUtils.getIntegerSystemProperty(SERVER_CLOSE_GRACE_PERIOD_PROPERTY, 1000);

  /**
   * The grace period is static, so this changes it for every channel, including closes in
   * progress, which read it on each retry.
   */
  static void setServerCloseGracePeriod(int gracePeriodMillis) {
        serverCloseGracePeriod = gracePeriodMillis;
      }

  /**
   * Remaining buffer from a partial write.
   */
  private volatile ByteBuffer remainingBuffer;
  private final NetworkContext networkContext;
  private volatile boolean closed = true;

  /**
   * Whether the inbound side of this channel has been shutdown i.e. no more read operations can succeed.
   */
  private volatile boolean inputClosed = true;

  private static final AtomicIntegerFieldUpdater<NetworkChannel> OUTBOUND_STATE_UPDATER =
      AtomicIntegerFieldUpdater.newUpdater(NetworkChannel.class, "outboundClosed");
  private volatile int outboundClosed = 1;

  /**
   * Constructor.
   * 
   * @param socketChannel
   * @param networkContext
   */
  public NetworkChannel(SocketChannel socketChannel, NetworkContext networkContext) {
        this(socketChannel, networkContext, null);
    }

    private NetworkChannel(
        SocketChannel socketChannel,
        NetworkContext networkContext,
        InetSocketAddress proxiedRemoteAddress) {
        this.socketChannel = socketChannel;
        this.networkContext = networkContext;
        this.proxiedRemoteAddress = proxiedRemoteAddress;
        closed = !socketChannel.isOpen();

        // Outbound state 0 means open for writing. It is 0 only if the socket is open and its
        // output is not shut down, so a channel built on a half-closed socket starts closed for
        // output.
        OUTBOUND_STATE_UPDATER.set(this, !closed && !socketChannel.socket().isOutputShutdown() ? 0 : 1);

        inputClosed = closed || socketChannel.socket().isInputShutdown();
    }

  /**
   * Create a {@link NetworkChannel} sharing the socket channel, network context and proxied remote address of
   * another channel.
   *
   * @param originalChannel
   *          The original {@link NetworkChannel}
   */
  protected NetworkChannel(final NetworkChannel originalChannel) {
    this(originalChannel.socketChannel, originalChannel.networkContext, originalChannel.proxiedRemoteAddress);
  }

  /**
   * @return The raw socket channel for this connection
   */
  public final SocketChannel getSocketChannel() {
    return this.socketChannel;
  }

  /**
   * Returns the buffer pool of the network context.
   * 
   * @return the bufferPool
   */
  protected final ByteBufferPool bufferPool() {
    return this.networkContext.getBufferPool();
  }

  /**
     * @return the networkContext
     */
  public final NetworkContext networkContext() {
        return networkContext;
    }

    @Override
    public int write(ByteBuffer buffer, long writeTimeout) throws IOException {
        // Checked only with assertions enabled. This blocking write must not run while a partial
        // non-blocking write is pending.
        assert !hasRemainingOutputData() : "write() called in conjunction with non-blocking I/O";
        int bytesToWrite = buffer.remaining();

        // write what the socket accepts, then flush the rest in chunks
        writeBuffer(buffer);
        if (buffer.hasRemaining()) {
            flushBuffer(buffer, writeTimeout);
        }

        // flushBuffer either sends everything or throws, so the full original remaining count is
        // returned.
        return bytesToWrite;
    }

    private int writeBuffer(ByteBuffer buffer) throws IOException {
        final int wanted = buffer.remaining();
        final int bytes = socketChannel.write(buffer);
        if (bytes < wanted) {
            LOG.trace("{}: Tried to write {} bytes, but only managed {}", this, wanted, bytes);
        }
        // Counts the bytes actually accepted, which is 0 when the send buffer is full.
        networkContext.getNetworkStatistics().updateNetworkOutbound(bytes);
        return bytes;
    }

    /**
     * Non-blocking write.
     *
     * @param buffer
     *          - message buffer to be sent
     * @param bufferPool
     *          - the buffer pool to release the buffer to when the write completes
     * @param multiplexerExecutor
     *          - the multiplexer executor for scheduling the task to flush
     * @return {@link CompletableFuture} for completion of the send. Returns the number of flushes performed 0 = write
     *         immediately successful; completed exceptionally on error
     */
    @MultiplexerOnly
  @Override
  public CompletableFuture<Integer> nonBlockingWrite(ByteBuffer buffer,
      ByteBufferPool bufferPool,
      MultiplexerExecutor multiplexerExecutor) {
        try {
            if (nonBlockingWriteImmediate(buffer, bufferPool)) {
                // Shared completed future for the common case; callers must not try to complete
                // it.
                return COMPLETED_FUTURE_0;
            }

            // if not full write, flush in background till written
            return flushWhenWriteReady(multiplexerExecutor);
        }
        catch (IOException e) {
            final CompletableFuture<Integer> result = new CompletableFuture<>();
            result.completeExceptionally(e);
            return result;
        }
    }

    /**
     * Non-blocking write.
     *
     * @param buffer
     *          - message buffer to be sent
     * @param bufferPool
     *          - the buffer pool to release the buffer to when the write completes
     * @return boolean - true if the write completed immediately, false remaining data has been set up pending a flush
     * @throws IOException
     *           - if an error occurs
     * @throws IllegalStateException
     *           - if there is already remaining data from a previous write
     */
    @MultiplexerOnly
  @Override
  public boolean nonBlockingWriteImmediate(ByteBuffer buffer,
      ByteBufferPool bufferPool) throws IOException {
        // Only one write may be pending at a time
        if (remainingBuffer != null) {
            // Only one partial write may be pending; remainingBuffer must be drained by
            // flushWhenWriteReady or nonBlockingFlush before the next write.
            throw new IllegalStateException("previous write has not completed; remaining buffer="
                + remainingBuffer);
        }
        return nonBlockingWrite(buffer, bufferPool);
    }

    /**
     * Non-blocking write.
     * 
     * @param buffer
     *          - message buffer to be sent
     * @param bufferPool
     *          - the buffer pool to release the buffer to when the write completes
     * @return boolean - true if the write completed immediately, false remaining data has been set up pending a flush
     * @throws IOException
     *           - if an error occurs
     */
  private boolean nonBlockingWrite(ByteBuffer buffer,
      ByteBufferPool bufferPool) throws IOException {

        // If connection broken, an exception is thrown to propagate up the stack
        int bytesWritten;
        try {
            bytesWritten = writeBuffer(buffer);
      }
      catch (IOException ioe) {
            // On failure the buffer goes back to the pool before the exception propagates, so
            // callers must not release it again. Otherwise the channel owns the buffer from here:
            // it is released on a full write, or kept as remainingBuffer on a partial one.
            bufferPool.release(buffer);
            throw ioe;
        }

      if (buffer.hasRemaining()) {
            // partial write
            LOG.trace("Partial write of '{}' bytes, remaining buffer '{}'", bytesWritten, buffer);
            // keep the buffer until the rest has been flushed
            setRemainingBuffer(buffer, bufferPool);
            return false;
        }

        // Write complete
        bufferPool.release(buffer);
        return true;
    }

    /**
     * Non blocking flush to send remaining data of previous write.
     *
     * @param multiplexerExecutor
     *          - multiplexer executor for submitting the task to flush
     *
     * @return A future completed with the number of flush attempts once all remaining data has been written.
     */
    @Override
    @MultiplexerOnly
  public final CompletableFuture<Integer> flushWhenWriteReady(MultiplexerExecutor multiplexerExecutor) {
        final CompletableFuture<Integer> result = new CompletableFuture<>();
        // if not full write, flush in background till written
        onReadyToWrite(multiplexerExecutor, new MultiplexerExecutor.Task() {
            // Starts at 1 because the first run of this task is already one flush; each further
            // wait for write readiness adds one.
            private int flushes = 1;

            @Override
            public void execute(ByteBufferPool buffers) {
                try {
                    if (nonBlockingFlush(buffers)) {
                        result.complete(flushes);
                    }
                    else {
                        flushes++;
                        onReadyToWrite(multiplexerExecutor, this);
                    }
                }
                catch (IOException e) {
                    result.completeExceptionally(e);
                }
            }
        });
        return result;
    }

    final boolean markOutboundClosed() {
        return OUTBOUND_STATE_UPDATER.compareAndSet(this, 0, 1);
    }

  /**
   * Whether the inbound side of this channel has been shutdown i.e. no more read operations can succeed. Calling
   * {@link #doCloseInbound} will result in all subsequent calls to this method returning true.
   */
  public final boolean isInputShutdown() {
    return this.inputClosed;
  }

  /**
   * Whether the outbound side of this channel has been closed.
   */
  public boolean isOutputShutdown() {
    return this.outboundClosed > 0;
  }

  /**
   * Non-blocking close the outbound side of the connection.
   *
   * @param bufferPool
   * @param multiplexerExecutor
   * @return A future completed with the number of retries it took to close the outbound side, or completed
   *         exceptionally if the close failed.
   */
  @MultiplexerOnly
  private CompletableFuture<Integer> doNonBlockingCloseOutbound(ByteBufferPool bufferPool, MultiplexerExecutor multiplexerExecutor) {
        final long startTime = SystemTime.currentTimeMillis();
        LOG.debug("nonBlockingCloseOutbound() {}", this);
        try {
            // In this class doCloseOutbound always returns true, so this returns the shared
            // completed future; the retry task below runs only when an override returns false.
            if (doCloseOutbound(bufferPool)) {
                LOG.debug("nonBlockingCloseOutbound() complete {}", this);
                return COMPLETED_FUTURE_0;
            }

            // retry the close each time the channel is ready to write, until the grace period expires
            LOG.trace("nonBlockingCloseOutbound() flushing pending data {}", this);
            final CompletableFuture<Integer> result = new CompletableFuture<>();
            onReadyToWrite(multiplexerExecutor, new MultiplexerExecutor.Task() {
                private int retries = 0;

                @Override public void execute(ByteBufferPool buffers) {
                    try {
                        if (doCloseOutbound(buffers)) {
                            LOG.debug("nonBlockingCloseOutbound() complete {}", this);
                            result.complete(retries);
                        }
                        else {
                            retries++;
                            // The grace period counts from the first attempt, not from each retry.
                            // With the default 1000 ms, a close still incomplete after one second
                            // fails with an IOException, and the handler below then closes the
                            // whole channel.
                            if (retries > 0 && SystemTime.currentTimeMillis() - startTime > serverCloseGracePeriod) {
                                throw new IOException("Timeout in non-blocking close of channel");
                            }

                            onReadyToWrite(multiplexerExecutor, this);
                        }
                    }
                    catch (IOException e) {
                        if (LOG.isDebugEnabled()) {
                          LOG.debug("Error in nonBlockingCloseOutbound() after {} tries in {}ms {}", retries,
                              SystemTime.currentTimeMillis() - startTime, NetworkChannel.this, e);
                        }
                        doCloseSelector(buffers);
                        result.completeExceptionally(e);
                    }
                }
            });
            return result;
    }
    catch (IOException ioe) {
      // If close fails, close the channel and fail the future
            LOG.debug("Error in nonBlockingCloseOutbound(), closing channel {}", this, ioe);
            doCloseSelector(bufferPool);
            final CompletableFuture<Integer> result = new CompletableFuture<>();
            result.completeExceptionally(ioe);
            return result;
        }
    }

  @MultiplexerOnly
  @Override
  public CompletableFuture<Integer> nonBlockingCloseOutbound(ByteBufferPool bufferPool,
      MultiplexerExecutor multiplexerExecutor) {
    // Only the caller that moves the state from 0 to 1 runs the close. Later calls, and calls
    // after close or doCloseSelector have marked it, complete at once with 0.
    if (markOutboundClosed()) {
      return doNonBlockingCloseOutbound(bufferPool, multiplexerExecutor);
    }

    LOG.debug("nonBlockingCloseOutbound() complete, outbound already closed {}", this);
    return COMPLETED_FUTURE_0;
  }

  /**
   * Non-blocking close the inbound side of the connection.
   *
   * @param multiplexerExecutor
   * @param onComplete
   *          to be run after close completes
   */
  @MultiplexerOnly
  @Override
  public final void nonBlockingCloseInbound(
      MultiplexerExecutor multiplexerExecutor, Runnable onComplete) {
    // close inbound immediately
    doCloseInbound();
        LOG.debug("nonBlockingCloseInbound() - closing outbound side {}", this);

    // then close outbound
    final ByteBufferPool bufferPool = bufferPool();
    nonBlockingCloseOutbound(bufferPool, multiplexerExecutor).whenComplete((result, ex) -> {
      // Runs whether the outbound close succeeded or failed, so the socket is always fully closed
      // afterwards. When the shared completed future is returned, this runs at once on the calling
      // thread.
      this.doCloseSelector(bufferPool);
      onComplete.run();
      LOG.debug("nonBlockingCloseInbound() - complete {}", this, ex);
    });
    }

    /**
     * Request callback when network ready to write data. i.e. when receive to write notification from Selector. The
     * recipient is responsible for re-registering for further notifications (after flushing data, see
     * {@link #flushWhenWriteReady}). This may only be invoked from the multiplexer thread.
     *
     * @param multiplexerExecutor
     *          - multiplexer executor for submitting the task
     * @param task
     *          - task to run when ready to write. Should handle any exceptions from the I/O operation
     */
    @MultiplexerOnly
    private void onReadyToWrite(MultiplexerExecutor multiplexerExecutor, MultiplexerExecutor.Task task) {
        networkContext.getSelector().registerForWrite(socketChannel, () -> multiplexerExecutor.executeInMultiplexer(task));
    }

    /**
     * Non blocking flush to send remaining data of previous write (must be called in multiplexer thread).
     *
     * @param bufferPool
     *          - the buffer pool to release the buffer to when the write completes
     * @return boolean - true if flush completed, false if more data remains to be flushed (call again after write ready
     *         event
     * @throws IOException
     *           - if an error occurs
     */
    @Override
  @MultiplexerOnly
  public final boolean nonBlockingFlush(ByteBufferPool bufferPool) throws IOException {
    // Once the outbound side is marked closed, a pending flush fails with ClosedChannelException,
    // so a close during flushWhenWriteReady completes its future exceptionally.
    if (isOutputShutdown()) {
      throw new ClosedChannelException();
    }

        return nonBlockingFlushInternal(bufferPool);
    }

    /**
     * Non blocking flush to send remaining data of previous write.
     *
     * @param bufferPool
     *          - the buffer pool to release the buffer to when the write completes
     * @return boolean - true if flush completed, false if more data remains to be flushed (call again after write ready
     *         event
     * @throws IOException
     *           - if an error occurs
     */
    @MultiplexerOnly
  protected boolean nonBlockingFlushInternal(ByteBufferPool bufferPool) throws IOException {
        ByteBuffer buffer;
        do{
            buffer = remainingBuffer;
            if (buffer == null) {
                return true;
            }
        } while (!casRemainingBuffer(buffer, null));

        return nonBlockingWrite(buffer, bufferPool);
    }

    /**
     * Send a buffer. Thread waits for write if socket buffer full, up to the write timeout.
     * 
     * @param buffer
     *          message buffer to be sent
     * @param writeTimeout
     *          timeout in milliseconds
     * @throws IOException
     */
  protected final void flushBuffer(ByteBuffer buffer, long writeTimeout) throws IOException {
        SelectionKey key = null;
        Selector writeSelector = null;
        int bytesWritten;
        int attempts = 0;
        final int maxAttempts = 3;
        // Each select waits a third of the write timeout. With 3000 ms that is 1000 ms per select.
        // Attempts reset whenever bytes go out, so the IOException comes only after three selects
        // in a row time out, about 3000 ms without progress. A timeout below 3 gives 0 here, which
        // Selector.select treats as waiting without limit.
        final long attemptTimeout = writeTimeout / maxAttempts;
        try {
            while (buffer.hasRemaining()) {
          // if buffer too big, split into chunks
          if (buffer.remaining() > MAX_CHUNK_SIZE) {
                    final int originalLimit = buffer.limit();
            final int chunkSizeLimit = buffer.position() + MAX_CHUNK_SIZE;
            // Caps this write at MAX_CHUNK_SIZE past the position. Position 1000 with 300000
            // remaining gives limit 132072. The original limit is restored straight after, so the
            // loop still sees the rest of the buffer.
            buffer.limit(chunkSizeLimit);
                    bytesWritten = writeBuffer(buffer);
                    buffer.limit(originalLimit);
                }
          else {
                    bytesWritten = writeBuffer(buffer);
                }

                // if bytesWritten == 0, then no space in outbound socket send buffer so wait for available space
                if (bytesWritten > 0) {
                    // Some bytes went out, so the timed-out attempt count starts again from zero.
                    if(buffer.hasRemaining()) {
                        attempts = 0;
                        continue;
                    }
                    break;
                }

          if (writeSelector == null) {
                    writeSelector = ThreadTemporarySelector.getSelector();
                }
                // Registration is repeated on each pass that wrote nothing; registering again with
                // the same selector reuses the existing key. The finally block cancels the key and
                // hands the selector back, also when the timeout is thrown.
                key = socketChannel.register(writeSelector, SelectionKey.OP_WRITE);
        final int keysReady = writeSelector.select(attemptTimeout);
                if (keysReady == 0) {
                    attempts++;
                    LOG.trace("{}: blocking select time out, attempt={}", this, attempts);

                    if (attempts >= maxAttempts) {
                        throw new IOException("Write timeout after " + writeTimeout + "ms");
                    }
                }
            }
        }
        finally {
            if (key != null) {
                key.cancel();
            }
            if (writeSelector != null) {
                ThreadTemporarySelector.returnSelector(writeSelector);
            }
        }
    }

    /**
     * Send a buffer. Thread waits for write if socket buffer full.
     * 
     * @param buffer
     *            - message buffer to be sent
     * @param writeTimeout
     *            - timeout in milliseconds, used for non-blocking sockets
     * @throws IOException
     */
  protected final void flush(ByteBuffer buffer, long writeTimeout) throws IOException {
        if (!socketChannel.isBlocking()) {
            flushBuffer(buffer, writeTimeout);
        }
        else {
            while (buffer.hasRemaining()) { // Blocking socket
                writeBuffer(buffer);
            }
        }
    }

    /**
     * Read from the socket
     * 
     * @param buffer
     *            - target buffer
     * @return number of bytes read, -1 - end of channel reached. will be 0 if nothing currently available
     * @throws IOException
     */
    @Override
    public int read(ByteBuffer buffer) throws IOException {
        final int n = socketChannel.read(buffer);
        // End of stream (-1) and empty reads are left out of the inbound statistics.
        if (n > 0) {
            networkContext.getNetworkStatistics().updateNetworkInbound(n);
        }

        return n;
    }

    /**
     * @return - true if channel is open, false otherwise
     */
  public boolean isOpen() {
    return !this.closed;
    }

    /**
     * Close the client connection from outside the mux thread.
     */
    @Override
    public void close() {
        // mark closed separate to selector queue request so readable & writable checks pick it up before queued request
        closed = true;
        inputClosed = true;
        markOutboundClosed();

        // any close processing must be done in the selector thread after any registered callbacks complete.
        networkContext.getSelector().request(selectorKey -> {
            if (LOG.isTraceEnabled()) {
                LOG.trace("doCloseSelector(): {} {}", hexHashCode(), socketChannel);
            }

            // The attached task is looked up before doClose closes the socket, and is closed after
            // it.
            final InboundTask task = inboundTaskFor(selectorKey);
            doClose(); // close higher levels

            if (task != null) {
                task.close(this);
            }
        });
    }

    /**
     * Close the client connection.
     */
    @MultiplexerOnly
    protected void doCloseSelector(ByteBufferPool bufferPool) {
        // mark closed separate to selector queue request so readable & writable checks pick it up before queued request
        closed = true;
        inputClosed = true;
        markOutboundClosed();

        // any close processing must be done in the selector thread after any registered callbacks complete.
        // handle error and ignore
        networkContext.getSelector().request(selectorKey -> {
            try {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("doCloseSelector(): {} {}", hexHashCode(), socketChannel);
                }

                final InboundTask task = inboundTaskFor(selectorKey);
                socketChannel.close();

                if (task != null) {
                    task.close(this);
                }
            }
            catch (IOException ignore) {
                DiffusionInterruptedException.ioException(ignore);
            }
        });
        // Runs on the calling thread right away, not in the queued request, so pending write data
        // is dropped before the socket is closed.
        releaseRemainingBuffer(bufferPool);
    }

    /**
     * Close the inbound side of the client connection.
     */
  @MultiplexerOnly
    protected void doCloseInbound() {
        // mark closed separate to selector queue request so readable checks pick it up before queued request
        inputClosed = true;

        // on error, close the socket channel
        networkContext.getSelector().request(selectorKey -> {
            try {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("doCloseInbound(): {} {}", hexHashCode(), socketChannel);
                }
                socketChannel.socket().shutdownInput();
            }
            catch (IOException ignore) {
                // If the input side cannot be shut down, the whole socket is closed instead.
                IOUtils.closeQuietly(socketChannel);
                DiffusionInterruptedException.ioException(ignore);
            }
        });
    }

    /**
     * Closes output and releases the remaining content buffer
     *
     * @param bufferPool
     *            buffer pool to release the remaining buffer to
     * @return true once the output shutdown has been requested
     * @throws IOException
     */
    @MultiplexerOnly
    protected boolean doCloseOutbound(ByteBufferPool bufferPool) throws IOException {
        // any close processing must be done in the selector thread after any registered callbacks complete.
        // on error, close the socket channel
        networkContext.getSelector().request(selectorKey -> {
            try {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("doCloseOutbound(): {} {}", hexHashCode(), socketChannel);
                }
                socketChannel.socket().shutdownOutput();
            }
            catch (IOException ignore) {
                IOUtils.closeQuietly(socketChannel);
                DiffusionInterruptedException.ioException(ignore);
            }
        });

        // Unflushed data from a partial write is released here, not sent. True is returned once
        // the shutdown is queued, before it has run on the selector thread.
        releaseRemainingBuffer(bufferPool);
        return true;
    }

    /**
     * Close the client connection. Overriding classes must call.
     */
    protected void doClose() {
        IOUtils.closeQuietly(socketChannel);
        releaseRemainingBuffer(bufferPool());
    }

    /**
     * Get the InboundTask attached to this channel's key for a selector.
     *
     * @param selector
     * @return the task if attached, else null
     */
    private InboundTask inboundTaskFor(Selector selector) {
        final SelectionKey key = socketChannel.keyFor(selector);
        // key is null if the channel is not registered with the selector
        if (key != null && key.attachment() instanceof InboundTask) {
            return (InboundTask) key.attachment();
        }
        return null;
    }

    private void releaseRemainingBuffer(ByteBufferPool pool) {
        // take the remaining buffer, if any, leaving null in its place
        ByteBuffer buffer;
        do {
            buffer = remainingBuffer;
        }
        while (!casRemainingBuffer(buffer, null));
        if (buffer != null) {
            pool.release(buffer);
        }
    }

    void releaseRemainingBufferOnClose() {
        releaseRemainingBuffer(bufferPool());
    }

    /**
     * Is this channel a secure channel?
     *
     * @return false
     */
    @Override
  public boolean isSecure() {
        return false;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder(128);
        sb.append(getClass().getSimpleName()).append('@').append(hexHashCode()).append('[')
                .append(socketChannel.isConnected() ? "connected" : "disconnected").append(" local=")
                .append(getLocalAddress());
        final InetSocketAddress directRemoteAddress = getDirectRemoteAddress();
        if (proxiedRemoteAddress != null) {
            sb.append(" remote=").append(proxiedRemoteAddress).append(" proxied via ").append(directRemoteAddress);
        }
        else {
            sb.append(" remote=").append(directRemoteAddress);
        }
        sb.append(']');
        return sb.toString();
    }

    private String hexHashCode() {
        return Integer.toHexString(socketChannel.hashCode());
    }

    /**
     * Create a proxy of this {@link NetworkChannel} sharing its socket channel and network context. The proxy reports
     * the given source address as its remote address.
     * 
     * @param sourceAddress
     * @return the proxy
     */
    public final NetworkChannel getProxiedChannel(final InetSocketAddress sourceAddress) {
        // The proxy shares the socket, so closing either one closes the socket for both. Its
        // closed flags are its own, read from the socket when it is built.
        return new NetworkChannel(socketChannel, networkContext, sourceAddress);
    }

    @Override
    public final void registerForRead() {
        networkContext.getSelector().registerForRead(socketChannel);
    }

    public void cancelRegistration() {
        networkContext.getSelector().cancel(socketChannel);
    }

    /**
     * Obtain a buffer, from the pool, suitable for writing to this channel.
     * <p>
     * The default implementation requests a direct buffer from the pool.
     * 
     * @param bufferPool
     *          {@link ByteBufferPool} pool to provide the buffer
     * @param minimumCapacity
     *          requested capacity, the provided buffer must have at least this capacity
     * @return {@link ByteBuffer} a suitable buffer for writing to this channel
     */
    @Override
    @MultiplexerOnly
    public ByteBuffer bufferForWriting(ByteBufferPool bufferPool, int minimumCapacity) {
        return bufferPool.provideDirect(minimumCapacity);
    }

    /**
     * Obtain a buffer, from the channel's buffer pool, suitable for reading from this channel.
     * 
     * @param minimumCapacity
     *          requested capacity, the provided buffer must have at least this capacity
     * @return {@link ByteBuffer} a suitable buffer for reading to this channel
     */
    @Override
    public ByteBuffer bufferForReading(int minimumCapacity) {
        return bufferPool().provideDirect(minimumCapacity);
    }

    /**
     * Compare and set the remaining buffer.
     * 
     * @param expectedBuffer
     *
     * @param newBuffer
     *
     * @return boolean value of 'compareAndSet'
     */
    private boolean casRemainingBuffer(ByteBuffer expectedBuffer, ByteBuffer newBuffer) {
        return REMAINING_BUFFER.compareAndSet(this, expectedBuffer, newBuffer);
    }

    /**
     * Set the remaining buffer without CAS
     * 
     * @param newBuffer
     */
    @MultiplexerOnly
    private void setRemainingBuffer(ByteBuffer newBuffer, ByteBufferPool bufferPool) {
        // If the channel is already closed, the buffer is released here, since the close may have
        // run its own release before this buffer was set. The CAS in releaseRemainingBuffer keeps
        // a buffer from being released twice.
        REMAINING_BUFFER.lazySet(this, newBuffer);

        // release the buffer if the channel has already been closed
        if (!isOpen()) {
            releaseRemainingBuffer(bufferPool);
        }
    }

  /**
   * Checks whether we have any unflushed output data.
   */
  protected boolean hasRemainingOutputData() {
    return remainingBuffer != null;
    }

    @Override
    public int minimumReadBufferSize() {
        return 0;
    }

    public final InetSocketAddress getLocalAddress() {
        int localPort = socketChannel.socket().getLocalPort();
        // The socket reports -1 for the local port while it is unbound.
        if (localPort == -1) {
            // unbound so return null
            return null;
        }
        return new InetSocketAddress(socketChannel.socket().getLocalAddress(), localPort);
    }

    @Override
    public final InetSocketAddress getRemoteAddress() {
        if (proxiedRemoteAddress != null) {
            return proxiedRemoteAddress;
        }
        else {
            return getDirectRemoteAddress();
        }
    }

    private InetSocketAddress getDirectRemoteAddress() {
        final InetAddress remoteAddress = socketChannel.socket().getInetAddress();
        // Null while the socket is not connected; toString then shows remote=null.
        if (remoteAddress == null) {
            // not connected so return null
            return null;
        }
        return new InetSocketAddress(remoteAddress, socketChannel.socket().getPort());
    }
}
