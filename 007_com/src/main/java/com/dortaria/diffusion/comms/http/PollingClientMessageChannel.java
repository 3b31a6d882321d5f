/*
 * Runs a client message channel over two HTTP connections to the server: a poll connection that
 * repeatedly sends empty requests and receives base64-encoded, optionally zlib-compressed batches
 * of messages in the responses, and a send connection that posts batches of outbound messages. The
 * factory builds the channel and queues the first poll. Each complete poll response is decoded,
 * its messages are passed to the listener, and the next poll is queued. Outbound sending runs on
 * the multiplexer: prepareToSend connects the send connection on demand, doSendMessages writes one
 * batch, and a 200 response (or, with pipelining, the finished write) marks it ready and asks the
 * multiplexer to send again. The whole channel reports its close as completed only when the send
 * state is closed and the poll state also moves to closed.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.NetworkChannelFactory;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.websocket.MaxMessageSizeException;
import com.dortaria.diffusion.content.encoding.ZlibCompression;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.io.base64.Base64OutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.messagechannel.MessageChannelImpl;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.Base64;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.FastEncoder;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * A Polling client message channel. Sets up 2 channels:
 * - the poll channel, which sends poll requests to the server and receives messages in the responses.
 * - the send channel, used to send messages to the server.
 * <p>
 * The poll channel repeatedly sends a poll request and, when a response is received, parses the messages and
 * polls again. Outbound messages are written by the multiplexer on the send channel once it is connected and
 * ready; the send channel is connected on demand.
 */
public final class PollingClientMessageChannel extends MessageChannelImpl implements ReadChannelHandler {

    /**
     * Property which supports selective enablement of HTTP pipelining
     */
    public static final String CLIENT_HTTP_PIPELINING = "diffusion.client.http_pipelining";

    private static final Logger LOG = I18nLogger.getLogger(PollingClientMessageChannel.class);

    /**
     * Used as the cookie header when no session cookie is given, so formatMessageHeaders can
     * always put the field without a null check.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /* Estimate of the size of the HTTP headers of a request that are not otherwise counted. */
    private static final int UNCOUNTED_HEADERS_SIZE = 256;

    /**
     * Response header checked on both connections; a value of "reconnect" (case ignored) closes
     * the channel with SESSION_UNKNOWN_TO_SERVER.
     */
    private static final String DIFFUSION_CONNECTION_HEADER = "diffusion-connection";

    private static final String RECONNECT_HEADER_VALUE = "reconnect";

    /**
     * Read once from the system property; it decides whether writeBufferComplete alone makes the
     * send connection ready again, and whether bytes may follow a send response's header block.
     */
    private final boolean httpPipelining;
    private final PollChannel pollChannel;
    private final SendChannel sendChannel;
    private final int maximumMessageSize;
    private final NetworkContext networkContext;
    private final NetworkChannelFactory networkChannelFactory;
    private final ServerDetails serverDetails;
    private final ExecutionPool inboundThreadPool;
    private final MessageParser messageParser;
    private final SessionToken token;
    /**
     * Request line, host header and cookie header are encoded once and reused for every poll and
     * send request on both connections.
     */
    private final byte[] requestLine;
    private final byte[] hostHeader;
    private final byte[] sessionCookieHeader;
    /**
     * Estimated byte count of one request's headers; it sizes each poll request buffer and is
     * reserved out of the output buffer size when batching sends.
     */
    private final int httpOverhead;

    /**
     * Creates the channel and starts polling.
     *
     * @return the new polling client message channel
     */
    public static PollingClientMessageChannel createPollingClientMessageChannel(
            int maximumMessageSize,
            NetworkContext networkContext,
            ConnectionInfo connectionInfo,
            NetworkChannel networkChannel,
            NetworkChannelFactory networkChannelFactory,
            MessageParser messageParser,
            SessionToken token,
            String sessionCookie,
            ServerDetails serverDetails,
            ExecutionPool inboundThreadPool,
            MessageChannelMultiplexerClient multiplexerClient,
            MessageChannelListener listener) {
        // Construction is kept apart from the first poll so the pollChannel field is assigned
        // before poll enqueues sendPollRequest, which reads that field.
        PollingClientMessageChannel messageChannel = new PollingClientMessageChannel(maximumMessageSize,
                networkContext,
                connectionInfo,
                networkChannel,
                networkChannelFactory,
                messageParser,
                token,
                sessionCookie,
                serverDetails,
                inboundThreadPool,
                multiplexerClient,
                listener);
        // Marks the poll state busy and queues the first poll request on the multiplexer; that
        // request connects first if the channel is not yet connected outbound.
        messageChannel.pollChannel.poll();
        return messageChannel;
    }

