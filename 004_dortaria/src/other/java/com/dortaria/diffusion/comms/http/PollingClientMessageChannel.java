/*
 * Runs a client message channel over HTTP polling, using two connections to the same server: a
 * poll connection whose POST requests return batches of server messages, and a send connection
 * whose POST requests carry batches of client messages. Setting the listener issues the first
 * poll. Each complete poll response is decoded (optional zlib, then base64), split into tagged,
 * length-prefixed messages for the listener, and followed by the next poll. On the send side,
 * doSendMessages packs queued messages into one request body and writes it without blocking, and a
 * 200 OK reply makes the channel ready to send again. A reconnect header on either reply, a failed
 * connect, an oversized message or a failed write closes the whole channel with a matching reason.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.InternalServerDetails;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.NetworkChannelFactory;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.websocket.WebSocketConstants;
import com.dortaria.diffusion.content.encoding.ZlibCompression;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.io.nio.UnifiedSelector;
import com.dortaria.diffusion.io.nio.WritableNetworkChannel;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.HTTPPollingMessageChannelListener;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.messagechannel.MessageChannelImpl;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;
import com.dortaria.diffusion.utils.utf8.CustomUtf8Encoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.zip.DataFormatException;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * {@link MessageChannelImpl} implementation for client connections using HTTP polling transport.
 */
public final class PollingClientMessageChannel extends MessageChannelImpl implements ReadChannelHandler {

    private static final Logger LOG = I18nLogger.getLogger(PollingClientMessageChannel.class);

    /**
     * Header used by the server to ask the client to reconnect.
     */
    private static final String DIFFUSION_CONNECTION_HEADER = "diffusion-connection:";
    /**
     * Compared case-insensitively with the value of the diffusion-connection header. The header
     * name keeps its trailing colon because HTTPHeaders.find is called with colon-terminated names
     * throughout, as with "content-length:".
     */
    private static final String RECONNECT_HEADER_VALUE = "reconnect";

    /**
     * ReadControl source shared by the poll and send channels.
     */
    private static final ReadControlSource READ_CONTROL = new ReadControlSource();

    /**
     * System property to configure the time {@code diffusion.message.send_delay_warning_ms}, in
     * milliseconds, after which messages taking longer to send should produce a warning message. Defaults to {@code 2s}.
     */
    private static final long MESSAGE_SEND_DELAY_WARN = Long.getLong("diffusion.message.send_delay_warning_ms", 2_000L);

    /**
     * The poll side reuses the network channel passed to the constructor, while the send side
     * opens its own connection on first use.
     */
    private final PollChannel pollChannel;
    private final SendChannel sendChannel;
    /**
     * Upper bound on the length field of each message inside a poll response; a larger length
     * closes the channel with MESSAGE_TOO_LARGE.
     */
    private final int maximumMessageSize;
    private final UnifiedSelector selector;
    /**
     * The selector, factory, buffer pool, server details and thread pool are used together
     * whenever either side opens a new connection and registers it for reading.
     */
    private final NetworkChannelFactory networkChannelFactory;
    private final DirectByteBufferPool inputBufferPool;
    private final InternalServerDetails serverDetails;
    private final ExecutionPool inboundThreadPool;
    private final MessageParser messageParser;
    /**
     * Written as the session id header of every poll and send request, through its toString.
     */
    private final SessionToken token;

