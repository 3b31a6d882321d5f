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
import com.dortaria.diffusion.io.nio.NIOTask;
import com.dortaria.diffusion.io.nio.NIOTaskControl;
import com.dortaria.diffusion.io.nio.NIOTaskHandler;
import com.dortaria.diffusion.io.nio.NIOTaskResume;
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
 * TCP message channel over an NIOBufferedChannel. Queued outbound messages are batched into one
 * output buffer per send. Inbound bytes go through the buffer unpacker.
 */
public class TCPMessageChannel extends MessageChannelImpl implements NIOTaskHandler, MessageBufferHandler {

    private static final Logger LOG = LoggerFactory.getLogger(TCPMessageChannel.class);

    private final NIOBufferedChannel theChannel;
    private final MessageBufferUnpacker theMessageBufferUnpacker;
    private final TopicAliasMap theTopicAliasMap;
    
    /**
     * Reused list of the messages written in the current batch. It is used only inside
     * synchronized doSendMessages and cleared in its finally block.
     */
    private final List<ChannelMessage> messagesDequeued = new ArrayList<ChannelMessage>();

    private NIOTask theTask;

    public TCPMessageChannel(
        NIOBufferedChannel channel,
        ConnectionCapabilities capabilities,
        MessageParser messageParser,
        ThreadLocalBuffers outputBuffers) {

        this(channel, capabilities, messageParser, null, outputBuffers);
    }

    public TCPMessageChannel(
        NIOBufferedChannel channel,
        ConnectionCapabilities capabilities,
        MessageParser messageParser,
        TopicAliasMap topicAliasMap,
        ThreadLocalBuffers outputBuffers) {

        super(capabilities, outputBuffers);

        theChannel = channel;
        // createMessageBufferUnpacker is overridable and called from this constructor. An override
        // therefore runs before the subclass's own fields are initialised.
        theMessageBufferUnpacker = createMessageBufferUnpacker(messageParser);
        theTopicAliasMap = topicAliasMap;
    }

    public TCPMessageChannel(NIOBufferedChannel channel,
                             ConnectionCapabilities capabilities,
                             MessageParser messageParser,
                             TopicAliasMap topicAliasMap) {
        this(channel, capabilities, 0, messageParser, topicAliasMap);
    }

    public TCPMessageChannel(NIOBufferedChannel channel,
                             ConnectionCapabilities capabilities,
                             int outputBufferSize,
                             MessageParser messageParser,
                             TopicAliasMap topicAliasMap) {

        super(capabilities, outputBufferSize);
        theChannel = channel;
        theMessageBufferUnpacker = createMessageBufferUnpacker(messageParser);
        theTopicAliasMap = topicAliasMap;
    }

    public TCPMessageChannel(
        NIOBufferedChannel channel,
        ConnectionCapabilities capabilities,
        MessageParser messageParser) {

        this(channel, capabilities, messageParser, (TopicAliasMap) null);
    }

    @Override
    public final boolean isAcceptor() {
        return false;
    }

    public final TopicAliasMap getTopicAliasMap() {
        return theTopicAliasMap;
    }

    public final boolean hasTopicAliasMap() {
        return theTopicAliasMap != null;
    }

    protected MessageBufferUnpacker createMessageBufferUnpacker(MessageParser messageParser) {
        return new TCPMessageBufferUnpacker(messageParser, this);
    }
    
    @Override
    public final NIOBufferedChannel getChannel() {
        return theChannel;
    }

    @Override
    public final NIOTaskControl handleInput() throws MessageChannelException {
        // The unpacker keeps partial messages in the input buffer, so the task always resumes for
        // more input.
        theMessageBufferUnpacker.unpack(getChannel().getInputBuffer());
        return new NIOTaskResume();
    }

    @Override
    public final void handleEOF() {
        close(MessageChannelClosedReason.CONNECTION_LOST, new EOFException("EOF"));
    }

    @Override
    public final void handleBufferMessage(MessageImpl message) throws MessageChannelException {
        notifyMessageRecieved(message);
    }