    private PollingClientMessageChannel(
            int maximumMessageSize,
            NetworkContext networkContext,
            ConnectionInfo connectionInfo,
            NetworkChannel networkChannel,
            NetworkChannelFactory networkChannelFactory,
            MessageParser messageParser,
            SessionToken token,
            String sessionCookie,
            ServerDetails serverDetails,
            ExecutionPool inboundThreadPool,
            MessageChannelMultiplexerClient multiplexerClient,
            MessageChannelListener listener) {
        super(connectionInfo, serverDetails.getOutputBufferSize(), multiplexerClient, listener);

        this.token = token;
        this.requestLine = PollingClientOutboundHandshake.requestLine(serverDetails);
        this.hostHeader = PollingClientOutboundHandshake.hostHeader(serverDetails);
        // The cookie header is a complete line ending in CRLF, so it can be appended after the
        // other headers unchanged.
        this.sessionCookieHeader = sessionCookie == null
                ? EMPTY_BYTES
                : CharsetUtils.stringToASCII("Cookie: session=" + sessionCookie + "\r\n");
        // Example: a 40-byte request line, a 30-byte host header, a 20-byte token and no cookie
        // give 256 + 40 + 30 + 20 + 0 = 346 bytes; the fixed allowance covers header names,
        // version, method, sequence and connection fields.
        this.httpOverhead = UNCOUNTED_HEADERS_SIZE
                + requestLine.length
                + hostHeader.length
                + token.toBytes().length()
                + sessionCookieHeader.length;

        this.networkContext = networkContext;
        this.networkChannelFactory = networkChannelFactory;
        this.serverDetails = serverDetails;
        this.inboundThreadPool = inboundThreadPool;
        this.messageParser = messageParser;
        this.maximumMessageSize = maximumMessageSize;
        this.httpPipelining = ConfigurationUtils.getBooleanSystemProperty(CLIENT_HTTP_PIPELINING);

        // The poll side wraps the network channel passed in, while the send side starts without
        // one and is only connected when prepareToSend first needs it.
        this.pollChannel = new PollChannel(networkChannel);
        this.sendChannel = new SendChannel();
    }

    /**
     * With pipelining, the send connection becomes ready as soon as a request buffer is written,
     * without waiting for the HTTP response; otherwise readiness comes only from a 200 response in
     * SendChannel.handleInput.
     */
    @Override
    protected void writeBufferComplete() {
        if (httpPipelining) {
            sendChannel.setReady();
            this.setReadyToSend();
        }
    }

    @MultiplexerOnly
    @Override
    protected void doSendMessages(
            final MultiplexerState state,
            Message firstMessage,
            final MessageChannelFeeder feeder,
            long now,
            MultiplexerExecutor partialWriteExecutor) {
        this.sendChannel.doSendMessages(state, firstMessage, feeder, now, partialWriteExecutor);
    }

    /**
     * {@inheritDoc}
     * Also requires the send channel to be connected and ready; starts connecting it if needed.
     */
    @MultiplexerOnly
    @Override
    public boolean prepareToSend() {
        // The send connection is asked only after the base class allows sending; it returns false,
        // possibly after starting a connect, until it is connected outbound.
        return super.prepareToSend() && sendChannel.prepareToSend();
    }

    /**
     * Both closed checks feed the close paths, which complete the channel close only once the send
     * state is closed and the poll state can be closed.
     */
    boolean isSendChannelClosed() {
        return sendChannel.sendState.isClosed();
    }

    boolean isPollChannelClosed() {
        return pollChannel.pollState.isClosed();
    }

    /**
     * Fails both the poll and the send channel.
     */
    @Override
    protected void forceCloseConnections() {
        // Fails both connections, not only the one carrying reads.
        pollChannel.fail();
        sendChannel.fail();
    }

    @MultiplexerOnly
    @Override
    public void closeOutbound(
            MessageChannelClosedReason reason,
            MultiplexerExecutor partialCloseExecutor,
            ByteBufferPool bufferPool) {
        // Closes only the send side; the poll side ends through closeTask, whose completeClose
        // checks whether the send state is already closed.
        sendChannel.closeOutbound(reason, partialCloseExecutor, bufferPool);
    }

    @Override
    public NetworkChannel getChannel() {
        // the PollChannel is the inbound channel (hence the one attached for read requests)
        return pollChannel.getChannel();
    }

    @InboundThreadOnly
    @Override
    public ReadControlSource.ReadControl handleInput(final ByteBuffer buffer) throws IOException {
        // the input is received by the pollChannel, so its input handler is invoked.
        return pollChannel.handleInput(buffer);
    }

    @Override
    public String toString() {
        // Shows the base output state followed by the states and channels of both connections.
        return getClass().getSimpleName() + "[" + outputStateToString() + "," + pollChannel.toString()
                + "," + sendChannel.toString() + "]";
    }