    /**
     * Constructs a new {@link PollingClientMessageChannel}.
     *
     * @param maximumMessageSize      The maximum message size allowed to be received.
     * @param selector                The {@link UnifiedSelector} for this channel.
     * @param connectionInfo          The {@link ConnectionInfo} for the channel.
     * @param networkChannel          The {@link NetworkChannel} for this channel.
     * @param networkChannelFactory   Used to create new network channels
     * @param messageParser           A {@link MessageParser}
     * @param token                   Session token used in the requests
     * @param serverDetails           Contains the server host address and port
     * @param inputBufferPool         The buffer pool used by the network channels
     * @param inboundThreadPool       The thread pool used by the network channels.
     */
    public PollingClientMessageChannel(int maximumMessageSize, UnifiedSelector selector,
        ConnectionInfo connectionInfo, NetworkChannel networkChannel, NetworkChannelFactory networkChannelFactory,
        MessageParser messageParser, SessionToken token, InternalServerDetails serverDetails,
        DirectByteBufferPool inputBufferPool, ExecutionPool inboundThreadPool) {

        // The output buffer size from the server details sizes the superclass buffer and is also
        // the minimum size of each send batch buffer.
        super(connectionInfo, serverDetails.getOutputBufferSize());

        this.token = token;
        this.selector = selector;
        this.networkChannelFactory = networkChannelFactory;
        this.inputBufferPool = inputBufferPool;
        this.serverDetails = serverDetails;
        this.inboundThreadPool = inboundThreadPool;
        this.messageParser = messageParser;
        this.maximumMessageSize = maximumMessageSize;
        // The send channel starts with no connection, because SendChannel.ensureNetworkChannel
        // creates one on the first send.
        this.pollChannel = new PollChannel(networkChannel);
        this.sendChannel = new SendChannel();
    }

    /**
     * Write completion is handled instead by the WriteResult callbacks passed in writeBuffer and
     * onReadyForHTTPRequest.
     */
    @Override
    protected void writeBufferComplete(int bytesWritten) {
        // no-op
    }

    @Override
    @MultiplexerOnly
    protected void doSendMessages(
        MessageChannelFeeder feeder,
        long now,
        Executor partialWriteExecutor,
        DirectByteBufferPool directBufferPool) throws IOException {

        // If the send connection cannot be created, ensureNetworkChannel has already closed the
        // channel with CONNECTION_LOST, so nothing is sent and the queued messages stay in the
        // feeder.
        if (sendChannel.ensureNetworkChannel()) {
            sendChannel.doSendMessages(feeder, now, partialWriteExecutor, directBufferPool);
        }
    }

    @Override
    protected void closeNetworkChannel() {
        // The superclass handles the channel it knows about; the send connection is separate, so
        // it is closed here as well when it has been opened.
        super.closeNetworkChannel();

        // Read into a local once, because the field is volatile and may be replaced by
        // ensureNetworkChannel.
        final NetworkChannel sendNetworkChannel = sendChannel.currentNetworkChannel;

        if (sendNetworkChannel != null) {
            sendNetworkChannel.close();
        }
    }

    @Override
    public NetworkChannel getChannel() {
        // The poll connection is the one this outer handler is registered for, so it is the
        // channel reported to the selector side.
        return pollChannel.getChannel();
    }

    @Override
    public ReadControlSource.ReadControl handleInput(ByteBuffer buffer) throws IOException {
        // Input reaching the outer handler always comes from the poll connection, because
        // PollChannel.ensureNetworkChannel registers PollingClientMessageChannel.this; the send
        // connection registers SendChannel instead.
        return pollChannel.handleInput(buffer);
    }

    @Override
    public void handleEOF() {
    }

    @Override
    public TimeoutListener getConnectTimeoutListener() {
        // No connect timeout is supplied for the poll connection.
        return null;
    }

    @Override
    public void closeTask() {
        // Both task-close paths map to READ_ERROR, differing only in whether a cause is attached.
        close(MessageChannelClosedReason.READ_ERROR, null);
    }

    @Override
    public void closeTaskOnError(Throwable cause) {
        close(MessageChannelClosedReason.READ_ERROR, cause);
    }

    @Override
    public Object inboundThreadAffinityKey() {
        // SendChannel forwards here too, so both connections share the listener's affinity key.
        return getListener().inboundThreadAffinityKey();
    }

    @Override
    public void setListener(MessageChannelListener listener) {
        // The listener must be an HTTPPollingMessageChannelListener, or the cast throws
        // ClassCastException. Handing it the poll callback straight after it is set is what starts
        // the first poll request.
        super.setListener(listener);
        ((HTTPPollingMessageChannelListener) getListener())
            .onReadyForHTTPRequest(pollChannel);
    }

    /**
     * @return The {@link PollChannel}
     */
    protected PollChannel getPollChannel() {
        return pollChannel;
    }

    /**
     * @return The {@link SendChannel}
     */
    protected SendChannel getSendChannel() {
        return sendChannel;
    }

