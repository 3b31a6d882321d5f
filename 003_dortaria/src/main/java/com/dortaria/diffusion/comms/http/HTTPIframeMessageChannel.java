package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;
import com.dortaria.diffusion.webserver.services.clientservice.ClientHTTPRequestHelper;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An HTTP message channel whose bodies are HTML script blocks. Each block passes the messages to
 * the parent frame's handleMessages inside a single-quoted JavaScript string.
 */
public class HTTPIframeMessageChannel extends HTTPMessageChannel
{
    public static final byte[] SCRIPT_PREFIX_BYTES = "<script type=\"text/javascript\">".getBytes();

    public static final byte[] SCRIPT_POSTFIX_BYTES = "</script>".getBytes();

    public static final byte[] MESSAGE_PREFIX_BYTES = "parent.DiffusionClient.diffusionTransport.handleMessages(\'".getBytes();

    public static final byte[] MESSAGE_POSTFIX_BYTES = "\');".getBytes();

    /**
     * Bytes written after the last message: "');" (3) plus "</script>" (9), which is 12.
     */
    public static final int BUFFER_POSTFIX_OVERHEAD = MESSAGE_POSTFIX_BYTES.length + SCRIPT_POSTFIX_BYTES.length;

    /**
     * Allow some bytes for newline and quotes being escaped
     */
    public static final int QUOTE_ESCAPE_ALLOWANCE = 10;

    /**
     * A single quote (apostrophe).
     */
    public static final byte QUOTE = (byte) '\'';

    /**
     * Backslash character.
     */
    public static final byte BACKSLASH = (byte) '\\';

    /**
     * Less-than character.
     */
    private static final byte LESS_THAN = (byte) '<';

    /**
     * JavaScript string escape sequence for the less-than character.
     */
    private static final byte[] LESS_THAN_ESCAPE_BYTES = "\\x3c".getBytes();

