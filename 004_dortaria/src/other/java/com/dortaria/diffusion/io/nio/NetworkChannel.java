package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.proxy.ProxiedTransportInfo;
import com.dortaria.diffusion.io.proxy.TransportInfo;
import com.dortaria.diffusion.io.selector.SelectorTask;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic representation of a channel for inbound and outbound message exchange.
 */
@NotThreadSafe
public class NetworkChannel implements ReadableNetworkChannel, WritableNetworkChannel, ByteSink {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkChannel.class);

    /**
     * Blocking flushes write at most 131072 bytes per socket write.
     */
    private static final int MAX_CHUNK_SIZE = 128 * 1024;

    /**
     * Updated by compare-and-set, so a flush and a close cannot both take and release the same
     * buffer.
     */
    private static final AtomicReferenceFieldUpdater<NetworkChannel, ByteBuffer> REMAINING_BUFFER =
            AtomicReferenceFieldUpdater.newUpdater(NetworkChannel.class, ByteBuffer.class, "remainingBuffer");

    private final TransportInfo transportInfo;

    private final SocketChannel socketChannel;

    /**
     * Remaining buffer from non-blocking write
     */
    private volatile ByteBuffer remainingBuffer;

    private final DirectByteBufferPool directBufferPool;

    private final UnifiedSelector selector;

    private volatile long writeTimeout;

    public NetworkChannel(
        SocketChannel socketChannel,
        long writeTimeout,
        TransportInfo transportInfo,
        UnifiedSelector selector,
        DirectByteBufferPool directBuffers) {

        this.socketChannel = socketChannel;
        this.writeTimeout = writeTimeout;
        this.transportInfo = transportInfo;
        this.selector = selector;
        this.directBufferPool = directBuffers;
    }

    /**
     * The copy shares the socket, selector and pool, but starts with no pending output of its own.
     */
    protected NetworkChannel(NetworkChannel originalChannel) {
        this(
            originalChannel.socketChannel,
            originalChannel.writeTimeout,
            originalChannel.transportInfo,
            originalChannel.selector,
            originalChannel.directBufferPool);
    }

    public void setFileServingMode(long timeout) {
        writeTimeout = timeout;
    }

    /**
     * @return the underlying socket channel.
     */
    public final SocketChannel getSocketChannel() {
        return socketChannel;
    }

    protected final DirectByteBufferPool directBufferPool() {
        return directBufferPool;
    }

    @Override
    public int write(ByteBuffer buffer) throws IOException {
        // A blocking write must not overtake bytes still pending from a non-blocking write.
        assert !hasRemainingOutputData() : "write() called in conjunction with non-blocking I/O";

        int bytesToWrite = buffer.remaining();

        writeBuffer(buffer);

        if (buffer.hasRemaining()) {
            // we didn't finish, enter the wait => write retry loop
            flushBuffer(buffer);
        }

        // Reports the full count, since flushBuffer either writes everything or throws.
        return bytesToWrite;
    }

    /**
     * Write buffer, logging if less than all bytes written.
     *
     * @param buffer the buffer.
     * @return the number of byes written.
     * @throws IOException if an I/O error occurs.
     */
    private int writeBuffer(ByteBuffer buffer) throws IOException {
        int wanted = buffer.remaining();
        int bytes = socketChannel.write(buffer);

        // ... did we write as many bytes as we wanted?
        if (bytes < wanted) {
            LOG.trace("{}: Tried to write {} bytes, but only managed {}", this, wanted, bytes);
        }

        return bytes;
    }

    @MultiplexerOnly
    protected boolean nonBlockingWriteBuffer(ByteBuffer buffer, DirectByteBufferPool directPool) throws IOException {
        // Only one partial write may be pending at a time.
        if (null != remainingBuffer) {
            throw new IllegalStateException("previous write has not completed; remaining buffer=" + remainingBuffer);
        }

        int bytesWritten;
        try {
            bytesWritten = writeBuffer(buffer);
        }
        catch (IOException ioe) {
            // We don't need it anymore - release buffer
            directPool.release(buffer);
            throw ioe;
        }

        if (buffer.hasRemaining()) {
            LOG.trace("Partial write of '{}' bytes, remaining buffer '{}'", bytesWritten, buffer);
            // The write didn't complete - store the buffer
            setRemainingBuffer(buffer, directPool);
            return false;
        }
        else {
            // We don't need it anymore - release buffer
            directPool.release(buffer);
        }

        return true;
    }

    @Override
    @MultiplexerOnly
    public final void nonBlockingWrite(
        final ByteBuffer buffer,
        final DirectByteBufferPool directPool,
        final Executor multiplexerExecutor,
        final WriteResult callbacks) {

        try {
            if (nonBlockingWriteBuffer(buffer, directPool)) {
                callbacks.onComplete(0);
            }
            else {
                onReadyToWrite(
                    multiplexerExecutor,
                    new Runnable() {
                        // Starts at 1 because the first flush is already a retry. onComplete(0)
                        // means the write finished without waiting.
                        private int retries = 1;

                        @Override
                        public void run() {
                            try {
                                if (nonBlockingFlush(directPool)) {
                                    callbacks.onComplete(retries);
                                }
                                else {
                                    retries++;
                                    onReadyToWrite(multiplexerExecutor, this);
                                }
                            }
                            catch (IOException e) {
                                callbacks.onError(e);
                            }
                        }
                    });
            }
        }
        catch (IOException e) {
            callbacks.onError(e);
        }
    }

    @MultiplexerOnly
    private void onReadyToWrite(final Executor partialWriteExecutor, final Runnable command) {
        selector.registerForWrite(
            socketChannel,
            new WriteSelectorCallbacks() {
                @Override
                public void notifyReady() {
                    // The flush runs on the given executor, not on the selector's callback.
                    partialWriteExecutor.execute(command);
                }
            });
    }

    @MultiplexerOnly
    protected boolean nonBlockingFlush(DirectByteBufferPool directPool) throws IOException {
        ByteBuffer ob;
        do {
            // Nothing left to write
            ob = remainingBuffer;
            if (null == ob) {
                return true;
            }
        }
        while (!casRemainingBuffer(ob, null));

        int bytesWritten;
        try {
            bytesWritten = writeBuffer(ob);
        }
        catch (IOException ioe) {
            // We don't need it anymore - release buffer
            directPool.release(ob);
            throw ioe;
        }

        if (ob.hasRemaining()) {
            LOG.trace("Retry resulted in '{}' bytes being written, remaining buffer '{}'", bytesWritten, ob);
            setRemainingBuffer(ob, directPool);
            return false;
        }

        LOG.trace("Retry resulted in '{}' bytes being written, DONE", bytesWritten);

        // We don't need it anymore - release buffer
        directPool.release(ob);
        return true;
    }

    protected void flushBuffer(ByteBuffer buffer) throws IOException {
        SelectionKey key = null;
        Selector writeSelector = null;

        int attempts = 0;
        int maxAttempts = 3;
        // The timeout is split across selects: 3000 ms gives 1000 ms per select. Below 3 ms it
        // becomes 0, and select(0) blocks without limit.
        long attemptTimeout = writeTimeout / maxAttempts;
        try {
            while (buffer.hasRemaining()) {
                int bytesWritten;

                // Are we going to write more than 128KB?
                if (buffer.remaining() > MAX_CHUNK_SIZE) {
                    int originalLimit = buffer.limit();
                    // For example, position 100 gives a temporary limit of 131172. The original
                    // limit is restored after the write.
                    int chunkSizeLimit = buffer.position() + MAX_CHUNK_SIZE;

                    // Chop the limit down
                    buffer.limit(chunkSizeLimit);

                    // Attempt to write what we can
                    bytesWritten = writeBuffer(buffer);

                    // Reset original limit
                    buffer.limit(originalLimit);
                }
                else {
                    // Just write the ByteBuffer
                    bytesWritten = writeBuffer(buffer);
                }

                // did we write any data?
                if (bytesWritten > 0) {
                    // ... yes, reset attempts (since the socket is making some
                    // sort of progress and might clear up sometime in the
                    // future
                    if (!buffer.hasRemaining()) {
                        return;
                    }
                    // Any progress restarts the count of consecutive timed-out selects.
                    attempts = 0;

                    // ... completed
                    continue;
                }

                // we need to wait for writing to become possible again...
                if (writeSelector == null) {
                    writeSelector = ThreadTemporarySelector.getSelector();
                }

                // ... register interest with it
                key = socketChannel.register(writeSelector, SelectionKey.OP_WRITE);

                int keysReady = writeSelector.select(attemptTimeout);
                if (keysReady == 0) {
                    attempts++;
                    LOG.trace("{}: blocking select time out, attempt={}", this, attempts);

                    // Throws on the third consecutive select that found the socket still not
                    // writable.
                    if (attempts >= maxAttempts) {
                        throw new IOException("Write timeout after " + writeTimeout + "ms");
                    }
                }
            }
        }
        finally {
            // Cancel the key to avoid pollution the selector
            if (key != null) {
                key.cancel();
            }

            // Return the temporary selector
            if (writeSelector != null) {
                ThreadTemporarySelector.returnSelector(writeSelector);
            }
        }
    }

    /**
     * Very naive blocking write of entire NIO buffer - ensuring we loop and go
     * back to finish writing any data remaining in the buffer.
     *
     * @param buffer The message buffer from which to write data
     * @throws IOException if an I/O error occurs.
     */
    protected final void flush(ByteBuffer buffer) throws IOException {
        // A non-blocking socket needs a selector wait between writes. On a blocking socket,
        // write() itself waits.
        if (!socketChannel.isBlocking()) {
            flushBuffer(buffer);
        }
        else {
            // NB: Socket is blocking
            while (buffer.hasRemaining()) {
                // note: blocking is taken care of by socket.write
                writeBuffer(buffer);
            }
        }
    }

    @Override
    public int read(ByteBuffer buffer) throws IOException {
        try {
            // Ensure our limit is set to our capacity before read
            buffer.limit(buffer.capacity());

            // Fill the buffer
            int result = socketChannel.read(buffer);

            // Flip the ByteBuffer from write to read
            buffer.flip();
            return result;
        }
        catch (ClosedChannelException ex) {
            // A closed channel is reported like end of stream.
            return -1;
        }
    }

    public boolean isOpen() {
        return socketChannel.isOpen();
    }

    @Override
    public void close() {
        // The close runs on the selector thread.
        selector.request(
            new SelectorTask() {
                @Override
                public void run(Selector selector) {
                        doClose();
                }
            });
    }

    protected void doClose() {
        IOUtils.closeQuietly(socketChannel);
        // A buffer stored after this point is still released, because setRemainingBuffer checks
        // isOpen after storing.
        releaseRemainingBuffer(directBufferPool);
    }

    private void releaseRemainingBuffer(DirectByteBufferPool pool) {
        ByteBuffer ob;
        do {
            ob = remainingBuffer;
        }
        while (!casRemainingBuffer(ob, null));
        if (null != ob) {
            pool.release(ob);
        }
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + '@' + Integer.toHexString(hashCode()) + '[' + transportInfo + ']';
    }

    /**
     * @param sourceAddress
     * @param destinationAddress
     * @return A channel with the same socket but wrapped in special source accessors which makes use of the information about the original source of data.
     */
    public final NetworkChannel getProxiedChannel(InetSocketAddress sourceAddress, InetSocketAddress destinationAddress) {
        // The returned channel shares this socket but tracks its own pending output.
        return new NetworkChannel(
            socketChannel,
            writeTimeout,
            new ProxiedTransportInfo(transportInfo, sourceAddress, destinationAddress),
            selector,
            directBufferPool);
    }

    /**
     * @return the transportInfo
     */
    public final TransportInfo getTransportInfo() {
        return transportInfo;
    }

    /**
     * Register this channel with the appropriate read selector
     */
    @Override
    public final void registerForRead() {
        selector.registerForRead(socketChannel);
    }

    @Override
    @MultiplexerOnly
    public ByteBuffer bufferForWriting(DirectByteBufferPool directPool, int minimumCapacity) {
        return directPool.provide(minimumCapacity);
    }

    @Override
    public ByteBuffer bufferForReading(DirectByteBufferPool directPool, int minimumCapacity) {
        return directPool.provide(minimumCapacity);
    }

    private boolean casRemainingBuffer(ByteBuffer expectedBuffer, ByteBuffer newBuffer) {
        return REMAINING_BUFFER.compareAndSet(this, expectedBuffer, newBuffer);
    }

    @MultiplexerOnly
    private void setRemainingBuffer(ByteBuffer newBuffer, DirectByteBufferPool directPool) {
        // The store happens before the isOpen check. A close that already ran is then caught here
        // rather than leaking the buffer.
        REMAINING_BUFFER.lazySet(this, newBuffer);

        // The channel may already have been closed; release the buffer then.
        if (!isOpen()) {
            releaseRemainingBuffer(directPool);
        }
    }

    /**
     * @return true if this channel is expected to contain data to write.
     */
    protected boolean hasRemainingOutputData() {
        return null != remainingBuffer;
    }

    /**
     * @return the minimum capacity of read buffer. This is 0 for this implementation.
     */
    @Override
    public int minimumReadBufferSize() {
        // Zero means handlePartial only grows a read buffer once it is completely full.
        return 0;
    }
}
