package com.dortaria.diffusion.io.nio;

import static com.dortaria.diffusion.io.message.MessageChannelClosedReason.PROTOCOL_ERROR;
import static com.dortaria.diffusion.io.message.MessageChannelClosedReason.READ_EOF;
import static com.dortaria.diffusion.io.message.MessageChannelClosedReason.READ_ERROR;
import static com.dortaria.diffusion.io.message.MessageChannelClosedReason.WRITE_ERROR;

import com.dortaria.diffusion.io.ReadResult;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An extension of NIO SSL channel which provides message based read/write.
 *
 */
public final class NIOSSLChannel extends NIOBufferedChannel {

    private static final Logger LOG = LoggerFactory.getLogger(NIOSSLChannel.class);

    /**
     * Milliseconds that select waits for socket data during handshake and read before an empty
     * result is returned.
     */
    private static final int SSL_READ_TIMEOUT = 30000;

    /**
     * A zero-length source for wraps that must carry no application data, such as handshake and
     * close records.
     */
    private static final ByteBuffer EMPTY_BYTE_BUFFER = ByteBuffer.allocate(0);

    private SSLEngine theSSLEngine;

    /**
     * Holds received ciphertext not yet unwrapped.
     */
    private final ByteBuffer theEncryptedInboundBuffer;

    /**
     * Holds one wrap's ciphertext, flipped for writing to the socket.
     */
    private final ByteBuffer theEncryptedOutboundBuffer;

    /**
     * if any data has failed to send in non-blocking.
     */
    private ByteBuffer theRemainingBuffer;

    /**
     * Log levels are sampled once per instance, so later level changes do not affect it.
     */
    private final boolean thisIsTraceLogging = LOG.isTraceEnabled();

    private final boolean thisIsDebugLogging = LOG.isDebugEnabled();

    /**
     * Constructor.
     *
     * @param socketChannel The <code>SocketChannel</code> to wrap.
     * @param readBufferSize The size of the read buffer.
     * @param sslContext The  <code>SSLContext</code> to be used.
     * @param useClientMode A flag to indicate whether to be a client or a
     *        server.
     * @param writeTimeout The timeout to use for blocking writes to the
     *        channel, in milliseconds. A timeout of 0 means never timeout.
     * @param channelCloser The closer responsible for cleaning up this channel.
     * @throws NIOException if this cannot be constructed.
     */
    public NIOSSLChannel(
            SocketChannel socketChannel,
            int readBufferSize,
            SSLContext sslContext,
            boolean useClientMode,
            long writeTimeout,
            ChannelCloser channelCloser) throws NIOException {

        super(socketChannel, readBufferSize, writeTimeout, channelCloser);
        try {
            // The channel must be non-blocking. readWithTemporarySelector registers it with a
            // Selector, which rejects blocking channels, and its drain loops rely on read
            // returning 0.
            socketChannel.configureBlocking(false);
        } catch (IOException e) {
            throw new NIOException("Unable to configure blocking to false : " + e.getLocalizedMessage());
        }

        // A null context falls back to the JVM default SSLContext.
        if (sslContext != null) {
            theSSLEngine = sslContext.createSSLEngine();
        } else {
            try {
                theSSLEngine = SSLContext.getDefault().createSSLEngine();
            } catch (NoSuchAlgorithmException e) {
                throw new NIOException("Unable to use default SSL context to create an SSL engine", e);
            }
        }

        theSSLEngine.setUseClientMode(useClientMode);

        // create input and output buffers
        final SSLSession sslSession = theSSLEngine.getSession();

        // The packet buffer size is the largest encrypted record the session produces, so one
        // wrap's output or one inbound record fits in these buffers.
        final int sslPacketBufferSize = sslSession.getPacketBufferSize();
        theEncryptedInboundBuffer = ByteBuffer.allocate(sslPacketBufferSize);
        theEncryptedOutboundBuffer = ByteBuffer.allocate(sslPacketBufferSize);

    }

