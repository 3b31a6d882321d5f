package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.clients.ack.AckManager;
import com.dortaria.diffusion.connection.ConnectionCapabilities;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.http.HTTPClientResponseHelper;
import com.dortaria.diffusion.http.HTTPConnectionDetails;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.nio.acceptor.ClientAcceptor;
import com.dortaria.diffusion.nio.buffers.PoolBuffer;
import com.dortaria.diffusion.queues.MessageQueue;

import java.nio.ByteBuffer;

/**
 * This class provides support for HTTP polling realized via Callback clients
 * 
 */
public final class CallbackPollingHttpClient extends HttpClient {

    /**
     * Constructs a callback polling HTTP client
     * 
     * @param acceptor The acceptor that manages the client
     * @param conn The HTTP connection details
     * @throws DiffusionException
     */
    public CallbackPollingHttpClient(ClientAcceptor acceptor, HTTPConnectionDetails conn) throws DiffusionException {
        super(acceptor, conn);
    }

    @Override
    public int getPacketOverhead() {
        // Fixed allowance in bytes that messageSpace adds to every message when checking whether
        // it fits in the messages buffer.
        return 200;
    }

    @Override
    protected synchronized void sendMessages() {
        if (!isConnected()) {
            return;
        }
        // With nothing queued, the poll is answered by sendTimeoutMessage instead of a message
        // body.
        if (!hasMessages()) {
            sendTimeoutMessage();
            return;
        } // Else, there are messages to be sent

        changeState(ClientState.BUILDING_MESSAGES);
        // The output buffer belongs to the current thread. It is cleared below before the HTTP
        // response is built into it.
        PoolBuffer threadBuffer = getOutputBufferForThread();
        ByteBuffer buffer = threadBuffer.getByteBuffer();
        getMessagesBuffer().clear();
        int messageCount = 0;
        MessageQueue queue = getMessageQueue();

        try {
            boolean delimiter = false;
            boolean abort = false;

            // Peek first, so a message that does not fit stays at the head of the queue for the
            // next poll. A message is removed only after the size check passes.
            while ((theMessageBeingSent = queue.peek()) != null) {
                // Prepare this client's message(s) for immediate writing
                checkMessageCharset(theMessageBeingSent);
                ByteBuffer messageBuffer = theMessageBeingSent.getBufferForWriting(ConnectionCapabilities.NO_CAPABILITIES);

                // Test whether the buffer is full
                if (messageCount > 0 && messageSpace(messageBuffer) > getMessagesBuffer()
                    .remaining()) {
                    // The estimate includes the packet overhead, so it is larger than the bytes
                    // actually written for the message.
                    break; // Buffer is full
                } // Else, the message fits in the buffer

                theMessageBeingSent = queue.poll(); // Remove the message from
                // the message queue

                // Test whether message was removed
                if (theMessageBeingSent == null) {
                    // A null from poll after a non-null peek means the queue was emptied elsewhere
                    // in between, so the loop stops.
                    break;
                } // Else, the message was removed

                // Count the number of messages written to the buffer
                messageCount++;
                increamentSentMessagesCount();

                // Process pre-requisites:
                // - send ACK ID
                // - add delimiter if required
                if (theMessageBeingSent.isAckRequired()) {
                    // The ACK is sent as each message is taken from the queue, before its bytes
                    // are written.
                    AckManager.sendAck(theMessageBeingSent.getAckId(), this);
                }
                // Byte 8 separates messages. It is written only before the second and later
                // messages; for example, three messages give M1 8 M2 8 M3.
                if (delimiter) {
                    // Message delimiter byte
                    getMessagesBuffer().put((byte) 8);
                } else {
                    delimiter = true;
                }

                // Write the current message to the buffer
                writeMessageToBuffer(messageBuffer, getMessagesBuffer());

                // See whether it was an abort notification message
                if (theMessageBeingSent.isAbortNotification()) {
                    // Nothing after an abort notification goes into this response. The client is
                    // closed once the response has been sent.
                    abort = true;
                    break;
                }
            }

            getMessagesBuffer().flip();
            // Build the HTTP response around the messages
            buffer.clear();
            HTTPClientResponseHelper helper = new HTTPClientResponseHelper(buffer);
            // Bodies shorter than the compression threshold are sent without compression.
            if (getMessagesBuffer().limit() < getCompressionThreshold()) {
                helper.setCompressionEnabled(false);
            }
            helper.setContent(getMessagesBuffer());
            buffer.flip();

            if (getLogger().isFinestLogging()) {
                MessageLogger.logMessageBuffer("", this, getMessagesBuffer());
            }

            sendBuffer(buffer);

            // See if an abort notification message was sent
            // If it was, close the client now
            if (abort) {
                close(ClientCloseReason.ABORTED);
            }
        } catch (Throwable ex) {
            // Any Throwable is passed to handleException. Messages already polled are not put back
            // on the queue.
            handleException(ex);
        } finally {
            // Runs on every path after the connected check, including failures, so the request is
            // always closed.
            getRequest().close();
            theMessageBeingSent = null;
        }
    }

    /**
     * Gets the space requirements for a single message
     * 
     * @param messageBuffer the contents of the message
     * @return the space needed by the message in bytes
     */
    private int messageSpace(ByteBuffer messageBuffer) {
        // The type byte replaces the static header in the output. For example, with a limit of
        // 120, a header length of 10 and an overhead of 200, this needs 120 - 10 + 200 = 310
        // bytes.
        return messageBuffer.limit() - MessageUtils.getStaticHeaderLength()
            + getPacketOverhead();
    }

    /**
     * Copies the message into the supplied buffer in an un-escaped form
     * required for the body part of an HTTP response
     * 
     * @param messageBuffer the buffered binary data for this message
     * @param buffer The buffer to copy the data into
     * @throws MessageException
     */
    private void writeMessageToBuffer(ByteBuffer messageBuffer, ByteBuffer buffer) throws MessageException {
        // Add the message type to the buffer (no encoding required)
        buffer.put(MessageUtils.getMessageType(messageBuffer));

        // Copy bytes following message header into the buffer
        for (int i = MessageUtils.getStaticHeaderLength(); i < messageBuffer
            .limit(); i++) {
            // Copies each byte after the static header, up to the limit. Any failure is wrapped in
            // MessageException.
            try {
                // An absolute get leaves messageBuffer's position unchanged.
                buffer.put(messageBuffer.get(i));
            } catch (Throwable ex) {
                throw new MessageException("Error writing "
                    + "Callback messages to HTTP Output Buffer", ex);
            }
        }
    }
}