    @InboundThreadOnly
    @Override
    public void handleEOF() {
        // The poll connection ended. The task closes it next, and the poll restarts on a new
        // connection once that close completes (PollChannel.completeClose).
        LOG.trace("PollChannel.handleEOF() {}", this);
    }

    @Override
    public boolean isConnectionHandler() {
        // Neither this handler nor the send handler reports itself as a connection handler.
        return false;
    }

    @Override
    public void closeTask() {
        LOG.trace("PollChannel.closeTask() {}", this);
        // Delegates to the poll connection because this object is registered as the read handler
        // of the poll connection.
        pollChannel.closeTask();
    }

    @InboundThreadOnly
    @Override
    public void closeTaskOnError(IOException cause) {
        LOG.trace("PollChannel.closeTaskOnError() {}", this, cause);
        // The cause is logged with the channel; the poll connection decides whether the error ends
        // the whole channel or only the current connection.
        pollChannel.closeTaskOnError(cause);
    }

    @Override
    public Object inboundThreadAffinityKey() {
        // SendChannel returns this same key, so inbound handling for both connections uses the
        // listener's affinity key.
        return this.getListener().inboundThreadAffinityKey();
    }

    /**
     * Sets the polling channel ready to send.
     */
    private void setPollingChannelReadyToSend() {
        // Called from inbound threads when a send completes or a connect succeeds; it passes
        // setReadyToSend to the multiplexer to run there rather than calling it from the inbound
        // thread.
        getMultiplexerClient().executeInMultiplexer(pool -> PollingClientMessageChannel.this.setReadyToSend());
    }

    PollChannel getPollChannel() {
        return pollChannel;
    }

    SendChannel getSendChannel() {
        return sendChannel;
    }

    /**
     * Polling Channel - used to post poll request on the wire and receive data.
     */
    final class PollChannel {

        /**
         * The poll channel - to connect channel to.
         */
        private final MultiplexerChannelCreator channel;

        /**
         * Sequence number sent with each poll request.
         * Touched on the multiplexer thread only.
         */
        @MultiplexerOnly
        private int sequence = 0;

        /**
         * Poll channel state
         */
        private final RequestBistable pollState = new RequestBistable();

        /**
         * Create a PollChannel
         * @param downStream channel to receive data on
         */
        PollChannel(NetworkChannel downStream) {
            LOG.trace("PollChannel({}) opened", downStream);

            // The creator starts with the given downstream channel, and its configuration names
            // the outer channel as read handler, so poll responses arrive through
            // PollingClientMessageChannel.handleInput.
            channel = new MultiplexerChannelCreator(
                    new ChannelCreationConfiguration(
                            networkChannelFactory,
                            serverDetails,
                            networkContext,
                            inboundThreadPool,
                            PollingClientMessageChannel.this
                    ),
                    getMultiplexerClient(),
                    downStream
            );
        }

        @Override
        public String toString() {
            // Shows the poll state followed by the channel creator's state.
            return getClass().getSimpleName() + pollState + channel;
        }

        private void poll() {
            // The state is made busy before the request is queued, because handleInput rejects any
            // response that arrives while the poll state is not busy.
            setBusy();
            getMultiplexerClient().enqueueEvent(PollingClientMessageChannel.this.pollChannel::sendPollRequest);
        }

        boolean setReady() {
            return pollState.setReady();
        }

        private boolean setBusy() {
            return pollState.setBusy();
        }

        private void closeTask() {
            // The creator is closed first, then the inbound side of any live network channel is
            // closed; completeClose runs once that finishes, or at once when no network channel is
            // left.
            channel.close();
            NetworkChannel closeChannel = channel.getChannelToClose();
            if (closeChannel == null) {
                completeClose(null);
            } else {
                PollingClientMessageChannel.this.closeInbound(closeChannel, () -> completeClose(null));
            }
        }

        @InboundThreadOnly
        private void closeTaskOnError(IOException cause) {
            // Busy means a poll request is outstanding, so the error loses a response and closes
            // the whole channel, with MESSAGE_TOO_LARGE for size failures and READ_ERROR
            // otherwise.
            if (pollState.isBusy()) {
                if (cause instanceof MaxMessageSizeException) {
                    PollingClientMessageChannel.this.close(MessageChannelClosedReason.MESSAGE_TOO_LARGE, cause);
                } else {
                    PollingClientMessageChannel.this.close(MessageChannelClosedReason.READ_ERROR, cause);
                }
            } else {
                // can continue polling again after restarting the poll channel.
                PollingClientMessageChannel.this.pollChannel.closeNetworkChannel();
                // The whole channel closes only if the send state is already closed and the poll
                // state accepts the change to closed; otherwise a new poll is queued, which
                // reconnects.
                if (PollingClientMessageChannel.this.isSendChannelClosed() && pollState.close()) {
                    PollingClientMessageChannel.this.onCloseCompleted(MessageChannelClosedReason.CONNECTION_LOST);
                } else {
                    // otherwise keep polling.
                    PollingClientMessageChannel.this.pollChannel.poll();
                }
            }
        }