    /**
     * Writes one header line as key, a colon, the UTF-8 value from toString, and CRLF. Numbers
     * such as the sequence and the protocol version byte are therefore sent as decimal text.
     */
    private static void encodeHeader(ByteBuffer destination, byte[] key, Object value) {
        destination.put(key);
        destination.put((byte) ':');
        CustomUtf8Encoder.encodeString(value.toString(), destination);
        destination.put(HTTPConstants.CRLF);
    }

    /**
     * Request callback and input handling for the channel that polls the server.
     */
    final class PollChannel implements HTTPPollingMessageChannelListener.MultiplexerNotifyingCallback {

        /**
         * Volatile so that a connection replaced by ensureNetworkChannel is seen by threads that
         * call getChannel.
         */
        private volatile NetworkChannel downStream;

        @MultiplexerOnly
        private int sequence = 0;

        PollChannel(NetworkChannel downStream) {
            this.downStream = downStream;
        }

        /**
         * Reopens the poll connection only when the current one has closed, and returns false only
         * when a new connection could not be made.
         */
        protected boolean ensureNetworkChannel() {
            if (!downStream.isOpen()) {
                final ByteBuffer initialBuffer = inputBufferPool.provide(serverDetails.getInputBufferSize());
                try {
                    downStream = networkChannelFactory.createChannel(serverDetails, initialBuffer, selector, inputBufferPool);

                    // The outer channel, not this PollChannel, is registered as the read handler,
                    // so replies on the new connection come back through
                    // PollingClientMessageChannel.handleInput.
                    selector.registerForInitialRead(
                        inboundThreadPool,
                        inputBufferPool,
                        serverDetails.getInputBufferSize(),
                        downStream.getSocketChannel(),
                        PollingClientMessageChannel.this,
                        initialBuffer
                    );
                    return true;
                }
                catch (ConnectionException e) {
                    LOG.debug("Can't create a new network channel", e);
                    // The buffer taken for the failed connection is returned to the pool before
                    // the whole channel is closed.
                    inputBufferPool.release(initialBuffer);
                    close(MessageChannelClosedReason.CONNECTION_LOST, e);
                    return false;
                }
            }
            return true;
        }

        public ReadControlSource.ReadControl handleInput(ByteBuffer buffer) throws IOException {
            LOG.trace("Poll channel data received");
            // Remembered so that, when the body is incomplete, the buffer can be rewound and the
            // headers parsed again on the next read.
            final int startOfHeaders = buffer.position();
            final HTTPHeaders headers = HTTPHeaders.parseBuffer(buffer);

            if (headers == null) {
                // No complete header block yet; compacting keeps the bytes read so far at the
                // front so the next read appends to them.
                buffer.compact();
                return READ_CONTROL.partial();
            }
            else {
                final String contentLengthString = headers.find("content-length:");
                if (contentLengthString == null) {
                    // A poll response without a content length cannot be framed, so the read fails
                    // with a parse exception instead of waiting for more data.
                    throw new ParseHTTPException("The 'content-length:' header is missing");
                }

                // A non-numeric value makes parseInt throw NumberFormatException.
                final int contentLength = Integer.parseInt(contentLengthString, 10);
                // After the headers are parsed the position sits at the start of the body, so
                // remaining counts the body bytes received so far. For example, content-length 100
                // with 60 body bytes buffered gives 40 missing.
                final int bytesMissing = contentLength - buffer.remaining();

                // insufficient bytes have been read
                if (bytesMissing > 0) {
                    // Rewinding to the headers before compacting keeps the whole response, headers
                    // included, for the next attempt.
                    buffer.position(startOfHeaders);
                    buffer.compact();
                    return READ_CONTROL.partial();
                }
                else {
                    // check if this poll request was sent to a wrong server
                    final String diffusionConnectionString =
                        headers.find(DIFFUSION_CONNECTION_HEADER);
                    if (null != diffusionConnectionString && RECONNECT_HEADER_VALUE.equalsIgnoreCase(diffusionConnectionString)) {
                        LOG.trace("Poll request received by wrong server. Attempting reconnect");
                        close(MessageChannelClosedReason.SESSION_UNKNOWN_TO_SERVER, null);
                        // The poll is abandoned and the channel closed with
                        // SESSION_UNKNOWN_TO_SERVER, which lets the caller reconnect.
                        return READ_CONTROL.close();
                    }
                    else {
                        // a complete message exists in the buffer
                        buffer.limit(buffer.position() + contentLength);
                        // Limiting the buffer to exactly content-length bytes keeps any bytes
                        // after this response out of the decoded body.
                        if (parseAndNotifyMessages(getDecodedResponseBuffer(buffer, headers))) {
                            LOG.trace("Poll response received");
                            // The next poll goes out only after the poll connection is known to be
                            // open, reopening it if the server closed it; if reopening fails the
                            // channel is already closed, so reading stops.
                            if (!ensureNetworkChannel()) {
                                return READ_CONTROL.close();
                            }

                            ((HTTPPollingMessageChannelListener) getListener()).onReadyForHTTPRequest(this);
                        }
                        else {
                            // close due to an error
                            return READ_CONTROL.close();
                        }
                    }

                    // complete message read
                    return READ_CONTROL.complete();
                }
            }
        }

