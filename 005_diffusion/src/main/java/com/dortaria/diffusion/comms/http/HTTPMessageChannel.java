/*
 * Sends queued messages to an HTTP polling client. Each poll request becomes the current channel
 * and request through setLastPollRequest, and doSendMessages packs as many messages as fit into
 * one Base64 body, deflated when the request accepts it, and writes a 200 response on that poll's
 * connection. The channel starts busy and becomes ready to send only when a poll is supplied;
 * prepareToSend also closes the channel as lost once the client has gone without a poll for too
 * long. Sequenced client requests are ordered through the request queue by queueAndProcess, and
 * writeBufferComplete leaves the connection open after each answer.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.content.encoding.ZlibCompression;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.io.base64.Base64OutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.messagechannel.MessageChannelImpl;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.FastEncoder;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

/**
 * Implementation of {@link MessageChannel} for HTTP connections.
 *
 */
public final class HTTPMessageChannel extends MessageChannelImpl {

    private static final Logger LOG = I18nLogger.getLogger(HTTPMessageChannel.class);


    /**
     * This is in milliseconds, compared in prepareToSend with how long the client has been without a poll.
     */
    private static final int POLL_TIMEOUT = 5000;
    private static final byte[] TEXT_PLAIN_CHARSET_CRLF_BYTES =
        CharsetUtils.stringToASCII("Content-Type: text/plain; charset=UTF-8\r\n");
    private static final byte[] DEFLATE_CONTENT_ENCODING_CRLF_BYTES =
        CharsetUtils.stringToASCII("Content-Encoding: deflate\r\n");
    /**
     * Bytes reserved for response headers, used both when checking whether another message fits
     * and when sizing the output buffer.
     */
    private static final int HTTP_OVERHEAD = 1024;

    /**
     * The property value is turned into a power of two by findNextPowerOfTwo and one is
     * subtracted, giving a mask for the test (messageCount & mask) == 0; if that yields 64, the
     * mask is 63 and counts 64, 128 and so on trigger a flush.
     */
    private static final int COMPRESSION_FLUSH_MASK = DiffusionMath.findNextPowerOfTwo(
        ConfigurationUtils.getIntegerSystemProperty("diffusion.httpmessagechannel.flushcompressionevery", 64)
    ) - 1;
    /**
     * When this is false, a compressed response writes its messages with connection info that has
     * no compression, so message content is not compressed a second time.
     */
    private static final boolean COMPRESS_COMPRESSED = ConfigurationUtils.getBooleanSystemProperty(
        "diffusion.httpmessagechannel.compresscompressed"
    );

    private final HTTPMessageChannelRequestQueue theRequestQueue;
    private final HTTPMessageParser theMessageParser;

    private volatile NonBlockingWritableNetworkChannel currentChannel;
    private volatile InternalHTTPRequest currentRequest;
    /** When the last poll was answered: the client has been without a poll since, until its next one. */
    private long lastPollAnswered;


    /**
     * Constructor.
     */
    public HTTPMessageChannel(
        ConnectionInfo connectionInfo,
        ClientServiceConfig clientServiceConfig,
        NonBlockingWritableNetworkChannel channel,
        InternalHTTPRequest connectionRequest,
        int outputBufferSize,
        HTTPMessageParser messageParser,
        MessageChannelMultiplexerClient multiplexerClient,
        MessageChannelListener listener) {
        super(connectionInfo, outputBufferSize, multiplexerClient, listener);

        // The queue orders sequenced requests and uses the configured message sequence timeout.
        theRequestQueue = new HTTPMessageChannelRequestQueue(clientServiceConfig.getMessageSequenceTimeout());
        theMessageParser = messageParser;


        // Until a poll arrives, the connecting request is the current request, so origin and
        // accept-encoding are read from it.
        currentChannel = channel;
        currentRequest = connectionRequest;

        // do not request a poll until the connection has been established
        setBusy();
    }


    /**
     * @see com.dortaria.diffusion.messagechannel.MessageChannelImpl#getChannel()
     */
    @Override
    protected NonBlockingWritableNetworkChannel getChannel() {
        return currentChannel;
    }


    /**
     * @see MessageChannel#onCloseOutbound(MessageChannelClosedReason, Throwable)
     */
    @Override
    public void onCloseOutbound(MessageChannelClosedReason reason, Throwable cause) {
        // The close is reported as completed straight after the outbound close, without waiting
        // for the network channel to close.
        super.onCloseOutbound(reason, cause);
        // no need to wait for the channel to close, report the close as completed
        super.onCloseCompleted(reason);
    }

    /**
     * With no poll waiting, a close for the queue limit leaves the connection open: the next poll on it gets the abort.
     */
    @Override
    public void closeOutbound(MessageChannelClosedReason reason, MultiplexerExecutor mx, ByteBufferPool bufferPool) {
        // The superclass prepareToSend is called here, so the poll-timeout check in this class's
        // override does not run.
        if (reason == MessageChannelClosedReason.MESSAGE_QUEUE_LIMIT_REACHED && !super.prepareToSend()) {
            onCloseOutbound(reason, null);
        }
        else {
            super.closeOutbound(reason, mx, bufferPool);
        }
    }