        /**
         * Reached after the poll connection's close finishes; it either reports CONNECTION_LOST or
         * starts polling again on a fresh connection, and always tells the creator the close is
         * done.
         */
        private void completeClose(IOException e) {
            LOG.trace("PollChannel.completeClose({}), {}", e, this);
            if (PollingClientMessageChannel.this.isSendChannelClosed() && pollState.close()) {
                PollingClientMessageChannel.this.onCloseCompleted(MessageChannelClosedReason.CONNECTION_LOST);
            } else {
                // otherwise keep polling, on a new connection.
                poll();
            }
            channel.completeClose();
        }

        private void closeNetworkChannel() {
            channel.shutdown();
        }

        private void fail() {
            channel.fail();
        }

        /**
         * Reads one HTTP response per call: headers, then a content-length body that must be fully
         * buffered, then base64-decoded messages. Example: content-length 100 with 60 body bytes
         * buffered gives bytesMissing 40, so the position is rewound to the headers and the bytes
         * are kept for a later retry.
         */
        @InboundThreadOnly
        public ReadControlSource.ReadControl handleInput(ByteBuffer buffer) throws IOException {
            LOG.trace("PollChannel data received for {}", this);
            if (!pollState.isBusy()) {
                throw new IOException("Poll response without a request");
            }

            // Kept so that an incomplete body can be rewound and the same headers parsed again
            // once more bytes arrive.
            int startOfHeaders = buffer.position();
            HTTPHeaders headers = HTTPHeaders.parseBuffer(buffer);


            // A null result means the header block is not yet complete in the buffer.
            if (headers == null) {
                // ensure the trailing bytes are saved
                buffer.compact();
                // expect more data to come.
                return ReadControlSource.READ_CONTROL.partial();
            }

            String contentLengthString = headers.find("content-length");

            if (contentLengthString == null) {
                throw new ParseHTTPException("The 'content-length:' header is missing");
            }

            // A non-numeric value makes parseInt throw NumberFormatException, which is not an
            // IOException.
            int contentLength = Integer.parseInt(contentLengthString, 10);

            int bytesMissing = contentLength - buffer.remaining();

            if (bytesMissing > 0) { // the whole body has not been received yet
                // need to set position  to restart at the beginning, in order to re-try later
                buffer.position(startOfHeaders);
                // read more data
                buffer.compact();
                return ReadControlSource.READ_CONTROL.partial();
            }

            //check whether the reconnect header was received by wrong server
            String diffusionConnectionString = headers.find(DIFFUSION_CONNECTION_HEADER);
            // A reconnect response carries no usable body, so the channel closes and no further
            // data is read.
            if (RECONNECT_HEADER_VALUE.equalsIgnoreCase(diffusionConnectionString)) {
                LOG.trace("Poll request received by wrong server. Attempting reconnect");
                PollingClientMessageChannel.this
                        .close(MessageChannelClosedReason.SESSION_UNKNOWN_TO_SERVER, null);

                // do not read any data
                return ReadControlSource.READ_CONTROL.close();
            }

            // Limits the buffer to this response's body so bytes beyond content-length are not
            // decoded as part of it.
            buffer.limit(buffer.position() + contentLength);

            // The parser returns false when it meets an ABORT message; only otherwise is the next
            // poll queued.
            if (parseAndNotifyMessages(getDecodedResponseBuffer(buffer, headers))) {
                LOG.trace("Poll response received for {}", PollingClientMessageChannel.this);
                // The messages have been handled, send the next poll request.
                poll();
            } else {
                LOG.trace("PollChannel.handleInput() {}, read ABORT", this);
                // There was an ABORT message, so close the channel.
                PollingClientMessageChannel.this.close(MessageChannelClosedReason.REMOTE_CLOSE_REQUESTED, null);
            }

            // Complete is returned in both branches, including after an ABORT has closed the
            // channel.
            return ReadControlSource.READ_CONTROL.complete();
        }