    @Override
    protected final synchronized MessageChannelSendResult doSendMessages(MessageChannelFeeder feeder) {
        // We are busy
        changeState(MessageChannelState.BUSY);

        try {
            // Always clear the buffer
            ByteBuffer outputBuffer = getOutputBuffer();
            outputBuffer.clear();

            // Handle any buffer preamble
            writeBufferPreamble(outputBuffer);

            // The abort flag indicates that the last message sent was an ABORT notification
            boolean abort = false;

            // The has more flag is set if at least one message is left that is too large to fit in the remaining space
            // in the output buffer.
            boolean hasMore = false;

            // Set true if we are just about to first write a message body to the output buffer
            boolean first = true;

            // Loop round message queue adding bytes to write buffer
            while ((theMessageBeingSent = (MessageImpl) feeder.pollNextMessage()) != null) {

                // Work out how much space in output buffer will be required by the message we are about to send
                ByteBuffer messageBuffer = theMessageBeingSent.getBufferForWriting(getCapabilities());
                // A message that does not fit fails the send only if it is the first one.
                // Otherwise it waits for the next batch.
                if (messageSpace(messageBuffer) > outputBuffer.remaining()) {

                    // The message is larger than the currently remaining space in the buffer. There are two
                    // scenarios that can happen at this point:
                    //
                    // 1. We haven't sent any messages yet during this run. The buffer is going to be the same the
                    // next time round so we are never going to be able to send this message. The send fails.
                    //
                    // 2. A large message is at the head of the queue behind several smaller ones. We will write the
                    // smaller messages in this run and try again on the next one.

                    if (first) {
                        throw new MessageChannelException(
                            "Message of size "
                            + theMessageBeingSent.size()
                            + " too large for output buffer "
                            + outputBuffer,
                            MessageChannelClosedReason.OUTBOUND_MESSAGE_SIZE_ERROR);
                    }

                    hasMore = true;
                    // The message is requeued so it goes first next time, and hasMore tells
                    // writeBuffer that more remains.
                    feeder.requeueMessage(theMessageBeingSent);

                    break;
                }

                // A message refused by prepareToWrite is not written or recorded, but it still
                // ends the batch if it is an abort notification.
                if (feeder.prepareToWrite(theMessageBeingSent)) {
                    messagesDequeued.add(theMessageBeingSent);
                    writeMessageToBuffer(messageBuffer, outputBuffer, first);
                    
                    first = false;
                }
                
                if (theMessageBeingSent.isAbortNotification()) {
                    // We have to stop here and write the current buffer
                    abort = true;
                    break;
                }
            }

            // If first is still true, nothing was written, including when every polled message was
            // refused.
            if (first) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Nothing to write");
                }

                changeState(MessageChannelState.IDLE);
                
                return NO_MESSAGES_SENT;
            }
            
            // Write the buffer postamble
            writeBufferPostamble(outputBuffer);

            // The output buffer is ready to send
            outputBuffer.flip();
            MessageChannelSendResult result = writeBuffer(outputBuffer, feeder, messagesDequeued, abort, hasMore);
            
            return result;
        }
        catch (Throwable ex) {
            // Any failure, including an oversized first message, becomes a failed send result
            // rather than an exception.
            return sendFailedResult(ex, feeder);
        }
        finally {
            // Cleared on every path so the next call starts with an empty list and no current
            // message.
            messagesDequeued.clear();
            theMessageBeingSent = null;
        }
    }
    
    /**
     * Writes one message straight to the channel, outside the feeder queue. A write failure closes
     * the channel and then throws.
     */
    public final MessageChannelSendResult sendMessage(ChannelMessage channelMessage) throws MessageChannelException {
        MessageImpl message = (MessageImpl) channelMessage;
                
        if (message.isTopicMessage()) {
            // Check if we need to duplicate the message before we can send it
            TopicMessage topicMessage = (TopicMessage) message;
            
            // Delta messages are duplicated against this channel's alias map before sending, so
            // the caller's message is left unchanged.
            if (hasTopicAliasMap() && topicMessage.isDelta()) {
                try {
                    message = DeltaMessage.duplicate((DeltaMessage) message, getTopicAliasMap());
                }
                catch (Exception ex) {
                    throw new MessageChannelException("Error duplicating message", ex, MessageChannelClosedReason.PROTOCOL_ERROR);
                }
            }
        }

        // The message is locked before its buffer is taken for writing.
        message.setLocked(true);
        
        try {
            ByteBuffer buffer = prepareMessageBufferForSending(message.getBufferForWriting(getCapabilities()));
            int bytesWritten = getChannel().write(buffer);
            return new MessageChannelSendResultSuccess(1, bytesWritten);            
        }
        catch (Throwable ex) {
            close(MessageChannelClosedReason.WRITE_ERROR, ex);
            throw new MessageChannelException("Unable to send message", ex, MessageChannelClosedReason.WRITE_ERROR);
        }
    }
    
    /**
     * Hook for subclasses to transform the outgoing buffer. By default the buffer is returned
     * unchanged.
     */
    protected ByteBuffer prepareMessageBufferForSending(ByteBuffer buffer) throws Exception {
        return buffer;
    }

    @Override
    public final void writeBufferComplete(int bytesWritten, boolean abort) {
        super.writeBufferComplete(bytesWritten, abort);
        // As soon as we've completed writing we change state to IDLE unless we have been aborted 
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
        // theTask is read once so the null check and close act on the same task.
        NIOTask task = theTask;
        if (task != null && !task.isClosed()) {
            task.close();
        }
    }
    
    @Override
    public void taskClosed(MessageChannelException cause) {
        close(MessageChannelClosedReason.CONNECTION_LOST, cause);
    }

    @Override
    public final NIOTask getTask() {
        return theTask;
    }

    @Override
    public final void setTask(NIOTask task) {
        theTask = task;
    }

    @Override
    public boolean isConnecting() {
        return false;
    }

    @Override
    public boolean isSecure() {
        return theChannel.isSecure();
    }

    @Override
    public void handleConnectionTimeout() {
    }
    
    @Override
    public String toString() {
        // Drops the package prefix from the inherited text. For example,
        // "com.a.TCPMessageChannel@1f" becomes "TCPMessageChannel@1f".
        String name = super.toString();
        int index = name.lastIndexOf('.');
        
        if (index != -1) {
            name = name.substring(index + 1);
        }
        
        return name;
    }
}