    /**
     * Only a waiting poll can take messages: a flush of the connection of a poll answered already gives no room.
     */
    @Override
    public boolean nonBlockingFlush(ByteBufferPool bufferPool) throws IOException {
        // The flush must succeed and a poll must also be waiting for the result to be true.
        return super.nonBlockingFlush(bufferPool) && super.prepareToSend();
    }

    /**
     * @see MessageChannelImpl#doSendMessages(MultiplexerState, Message,
     *      MessageChannelFeeder, long, MultiplexerExecutor)
     */
    @Override
    @MultiplexerOnly
    protected void doSendMessages(
        MultiplexerState state,
        Message firstMessage,
        MessageChannelFeeder feeder,
        long now,
        MultiplexerExecutor partialWriteExecutor) {

        // prepareToSend measures the poll timeout from the later of this time and the current
        // request's timestamp.
        lastPollAnswered = now;
        boolean compressed = supportsCompression();
        // The Base64 stream wraps whichever stream is chosen, so when compressing, the Base64 text
        // is what gets deflated into the body.
        IBytesOutputStream messages = compressed
            ? ZlibCompression.forThread().resetIBytesOutputStream(1)
            : IBytesOutputStreamImpl.forThread();

        ConnectionInfo connectionInfo =
            compressed && !COMPRESS_COMPRESSED
            ? getConnectionInfo().withoutCompression()
                : getConnectionInfo();

        // The first message is always written, so the count starts at 1 and billing starts with
        // its cost.
        int messageCount = 1;
        int billedMessageCount = firstMessage.billedCost();
        int uncompressedBytes = 0;
        MessageChannelListener.SendResult resultType;
        try (Base64OutputStream out = new Base64OutputStream(messages)) {
            writeMessageToStream(connectionInfo, firstMessage, out);

            // An abort as the first message is sent on its own, with result ABORT.
            if (firstMessage != AbortNotificationMessage.INSTANCE) {
                for (;;) {
                    Message message = feeder.peekMessage();
                    if (message == null) {
                        resultType = MessageChannelListener.SendResult.QUEUE_DRAINED;
                        break;
                    }

                    // Stops before taking a message whose Base64 size, plus the body bytes so far,
                    // plus encoded bytes not yet flushed through compression, plus the header
                    // reserve, would exceed the output buffer size. For example, with a buffer of
                    // 8192, 6000 body bytes, 1000 unflushed bytes, the reserve of 1024 and a
                    // 200-byte message, 8224 > 8192, so that message is left in the feeder and the
                    // result is MESSAGES_PENDING.
                    int encodedSize = out.encodedSizeWithPendingData(messageSize(connectionInfo, message));
                    if (encodedSize + messages.length() + uncompressedBytes + HTTP_OVERHEAD > getOutputBufferSize()) {
                        resultType = MessageChannelListener.SendResult.MESSAGES_PENDING;
                        break;
                    }
                    // The message leaves the feeder only once it is known to fit.
                    removePolled(feeder, message);

                    writeMessageToStream(connectionInfo, message, out);
                    // A periodic flush pushes pending data into the output so messages.length() is
                    // accurate again and the unflushed estimate resets; otherwise the encoded size
                    // adds to that estimate.
                    if ((messageCount & COMPRESSION_FLUSH_MASK) == 0) {
                        out.flush();
                        uncompressedBytes = 0;
                    }
                    else {
                        uncompressedBytes += encodedSize;
                    }
                    messageCount++;
                    billedMessageCount += message.billedCost();
                    // An abort is written and then ends the batch.
                    if (message == AbortNotificationMessage.INSTANCE) {
                        resultType = MessageChannelListener.SendResult.ABORT;
                        break;
                    }
                }
            }
            else {
                resultType = MessageChannelListener.SendResult.ABORT;
            }
        }
        catch (IOException e) {
            // No IOException is expected while writing the body, so one is rethrown as an
            // AssertionError.
            throw new AssertionError(e);
        }
        // Closed before messages.length() is read, since that length sizes the output buffer and
        // sets the Content-Length header.
        messages.close();

        // The buffer is sized for the header reserve plus the body.
        ByteBuffer outputBuffer = getChannel().bufferForWriting(
            state.getDirectByteBufferPool(),
            HTTP_OVERHEAD + messages.length());
        formatForHTTP(messages, outputBuffer, compressed);
        outputBuffer.flip();

        MessageLogger.logMessages(feeder, messageCount);

        writeBuffer(
            state,
            outputBuffer,
            feeder,
            resultType,
            messageCount,
            billedMessageCount,
            now,
            partialWriteExecutor);
    }


    @MultiplexerOnly
    private static void writeMessageToStream(ConnectionInfo connectionInfo, Message message, OutputStream out)
        throws IOException {
        // Each message is written with its polling header, then appended to the message log.
        message.writeWithPollingHeader(out, connectionInfo);
        MessageLogger.appendMessage(message);
    }