    /**
     * Constructor.
     *
     * @param socketChannel The <code>SocketChannel</code> to wrap.
     * @param readBuffer an initial read buffer.
     * @param sslContext The  <code>SSLContext</code> to be used.
     * @param writeTimeout The timeout to use for blocking writes to the
     *        channel, in milliseconds. A timeout of 0 means never timeout.
     * @param channelCloser The closer responsible for cleaning up this channel.
     * @throws NIOException if this cannot be constructed.
     */
    public NIOSSLChannel(
            SocketChannel socketChannel,
            ByteBuffer readBuffer,
            SSLContext sslContext,
            long writeTimeout,
            ChannelCloser channelCloser) throws NIOException {
        // This constructor always uses server mode and sizes the read buffer from readBuffer's
        // capacity.
        this(socketChannel, readBuffer.capacity(), sslContext, false, writeTimeout, channelCloser);
        // Bytes read from the socket before this channel existed are treated as encrypted input,
        // so the handshake unwraps them before reading the socket. put copies readBuffer's
        // remaining bytes and throws BufferOverflowException if they exceed the packet buffer
        // size.
        theEncryptedInboundBuffer.put(readBuffer);
    }

    @Override
    public boolean isSecure() {
        return true;
    }

    /**
     * Initiate a handshake.
     *
     * @throws MessageChannelException if handshake failed.
     */
    public synchronized void handShake() throws MessageChannelException {

        try {
            theSSLEngine.beginHandshake();
        } catch (SSLException e) {
            throw new MessageChannelException(
                    "Error beginning SSL Handshake",
                    e,
                    PROTOCOL_ERROR);
        }
        doHandshake();

        // if some data followed the SSL handshake then try and unwrap it
        // to ensure we don't miss it when the select is bypassed.
        if (theEncryptedInboundBuffer.position() > 0) {
            // Application data that arrived with the last handshake records has already been taken
            // off the socket, so no select would report it. Unwrapping it now keeps it in the
            // input buffer.
            read();
        }

        // now that there may be data in the inbound buffer
        // limit the outbound buffer.
        theEncryptedOutboundBuffer.limit(theEncryptedOutboundBuffer.position());

    } // end synchronized handShake

