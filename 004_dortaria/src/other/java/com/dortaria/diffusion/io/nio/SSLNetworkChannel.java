package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * NetworkChannel decorator to encrypt/decrypt data.
 */
@NotThreadSafe
public final class SSLNetworkChannel extends NetworkChannel {

    private static final Logger LOG = I18nLogger.getLogger(SSLNetworkChannel.class);
    private static final ByteBuffer EMPTY_BYTE_BUFFER = ByteBuffer.allocate(0);

    static final String CIPHER_SUITES_PROP = "https.cipherSuites";
    private static final String CIPHER_SUITES =
        System.getProperty(CIPHER_SUITES_PROP,
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA," +
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
    private static final String PROTOCOLS =
            System.getProperty("diffusion.tls.protocols", "TLSv1.2");
    private final SSLEngine sslEngine;

    /**
     * Placeholder for the input buffer during a read operation.
     */
    private static final ByteBuffer RESERVED =
            ByteBuffer.allocate(0).asReadOnlyBuffer();

    /**
     * Placeholder for the input buffer during a handshake phase.
     */
    private static final ByteBuffer HANDSHAKE =
            ByteBuffer.allocate(0).asReadOnlyBuffer();

    // Encrypted inbound data buffer. It is:
    //
    //  - HANDSHAKE until the handshake has completed, when it is replaced
    //    by a buffer from the pool.
    //  - Set to RESERVED during read. It must *not* be accessed
    //    while set to RESERVED.
    //  - Set to null once released.
    private static final AtomicReferenceFieldUpdater<SSLNetworkChannel, ByteBuffer> INBOUND_BUFFER =
            AtomicReferenceFieldUpdater.newUpdater(
                    SSLNetworkChannel.class, ByteBuffer.class, "encryptedInboundBuffer");

    private volatile ByteBuffer encryptedInboundBuffer = HANDSHAKE;

    private volatile ByteBuffer remainingBuffer;

    private final boolean thisIsTraceLogging = LOG.isTraceEnabled();
    private final boolean thisIsDebugLogging = LOG.isDebugEnabled();

    private final int outboundPacketSize;
    private final int inboundPacketSize;
    private final int minimumReadBufferSize;

    /**
     * @return the SSL engine
     */
    SSLEngine getSSLEngine() {
        return sslEngine;
    }

    /**
     * Constructor.
     *
     * @param originalChannel the original channel being wrapped
     * @param sslContext the ssl context; if {@code null}, {@link SSLContext#getDefault()} is used.
     * @param clientMode {@code true} if SSLChannel is used in a client context; {@code false} for a server context
     * @param inputBufferSize the input network buffer space
     * @param outputBufferSize the output network buffer space
     * @throws NoSuchAlgorithmException if a required algorithm is not found
     */
    public SSLNetworkChannel(
            NetworkChannel originalChannel,
            SSLContext sslContext,
            boolean clientMode,
            int inputBufferSize,
            int outputBufferSize)
        throws NoSuchAlgorithmException {

        super(originalChannel);

        if (sslContext != null) {
            sslEngine = sslContext.createSSLEngine();
        }
        else {
            sslEngine = SSLContext.getDefault().createSSLEngine();
        }
        sslEngine.setUseClientMode(clientMode);
        sslEngine.setEnabledCipherSuites(
            parseAndRestrictProperty(CIPHER_SUITES, sslEngine.getSupportedCipherSuites()));
        sslEngine.setEnabledProtocols(
                parseAndRestrictProperty(PROTOCOLS, sslEngine.getSupportedProtocols()));

        final SSLSession session = sslEngine.getSession();
        minimumReadBufferSize = session.getApplicationBufferSize();
        final int packetBufferSize = session.getPacketBufferSize();
        outboundPacketSize = Math.max(packetBufferSize, outputBufferSize);
        inboundPacketSize = Math.max(packetBufferSize, inputBufferSize);
    }

    static String[] parseAndRestrictProperty(String propertyValue, String[] allowedValues) {
        String[] split = propertyValue.split(",", -1);

        Set<String> result = new HashSet<>(split.length);
        for(String element : split) {
           result.add(element.trim());
        }

        result.retainAll(Arrays.asList(allowedValues));
        return result.toArray(new String[result.size()]);
    }

    public void inboundHandshake(ByteBuffer buffer) throws IOException {
        startHandShake();
        doHandshakeLoop(buffer, true);
    }

    @Override
    public boolean isSecure() {
        return true;
    }

    @Override
    public int read(ByteBuffer buffer) throws IOException {
        ByteBuffer encrypted;
        for (;;) {
            encrypted = encryptedInboundBuffer;
            if (encrypted == null || encrypted == HANDSHAKE) {
                throw new ClosedChannelException();
            }
            else if (encrypted != RESERVED &&
                    casInboundBuffer(encrypted, RESERVED)) {
                break;
            }
        }
        final int readresult;
        try {
            readresult = readLoop(buffer, encrypted);
        }
        finally {
            // set the default
            INBOUND_BUFFER.lazySet(this, encrypted);

            // Don't retain buffers for a closing channel (there may also be
            // another thread in the process of a read operation)
            if (!isOpen()) {
                releaseInboundBuffer(directBufferPool());
            }
        }
        buffer.flip();
        return readresult;
    }

    public void handShake(ByteBuffer destBuffer) throws IOException {
        startHandShake();
        doHandshakeLoop(destBuffer, false);
    }

    void startHandShake() throws IOException {
        sslEngine.beginHandshake();
    }

    void endHandShake(ByteBuffer inputBuffer, ByteBuffer destBuffer) throws IOException {
        // The input buffer may already contain data, so drain it here and add
        // the result to the destination buffer.
        if (inputBuffer != null && inputBuffer.position() > 0) {
            destBuffer.clear();
            if (readLoop(destBuffer, inputBuffer) == -1) {
                throw new SSLException("Handshake error, EOF reached");
            }
        }

        // Install a pooled inbound buffer; if the state is no longer
        // HANDSHAKE the new buffer is returned to the pool.
        if (isOpen()) {
            final ByteBuffer encrypted = directBufferPool().provide(inboundPacketSize);
            if (!casInboundBuffer(HANDSHAKE, encrypted)) {
                directBufferPool().release(encrypted);
            }
        }
    }

    /**
     * Perform a handshaking loop until the handshake is finished
     * @param destBuffer the buffer for decrypted data; holds the initial input if {@code hasData}
     * @param hasData true if a valid buffer has been provided for input
     *
     * @throws IOException if the handshake/IO fails
     */
    void doHandshakeLoop(final ByteBuffer destBuffer, final boolean hasData) throws IOException {
        if (thisIsTraceLogging) {
                LOG.trace("'{}:' doHandshake starting", this);
        }

        HandshakeStatus status = sslEngine.getHandshakeStatus();
        ByteBuffer inputBuffer = null;
        if (hasData) {
            inputBuffer = directBufferPool().provide(inboundPacketSize);
            inputBuffer.put(destBuffer);
            destBuffer.clear();
        }
        try {
            while (status != HandshakeStatus.FINISHED) {
                if (thisIsTraceLogging) {
                    LOG.trace("'{}:' doHandshake loop - status='{}'", this, status);
                }
                switch (status) {
                case NEED_UNWRAP:
                    if (inputBuffer == null) {
                        // we don't really need this unless we're going to use it
                        inputBuffer = directBufferPool().provide(inboundPacketSize);
                    }
                    status = doHandshakeRead(inputBuffer, destBuffer);
                    if (inputBuffer.position() == 0) {
                        directBufferPool().release(inputBuffer);
                        inputBuffer = null;
                    }
                    break;
                case NEED_WRAP:
                    status = doHandshakeWrite();
                    break;
                default:
                    throw new SSLException("Invalid Handshaking State: Handshake status: " + status);
                }
            }
            if (thisIsTraceLogging) {
                LOG.trace("'{}:' doHandshake finished '{}'", this, inputBuffer);
            }
            endHandShake(inputBuffer, destBuffer);
        } finally {
            if (inputBuffer != null) {
                directBufferPool().release(inputBuffer);
            }
        }
    }

    /**
     * Perform handshake read operations
     * @param inputBuffer the buffer holding encrypted input
     * @param destBuffer the buffer for decrypted data
     * @return HandshakeStatus
     * @throws IOException if the handshake/IO fails
     */
    HandshakeStatus doHandshakeRead(ByteBuffer inputBuffer, ByteBuffer destBuffer) throws IOException {
        if (thisIsTraceLogging) {
            LOG.trace("'{}:' doHandshakeRead starting", this);
        }
        HandshakeStatus status = sslEngine.getHandshakeStatus();
        if (inputBuffer.position() == 0) {
            readHandshakeData(inputBuffer);
        }

        while (status == HandshakeStatus.NEED_UNWRAP && inputBuffer.position() > 0) {
            final SSLEngineResult sslResult = unwrap(destBuffer, inputBuffer);
            status = sslResult.getHandshakeStatus();
            final Status unwrapResultStatus = sslResult.getStatus();
            switch (unwrapResultStatus) {
            case OK:
                switch (status) {
                case NEED_TASK:
                    if (thisIsTraceLogging) {
                        LOG.trace("'{}:' execute delegated task '{}'", this, inputBuffer);
                    }
                    status = executeDelegatedTask();
                    break;
                case FINISHED:
                case NOT_HANDSHAKING:
                    if (thisIsTraceLogging) {
                        LOG.trace("'{}:' doHandshake finished 1 '{}'", this, inputBuffer);
                    }
                    return HandshakeStatus.FINISHED;
                default:
                } // end switch
                break;
            case BUFFER_OVERFLOW:
                throw new SSLException("SSL Buffer Overflow");
            case BUFFER_UNDERFLOW:
                readHandshakeData(inputBuffer);
                return status;
            default:
                throw new SSLException(
                        "SSL Handshake exception: Status: "+ unwrapResultStatus + " Handshake status: " + status);
            }
        }

        return status;
    }

    private int readHandshakeData(ByteBuffer inputBuffer) throws IOException {
        int result;
        while ((result = doRead(inputBuffer)) == 0) {
            if (thisIsTraceLogging) {
                LOG.trace("'{}:' read result='{}'", this, result);
            }
        }
        if (thisIsTraceLogging) {
            LOG.trace("'{}:' read result='{}'", this, result);
        }
        if (result == -1) {
            try {
                sslEngine.closeInbound();
            } catch (SSLException ex) {
                if (thisIsDebugLogging) {
                    LOG.debug("Close Inbound Error", ex);
                }
            }
            throw new EOFException("Connection closed");
        }
        return result;
    }

    /**
     * Perform handshake write operations
     * @return HandshakeStatus
     * @throws IOException if the handshake/IO fails
     */
    HandshakeStatus doHandshakeWrite() throws IOException {
        if (thisIsTraceLogging) {
            LOG.trace("'{}:' doHandshakeWrite starting", this);
        }
        HandshakeStatus status = HandshakeStatus.NEED_WRAP;
        while (status == HandshakeStatus.NEED_WRAP) {
            final ByteBuffer outputBuffer = directBufferPool().provide(outboundPacketSize);
            try {
                final SSLEngineResult sslResult = wrap(EMPTY_BYTE_BUFFER, outputBuffer);
                status = sslResult.getHandshakeStatus();
                if (sslResult.getStatus() != Status.OK) {
                    throw new SSLException(
                            "Handshaking error: Status: " + sslResult.getStatus() + " Handshake status: " + status);
                }
                else if (status == HandshakeStatus.NEED_TASK) {
                    status = executeDelegatedTask();
                }
                flush(outputBuffer);
            } finally {
                directBufferPool().release(outputBuffer);
            }
        }
        return status;
    }

    @Override
    public int write(ByteBuffer buffer) throws IOException {
        int bytesConsumed = 0;
        while (buffer.hasRemaining()) {
            final ByteBuffer outputBuffer = directBufferPool().provide(outboundPacketSize);
            try {
                final SSLEngineResult result = wrap(buffer, outputBuffer);
                super.write(outputBuffer);
                bytesConsumed += result.bytesConsumed();
            } finally {
                directBufferPool().release(outputBuffer);
            }
        }
        return bytesConsumed;
    }

    @Override
    protected boolean nonBlockingWriteBuffer(final ByteBuffer buffer, final DirectByteBufferPool directBufferPool)
            throws IOException {

        assert !buffer.isDirect() : buffer;
        nonBlockingFlush(directBufferPool);
        ByteBuffer remainingbuffer;
        if ((remainingbuffer = this.remainingBuffer) != null) {
            this.remainingBuffer = accumulateOverflowBuffer(buffer, remainingbuffer);
            return false;
        }
        else {
            final ByteBuffer outputBuffer = directBufferPool.provide(outboundPacketSize);
            try {
                wrapAll(buffer, outputBuffer);
            } catch (IOException ioe) {
                directBufferPool.release(outputBuffer);
                throw ioe;
            }
            if (buffer.hasRemaining()) {
                // set the pending buffer.
                this.remainingBuffer = buffer;
            }
            final boolean fullyWritten = super.nonBlockingWriteBuffer(outputBuffer, directBufferPool);
            return fullyWritten && !buffer.hasRemaining();
        }
    }

    private static ByteBuffer accumulateOverflowBuffer(final ByteBuffer buffer, final ByteBuffer overflow) {
        if (overflow.capacity() - overflow.limit() >= buffer.remaining()) {
            // there's room in the buffer
            overflow.mark();
            overflow.position(overflow.limit());
            overflow.limit(overflow.capacity());
            overflow.put(buffer);
            overflow.limit(overflow.position());
            overflow.reset();
            return overflow;
        }
        else {
            // need to allocate a new buffer
            final ByteBuffer overflowBuffer = ByteBuffer.allocate(overflow.remaining() + buffer.remaining());

            overflowBuffer.put(overflow);
            overflowBuffer.put(buffer);
            overflowBuffer.flip();
            return overflowBuffer;
        }
    }

    @Override
    protected boolean nonBlockingFlush(final DirectByteBufferPool directPool) throws IOException {

        if (!super.nonBlockingFlush(directPool)) {
            // need to have something written to the socket before we can attempt an update.
            return false;
        }

        final ByteBuffer buf;

        if ((buf = this.remainingBuffer) != null) {
            final ByteBuffer outputBuffer = directPool.provide(outboundPacketSize);
            try {
                wrapAll(buf, outputBuffer);
            } catch (IOException ioe) {
                directPool.release(outputBuffer);
                throw ioe;
            }

            if (!buf.hasRemaining()) {
                this.remainingBuffer = null;
            }

            final boolean fullyWritten = super.nonBlockingWriteBuffer(outputBuffer, directPool);
            return fullyWritten && !buf.hasRemaining();
        } else {
            return true;
        }
    }

    /**
     * Read as much data as possible.
     *
     * @param buffer the buffer for decrypted data
     * @param encrypted the buffer holding encrypted data
     *
     * @return the number of bytes read
     */
    private int readLoop(final ByteBuffer buffer, ByteBuffer encrypted) throws IOException {

        buffer.limit(buffer.capacity());

        for (;;) {

            final int initialPosition = buffer.position();
            final SSLEngineResult result = unwrapAll(buffer, encrypted);
            if (buffer.position() > initialPosition) {
                return buffer.position()-initialPosition;
            }

            if (result.getStatus() == Status.CLOSED) {
                return -1;
            }

            final int readresult = doRead(encrypted);

            if (readresult < 1) {
                return readresult;
            }
        }
    }

    /**
     * Read from the socket channel, closing the inbound side of the engine
     * on end of stream.
     *
     * @param buffer the buffer to use for reading
     * @return the number of bytes read
     *
     * @throws IOException if the read fails
     */
    private int doRead(final ByteBuffer buffer) throws IOException {

        final int result = getSocketChannel().read(buffer);
        if (result == -1) {
            try {
                sslEngine.closeInbound();
            } catch (IOException ignore) {
                if (thisIsDebugLogging && LOG.isDebugEnabled()) {
                    LOG.debug("doRead: Ignoring IOException on close: '{}'", ignore.getLocalizedMessage());
                }
            }
        }
        return result;
    }

    /**
     * @param byteBuffer the buffer to unwrap into
     * @param encrypted the buffer holding encrypted data
     * @return the result
     * @throws SSLException if the unwrap buffer was too small
     */
    private SSLEngineResult unwrapAll(final ByteBuffer byteBuffer, ByteBuffer encrypted) throws SSLException {

        SSLEngineResult result;

        do {
            result = unwrap(byteBuffer, encrypted);
            switch (result.getStatus()) {
            case OK:
                if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
                    executeDelegatedTask();
                }
                break;
            case BUFFER_OVERFLOW:
                if (thisIsDebugLogging && LOG.isDebugEnabled()) {
                    LOG.debug(
                            "SSL Buffer Full @ pos='{}', capacity='{}' - try increasing input buffer size",
                            byteBuffer.position(), byteBuffer.capacity());
                }
                if (byteBuffer.position() == 0) {
                    throw new SSLException("Buffer overflow : input buffer of size " + byteBuffer.capacity()
                            + " is too small");
                }
                break;
            case BUFFER_UNDERFLOW:
            case CLOSED:
                break;
            default:
                throw new SSLException("Unwrap error: " + result.getStatus());
            }
        } while (encrypted.position() > 0 && result.getStatus() == SSLEngineResult.Status.OK);

        return result;
    }