        /**
         * Decodes consecutive frames of a 4-byte length and a 1-byte type/encoding, in an order
         * set by the protocol version, then the body. Example: a 10-byte message costs 5 + 10 = 15
         * bytes; the limit is set to 10 bytes past the frame header, then reset to capacity.
         */
        private boolean parseAndNotifyMessages(ByteBuffer body) throws IOException {
            while (body.hasRemaining()) {

                // get message type and length
                final int length;
                final byte messageTypeAndEncoding;
                // From protocol 12 on the length comes before the type/encoding byte; earlier
                // versions send the type/encoding byte first.
                if (getConnectionInfo().getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_12_VERSION)) {
                    length = body.getInt();
                    messageTypeAndEncoding = body.get();
                } else {
                    messageTypeAndEncoding = body.get();
                    length = body.getInt();
                }

                // Check message size is below threshold
                if (length > maximumMessageSize) {
                    // Thrown before any of the message body is read; the poll state is still busy
                    // here, so if the error reaches closeTaskOnError the channel closes with
                    // MESSAGE_TOO_LARGE.
                    throw MaxMessageSizeException.logWithoutStackTrace("Received message length of "
                            + length
                            + " bytes exceeding the configured maximum message size of "
                            + maximumMessageSize
                            + " bytes");
                }

                // next message starts after this message
                body.limit(body.position() + length);
                // The parser sees only this message's bytes because the limit ends at the
                // message's last byte.
                Message message = messageParser.parseMessage(
                        MessageEncoding.extractMessageType(messageTypeAndEncoding),
                        MessageEncoding.extractMessageEncoding(messageTypeAndEncoding),
                        body);
                // Each message, including an ABORT, reaches the listener before the ABORT check.
                getListener().messageReceived(message);

                // reset the limit to the whole buffer
                body.limit(body.capacity());

                // if it is an ABORT message reject the rest of the message that may have been sent.
                if (message == AbortNotificationMessage.INSTANCE) {
                    // Any bytes after the ABORT are left unread.
                    return false;
                }
            }
            // An empty body also returns true, so an empty poll response leads straight to the
            // next poll.
            return true;
        }

        private ByteBuffer getDecodedResponseBuffer(ByteBuffer buffer, HTTPHeaders headers) throws IOException {
            // Handle an encoded content payload.
            if (null != headers.find("content-encoding")) {
                // A per-thread compression instance is used, since this runs on inbound threads.
                final ZlibCompression compression = ZlibCompression.forThread();
                try {
                    byte[] compressedPayload = new byte[buffer.remaining()];
                    buffer.get(compressedPayload, 0, compressedPayload.length);
                    final IBytesOutputStream uncompressed = compression.decompress(
                            compressedPayload, 0, compressedPayload.length
                    );
                    // decode the results
                    return decodeBase64(uncompressed.fromUTF8());
                } catch (DataFormatException e) {
                    // Wrapped so a corrupt payload goes through the IOException path like other
                    // read failures.
                    throw new IOException("Fail to decompress the response body", e);
                }
            } else {
                // Without content encoding the body is taken as ASCII base64 text.
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                // decode the result to return just the ASCII converted bytes
                return decodeBase64(CharsetUtils.asciiToString(data));
            }
        }

        NetworkChannel getChannel() {
            return channel.getChannel();
        }

        private ByteBuffer decodeBase64(String data) {
            return ByteBuffer.wrap(Base64.decode(data));
        }