    /**
     * Carry out a handshake negotiation by reading and writing until the
     * handshake is finished. This presupposes that the handshake has been
     * initiated by the <code>beginHandshake</code> method call.
     *
     * @throws MessageChannelException Indicates an unexpected state has been
     *     reached during SSL processing.
     */
    private void doHandshake() throws MessageChannelException {

        if (thisIsTraceLogging) {
            LOG.trace("'{}:' doHandshake starting", this);
        }

        HandshakeStatus handshakeStatus = theSSLEngine.getHandshakeStatus();
        // Preloaded encrypted bytes are unwrapped on the first NEED_UNWRAP without a socket read.
        // The flag is cleared after that, so later rounds read first.
        boolean inboundBufferHasContent = theEncryptedInboundBuffer.position() > 0;

        SocketChannel socketChannel = getSocketChannel();

        while (handshakeStatus != HandshakeStatus.FINISHED) {

            if (thisIsTraceLogging) {
                LOG.trace("'{}:' doHandshake loop - status='{}'", this, handshakeStatus);
            }

            switch (handshakeStatus) {

                case NEED_UNWRAP:

                    if (!inboundBufferHasContent) {

                        final ReadResult readResult;
                        try {
                            // Read incoming data
                            readResult = doRead();
                            if (thisIsTraceLogging) {
                                LOG.trace("'{}:' read result='{}'", this, readResult);
                            }
                        } catch (final Throwable t) {
                            if (thisIsTraceLogging) {
                                LOG.trace("SSLConnectionChannel.doHandshake doRead error in '{}:'", this, t);
                            }
                            throw new MessageChannelException(
                                    "Error in SSL Read during handshake [" + t.getLocalizedMessage() + "]",
                                    t,
                                    PROTOCOL_ERROR);
                        }
                        // Reading no bytes during the handshake is treated as the peer
                        // closing. The engine is told with closeInbound, and a failure there
                        // is only logged.
                        if (!readResult.bytesRead()) {
                            try {
                                theSSLEngine.closeInbound();
                            } catch (SSLException e) {
                                if (thisIsDebugLogging) {
                                    LOG.debug("Close Inbound Error", e);
                                }
                            }
                            throw new MessageChannelException("Connection closed", READ_EOF);
                        }
                    } else {
                        inboundBufferHasContent = false;
                    }

                    // One socket read may carry several handshake records, so unwrap repeats while
                    // the engine still asks for input.
                    do {
                        SSLEngineResult sslEngineResult = null;
                        // Process incoming data
                        try {
                            // The engine needs a destination buffer even for handshake records, so
                            // the plaintext input buffer is used.
                            sslEngineResult = unwrap(getInputBuffer());
                        } catch (Exception e) {
                            throw new MessageChannelException("SSL Unwrap error: handshake status : "
                                    + handshakeStatus
                                    + " : "
                                    + e.getLocalizedMessage(), e, PROTOCOL_ERROR);
                        }
                        handshakeStatus = sslEngineResult.getHandshakeStatus();

                        // This break leaves only the do-while loop. The status stays NEED_UNWRAP,
                        // so the outer loop reads more socket bytes before it unwraps again.
                        if (sslEngineResult.getStatus() == Status.BUFFER_UNDERFLOW) {
                            // need to read more to get the entire message.
                            break;
                        }

                        switch (sslEngineResult.getStatus()) {
                            case OK:
                                switch (handshakeStatus) {
                                    case NOT_HANDSHAKING:
                                        throw new MessageChannelException("No SSL Handshake", PROTOCOL_ERROR);

                                    case NEED_TASK:
                                        handshakeStatus = executeDelegatedTask();
                                        break;
                                    case FINISHED:
                                        if (thisIsTraceLogging) {
                                            LOG.trace("'{}:' doHandshake finished 1 '{}'",
                                                this,
                                                theEncryptedInboundBuffer);
                                        }
                                        return;
                                    default:
                                        break;
                                }
                                break;
                            case BUFFER_OVERFLOW:
                                // Overflow here means the plaintext input buffer cannot hold a
                                // record, and retrying cannot cure that.
                                throw new MessageChannelException("SSL Buffer Overflow", PROTOCOL_ERROR);

                            default:
                                throw new MessageChannelException("SSL Handshake exception: " + "Status: "
                                    + sslEngineResult.getStatus()
                                    + " Handshake status: "
                                    + handshakeStatus, PROTOCOL_ERROR);
                        }
                        // keep unwrapping while the engine still needs to unwrap
                    } while (handshakeStatus == HandshakeStatus.NEED_UNWRAP);

                    // When the engine must reply at once, control falls through to NEED_WRAP
                    // without another outer pass.
                    if (handshakeStatus != HandshakeStatus.NEED_WRAP) {
                        break;
                    } // else fall through to wrap.
                case NEED_WRAP:
                    SSLEngineResult sslEngineResult;

                    // Process outgoing data
                    try {
                        // Wrapping an empty source makes the engine emit only handshake records.
                        sslEngineResult = wrap(EMPTY_BYTE_BUFFER);
                    } catch (MessageChannelException e) {
                        throw new MessageChannelException(
                                "SSL wrap error " + e.getLocalizedMessage(),
                                e,
                                PROTOCOL_ERROR);
                    }
                    handshakeStatus = sslEngineResult.getHandshakeStatus();

                    switch (sslEngineResult.getStatus()) {
                        case OK:
                            if (handshakeStatus == HandshakeStatus.NEED_TASK) {
                                handshakeStatus = executeDelegatedTask();
                            }
                            // write outgoing data
                            flushOutput(socketChannel);
                            break;
                        default:
                            throw new MessageChannelException("Handshaking error: " + "Status: "
                                + sslEngineResult.getStatus()
                                + " Handshake status: "
                                + handshakeStatus, PROTOCOL_ERROR);
                    }
                    break;
                // Any other status reaching this point, including NEED_TASK or NOT_HANDSHAKING,
                // aborts the handshake.
                default:
                    throw new MessageChannelException("Invalid Handshaking State: Handshake status: "
                            + handshakeStatus, PROTOCOL_ERROR);
            }
        }
        if (thisIsTraceLogging) {
            LOG.trace("'{}:' doHandshake finished 2 '{}'", this, theEncryptedInboundBuffer);
        }
    }