    /**
     * Constructor.
     *
     * @param capabilities
     * @param config
     * @param connectionRequest
     * @param threadLocalBuffers
     */
    public HTTPIframeMessageChannel(ConnectionCapabilities capabilities,
                                    ClientServiceConfig config,
                                    HTTPRequestImpl connectionRequest,
                                    ThreadLocalBuffers threadLocalBuffers) {

        super(capabilities, config, connectionRequest, threadLocalBuffers);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPacketOverhead() {

        return 250;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isCompressionSupported() {

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getMimeType() {

        return "text/html";
    }

    /**
     * Wrap messages in script block and apply prefix.
     *
     * @param messagesBuffer messages will be apppended to this buffer
     */
    @Override
    protected void writeBufferPreamble(ByteBuffer messagesBuffer) throws Exception {

        messagesBuffer.put(SCRIPT_PREFIX_BYTES);
        messagesBuffer.put(MESSAGE_PREFIX_BYTES);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeBufferPostamble(ByteBuffer buffer) throws Exception {
        buffer.put(MESSAGE_POSTFIX_BYTES);
        buffer.put(SCRIPT_POSTFIX_BYTES);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int messageSpace(ByteBuffer messageBuffer) {

        // Only the type byte of the static header is written, so its length is subtracted. The 12
        // postfix bytes, 2 extra bytes and the escape allowance are added.
        return super.messageSpace(messageBuffer) + 2 - MessageUtils.getStaticHeaderLength() +
               BUFFER_POSTFIX_OVERHEAD + QUOTE_ESCAPE_ALLOWANCE;
    }

    /**
     * Write a message to the output buffer with the modifications required
     * for IFrame.
     *
     * @param messageBuffer the message to write
     * @param outputBuffer the buffer the message is written to
     * @throws MessageException
     */
    @Override
    protected void writeMessageToBuffer(ByteBuffer messageBuffer, ByteBuffer outputBuffer, boolean first)
        throws MessageException {

        // Messages are separated by a backspace byte; the first has no separator.
        if (!first) {
            outputBuffer.put((byte) '\b');
        }

        // Only the type byte is kept from the static header, and the body is copied from after it.
        outputBuffer.put(MessageUtils.getMessageType(messageBuffer));

        int i;

        // Absolute get(i) leaves the message buffer's position unchanged, and the copy runs to the
        // limit whatever the position is.
        for (i = MessageUtils.getStaticHeaderLength(); i < messageBuffer.limit(); i++) {

            byte c = messageBuffer.get(i);

            // Remove new lines, escape quotes and backslashes, and encode
            // less-than characters so the script block cannot be ended
            if ((c != '\r') && (c != '\n')) {
                try {
                    // For example, a</b becomes a\x3c/b, and it's becomes it\'s.
                    if (c == LESS_THAN) {
                        outputBuffer.put(LESS_THAN_ESCAPE_BYTES);
                    } else {
                        if ((c == QUOTE) || (c == BACKSLASH)) {
                            outputBuffer.put(BACKSLASH);
                        }

                        outputBuffer.put(c);
                    }
                } catch (Throwable ex) {
                    throw new MessageException("Error writing IFrame messages to HTTP Output Buffer", ex);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ByteBuffer getTimeoutBuffer() throws IOException {
        /*
         * Grab a response buffer and serialise the poll response into it.
         */
        final ByteBuffer buffer = getOutputBuffer();
        // Clearing discards whatever was left in the shared output buffer.
        buffer.clear();

        final HTTPResponse out = new HTTPResponse();
        out.setMimeType(getMimeType());

        // Sized exactly for the four parts, so the timeout reply carries an empty message string.
        ByteBuffer body = ByteBuffer.allocate(SCRIPT_PREFIX_BYTES.length +
                                              MESSAGE_PREFIX_BYTES.length +
                                              BUFFER_POSTFIX_OVERHEAD);
        body.put(SCRIPT_PREFIX_BYTES);
        body.put(MESSAGE_PREFIX_BYTES);
        body.put(MESSAGE_POSTFIX_BYTES);
        body.put(SCRIPT_POSTFIX_BYTES);

        body.flip();

        out.setBody(body);

        out.populateResponseBuffer(buffer);

        /*
         * Flip in preparation for transmission.
         */
        buffer.flip();

        return buffer;
    }

    /**
     * Implementation of writing a connected response.
     *
     * {@inheritDoc}
     */
    @Override
    protected final void innerWriteConnectedResponse(boolean isReconnection, String... extraData) throws ConnectionException {

        try {
            // extraData[0] is required: it goes into the script and is also set as the cookie. If
            // it is missing, the exception thrown is rethrown as ConnectionException. Everything
            // must fit in 400 bytes.
            ByteBuffer output = ByteBuffer.allocate(0x190);
            output.put(SCRIPT_PREFIX_BYTES);
            output.put("DiffusionClient = parent.DiffusionClient;".getBytes());
            // Need to declare server protocol version.
            String protocolString =
                "parent.DiffusionClient.serverProtocolVersion=\"4\";";
            output.put(protocolString.getBytes());
            output.put("DiffusionClient.diffusionTransport.connected(\"".getBytes());
            output.put(extraData[0].getBytes());
            output.put("\");".getBytes());
            // Polling starts as soon as the connected call returns in the browser.
            output.put(("DiffusionClient.diffusionTransport.transport.poll();").getBytes());
            output.put(SCRIPT_POSTFIX_BYTES);

            output.flip();

            HTTPResponse response = new HTTPResponse();
            response.setMimeType("text/html");
            response.setCookie(extraData[0]);
            response.setBody(output);
            HTTPRequestImpl theRequest = getRequest();
            theRequest.writeResponse(response.generateResponseBuffer());
        } catch (Exception ex) {
            throw new ConnectionException("Unable to write connection response", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeConnectFailedResponse(byte theResponseCode) throws ConnectionException {

        // The response code is ignored; an aborted response is always written.
        ClientHTTPRequestHelper.writeAbortedResponse(getRequest());
    }
}
