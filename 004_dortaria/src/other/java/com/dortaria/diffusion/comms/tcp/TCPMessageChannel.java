/*
 * Carries messages over a TCP network channel in both directions. Inbound, handleInput decodes as
 * many complete messages as the buffer holds, passes each kept one to the listener, and compacts
 * any trailing partial message for the next read. Outbound, doSendMessages drains the feeder's
 * queue into one write buffer until the queue is empty, the next message does not fit, or an abort
 * notification is written. It then hands the buffer to writeBuffer with a result that records
 * which of these stopped it. Read failures close the channel with a reason chosen from the error
 * type.
 */
package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.websocket.MaxMessageSizeException;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.messagechannel.MessageChannelImpl;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

/**
 * The message channel between the client and server.
 *
 */
public class TCPMessageChannel extends MessageChannelImpl implements ReadChannelHandler {
    private final static Logger LOG = I18nLogger.getLogger(TCPMessageChannel.class);

    /**
     * One static ReadControlSource supplies the partial and complete results that handleInput
     * returns, for every channel instance.
     */
    private final static ReadControlSource READ_CONTROL = new ReadControlSource();

    private final NetworkChannel channel;
    /**
     * Decodes one message per read call and reports an outcome that handleInput checks for
     * INSUFFICIENT_DATA and DISCARDED.
     */
    private final ByteBufferDeserialiser<InternalMessage>
    messageDeserialiser;

    /**
     * Constructor.
     *
     * @param channel the channel for reading
     * @param connectionInfo the connection information
     * @param messageDeserialiser the deserialiser used for reading messages
     * @param outputBufferSize the capacity of the buffer to allocate for writing
     */
    public TCPMessageChannel(
            NetworkChannel channel,
            ConnectionInfo connectionInfo,
            ByteBufferDeserialiser<InternalMessage>
        messageDeserialiser,
            int outputBufferSize) {
        super(connectionInfo, outputBufferSize);

        this.channel = channel;
        this.messageDeserialiser = messageDeserialiser;
    }

    @Override
    public final NetworkChannel getChannel() {
        return channel;
    }

    @Override
    public final Object inboundThreadAffinityKey() {
        // The key comes from the current listener, not from this channel.
        return getListener().inboundThreadAffinityKey();
    }

    @Override
    public final ReadControlSource.ReadControl handleInput(ByteBuffer buffer) throws IOException {
        // lastComplete marks the end of the last fully decoded message; it moves forward after
        // each message and stays at the starting position if none completes.
        int lastComplete = buffer.position();

        while (buffer.hasRemaining()) {
            ByteBufferDeserialiser.Deserialised<InternalMessage> deserialised = messageDeserialiser.read(buffer);
            if (deserialised.getResult() == ByteBufferDeserialiser.Deserialised.Result.INSUFFICIENT_DATA) {
                // Rewind to the end of the last complete message
                buffer.position(lastComplete);
                buffer.compact();

                return READ_CONTROL.partial();
            }
            // DISCARDED results are not passed to the listener, but their bytes are still consumed
            // because lastComplete advances past them.
            if (deserialised.getResult() != ByteBufferDeserialiser.Deserialised.Result.DISCARDED) {
                getListener().messageReceived(deserialised.getValue());
            }
            lastComplete = buffer.position();
        }

        return READ_CONTROL.complete();
    }

    /**
     * Reaching end of stream takes no action here.
     */
    @Override
    public final void handleEOF() {
    }