    /**
     * Unwrap operation with trace logging
     * @param destBuffer the buffer for decrypted data
     * @param origBuffer the buffer holding encrypted data
     * @return the operation result
     * @throws SSLException if the unwrap fails
     */
    private SSLEngineResult unwrap(final ByteBuffer destBuffer, final ByteBuffer origBuffer) throws SSLException {
        if (thisIsTraceLogging) {
            LOG.trace("'{}:' start unwrap - src: '{}',  dst: '{}'", this, origBuffer, destBuffer);
        }
        assert origBuffer != RESERVED : "RESERVED";
        assert origBuffer != HANDSHAKE : "HANDSHAKE";
        origBuffer.flip();
        final SSLEngineResult result = sslEngine.unwrap(origBuffer, destBuffer);
        origBuffer.compact();
        if (thisIsTraceLogging && LOG.isTraceEnabled()) {
            int bytesProduced = result.bytesProduced();
            LOG.trace(
                    "'{}:' after unwrap - src: '{}' dst: '{}' consumed: '{}' produced: '{}' status: '{}' handshakeStatus: '{}'",
                    this, origBuffer, destBuffer, result.bytesConsumed(), result.bytesProduced(), result.getStatus(),
                    result.getHandshakeStatus());
            if (bytesProduced > 0) {
                destBuffer.position(destBuffer.position() - bytesProduced); // take a peek at the unencrypted data
                final byte[] producedBytes = new byte[bytesProduced];
                destBuffer.get(producedBytes);
                LOG.trace("{}: '{}'", this, CharsetUtils.bytesUTF8ToString(producedBytes));
            }
        }
        return result;
    }