        /**
         * Sends a request to the server to retrieve any currently queued messages.
         */
        @MultiplexerOnly
        private void sendPollRequest(final MultiplexerState state) {

            // Once output is closed, no request is written and no connect is started.
            if (!isOutputOpen()) {
                // output has been closed so there is no point in running the task.
                return;
            }

            // When not connected, a connect is started unless one is pending, and nothing is
            // written now; after a connect succeeds the state goes ready and poll queues this
            // method again. A failed connect closes the channel with CONNECTION_LOST.
            if (!channel.isConnectedOutbound()) {
                if (!channel.isConnectionPending()) {
                    channel.connect()
                            .whenComplete((nc, failure) -> {
                                if (failure != null) {
                                    PollingClientMessageChannel.this
                                            .close(MessageChannelClosedReason.CONNECTION_LOST, null);
                                } else if (setReady()) {
                                    poll();
                                }
                            });
                }
                return;
            }

            // else connect succeeded so proceed with poll.
            NetworkChannel channelForSend = channel.getChannel();

            LOG.trace("PollChannel Sending a new poll request to server for {}", this);

            // Send the request
            ByteBuffer buffer = channelForSend.bufferForWriting(state.getByteBufferPool(), httpOverhead);
            buffer.put(requestLine);
            // Poll requests use method value "1" and the next poll sequence number, which starts
            // at 0 and goes up after each use.
            formatMessageHeaders(buffer, "1", sequence++);
            // A zero content-length and the blank line end the request with no body.
            buffer.put(HTTPConstants.ZERO_CONTENT_LENGTH_CRLF_BYTES);
            buffer.put(HTTPConstants.CRLF);
            buffer.flip();

            // on failure, poll again
            channelForSend.nonBlockingWrite(buffer, state.getByteBufferPool(), getMultiplexerClient())
                    .whenComplete(
                        (result, error) -> {
                            // Only a failed write is handled here: the state goes back to ready
                            // and a new poll is queued. A successful write waits for handleInput
                            // to receive the response.
                            if (error != null) {
                                LOG.trace("Poll request failed: {}", this);
                                if (setReady()) {
                                    poll();
                                }
                            }
                        });
        }

    }

    /**
     * Send channel to send messages.
     */
    @NotThreadSafe
    final class SendChannel implements ReadChannelHandler {

        /**
         * Create a send channel.
         */
        private SendChannel() {
            // The send connection starts with no network channel and is its own read handler, so
            // its HTTP responses come to SendChannel.handleInput.
            channel = new MultiplexerChannelCreator(
                    new ChannelCreationConfiguration(
                            networkChannelFactory,
                            serverDetails,
                            networkContext,
                            inboundThreadPool,
                            this),
                    getMultiplexerClient()
            );
        }

        /**
         * Sequence number sent with each send request.
         * Touched on the multiplexer thread only.
         */
        @MultiplexerOnly
        private int sequence = 0;

        /**
         * Requests send state.
         */
        private final RequestBistable sendState = new RequestBistable();
        /**
         * The send channel - use to write data to server.
         */
        private final MultiplexerChannelCreator channel;

        /**
         * @return is a send on the channel in progress?
         */
        @InboundThreadOnly
        private boolean isBusy() {
            return sendState.isBusy();
        }

        /**
         * Indicate that a send request is completed.
         *
         * @return the result of setting the send state ready
         */
        boolean setReady() {
            return sendState.setReady();
        }

        /**
         * Checks whether the send channel can send messages, starting a new connection if it is not connected.
         * @return a boolean indicating if the send channel can send messages
         */
        @MultiplexerOnly
        private boolean prepareToSend() {
            LOG.trace("SendChannel.prepareToSend(): {}", this);
            // Don't wake up the multiplexer if either output or the send channel has been closed.
            if (!isOutputOpen() || isSendChannelClosed()) {
                return false;
            }

            // A connected channel is marked busy before returning true, so a later close or error
            // while the request is outstanding closes the whole channel.
            if (channel.isConnectedOutbound()) {
                sendState.setBusy();
                return true;
            } else {
                if (!channel.isConnectionPending()) {
                    // Only one connect runs at a time; on success the state goes ready and the
                    // multiplexer is asked to retry sending, and on failure the channel closes
                    // with CONNECTION_LOST.
                    channel.connect()
                            .whenComplete((nc, failure) -> {
                                if (failure != null) {
                                    PollingClientMessageChannel.this
                                            .close(MessageChannelClosedReason.CONNECTION_LOST, null);
                                } else {
                                    setReady();
                                    setPollingChannelReadyToSend();
                                }
                            });
                }
            }
            // Returns false while a connect is pending or has just started, so the caller retries
            // once the connect completes.
            return false;
        }

        @Override
        public NetworkChannel getChannel() {
            return channel.getChannel();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + sendState + channel;
        }

        /**
         * Handles every send response in the buffer; each must be 200 OK. Example: two pipelined
         * 200 responses in one read both parse, and the state is set ready and the multiplexer
         * told only once after the loop.
         */
        @Override
        @InboundThreadOnly
        public ReadControlSource.ReadControl handleInput(ByteBuffer buffer) throws IOException {
            LOG.trace("SendChannel data received for {}", this);
            // An empty read is reported as partial, so the caller waits for more bytes.
            if (!buffer.hasRemaining()) {
                return ReadControlSource.READ_CONTROL.partial();
            }
            boolean readyToSend = false;
            while (buffer.hasRemaining()) {
                HTTPHeaders httpHeaders = HTTPHeaders.parseBuffer(buffer);
                if (httpHeaders == null) {
                    // If complete 200 responses came before this incomplete one, the multiplexer
                    // is still told it may send before waiting for more bytes.
                    if (readyToSend) {
                        setPollingChannelReadyToSend();
                    }
                    // expect more data to come.
                    return ReadControlSource.READ_CONTROL.partial();
                }

                // Without pipelining, any bytes after a send response's header block fail the
                // connection.
                if (buffer.hasRemaining() && !httpPipelining) {
                    // There should not be a body buffer with the response,
                    // throw an exception so the connection closes.
                    throw new IOException("The server is not expected to send a body with this response");
                }

                String responseLine = httpHeaders.getFirstLine();

                // The status is matched as text anywhere in the first line.
                if (responseLine.contains("200 OK")) {
                    //check whether the reconnect header was received by wrong server
                    String diffusionConnectionString =
                            httpHeaders.find(DIFFUSION_CONNECTION_HEADER);
                    if (RECONNECT_HEADER_VALUE.equalsIgnoreCase(diffusionConnectionString)) {
                        LOG.trace("Send request received by wrong server. Attempting reconnect");
                        PollingClientMessageChannel.this
                                .close(MessageChannelClosedReason.SESSION_UNKNOWN_TO_SERVER, null);
                        // do not read any data
                        return ReadControlSource.READ_CONTROL.close();
                    }

                    readyToSend = true;
                } else if (responseLine.contains("413 Request Entity Too Large")) {
                    // A 413 status becomes a MaxMessageSizeException; every status other than 200
                    // and 413 becomes a plain IOException.
                    throw MaxMessageSizeException.logWithoutStackTrace("The server received a message whose length "
                            + "exceeded the configured maximum message size");
                } else {
                    // Any other response code fails the connection.
                    throw new IOException("Unexpected HTTP response code: " + responseLine);
                }
            }
            // Ready is set and the multiplexer told only after the whole buffer has parsed without
            // error.
            if (readyToSend) {
                setReady();
                setPollingChannelReadyToSend();
            }

            return ReadControlSource.READ_CONTROL.complete();
        }

        @InboundThreadOnly
        @Override
        public void handleEOF() {
            LOG.trace("SendChannel.handleEOF() {}", this);
            // Nothing to do: prepareToSend and closeTaskOnError handle the channel state.
        }

        @Override
        public boolean isConnectionHandler() {
            return false;
        }

        @Override
        public void closeTask() {
            LOG.trace("SendChannel.closeTask() {}", this);
            // If a send request is outstanding, losing the connection closes the whole channel;
            // otherwise only the network channel is closed and the creator completes its close, so
            // the next send reconnects.
            channel.close();
            if (isBusy()) {
                LOG.trace("SendChannel.closeTask() busy close {}", this);
                PollingClientMessageChannel.this.close(MessageChannelClosedReason.CONNECTION_LOST, null);
            } else {
                NetworkChannel closeChannel = channel.getChannelToClose();
                if (closeChannel == null) {
                    channel.completeClose();
                } else {
                    PollingClientMessageChannel.this.closeInbound(closeChannel, channel::completeClose);
                }
            }
        }

        private void closeNetworkChannel() {
            channel.shutdown();
        }

        private void fail() {
            channel.fail();
        }

        @Override
        public void closeTaskOnError(IOException cause) {
            LOG.trace("SendChannel.closeTaskOnError() {}", this, cause);
            // Matches closeTask: a busy send ends the whole channel, while an idle one only shuts
            // its network channel down.
            if (isBusy()) {
                PollingClientMessageChannel.this.close(MessageChannelClosedReason.CONNECTION_LOST, cause);
            } else {
                closeNetworkChannel();
            }
        }

        @MultiplexerOnly
        private void closeOutbound(
                MessageChannelClosedReason reason,
                MultiplexerExecutor partialCloseExecutor,
                ByteBufferPool bufferPool) {
            // Closes the outbound side without blocking when a network channel exists; otherwise
            // the outbound close and the creator's close complete at once.
            channel.close();
            NetworkChannel channelToClose = channel.getChannelToClose();
            if (channelToClose != null) {
                channelToClose.nonBlockingCloseOutbound(bufferPool, partialCloseExecutor)
                        .whenComplete((result, ex) -> completeCloseOutbound(reason, ex));
            } else {
                completeCloseOutbound(reason, null);
                channel.completeClose();
            }
        }

        private void completeCloseOutbound(MessageChannelClosedReason reason, Throwable e) {
            LOG.trace("SendChannel.completeClose({}, {}), {}", reason, e, this);
            // Marking the send state closed is what isSendChannelClosed later reads when the poll
            // side decides whether the whole channel has closed.
            sendState.close();
            PollingClientMessageChannel.this.onCloseOutbound(reason, e);
        }

        @Override
        public Object inboundThreadAffinityKey() {
            return PollingClientMessageChannel.this.inboundThreadAffinityKey();
        }

        /**
         * Batches the first message plus as many queued messages as fit into one base64-encoded
         * request. Example: an output buffer size of 8192, httpOverhead 346 and 5000 bytes already
         * encoded leave 2846 bytes, so a message whose encoded size with pending data exceeds 2846
         * stays queued.
         */
        @MultiplexerOnly
        void doSendMessages(
                MultiplexerState state,
                Message firstMessage,
                MessageChannelFeeder feeder,
                long now,
                MultiplexerExecutor partialWriteExecutor) {
            LOG.trace("SendChannel.doSendMessages(): {}", this);
            NetworkChannel ch = getChannel();

            ConnectionInfo connectionInfo = getConnectionInfo();
            int outputBufferSize = serverDetails.getOutputBufferSize();

            // A per-thread reusable stream collects the encoded batch.
            IBytesOutputStream messages = IBytesOutputStreamImpl.forThread();

            int numberOfMessages = 1;
            int billedMessages = firstMessage.billedCost();
            MessageChannelListener.SendResult resultType;
            // The Base64 stream is closed at the end of this block, before messages.length() is
            // used to size and fill the request.
            try (Base64OutputStream out = new Base64OutputStream(messages)) {
                writeMessageToStream(connectionInfo, firstMessage, out);

                while (true) {
                    // Messages are peeked first and removed only once they fit, so a message that
                    // is too large stays queued and the result becomes MESSAGES_PENDING.
                    Message message = feeder.peekMessage();
                    if (message == null) {
                        resultType = MessageChannelListener.SendResult.QUEUE_DRAINED;
                        break;
                    }

                    // Compares the encoded size of the next message, with any data still pending,
                    // against the room left after the headers and the bytes already encoded.
                    if (out.encodedSizeWithPendingData(messageSize(connectionInfo, message))
                        > (outputBufferSize - httpOverhead - messages.length())) {
                        resultType = MessageChannelListener.SendResult.MESSAGES_PENDING;
                        break;
                    }

                    removePolled(feeder, message);

                    writeMessageToStream(connectionInfo, message, out);

                    ++numberOfMessages;
                    billedMessages += message.billedCost();
                }
            } catch (IOException e) {
                // The stream writes to memory, so an IOException is not expected here and is
                // raised as an AssertionError.
                throw new AssertionError(e);
            }

            // Sized to hold the headers plus the whole encoded batch.
            ByteBuffer outputBuffer =
                    ch.bufferForWriting(
                            state.getByteBufferPool(),
                            httpOverhead + messages.length());

            formatForHTTP(messages, outputBuffer);

            // Flipped so the buffer is read back from the start of the request line.
            outputBuffer.flip();

            MessageLogger.logMessages(feeder, numberOfMessages);

            // The base class writes the buffer and receives the result type, message count and
            // billed cost to record against this send.
            writeBufferToChannel(
                    ch,
                    state,
                    outputBuffer,
                    feeder,
                    resultType,
                    numberOfMessages,
                    billedMessages,
                    now,
                    partialWriteExecutor);

            LOG.trace("SendChannel.doSendMessages(): {}: sent {} messages", this, numberOfMessages);
        }

        @MultiplexerOnly
        private void formatForHTTP(
                final IBytesOutputStream messages,
                final ByteBuffer outputBuffer
            ) {
            // Send requests use method value "2"; content-length is the length of the base64 text,
            // not of the raw messages.
            outputBuffer.put(requestLine);
            formatMessageHeaders(outputBuffer, "2", sequence++);
            outputBuffer.put(HTTPConstants.CONTENT_LENGTH_BYTES);
            FastEncoder.asciiEncode(Integer.toString(messages.length()), outputBuffer);
            outputBuffer.put(HTTPConstants.CRLF);
            outputBuffer.put(HTTPConstants.CRLF);
            messages.copyTo(outputBuffer);
        }
    }

    @MultiplexerOnly
    private static void writeMessageToStream(ConnectionInfo connectionInfo, Message message, OutputStream out)
            throws IOException {
        // Each message is written with the same length plus type/encoding header that the poll
        // side parses.
        message.writeWithPollingHeader(out, connectionInfo);
        MessageLogger.appendMessage(message);
    }

    @MultiplexerOnly
    private static int messageSize(ConnectionInfo connectionInfo, Message m) {
        // message size plus the type/encoding byte and the length int
        return m.size(connectionInfo) + 5;
    }

    @MultiplexerOnly
    private void formatMessageHeaders(
            ByteBuffer buffer,
            String method,
            final int sequence) {

        // Headers follow the request line in a fixed order, host first and the CRLF-terminated
        // cookie line last; the final blank line is added by the caller.
        buffer.put(hostHeader);
        encodeHeader(buffer, HTTPConstants.VERSION_HEADER_BYTES, getConnectionInfo().getProtocolVersion().asByte());
        encodeSessionToken(buffer, token);
        encodeHeader(buffer, HTTPConstants.METHOD_HEADER_BYTES, method);
        encodeHeader(buffer, HTTPConstants.MESSAGE_SEQUENCE_BYTES, sequence);
        encodeHeader(buffer, HTTPConstants.CONNECTION_BYTES, "keep-alive");
        buffer.put(sessionCookieHeader);
    }

    /**
     * Writes "key: value" and CRLF, with the value's toString text encoded as ASCII. Example:
     * sequence 7 becomes "7".
     */
    private static void encodeHeader(ByteBuffer destination, byte[] key, Object value) {
        destination.put(key);
        destination.put(HTTPConstants.COLON_SPACE_BYTES);
        FastEncoder.asciiEncode(value.toString(), destination);
        destination.put(HTTPConstants.CRLF);
    }

    private static void encodeSessionToken(final ByteBuffer destination, final SessionToken sessionToken) {
        destination.put(HTTPConstants.SESSION_TOKEN_HEADER_BYTES);
        destination.put(HTTPConstants.COLON_SPACE_BYTES);
        // The token's bytes are copied straight into the buffer; their length is counted in
        // httpOverhead.
        sessionToken.toBytes().copyTo(destination);
        destination.put(HTTPConstants.CRLF);
    }
}