        /**
         * The body is a run of records, each one tag byte, a four-byte length and that many bytes
         * of message. Returns false only when a length exceeds the maximum, after closing the
         * channel; an empty body returns true without notifying anyone.
         */
        private boolean parseAndNotifyMessages(ByteBuffer body) throws IOException {
            while (body.hasRemaining()) {
                final byte messageType = body.get();
                final int length = body.getInt();
                // For example, with a maximum of 1024 a record claiming 2000 bytes closes the
                // channel with MESSAGE_TOO_LARGE before any of its bytes are parsed.
                if (length > maximumMessageSize) {
                    close(
                        MessageChannelClosedReason.MESSAGE_TOO_LARGE,
                        ParseHTTPException.logWithoutStackTrace(
                            "Received message length of " + length +
                            " bytes exceeding the configured maximum message size of " +
                            maximumMessageSize + " bytes")
                    );
                    return false;
                }
                else {
                    // The limit confines the parser to this one record, so it cannot read into the
                    // next one.
                    body.limit(body.position() + length);
                    final InternalMessage message = messageParser.parseMessage(messageType, MessageEncoding.NO_ENCODING, body);

                    getListener().messageReceived(message);

                    // reset the limit for parsing more messages
                    body.limit(body.capacity());
                }
            }

            return true;
        }

        /**
         * Any content-encoding header, whatever its value, is treated as zlib. The compressed
         * bytes are inflated first and the result is then base64-decoded; without the header the
         * body is base64-decoded directly.
         */
        private ByteBuffer getDecodedResponseBuffer(ByteBuffer buffer, HTTPHeaders headers) throws IOException {
            if (null != headers.find("content-encoding:")) {
                // Uses the per-thread zlib instance returned by forThread rather than creating a
                // new one for each response.
                final ZlibCompression compressor = ZlibCompression.forThread();
                try {
                    final byte[] compressedPayload = new byte[buffer.remaining()];
                    buffer.get(compressedPayload, 0, compressedPayload.length);
                    final IBytes decompressed = compressor.decompress(compressedPayload, 0, compressedPayload.length);
                    return decodeBase64(ByteBuffer.wrap(decompressed.toByteArray()));
                }
                catch (DataFormatException e) {
                    // A corrupt compressed body is reported as an IOException, which fails this
                    // read like other I/O errors.
                    throw new IOException("Fail to decompress the response body", e);
                }
            }
            else {
                return decodeBase64(buffer);
            }
        }

        public NetworkChannel getChannel() {
            return downStream;
        }

        /**
         * The body text is ASCII base64. Reading every remaining byte advances the source buffer
         * to its limit, and the decoded bytes are returned in a new wrapped buffer positioned at
         * zero.
         */
        private ByteBuffer decodeBase64(ByteBuffer bb) {
            final byte[] data = new byte[bb.remaining()];
            bb.get(data);

            final String s = CharsetUtils.asciiToString(data);
            return ByteBuffer.wrap(CharsetUtils.parseBase64Binary(s));
        }

