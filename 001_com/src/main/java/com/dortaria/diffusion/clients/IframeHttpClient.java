package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.clients.ack.AckManager;
import com.dortaria.diffusion.connection.ConnectionCapabilities;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.http.HTTPClientResponseHelper;
import com.dortaria.diffusion.http.HTTPConnectionDetails;
import com.dortaria.diffusion.http.HTTPIFrameConnectionDetails;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.nio.acceptor.ClientAcceptor;
import com.dortaria.diffusion.nio.buffers.PoolBuffer;
import com.dortaria.diffusion.queues.MessageQueue;

import java.nio.ByteBuffer;

/**
 * Simple IFrame client.
 * 
 */
public final class IframeHttpClient extends HttpClient {


    private static final byte[] SCRIPT_PREFIX_BYTES = HTTPIFrameConnectionDetails.SCRIPT_PREFIX_BYTES;
    private static final byte[] SCRIPT_POSTFIX_BYTES = HTTPIFrameConnectionDetails.SCRIPT_POSTFIX_BYTES;

    private static final byte[] MESSAGE_PREFIX_BYTES =
            "parent.DiffusionClient.diffusionTransport.handleMessages('".getBytes();
    private static final byte[] MESSAGE_POSTFIX_BYTES = "');".getBytes();
    /**
     * Space that must stay free after the last message for the closing call and script text.
     */
    private static final int BUFFER_POSTFIX_OVERHEAD =
            MESSAGE_POSTFIX_BYTES.length + SCRIPT_POSTFIX_BYTES.length;

    // extra space allowed for escaping quotes
    private static final int QUOTE_ESCAPE_ALLOWANCE = 10;

    private static byte QUOTE = (byte) '\'';
    private static byte BACKSLASH = (byte) '\\';
    private static final byte LESS_THAN = (byte) '<';
    /**
     * '<' is written as the four bytes \x3C so message content cannot form a closing script tag
     * inside the response.
     */
    private static final byte[] LESS_THAN_ESCAPE_BYTES = "\\x3C".getBytes();


    public IframeHttpClient(ClientAcceptor acceptor, HTTPConnectionDetails detail)
            throws DiffusionException {
        super(acceptor, detail);
    }

    /**
     * @see Client#getPacketOverhead()
     */
    @Override
    public int getPacketOverhead() {
        // Fixed allowance of 250 bytes per message, added into messageSpace.
        int overheadFromPacket = 250;

        return overheadFromPacket;
    }

    /**
     * Send messages
     * May be called when new messages are queued or at client accept
     */
    @Override
    protected synchronized void sendMessages() {

        // do another check for messages
        if (hasMessages()) {

            // set state - will get reset during send message if send
            // fully completes
            changeState(ClientState.BUILDING_MESSAGES);

            // get buffer
            ByteBuffer messagesBuffer = getMessagesBuffer();
            // Each call builds exactly one response, starting from an empty buffer.
            messagesBuffer.clear();
            int messageCount = 0;
            MessageQueue queue = getMessageQueue();

            try {

                // put headers
                messagesBuffer.put(SCRIPT_PREFIX_BYTES);
                messagesBuffer.put(MESSAGE_PREFIX_BYTES);

                // put messages
                boolean seperatorRequired = false;
                boolean abortConnection = false;
                // Peek first so a message that does not fit stays queued for the next response.
                while ((theMessageBeingSent = queue.peek()) != null) {

                    //  can this message be sent?
                    checkMessageCharset(theMessageBeingSent);

                    // message can be written to HTTP client - continue
                    ByteBuffer messageBuffer =
                            theMessageBeingSent
                                    .getBufferForWriting(ConnectionCapabilities.NO_CAPABILITIES);


                    // Stop when the escaped message plus overheads would not fit. The first
                    // message is always taken, so an oversized one cannot stall the queue.
                    if (messageCount > 0 && messageSpace(messageBuffer) > messagesBuffer.remaining()) {
                        // not enough space - send these messages now
                        break;
                    }

                    // message can be sent - poll and write to buffer
                    theMessageBeingSent = queue.poll();
                    // poll may still return null; the batch then ends with what has been written.
                    if (theMessageBeingSent == null) {
                        break;
                    }

                    // increase number of messages
                    messageCount++;
                    increamentSentMessagesCount();

                    // send ack as easy to do
                    if (theMessageBeingSent.isAckRequired()) {
                        // The ack is sent as the message is taken from the queue, before it is
                        // written to the buffer.
                        AckManager.sendAck(theMessageBeingSent.getAckId(), this);
                    }

                    // seperator
                    if (seperatorRequired) {
                        // Separators go only between messages, e.g. three messages get two
                        // separators.
                        messagesBuffer.put(MESSAGE_SEPARATOR);
                    } else {
                        seperatorRequired = true;
                    }

                    // serialize message
                    writeMessageToBuffer(messageBuffer, messagesBuffer);

                    // abort connection?
                    if (theMessageBeingSent.isAbortNotification()) {
                        // An abort notification is always the last message in its response.
                        abortConnection = true;
                        break;
                    }
                }

                // postfixes for messages
                messagesBuffer.put(MESSAGE_POSTFIX_BYTES);
                messagesBuffer.put(SCRIPT_POSTFIX_BYTES);
                messagesBuffer.flip();

                // get web response buffer (which takes into account HTTP buffer sizes)
                PoolBuffer threadBuffer = getOutputBufferForThread();
                ByteBuffer responseBuffer = threadBuffer.getByteBuffer();
                responseBuffer.clear();

                // create response helper (which will also build mutilple buffers if required)
                HTTPClientResponseHelper helper = new HTTPClientResponseHelper(responseBuffer);
                helper.setMimeType("text/html");

                // Responses smaller than the compression threshold are never compressed, e.g. 100
                // bytes against a threshold of 512.
                if (messagesBuffer.limit() < getCompressionThreshold()) {
                    helper.setCompressionEnabled(false);
                }

                // set content of response
                helper.setContent(messagesBuffer);

                // set ready for write
                responseBuffer.flip();
                sendBuffer(responseBuffer);

                // debug / log 
                if (getLogger().isFinestLogging()) {
                    MessageLogger.logMessageBuffer("", this, messagesBuffer);
                }

                // close the actual request
                getRequest().close();


                // The client is closed only after the response has been written and the request
                // closed.
                if (abortConnection) {
                    close(ClientCloseReason.ABORTED);
                }


            } catch (Exception ex) {
                handleException(ex);
            } finally {
                // Cleared on every exit so no stale message reference stays in the field.
                theMessageBeingSent = null;
            }

        }
    }