    /**
     * This is visible for package & unit testing
     */
    @MultiplexerOnly
    void formatForHTTP(IBytesOutputStream messages, ByteBuffer outputBuffer, boolean compressed) {
        // Headers go in this order: status line, expose-headers, Content-Length of the body,
        // content type, cache control, an echoed CORS origin when the request sent one, deflate
        // encoding when compressed, then a blank line and the body.
        outputBuffer.put(ServerHTTPConstants.HTTP_200_RESPONSE_CRLF_BYTES);
        outputBuffer.put(ServerHTTPConstants.ACCESS_CONTROL_EXPOSE_HEADERS_CRLF_BYTES);
        writeHeaderToBuffer(HTTPConstants.CONTENT_LENGTH_BYTES, Integer.toString(messages.length()), outputBuffer);
        outputBuffer.put(TEXT_PLAIN_CHARSET_CRLF_BYTES);
        outputBuffer.put(HTTPConstants.CACHE_CONTROL_CRLF_BYTES);

        String origin = currentRequest.getHeader("origin");
        if (origin != null) {
            writeHeaderToBuffer(ServerHTTPConstants.CORS_RESPONSE_ORIGIN_BYTES, origin, outputBuffer);
        }

        if (compressed) {
            outputBuffer.put(DEFLATE_CONTENT_ENCODING_CRLF_BYTES);
        }
        outputBuffer.put(HTTPConstants.CRLF);
        messages.copyTo(outputBuffer);
    }


    private boolean supportsCompression() {
        // A substring test on the current request's header, so for example "gzip, deflate" enables
        // deflate.
        String encoding = currentRequest.getHeader("accept-encoding");
        return encoding != null && encoding.contains("deflate");
    }


    private static void writeHeaderToBuffer(byte[] headerKey, String headerValue, ByteBuffer outputBuffer) {
        outputBuffer.put(headerKey);
        FastEncoder.asciiEncode(headerValue, outputBuffer);
        outputBuffer.put(HTTPConstants.CRLF);
    }


    /**
     * @see com.dortaria.diffusion.messagechannel.MessageChannelImpl#writeBufferComplete()
     */
    @Override
    @MultiplexerOnly
    protected void writeBufferComplete() {

        // the channel is left open after completing the poll

    }


    /**
     * Sets the last poll request.
     *
     * The next message will be sent to the given request.
     *
     * @param channel the channel of the latest poll request
     * @param request the latest poll request
     */
    @MultiplexerOnly
    public void setLastPollRequest(NonBlockingWritableNetworkChannel channel, InternalHTTPRequest request) {
        currentChannel = channel;
        currentRequest = request;
        // A new poll makes the channel ready to send again.
        setReadyToSend();
    }


    /**
     * Queues the request (in the correct place for a sequenced request) and
     * then processes as many requests as possible.
     *
     * @param sequence
     *            the request sequence number
     * @param newRequest
     *            the original request
     * @param timeoutSupervisor
     *            the originating client to use when checking for timeout
     */
    public void queueAndProcess(
        int sequence,
        InternalHTTPRequest newRequest,
        TimeoutSupervisor timeoutSupervisor) {

        theRequestQueue.queueAndProcess(
            sequence,
            newRequest,
            this,
            getListener(),
            getConnectionInfo().getConnectionType(),
            theMessageParser,
            timeoutSupervisor);

    }


    /**
     * @see com.dortaria.diffusion.messagechannel.MessageChannelImpl#writeResponse(ByteBuffer,
     *      ByteBufferPool, MultiplexerExecutor)
     */
    @Override
    @MultiplexerOnly
    public void writeResponse(
        ByteBuffer buffer,
        ByteBufferPool directBufferPool,
        MultiplexerExecutor partialWriteExecutor) {

        // A failed non-blocking write closes the channel with WRITE_ERROR; a successful write
        // needs nothing more.
        getChannel()
        .nonBlockingWrite(buffer, directBufferPool, partialWriteExecutor)
        .whenComplete((result, e) -> {
            if (e != null) {
                close(MessageChannelClosedReason.WRITE_ERROR, e);
            }
        });
    }

    /**
     * @see MessageChannelImpl#prepareToSend()
     */
    @Override
    public boolean prepareToSend() {
        // Since the current poll came or, once answered, since its answer.
        long timestamp = Math.max(currentRequest.getTimestamp(), lastPollAnswered);
        boolean superIsReadyToSend = super.prepareToSend();

        LOG.debug("isReadyToSend({}): {}", timestamp, superIsReadyToSend);
        if (!superIsReadyToSend) {
            // A channel that cannot send and whose client has been without a poll for over
            // 5000 ms is closed as connection lost.
            if (SystemTime.currentTimeMillis() - timestamp > POLL_TIMEOUT) {
                // For example, a poll at time 10000 that is never answered, checked at 15001: 5001
                // > 5000, so the channel closes and false is still returned.
                close(MessageChannelClosedReason.CONNECTION_LOST, null);
            }
            return false;
        }
        return true;
    }


    private static int messageSize(ConnectionInfo connectionInfo, Message message) {
        // Adds 5 bytes to the size the message reports for this connection; doSendMessages uses
        // the sum to estimate the Base64 size of the next message.
        return message.size(connectionInfo) + 5;
    }
}