        /**
         * Send poll request to the server. Invoked when the listener is set and after each poll response has
         * been received.
         */
        @Override @MultiplexerOnly
        public void onReadyForHTTPRequest(Executor executor) {
            LOG.trace("Sending a new poll request to server");

            // A 1024-byte buffer is requested, which has to hold the whole request line and
            // headers, including the path and the token text.
            final ByteBuffer buffer = downStream.bufferForWriting(inputBufferPool, 1024);
            CustomUtf8Encoder.encodeString("POST " +
                serverDetails.getPath() + " " + "HTTP/1.1", buffer);
            buffer.put(HTTPConstants.CRLF);

            final String hostAndPort = serverDetails.getHost() + ":" + serverDetails.getPort();
            encodeHeader(buffer, HTTPConstants.HOST_BYTES, hostAndPort);
            encodeHeader(buffer, HTTPConstants.VERSION_HEADER_BYTES, ProtocolVersion.CURRENT_VERSION
                .asByte());
            encodeHeader(buffer, HTTPConstants.SESSION_ID_HEADER_BYTES, token);
            encodeHeader(buffer, HTTPConstants.METHOD_HEADER_BYTES, "1");
            encodeHeader(buffer, HTTPConstants.MESSAGE_SEQUENCE_BYTES, sequence++);
            encodeHeader(buffer, HTTPConstants.CONNECTION_BYTES, "keep-alive");

            buffer.put(WebSocketConstants.ORIGIN_BYTES);
            CustomUtf8Encoder.encodeString("http://" + hostAndPort, buffer);
            buffer.put(HTTPConstants.CRLF);

            // The zero content length header and the blank line end the request, since a poll
            // carries no body.
            buffer.put(HTTPConstants.ZERO_CONTENT_LENGTH_BYTES);
            buffer.put(HTTPConstants.CRLFCRLF);

            // Flipping switches the buffer from being filled to being read, so the write sends
            // exactly the bytes encoded above.
            buffer.flip();
            downStream.nonBlockingWrite(buffer, inputBufferPool, executor, new WritableNetworkChannel.WriteResult() {
                @Override
                public void onComplete(int retries) {
                }

                @Override
                public void onError(IOException e) {
                    // A failed poll write closes the whole channel with WRITE_ERROR; a successful
                    // one needs no action, because the reply drives the next step.
                    close(MessageChannelClosedReason.WRITE_ERROR, e);
                }
            });
        }
    }