    /**
     * Calculate bytes required to write message
     * @param messageBuffer
     * @return
     */
    private int messageSpace(ByteBuffer messageBuffer) {
        // Counts the payload after the static header, plus one byte per quote or backslash and
        // three per '<'. For the payload a'b<c this gives 5 + 1 + 3 = 9; then the 250 overhead,
        // the postfix bytes and the 10-byte allowance are added.
        int messageSize = messageBuffer.limit() - MessageUtils.getStaticHeaderLength();
        for (int i = MessageUtils.getStaticHeaderLength(); i < messageBuffer.limit(); i++) {
            byte b = messageBuffer.get(i);
            if (b == QUOTE || b == BACKSLASH) {
                messageSize += 1;
            } else if (b == LESS_THAN) {
                messageSize += LESS_THAN_ESCAPE_BYTES.length - 1;
            }
        }
        messageSize += getPacketOverhead();
        return messageSize + BUFFER_POSTFIX_OVERHEAD + QUOTE_ESCAPE_ALLOWANCE;
    }

    /**
     * Write message to output buffer, escaping quotes, backslashes and '<' and removing newlines
     * @param messageBuffer
     * @throws MessageException
     */
    private void writeMessageToBuffer(ByteBuffer messageBuffer, ByteBuffer buffer)
            throws MessageException {

        // add message type byte
        buffer.put(MessageUtils.getMessageType(messageBuffer));

        // add payload
        for (int i = MessageUtils.getStaticHeaderLength(); i < messageBuffer.limit(); i++) {
            // NB Messagebuffer may or may not be direct - use absolute get to avoid fail
            byte b = messageBuffer.get(i);

            // avoid line endings
            if (b == '\r' || b == '\n') {
                // CR and LF are dropped so the payload stays on one line of the script string.
                continue;
            }

            // quotes and escaping
            try {
                // Quote and backslash get a preceding backslash so the payload stays inside the
                // single-quoted argument.
                if (b == QUOTE || b == BACKSLASH) {
                    buffer.put(BACKSLASH);
                    buffer.put(b);
                } else if (b == LESS_THAN) {
                    buffer.put(LESS_THAN_ESCAPE_BYTES);
                } else {
                    buffer.put(b);
                }
            } catch (Throwable ex) {
                // Any write failure, such as a BufferOverflowException, is reported as a
                // MessageException.
                throw new MessageException("Error writing IFrame messages to HTTP Output Buffer", ex);
            }

        }

    }

}