    private SSLEngineResult wrap(ByteBuffer byteBuffer, ByteBuffer outputBuffer) throws SSLException {

        final SSLEngineResult result = sslEngine.wrap(byteBuffer, outputBuffer);
        if (result.getStatus() != Status.OK) {
            throw new SSLException("SSL Wrap result [" + result + "]");
        }
        outputBuffer.flip();
        return result;
    }

    private void wrapAll(final ByteBuffer byteBuffer, final ByteBuffer outputBuffer) throws SSLException {

        SSLEngineResult result = sslEngine.wrap(byteBuffer, outputBuffer);

        while (byteBuffer.hasRemaining() && result.getStatus() == Status.OK) {
            result = sslEngine.wrap(byteBuffer, outputBuffer);
        }

        outputBuffer.flip();
    }

    private HandshakeStatus executeDelegatedTask() {

        Runnable runnable;

        while ((runnable = sslEngine.getDelegatedTask()) != null) {
            runnable.run();
        }

        return sslEngine.getHandshakeStatus();
    }

    /**
     * @return {@code true} if this channel has remaining output data
     */
    @Override
    protected boolean hasRemainingOutputData() {
        return super.hasRemainingOutputData() || remainingBuffer != null;
    }

    @Override
    public void doClose() {
        try {
            if (hasRemainingOutputData()) {
                LOG.warn("IO_NIO_SSL_CLOSE_ERROR", this);
            }
            else {
                final SSLEngine engine = sslEngine;
                engine.closeOutbound();
                if (!engine.isOutboundDone() && isOpen()) {
                    // Flush the sslEngine close notifications.
                    ByteBuffer outputBuffer = directBufferPool().provide(outboundPacketSize);
                    try {
                        while (!engine.isOutboundDone()
                              && engine.wrap(EMPTY_BYTE_BUFFER, outputBuffer).getStatus() == Status.OK) {
                              // do nothing
                        }
                        outputBuffer.flip();
                        flush(outputBuffer);
                    } catch (IOException ioe) {
                        LOG.debug("Ignoring Exception on close", ioe);
                    } finally {
                        directBufferPool().release(outputBuffer);
                    }
                }
                if (!engine.isInboundDone() && isOpen()) {
                    try {
                        while (!engine.isInboundDone()) {
                            final ByteBuffer inputBuffer = ByteBuffer.allocate(minimumReadBufferSize());
                            if (read(inputBuffer) <= 0) {
                                break;
                            }
                        }
                        engine.closeInbound();
                    } catch (IOException ignore) {
                        LOG.debug("Ignoring Exception on close", ignore);
                    }
                }
            }
        } finally {
            super.doClose();
            releaseInboundBuffer(directBufferPool());
        }
    }