    /**
     * ReadChannelHandler and request callback for the channel that sends messages to the server.
     */
    @NotThreadSafe
    final class SendChannel implements
                            ReadChannelHandler,
                            HTTPPollingMessageChannelListener.MultiplexerNotifyingCallback {

        /**
         * Tag, length
         */
        private static final int MESSAGE_OVERHEAD = Byte.BYTES + Integer.BYTES;

        /**
         * Room reserved in the send buffer for the request line and headers, on top of the body
         * and the path length.
         */
        private static final int HTTP_OVERHEAD = 256;

        /**
         * Sequence number of the send requests; only accessed by the multiplexer.
         */
        @MultiplexerOnly
        private int sequence = 0;

        /**
         * Null until the first send. It is volatile because closeNetworkChannel and getChannel
         * read it outside the send path.
         */
        private volatile NetworkChannel currentNetworkChannel;

        @Override
        public NetworkChannel getChannel() {
            return currentNetworkChannel;
        }

        /**
         * Opens the send connection lazily on first use and reopens it after it closes. On a
         * connection failure the buffer is released, the whole channel closes with
         * CONNECTION_LOST, and false is returned.
         */
        protected boolean ensureNetworkChannel() {
            final NetworkChannel current = currentNetworkChannel;
            if (current == null || !current.isOpen()) {
                final ByteBuffer initialBuffer = inputBufferPool.provide(serverDetails.getInputBufferSize());
                try {
                    currentNetworkChannel = networkChannelFactory.createChannel(serverDetails, initialBuffer, selector, inputBufferPool);
                    // The buffer is emptied before registration, so the first read on this
                    // connection starts with no pending bytes.
                    initialBuffer.position(0);
                    initialBuffer.limit(0);
                    selector.registerForInitialRead(
                        inboundThreadPool,
                        inputBufferPool,
                        serverDetails.getInputBufferSize(),
                        currentNetworkChannel.getSocketChannel(),
                        this,
                        initialBuffer
                    );

                    return true;
                }
                catch (ConnectionException e) {
                    LOG.debug("Can't create a new network channel", e);
                    inputBufferPool.release(initialBuffer);
                    close(MessageChannelClosedReason.CONNECTION_LOST, e);
                    return false;
                }
            }
            return true;
        }

        @Override
        public ReadControlSource.ReadControl handleInput(ByteBuffer buffer) throws IOException {
            final HTTPHeaders httpHeaders = HTTPHeaders.parseBuffer(buffer);
            if (httpHeaders == null) {
                return READ_CONTROL.partial();
            }
            else {
                // A send reply is expected to be headers only, so nothing should remain after
                // them.
                assert !buffer.hasRemaining() : "The server is not expected to send a body with this response";
            }
            // Only a status line containing "200 OK" counts as success; any other status throws an
            // IOException that fails the read.
            if (httpHeaders.getStatusLine().contains("200 OK")) {

                final String diffusionConnectionString =
                    httpHeaders.find(DIFFUSION_CONNECTION_HEADER);
                if (null != diffusionConnectionString && RECONNECT_HEADER_VALUE.equalsIgnoreCase(diffusionConnectionString)) {
                    LOG.trace("Send request received by wrong server. Attempting reconnect");
                    close(MessageChannelClosedReason.SESSION_UNKNOWN_TO_SERVER, null);
                    return READ_CONTROL.close();
                }

                ((HTTPPollingMessageChannelListener) getListener()).onReadyForHTTPRequest(this);
                return READ_CONTROL.complete();
            }
            else {
                throw new IOException("Unexpected HTTP response code: " + httpHeaders.getStatusLine());
            }
        }

        @Override
        public void handleEOF() {
        }

        @Override
        public TimeoutListener getConnectTimeoutListener() {
            return null;
        }

        @Override
        public void closeTask() {
            close(MessageChannelClosedReason.READ_ERROR, null);
        }

        @Override
        public void closeTaskOnError(Throwable cause) {
            close(MessageChannelClosedReason.READ_ERROR, cause);
        }

        @Override
        public Object inboundThreadAffinityKey() {
            // Delegates to the outer channel, so replies on the send connection use the same
            // inbound thread key as the poll connection.
            return PollingClientMessageChannel.this.inboundThreadAffinityKey();
        }

        @MultiplexerOnly
        private void writeMessageToBuffer(
            ConnectionInfo connectionInfo,
            InternalMessage message,
            ByteBuffer outputBuffer) {
            // The length prefix written is the message size plus one, followed by the message's
            // own encoding.
            outputBuffer.putInt(message.size(connectionInfo)+1);
            message.write(outputBuffer, connectionInfo);
        }

        /**
         * @param message The message
         * @return The buffer space for the message
         */
        @MultiplexerOnly
        protected int messageSpace(ConnectionInfo connectionInfo, InternalMessage message) {
            // Space reserved for one message is its size plus five bytes, one tag byte and four
            // length bytes. This is the figure compared against the free room in the batch buffer.
            return message.size(connectionInfo)
                + MESSAGE_OVERHEAD;
        }

        /**
         * Obtains and sends as many messages as possible to the {@link NetworkChannel}. Messages that do not fit into a write buffer are
         * propagated to the next call to this method.
         *
         * @param feeder                    The {@link MessageChannelFeeder} to obtain messages from
         * @param now                       A reference to the current time in milliseconds used for logging.
         * @param partialWriteExecutor      The {@link Executor} used to perform writes of the internal buffer when partial
         *                                  writes occur.
         * @param directBufferPool          Buffer pool to use.
         * @throws IOException when there is problem accessing the channel.
         */
        @MultiplexerOnly
        protected void doSendMessages(
            MessageChannelFeeder feeder,
            long now,
            Executor partialWriteExecutor,
            DirectByteBufferPool directBufferPool) throws IOException {

            MessageChannelListener.SendResult resultType = MessageChannelListener.SendResult.QUEUE_DRAINED;
            int numberOfMessages = 0;

            // The first message is only peeked, so an empty queue returns before any buffer is
            // allocated.
            InternalMessage message = feeder.peekMessage();
            if (message == null) {
                LOG.trace("Nothing to write");
                return;
            }

            final ConnectionInfo connectionInfo = getConnectionInfo();
            // The batch buffer is at least the configured output size but grows to fit the first
            // message, so a single large message is never stuck because it cannot fit.
            final ByteBuffer messagesBuffer = ByteBuffer.allocate(Math.max(serverDetails.getOutputBufferSize(),
                messageSpace(connectionInfo, message)));
            while (message != null) {
                // Only topic messages carry a character set to check
                checkMessageCharset(message);

                // For example, with a 1000-byte buffer and 400-byte messages each needing 405
                // bytes, two fit, leaving 190. The third breaks the loop with MESSAGES_PENDING and
                // stays queued for the next call.
                if (messageSpace(connectionInfo, message) > messagesBuffer.remaining()) {
                    // Not enough space - handle pending messages
                    resultType = MessageChannelListener.SendResult.MESSAGES_PENDING;
                    break;
                }

                // A message is taken from the feeder only after it is known to fit; the assertion
                // checks that the feeder returned the same message that was peeked.
                final InternalMessage removed = feeder.pollMessage();
                if (removed != null) {
                    assert removed == message : "Expected " + message + ", got " + removed;
                    // Put message into the buffer
                    writeMessageToBuffer(connectionInfo, message, messagesBuffer);
                    numberOfMessages++;

                    // Log that the message has been sent
                    MessageLogger.appendMessage(message);

                    // If the abort message is sent then respond with close
                    if (message == AbortNotificationMessage.INSTANCE) {
                        // Nothing more is allowed
                        resultType = MessageChannelListener.SendResult.ABORT;
                        break;
                    }
                }

                message = feeder.peekMessage();
            }

            // We have written nothing, so return
            if (numberOfMessages == 0) {
                LOG.trace("Nothing to write");
                return;
            }

            messagesBuffer.flip();
            // getChannel here is SendChannel's own method, so the buffer comes from the send
            // connection. Its size covers the body plus HTTP_OVERHEAD and the path length, and is
            // never below the configured output size.
            final ByteBuffer outputBuffer = getChannel().bufferForWriting(directBufferPool, Math.max(serverDetails.getOutputBufferSize(),
                messagesBuffer.remaining() + HTTP_OVERHEAD + serverDetails.getPath().length()));
            formatForHTTP(messagesBuffer, outputBuffer);
            outputBuffer.flip();

            // Log the number of messages to be sent
            MessageLogger.logMessages(feeder, numberOfMessages);

            // Control returns before the write finishes; the result type decides in the completion
            // callback whether the channel closes.
            writeBuffer(outputBuffer, feeder, resultType, numberOfMessages, now,
                partialWriteExecutor, directBufferPool);
        }

        @MultiplexerOnly
        private void formatForHTTP(ByteBuffer messagesBuffer, ByteBuffer outputBuffer) {
            // The request line, headers, content length and a blank line come first, then the
            // packed message bytes as the body.
            CustomUtf8Encoder.encodeString("POST " +
                serverDetails.getPath() + " " + "HTTP/1.1", outputBuffer);
            outputBuffer.put(HTTPConstants.CRLF);

            formatSendMessagesHeaders(outputBuffer);
            writeHeaderToBuffer(HTTPConstants.CONTENT_LENGTH_BYTES, Integer.toString(messagesBuffer.remaining()), outputBuffer);
            // This CRLF follows the CRLF that ends the content length line, leaving the blank line
            // that ends the headers.
            outputBuffer.put(HTTPConstants.CRLF);

            outputBuffer.put(messagesBuffer);
        }

        @MultiplexerOnly
        private void writeHeaderToBuffer(byte[] headerKey, String headerValue, ByteBuffer outputBuffer) {
            outputBuffer.put(headerKey);
            CustomUtf8Encoder.encodeString(headerValue, outputBuffer);
            outputBuffer.put(HTTPConstants.CRLF);
        }

        @MultiplexerOnly
        private void checkMessageCharset(final InternalMessage message) throws IOException {
            if (!TopicMessageImpl.isInternalTopicMessage(message)) {
                // Only topic messages have a character set to check.
                return;
            }

            final TopicMessage topicMessage = (TopicMessage) message;
            // Topic messages must declare UTF-8. Any other charset throws an IOException out of
            // doSendMessages, which stops the batch.
            if (!CharsetUtils.UTF8.name().equals(topicMessage.getCharset())) {
                throw new IOException("Can not write a " + topicMessage.getCharset()
                    + " encoded message to HTTP - must be UTF-8");
            }
        }

        @MultiplexerOnly
        private void formatSendMessagesHeaders(ByteBuffer buffer) {
            final String hostAndPort = serverDetails.getHost() + ":" + serverDetails.getPort();
            encodeHeader(buffer, HTTPConstants.HOST_BYTES, hostAndPort);
            encodeHeader(buffer, HTTPConstants.VERSION_HEADER_BYTES, ProtocolVersion.CURRENT_VERSION
                .asByte());
            encodeHeader(buffer, HTTPConstants.SESSION_ID_HEADER_BYTES, token);
            // Method "2" marks a send request; poll requests use "1".
            encodeHeader(buffer, HTTPConstants.METHOD_HEADER_BYTES, "2");
            // A separate counter from the poll sequence, so the two connections number their
            // requests independently from zero.
            encodeHeader(buffer, HTTPConstants.MESSAGE_SEQUENCE_BYTES, sequence++);
            encodeHeader(buffer, HTTPConstants.CONNECTION_BYTES, "keep-alive");

            buffer.put(WebSocketConstants.ORIGIN_BYTES);
            CustomUtf8Encoder.encodeString("http://" + hostAndPort, buffer);
            buffer.put(HTTPConstants.CRLF);
        }

        @MultiplexerOnly
        private void encodeHeader(ByteBuffer destination, byte[] key, Object value) {
            destination.put(key);
            destination.put((byte) ':');
            CustomUtf8Encoder.encodeString(value.toString(), destination);
            destination.put(HTTPConstants.CRLF);
        }

        /**
         * Asynchronous write of the buffer
         *
         * @param outputBuffer        The buffer to send over the {@link NetworkChannel}
         * @param feeder              The source {@link MessageChannelFeeder}
         * @param resultType          How the buffer was packed
         * @param numberOfMessages    Number of messages in the buffer
         * @param startTime           When the send started
         * @param partialWriteExecutor The {@link Executor} on which to execute partial writes
         * @param directBufferPool    The {@link DirectByteBufferPool} used to acquire buffers.
         */
        @MultiplexerOnly
        private void writeBuffer(
            ByteBuffer outputBuffer, final MessageChannelFeeder feeder,
            final MessageChannelListener.SendResult resultType, final int numberOfMessages, final long startTime,
            final Executor partialWriteExecutor,
            DirectByteBufferPool directBufferPool) {

            // Captured before the write, because writing consumes the buffer's remaining bytes and
            // the count is still needed for the delay log.
            final int bytesToWrite = outputBuffer.remaining();
            getChannel().nonBlockingWrite(outputBuffer, directBufferPool, partialWriteExecutor,
                new WritableNetworkChannel.WriteResult() {

                    @Override
                    public void onComplete(int retries) {
                        // Closing only after the write completes lets the abort notification reach
                        // the server first.
                        if (resultType == MessageChannelListener.SendResult.ABORT) {
                            close(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
                        }

                        // Report the send delay only when writes were retried
                        if (retries > 0) {
                            // For example, a send started at 1000 ms that completes at 4500 ms
                            // took 3500 ms; with the default threshold of 2000 ms that is logged
                            // as a warning, otherwise at trace level.
                            final long took = SystemTime.currentTimeMillis() - startTime;

                            if (took > MESSAGE_SEND_DELAY_WARN) {
                                LOG.warn("MESSAGE_CHANNEL_SEND_DELAY", numberOfMessages, bytesToWrite,
                                    feeder, took);
                            }
                            else {
                                LOG.trace("MESSAGE_CHANNEL_SEND_DELAY", numberOfMessages,
                                    bytesToWrite, feeder, took);
                            }
                        }
                    }

                    @Override
                    public void onError(IOException e) {
                        close(MessageChannelClosedReason.WRITE_ERROR, e);
                    }
                });
        }

        @Override
        public void onReadyForHTTPRequest(Executor executor) {
            // Called through the listener after a 200 OK reply, which allows the next
            // doSendMessages batch.
            PollingClientMessageChannel.this.setReadyToSend();
        }
    }
}