    /**
     * Write bytes to the SSLChannel.
     *
     * @param buf Buffer of bytes to write.
     * @return Number of bytes written.
     * @throws MessageChannelException indicates a channel related error.
     */
    @Override
    public synchronized int write(ByteBuffer buf) throws MessageChannelException {

        // Plaintext left over from an earlier non-blocking write must go out before this buffer,
        // or records would reach the peer out of order.
        if (!hasFinishedWriting()) {
            flush();
        }

        int bytesToWrite = buf.remaining();
        int totalBytesWritten = 0;

        while (bytesToWrite > 0) {
            SSLEngineResult result = wrap(buf);
            // The returned total sums encrypted bytes, record overhead included, not the plaintext
            // consumed from buf.
            final int r = super.write(theEncryptedOutboundBuffer);
            totalBytesWritten += r;
            final int c = result.bytesConsumed();
            // A wrap that consumes everything leaves bytesToWrite unchanged, so one more wrap of
            // the now empty buffer runs and ends the loop. For example, 40000 bytes at 16384 per
            // record leave 23616, then 7232, then 7232 again, then 0.
            if (c < bytesToWrite) {
                bytesToWrite = buf.remaining();
            }
        }
        return totalBytesWritten;
    }

    /**
     * Non-blocking write of bytes to the channel.
     *
     * @param buf Buffer of bytes to write.
     * @return Number of bytes written.
     * @throws MessageChannelException indicates a channel related error.
     */
    @Override
    public synchronized int nonBlockingWrite(ByteBuffer buf) throws MessageChannelException {
        if (!hasFinishedWriting()) {
            flush();
        }
        final int bytesWritten = nonBlockingWriteToSuper(buf);
        return bytesWritten;
    }

    private int nonBlockingWriteToSuper(ByteBuffer buf) throws MessageChannelException {
        final int bytesToWrite = buf.remaining();

        final SSLEngineResult result = wrap(buf);
        final int bytesWritten = super.nonBlockingWrite(theEncryptedOutboundBuffer);

        final int c = result.bytesConsumed();
        if (c < bytesToWrite) {
            // keep the unconsumed data for a later flush
            theRemainingBuffer =
                    ByteBuffer.allocate(buf.remaining());
            theRemainingBuffer.put(buf);
            theRemainingBuffer.flip();
        } else {
            // If data before this failed remove the buffer.
            theRemainingBuffer = null;
        }
        return bytesWritten;
    }

    @Override
    public synchronized void nonBlockingFlush() throws MessageChannelException {
        super.nonBlockingFlush();
        // More of the leftover is wrapped only once the superclass has sent its pending encrypted
        // bytes, so each call adds one wrap's output and order is kept.
        if (super.hasFinishedWriting()) {
            if (theRemainingBuffer == null) {
                return;
            }

            final int remaining = theRemainingBuffer.remaining();
            final int bytesWritten = nonBlockingWriteToSuper(theRemainingBuffer);
            if (thisIsTraceLogging) {
                if (bytesWritten == 0) {
                    LOG.trace("Retry resulted no bytes being written");
                } else if (bytesWritten < remaining) {
                    LOG.trace("Retry resulted in '{}' bytes being written '{}' remain", bytesWritten, remaining);
                } else {
                    LOG.trace("Retry resulted in '{}' bytes being written '{}' remain, done.",
                            bytesWritten,
                            remaining);
                }
            }
        }
    }

    /**
     * Blocks until all buffered data has been written to the channel.
     *
     * @throws MessageChannelException indicates a channel related error.
     */
    @Override
    public synchronized void flush() throws MessageChannelException {
        super.flush();

        if (theRemainingBuffer == null) {
            return;
        }
        int starting = theRemainingBuffer.remaining();
        SSLEngineResult result = wrap(theRemainingBuffer);
        // wrap advanced theRemainingBuffer's position, so the recursive call below resumes a
        // partial consume. Each level sends one wrap's output.
        if (result.bytesConsumed() == starting) {
            theRemainingBuffer = null;
        }
        super.write(theEncryptedOutboundBuffer);

        if (!hasFinishedWriting()) {
            // Recursion depth grows with the size of the leftover. For example, 50000 bytes at
            // 16384 per record take four levels.
            flush();
        }
    }

    /**
     * @return true if all buffered data has been written to the channel.
     */
    @Override
    public boolean hasFinishedWriting() {
        // Unsent plaintext counts as unfinished even when the superclass has nothing queued.
        return super.hasFinishedWriting() && theRemainingBuffer == null;
    }