    @Override
    @MultiplexerOnly
    protected final void doSendMessages(
            MessageChannelFeeder feeder,
            long now,
            Executor partialWriteExecutor,
            DirectByteBufferPool directBufferPool) throws IOException {
        MessageChannelListener.SendResult resultType = MessageChannelListener.SendResult.QUEUE_DRAINED;
        int numberOfMessages = 0;

        InternalMessage message = feeder.peekMessage();
        // With an empty queue no buffer is taken from the pool, and writeBufferComplete marks the
        // channel ready to send again.
        if (message == null) {
            LOG.trace("Nothing to write");
            writeBufferComplete(0);
            return;
        }

        ConnectionInfo connectionInfo = getConnectionInfo();

        // The requested size is the larger of the configured output size and the first message's
        // space, so a large first message still gets room; for example, a 1024-byte setting and a
        // 2000-byte message ask for 2006 bytes.
        ByteBuffer out = getChannel().bufferForWriting(
            directBufferPool,
            Math.max(getOutputBufferSize(), messageSpace(message.size(connectionInfo))));

        while (message != null) {
            int messageSize = message.size(connectionInfo);
            // A message that does not fit ends the batch with MESSAGES_PENDING and stays in the
            // queue, since it was only peeked.
            if (messageSpace(messageSize) > out.remaining()) {
                resultType = MessageChannelListener.SendResult.MESSAGES_PENDING;
                break;
            }

            // The message is polled only after it is known to fit; if poll returns null nothing is
            // written and the loop peeks again.
            InternalMessage removed = feeder.pollMessage();
            if (removed != null) {
                assert removed == message : "Expected " + message + ", got " + removed;

                writeMessageToBuffer(connectionInfo, message, messageSize, out);
                numberOfMessages++;
                MessageLogger.appendMessage(message);
                // An abort notification is always the last message in its batch: anything queued
                // after it stays in the feeder and the result becomes ABORT.
                if (message == AbortNotificationMessage.INSTANCE) {
                    resultType = MessageChannelListener.SendResult.ABORT;
                    break;
                }
            }

            message = feeder.peekMessage();
        }

        // When no message was written, writeBuffer never receives the buffer, so it goes back to
        // the pool here.
        if (numberOfMessages == 0) {
            LOG.trace("Nothing to write");
            writeBufferComplete(0);
            directBufferPool.release(out);
        }
        else {
            // Flipping limits the buffer to the bytes just written before it is logged and handed
            // off with the message count and the result that stopped the loop.
            out.flip();
            MessageLogger.logMessages(feeder, numberOfMessages);
            writeBuffer(
                out,
                feeder,
                resultType,
                numberOfMessages,
                now,
                partialWriteExecutor,
                directBufferPool);
        }
    }

    /**
     * How much space will be needed in the buffer to write this message?
     *
     * @param messageSize the size of the message
     *
     * @return the amount of space needed in the buffer
     */
    protected int messageSpace(int messageSize) {
        // Each message takes 6 bytes more than its own size, so a 100-byte message needs 106; the
        // fit check in doSendMessages relies on this matching what writeMessageToBuffer writes.
        return messageSize + 6;
    }

    /**
     * Write the message to the provided buffer.
     *
     * @param connectionInfo information about the connection
     * @param message the message to write
     * @param messageSize the size of the message
     * @param out the buffer to write to
     */
    protected void writeMessageToBuffer(ConnectionInfo connectionInfo, InternalMessage message, int messageSize, ByteBuffer out) {
        // Room for the message was already checked against messageSpace in doSendMessages before
        // this is called.
        message.writeWithDPTHeader(out, connectionInfo);
    }

    @Override
    protected final void writeBufferComplete(int bytesWritten) {
        // The byte count is ignored; finishing a write, or having nothing to write, only marks the
        // channel ready to send again.
        setReadyToSend();
    }

    @Override
    public final void closeTask() {
        // Always closes with READ_ERROR and no cause.
        close(MessageChannelClosedReason.READ_ERROR, null);
    }

    @Override
    public void closeTaskOnError(Throwable cause) {
       // Only MaxMessageSizeException maps to MESSAGE_TOO_LARGE; every other cause, including
       // null, closes with READ_ERROR.
       if (cause instanceof MaxMessageSizeException) {
           close(MessageChannelClosedReason.MESSAGE_TOO_LARGE, cause);
       }
       else {
           close(MessageChannelClosedReason.READ_ERROR, cause);
       }
    }

    @Override
    public final TimeoutListener getConnectTimeoutListener() {
        return null;
    }
}