    @Override
    @MultiplexerOnly
    public ByteBuffer bufferForWriting(final DirectByteBufferPool directPool, int minimumCapacity) {
        return ByteBuffer.allocate(minimumCapacity);
    }

    @Override
    public ByteBuffer bufferForReading(final DirectByteBufferPool directPool, int minimumCapacity) {
        return ByteBuffer.allocate(Math.max(minimumReadBufferSize, minimumCapacity));
    }

    @Override
    public int minimumReadBufferSize() {
        return minimumReadBufferSize;
    }

    /**
     * Release the inbound buffer, if not already in use.
     *
     * @param pool the pool to release to
     */
    private void releaseInboundBuffer(final DirectByteBufferPool pool) {
        ByteBuffer encrypted;
        for (;;) {
            encrypted = encryptedInboundBuffer;
            if (encrypted == RESERVED) {
                // being used by a read
                break;
            }
            else if (casInboundBuffer(encrypted, null)) {
                if (encrypted != null) {
                    pool.release(encrypted);
                }
                break;
            }
        }
    }

    /**
     * Compare and set the inbound buffer state.
     *
     * @param excepted the expected state
     * @param newbuffer the new state
     *
     * @return {@code true} if the state was successfully set
     */
    private boolean casInboundBuffer(final ByteBuffer excepted, final ByteBuffer newbuffer) {
        return INBOUND_BUFFER.compareAndSet(this, excepted, newbuffer);
    }

}