    /**
     * Reads data from the ssl channel to fill the given buffer.
     *
     * @return A <code>ReadResult</code> object containing the number of bytes
     *         read.
     * @throws MessageChannelException indicates a channel related error.
     */
    @Override
    public synchronized ReadResult read() throws MessageChannelException {

        ReadResult readResult = null;
        boolean executeFirstUnwrap = true;
        ByteBuffer inputBuffer = getInputBuffer();
        if (inputBuffer == null) {
            return ReadResult.eof();
        }

        final int position = inputBuffer.position();
        int bytesRead;
        // The loop runs until at least one plaintext byte is produced. Passes that consume only
        // handshake or partial records read again.
        while (inputBuffer.position() == position) {

            // The first pass uses encrypted bytes already buffered, from the handshake or the
            // preloading constructor, before touching the socket.
            if (executeFirstUnwrap && theEncryptedInboundBuffer.position() > 0) {
                bytesRead = theEncryptedInboundBuffer.position();
                executeFirstUnwrap = false;
            } else {
                readResult = doRead();
                if (readResult.isEOF()) {
                    return ReadResult.eof();
                } else {
                    bytesRead = readResult.getBytesRead();
                }
            }

            // Zero bytes read ends the loop with whatever plaintext was produced so far, possibly
            // none.
            if (bytesRead > 0) {
                try {
                    inputBuffer = unwrapAll(inputBuffer);
                } catch (IOException e) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("IO_NIO_SSL_UNWRAPALL_ERROR"), e.getMessage(), e);
                    }
                    // An unwrap failure is reported to the caller as end of stream, not thrown.
                    return ReadResult.eof();
                }
            } else {
                // this can be because no more data.
                // or there is data but it isn't a complete enough SSL message to decrypt.
                break;
            } // NOTE:
              // We could get the situation that some data is received before the SSL-handshake is complete, in which
              // case we need to loop round again to make sure it is read.
        }
        // Only plaintext appended during this call is counted.
        return ReadResult.read(inputBuffer.position() - position);
    } // end of read.

    private synchronized ReadResult doRead() throws MessageChannelException {
        SocketChannel socketChannel = getSocketChannel();
        if (socketChannel == null) {
            return ReadResult.eof();
        }

        // attempt to read the data.
        final ReadResult readResult = readWithTemporarySelector(socketChannel, theEncryptedInboundBuffer);
        if (readResult.isEOF()) {
            // tell the SSL engine that the peer has closed the connection.
            try {
                theSSLEngine.closeInbound();
            } catch (IOException e) {
                // closeInbound may throw when no close notification came from the peer. That is
                // expected on an abrupt EOF, so it is ignored.
                if (thisIsDebugLogging && LOG.isDebugEnabled()) {
                    LOG.debug("NIOSSLChannel: doRead: Ignoring IOException on close: '{}'", e.getLocalizedMessage());
                }
            }
        }
        return readResult;
    }

    private ByteBuffer unwrapAll(ByteBuffer byteBuffer) throws IOException {

        SSLEngineResult result = null;
        do {
            try {
                result = unwrap(byteBuffer);
            } catch (MessageChannelException e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("IO_NIO_SSL_UNWRAPALL_ERROR"), e.getMessage(), e);
                }
                // remove previous data, partial result.
                theEncryptedInboundBuffer.compact();
                throw new IOException(e.getMessage(), e);
            }

            if (result != null) {
                switch (result.getStatus()) {
                    case OK:
                        // OK only returned by unwrap when it updated the dst buffer.
                        // we now need to execute any tasks.
                        if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
                            executeDelegatedTask();
                        }
                        break;
                    case BUFFER_OVERFLOW:
                        // overflowed the dst buffer.
                        if (thisIsDebugLogging && LOG.isDebugEnabled()) {
                            LOG.debug("SSL Buffer Full @ pos='{}', capacity='{}' - try increasing input buffer size",
                                byteBuffer.position(),
                                byteBuffer.capacity());
                        }
                        // An empty destination that still overflows cannot be cured by draining
                        // it, so the record could never be delivered.
                        if (byteBuffer.position() == 0) {
                            // This could arise if the maximum ssl message size is greater than the input buffer
                            // size.
                            throw new IOException("Buffer overflow : input buffer of size "
                                + byteBuffer.capacity()
                                + " is too small");
                        }

                        // this is not really an error as we can empty the buffer and then do another unwrap
                        break;
                    case BUFFER_UNDERFLOW:
                        // this means there was not enough data to decrypt anything into the dst buffer.
                        break;
                    case CLOSED:
                        // this can only occur on unwrap result if the other side has closed.
                        break;
                    default:
                        throw new IOException("Unwrap error: " + result.getStatus());
                }
            }
        } while (theEncryptedInboundBuffer.position() > 0
                && result != null
                // may as well reduce looping and buffer clearing if buffer fills up.
                && result.getStatus() == Status.OK);

        return byteBuffer;
    }

    private synchronized SSLEngineResult unwrap(ByteBuffer byteBuffer) throws MessageChannelException {

        if (thisIsTraceLogging) {
            LOG.trace("'{}:' start unwrap - src: '{}',  dst: '{}'",
                this,
                theEncryptedInboundBuffer,
                byteBuffer);
        }
        // Between calls the inbound buffer stays in write mode, with its position equal to the
        // encrypted bytes pending. flip exposes those bytes to the engine, and compact restores
        // write mode with any partial record moved to the front.
        theEncryptedInboundBuffer.flip();

        SSLEngineResult sslEngineResult;
        int bytesProduced;
        try {
            sslEngineResult = theSSLEngine.unwrap(theEncryptedInboundBuffer, byteBuffer);
            theEncryptedInboundBuffer.compact();
        } catch (SSLException se) {

            throw new MessageChannelException("SSL Unwrap error [" + se.getLocalizedMessage() + "]",
                se,
                READ_ERROR);
        }

        if (thisIsTraceLogging && LOG.isTraceEnabled()) {
            bytesProduced = sslEngineResult.bytesProduced();
            LOG.trace("'{}:' after unwrap - src: '{}' dst: '{}' consumed: '{}' produced: '{}' status: '{}'"
                + " handshakeStatus: '{}'",
                this,
                theEncryptedInboundBuffer,
                byteBuffer,
                sslEngineResult.bytesConsumed(),
                sslEngineResult.bytesProduced(),
                sslEngineResult.getStatus(),
                sslEngineResult.getHandshakeStatus());

            if (bytesProduced > 0) {
                // The trace copy moves dst back by the produced count, and get() moves it forward
                // again, so the caller sees the same position as after the unwrap.
                byteBuffer.position(byteBuffer.position() - bytesProduced);
                final byte[] unwrappedBytes = new byte[bytesProduced];
                byteBuffer.get(unwrappedBytes);
                LOG.trace("{}: '{}'", this, UTF8Utils.bytesUTF8ToString(unwrappedBytes));
            }
        }
        // No need to execute tasks here as the doHandshake loop in
        // handshake always checks for tasks after wrap and unwrap.
        return sslEngineResult;
    }

    private synchronized SSLEngineResult wrap(ByteBuffer byteBuffer) throws MessageChannelException {
        SSLEngineResult sslEngineResult;

        // clear discards whatever the last wrap left, so callers must have sent it already. After
        // the flip the buffer holds exactly this call's records, ready for a socket write.
        theEncryptedOutboundBuffer.clear();
        try {
            sslEngineResult = theSSLEngine.wrap(byteBuffer, theEncryptedOutboundBuffer);
            if (sslEngineResult.getStatus() == Status.CLOSED) {
                throw new MessageChannelException("SSL Wrap result [" + sslEngineResult + "]", WRITE_ERROR);
            }
            theEncryptedOutboundBuffer.flip();
        } catch (SSLException se) {
            throw new MessageChannelException(
                    "SSL Wrap Error [" + se.getLocalizedMessage() + "]",
                    se,
                    WRITE_ERROR);
        }

        return sslEngineResult;
    }

    /**
     * Executes all the outstanding delegated tasks.
     *
     * @return The handshake status.
     */
    private HandshakeStatus executeDelegatedTask() {
        // Tasks run one after another on the calling thread, so a slow task blocks it.
        Runnable task;
        while ((task = theSSLEngine.getDelegatedTask()) != null) {
            task.run();
        }
        return theSSLEngine.getHandshakeStatus();
    }

    private void flushOutput(SocketChannel socketChannel) throws MessageChannelException {
        if (socketChannel != null) {
            InternalOutputWriter.writeBuffer(theEncryptedOutboundBuffer, socketChannel, getWriteTimeout());
            theEncryptedOutboundBuffer.clear();
        }
    }

    private ReadResult readWithTemporarySelector(SelectableChannel socketChannel, ByteBuffer input)
            throws MessageChannelException {

        int bytesRead = 0;
        int numberOfBytes = 1;
        final int preReadInputBBPos = input.position();

        ReadableByteChannel readableChannel;
        Selector readSelector = null;
        SelectionKey tmpKey = null;
        try {
            readableChannel = ReadableByteChannel.class.cast(socketChannel);

            // First drain whatever is readable now. On a non-blocking channel, read returns 0 when
            // nothing is waiting or input is full, and -1 at end of stream.
            while (numberOfBytes > 0) {
                numberOfBytes = readableChannel.read(input);
                if (numberOfBytes > -1) {
                    bytesRead += numberOfBytes;
                } else if (numberOfBytes == -1 && bytesRead == 0) {
                    bytesRead = -1;
                }
            }

            // When nothing arrived, wait up to SSL_READ_TIMEOUT (30 s) on a temporary selector,
            // then drain again.
            if ((bytesRead >= 0) && (input.position() == preReadInputBBPos)) {
                readSelector = ThreadTemporarySelector.getSelector();
                numberOfBytes = 1; // reset so the second read loop runs.

                tmpKey = socketChannel.register(readSelector, SelectionKey.OP_READ);

                final int code = readSelector.select(SSL_READ_TIMEOUT);

                // cancel interest in select ops
                tmpKey.interestOps(tmpKey.interestOps() & ~SelectionKey.OP_READ);

                // A select timeout returns an empty result, not EOF.
                if (code == 0) {
                    return ReadResult.empty();
                }
                while (numberOfBytes > 0) {
                    numberOfBytes = readableChannel.read(input);
                    if (numberOfBytes > -1) {
                        bytesRead += numberOfBytes;
                    } else if (numberOfBytes == -1 && bytesRead == 0) {
                        bytesRead = -1;
                    }
                }
            } else if (bytesRead == 0) {
                if (input.position() != preReadInputBBPos) {
                    bytesRead += input.position() - preReadInputBBPos;
                }
            }
        } catch (Throwable t) {
            // Any failure here, including selector registration errors, is reported as READ_ERROR.
            throw new MessageChannelException("SSL Read Exception", t, READ_ERROR);
        } finally {
            if (tmpKey != null) {
                // The key is always cancelled, so the temporary registration does not outlive this
                // call.
                tmpKey.cancel();
            }
            if (readSelector != null) {
                ThreadTemporarySelector.returnSelector(readSelector);
            }
        }
        return (bytesRead == -1) ? ReadResult.eof() : ReadResult.read(bytesRead);
    }

    @Override
    public synchronized void close() throws IOException {

        past: {
            SSLEngine sslEngine = theSSLEngine;
            if (sslEngine == null) {
                break past;
            }
            // send close to peer if possible
            try {
                // This wrap bypasses the wrap helper, which rejects a CLOSED result, so the
                // outbound buffer is cleared and flipped here. Failures are only logged and close
                // carries on.
                sslEngine.closeOutbound();
                theEncryptedOutboundBuffer.clear();
                sslEngine.wrap(EMPTY_BYTE_BUFFER, theEncryptedOutboundBuffer);
                theEncryptedOutboundBuffer.flip();
                super.write(theEncryptedOutboundBuffer);
            } catch (Exception e) {
                if (thisIsDebugLogging && LOG.isDebugEnabled()) {
                    LOG.debug("NIOSSLChannel: close: Ignoring Exception on close write:'{}'", e.getMessage());
                }
            }
            // closeOutbound runs even if sending failed.
            sslEngine.closeOutbound();

            // closeInbound throws if the peer's close notification has not been received.
            try {
                sslEngine.closeInbound();
            } catch (SSLException e) {
                if (thisIsDebugLogging && LOG.isDebugEnabled()) {
                    LOG.debug("NIOSSLChannel: close: Ignoring Exception on close:'{}'", e.getMessage());
                }
            }
        }
        // super.close always runs, because the engine steps above catch their exceptions.
        super.close();
    }

}
