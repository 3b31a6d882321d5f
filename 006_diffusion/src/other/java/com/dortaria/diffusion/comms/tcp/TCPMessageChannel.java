/*
 * Carries messages both ways over one buffered NIO TCP channel. Inbound, handleInput passes the
 * channel's input buffer to a MessageBufferUnpacker, which calls back handleBufferMessage for each
 * message it unpacks; handleInput then reports a complete or partial read. Outbound,
 * doSendMessages drains a feeder into one output buffer framed by a preamble and postamble,
 * requeues a message that does not fit, and hands the batch to writeBuffer. sendMessage instead
 * writes one message straight to the channel, first duplicating delta topic messages against the
 * optional alias map. State changes, notification and closing come from MessageChannelImpl.
 */
package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.comms.MessageChannelImpl;
import com.dortaria.diffusion.comms.buffer.MessageBufferHandler;
import com.dortaria.diffusion.comms.buffer.MessageBufferUnpacker;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageChannelFeeder;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.io.message.MessageChannelSendResultSuccess;
import com.dortaria.diffusion.io.message.MessageChannelState;
import com.dortaria.diffusion.io.message.MessageParser;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of a MessageChannel on a buffered TCP channel.
 *
 */
public class TCPMessageChannel extends MessageChannelImpl
            implements ReadChannelHandler, MessageBufferHandler {
    /**
     * Source of the input buffer read by handleInput, and the target of close and isSecure.
     */
    private final NIOBufferedChannel theChannel;
    /**
     * Created during construction through an overridable factory, so an override runs before a
     * subclass constructor body and must not rely on that subclass's fields.
     */
    private final MessageBufferUnpacker theMessageBufferUnpacker;
    private final TopicAliasMap theTopicAliasMap;
    /**
     * Scratch list reused by every doSendMessages call and emptied in its finally block; the
     * method is synchronized, so only one batch fills it at a time.
     */
    private final List<ChannelMessage> messagesDequeued = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param channel
     * @param capabilities
     * @param messageParser
     * @param outputBuffers The output buffers for the channel
     */
    public TCPMessageChannel(
            NIOBufferedChannel channel,
            ConnectionCapabilities capabilities,
            MessageParser messageParser,
            ThreadLocalBuffers outputBuffers) {
        // Delegates with a null alias map, so hasTopicAliasMap is false and sendMessage never
        // duplicates deltas on this channel.
        this(channel, capabilities, messageParser, null, outputBuffers);
    }

    /**
     * Constructor.
     *
     * @param channel
     * @param capabilities
     * @param messageParser
     * @param topicAliasMap
     * @param outputBuffers The output buffers for the channel
     */
    public TCPMessageChannel(
            NIOBufferedChannel channel,
            ConnectionCapabilities capabilities,
            MessageParser messageParser,
            TopicAliasMap topicAliasMap,
            ThreadLocalBuffers outputBuffers) {
        super(capabilities, outputBuffers);

        theChannel = channel;
        // The unpacker receives this channel before theTopicAliasMap is assigned on the next line.
        theMessageBufferUnpacker = createMessageBufferUnpacker(messageParser);
        theTopicAliasMap = topicAliasMap;
    }

    /**
     * @return the topic alias map for this channel, if any.
     */
    public final TopicAliasMap getTopicAliasMap() {
        return theTopicAliasMap;
    }

    /**
     * @return true if this channel has a topic alias map, false otherwise.
     */
    public final boolean hasTopicAliasMap() {
        return theTopicAliasMap != null;
    }

    /**
     * @param messageParser
     * @return the MessageBufferUnpacker appropriate to this channel's
     *         capabilities and protocol
     */
    protected MessageBufferUnpacker createMessageBufferUnpacker(
            MessageParser messageParser) {
        // Passing this channel as the handler is what routes unpacked messages back into
        // handleBufferMessage.
        return new TCPMessageBufferUnpacker(messageParser, this);
    }

    @Override
    public final NIOBufferedChannel getChannel() {
        return theChannel;
    }

    @Override
    public final ReadControlSource.ReadControl handleInput() throws MessageChannelException {
        final ByteBuffer buffer = getChannel().getInputBuffer();

        theMessageBufferUnpacker.unpack(buffer);

        // A position of zero after unpacking is treated as nothing left over: the limit is set to
        // zero so the buffer reads as empty and the read is reported complete. Any other position
        // reports a partial read.
        if (buffer.position() == 0) {
            buffer.limit(0);
            return readControl().complete();
        }

        return readControl().partial();
    }

    @Override
    public final void handleEOF() {
        // End of stream is treated as a lost connection, with an EOFException as the cause.
        close(MessageChannelClosedReason.CONNECTION_LOST, new EOFException("EOF"));
    }

    @Override
    public final void handleBufferMessage(MessageImpl message) throws MessageChannelException {
        // Each message from the unpacker goes to the base class's receive notification.
        notifyMessageRecieved(message);
    }

    /**
     * Write messages from the feeder to the channel.
     *
     * @param feeder
     * @return a {@link MessageChannelSendResult}
     */
    @Override
    protected final synchronized MessageChannelSendResult doSendMessages(MessageChannelFeeder feeder) {
        // Stays BUSY for the whole batch; it returns to IDLE only when nothing is written here or
        // when writeBufferComplete reports a completion without abort.
        changeState(MessageChannelState.BUSY);

        try {
            // The buffer is cleared and the preamble written before any message is added.
            final ByteBuffer outputBuffer = prepareOutputBuffer();

            boolean abort = false;
            boolean hasMore = false;
            boolean first = true;
            // theMessageBeingSent is set on each poll so handleMessageExceedsBuffer can reach it,
            // and it is reset to null in the finally block.
            while ((theMessageBeingSent = (MessageImpl) feeder.pollNextMessage()) != null) {
                final ByteBuffer messageBuffer = theMessageBeingSent.getBufferForWriting(getCapabilities());
                // Space is checked before prepareToWrite, so a message that does not fit is never
                // marked for writing.
                if (messageSpace(messageBuffer) > outputBuffer.remaining()) {
                    // no more space in the output buffer
                    handleMessageExceedsBuffer(feeder, outputBuffer, first);
                    hasMore = true;
                    break;
                }

                // When the feeder declines a message it is skipped unwritten, and first keeps its
                // value.
                if (feeder.prepareToWrite(theMessageBeingSent)) {
                    messagesDequeued.add(theMessageBeingSent);
                    writeMessageToBuffer(messageBuffer, outputBuffer, first);
                    first = false;
                }

                // An abort notification ends the batch even when space remains, and is checked
                // whether or not the feeder accepted it; abort is then passed to writeBuffer.
                if (theMessageBeingSent.isAbortNotification()) {
                    abort = true;
                    break;
                }
            }

            // first still true means no message was written, for example an empty feeder or every
            // message declined.
            if (first) {
                LOG.trace("Nothing to write");
                changeState(MessageChannelState.IDLE);
                return NO_MESSAGES_SENT;
            }

            // The postamble completes the frame and flip switches the buffer from filling to
            // draining for writeBuffer.
            writeBufferPostamble(outputBuffer);
            outputBuffer.flip();
            return writeBuffer(
                    outputBuffer,
                    feeder,
                    messagesDequeued,
                    abort,
                    hasMore);
        }
        catch (final Throwable ex) {
            // Any failure, including the too-large error from handleMessageExceedsBuffer, is
            // reported through sendFailedResult with the feeder.
            return sendFailedResult(ex, feeder);
        }
        finally {
            // Clearing here means the next batch starts with an empty list even after a failure.
            messagesDequeued.clear();
            theMessageBeingSent = null;
        }
    }

    private ByteBuffer prepareOutputBuffer()
            throws Exception {
        final ByteBuffer outputBuffer = getOutputBuffer();
        outputBuffer.clear();
        writeBufferPreamble(outputBuffer);
        return outputBuffer;
    }

    private void handleMessageExceedsBuffer(
            MessageChannelFeeder feeder,
            ByteBuffer outputBuffer,
            boolean first)
                    throws MessageChannelException {

        // Only the first message of a batch is fatal when too large, since nothing else occupies
        // the buffer. For example, with 100 bytes left after the preamble, a first message needing
        // 150 throws; a second needing 60 after the first used 50 is requeued and hasMore makes
        // the caller send again.
        if (first) {
            throw new MessageChannelException(
                    "Message of size " + theMessageBeingSent.size() +
                    " too large for output buffer " + outputBuffer,
                    MessageChannelClosedReason.OUTBOUND_MESSAGE_SIZE_ERROR);
        }

        feeder.requeueMessage(theMessageBeingSent);
    }

    /**
     * Send a message.
     *
     * @param channelMessage
     * @return {@link MessageChannelSendResultSuccess}
     * @throws MessageChannelException
     */
    public final MessageChannelSendResult sendMessage(ChannelMessage channelMessage)
            throws MessageChannelException {
        MessageImpl message = (MessageImpl) channelMessage;

        // Only delta topic messages on a channel with an alias map are duplicated against that
        // map; all others are written as given.
        if(message.isTopicMessage())
        {
            final TopicMessage topicMessage = (TopicMessage) message;
            // Replace topic details as necessary
            if (hasTopicAliasMap() && topicMessage.isDelta()) {
                try {
                    message = DeltaMessage.duplicate((DeltaMessage) message, getTopicAliasMap());
                }
                catch (final Exception ex) {
                    // A duplication failure is a PROTOCOL_ERROR and, unlike a write failure, does
                    // not close the channel.
                    throw new MessageChannelException(
                        "Error duplicating message",
                        ex,
                        MessageChannelClosedReason.PROTOCOL_ERROR);

                }
            }
        }

        try {
            message.setLocked(true);

            final ByteBuffer buffer = prepareMessageBufferForSending(
                    message.getBufferForWriting(getCapabilities()));

            // Writes directly to the channel, bypassing the feeder, the shared output buffer and
            // the BUSY state used by doSendMessages.
            final int bytesWritten = getChannel().write(buffer);

            // Reports one message sent along with the byte count from the channel write.
            return new MessageChannelSendResultSuccess(1, bytesWritten, false);
        }
        catch (final Throwable ex) {
            // Any failure while locking, preparing or writing closes the channel with WRITE_ERROR
            // before the exception is rethrown.
            close(MessageChannelClosedReason.WRITE_ERROR, ex);
            throw new MessageChannelException(
                    "Unable to send message",
                    ex,
                    MessageChannelClosedReason.WRITE_ERROR);
        }
    }

    /**
     * This method is called for the prepared message buffer before it is sent
     * to the channel.  This method may be overridden to prepare the message
     * buffer for sending.  The buffer is prepared for reading.  The default
     * method does nothing and simply returns the <code>buffer</code>.
     *
     * @param buffer the prepared message buffer
     * @return the message buffer that should be used
     * @throws Exception if there is an error preparing the message buffer
     */
    protected ByteBuffer prepareMessageBufferForSending(ByteBuffer buffer)
            throws Exception {
        return buffer;
    }

    /**
     * Indicate the write buffer has been sent to the client.
     *
     * @param bytesWritten
     * @param abort
     */
    @Override
    public final void writeBufferComplete(int bytesWritten, boolean abort) {
        super.writeBufferComplete(bytesWritten, abort);

        // After an aborted write the state is left as the base class set it rather than returned
        // to IDLE.
        if (!abort) {
            changeState(MessageChannelState.IDLE);
        }
    }

    @Override
    public final boolean checkConnection() {
        return false;
    }

    @Override
    protected void doClose() {
        // Closing is delegated to the underlying channel, passing null.
        theChannel.logAndClose(null);
    }

    @Override
    public void taskClosed(MessageChannelException cause) {
        // A closed task is treated as a lost connection, with its exception as the cause.
        close(MessageChannelClosedReason.CONNECTION_LOST, cause);
    }

    @Override
    public boolean isSecure() {
        return theChannel.isSecure();
    }

    @Override
    public TimeoutListener getConnectTimeoutListener() {
        return null;
    }

    @Override
    public String toString() {
        String name = super.toString();
        // Everything up to and including the last dot is dropped, so "a.b.Name" becomes "Name"; a
        // string with no dot is returned unchanged.
        final int index = name.lastIndexOf('.');
        if (index != -1) {
            name = name.substring(index + 1);
        }
        return name;
    }

    private static final Logger LOG = LoggerFactory
            .getLogger(TCPMessageChannel.class);
}
