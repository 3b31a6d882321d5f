package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.ClientPingMessage;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.ServerPingMessage;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.clients.ack.AckManager;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.InboundConnectionException;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.exceptions.InboundMessageException;
import com.dortaria.diffusion.message.MessageFromClientUnpacker;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.message.TopicControlMessage;
import com.dortaria.diffusion.nio.ClientOutboundWriterWorker;
import com.dortaria.diffusion.nio.NIOConnectionProcessRunner;
import com.dortaria.diffusion.nio.NIOConnectionRunner;
import com.dortaria.diffusion.nio.NIOInboundConnection;
import com.dortaria.diffusion.nio.acceptor.ClientAcceptor;
import com.dortaria.diffusion.nio.buffers.PoolBuffer;
import com.dortaria.diffusion.publisher.Subscriber;
import com.dortaria.diffusion.queues.MessageQueue;
import com.dortaria.diffusion.queues.MessageQueueLimitException;
import com.dortaria.diffusion.threads.ThreadManager;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

/**
 * Client end point over a non-blocking channel. Work on the connection goes through the current
 * runner, which starts as the connect runner set by the subclass and is replaced by the process
 * runner once the client is accepted.
 */
public abstract class NIOClient extends ClientImpl implements NIOInboundConnection {

    /*
     * Current runner handling activity on this connection - either a connect handler or a process handler
     */
    private NIOConnectionRunner theRunner;

    /*
     * Reference to the NIOConnectionChannel associated with this NIOClient.
     * It is set in the constructor and not reassigned by this class afterwards.
     */
    NIOConnectionChannel theConnectionChannel;

    /*
     * SelectionKey for this client
     */
    private SelectionKey theSelectionKey = null;


    /**
     * Constructor
     * 
     * @param acceptor    ClientAcceptor that handles this Client
     * @param channel    NIOConnectionChannel associated with this Client
     * @throws ConnectionException    if a connection exception occurs
     */
    public NIOClient(
        final ClientAcceptor acceptor,
        final NIOConnectionChannel channel)
    throws ConnectionException
    {
        super(acceptor);

        // The channel must be assigned before setInitialRunner runs, because subclasses build
        // their runner from getChannel().
        theConnectionChannel = channel;

        /*
         * Set the initial runner
         */
        setInitialRunner();
    }


    /**
     * Set the current runner to be the initial connect/accept handler
     * 
     * @throws ConnectionException    if a connection exception occurs
     */
    protected abstract void setInitialRunner() throws ConnectionException;


    /**
     * Set the current runner to be the runtime process handler (this occurs after the client has been accepted).
     */
    protected void setRuntimeRunner()
    {
        // Called from completeAccept before the acceptor is told the connection is complete, so
        // inbound data after acceptance goes to the process runner.
        setRunner(new NIOConnectionProcessRunner(this, theConnectionChannel));
    }


    /**
     * Set the connection runner
     * 
     * @param runner
     */
    protected final void setRunner(final NIOConnectionRunner runner)
    {
        theRunner = runner;
    }


    /**
     * Process the next input buffer recevied from the connection
     *
     */
    @Override
    public final void run()
    {
        // Once closing down, the runner is not executed and selection is not resumed, so the key
        // is not re-enabled for a closed client.
        if (!isClosingDown())
        {
            // Selection is resumed only after execute returns.
            theRunner.execute();

            /*
             * Resume selection of this client
             */
            getAcceptor().resumeSelection(theSelectionKey);
        }
    }


    /**
     * Called when EOF detected on client.
     */
    @Override
    public final void handleEOF()
    {
        close(ClientCloseReason.CONNECTION_LOST);
    }


    /**
     * Handle an exception
     */
    @Override
    public final void handleException(final Throwable exception)
    {
        // Exceptions that arrive after the client has started closing are ignored.
        if (!isClosingDown())
        {    
            if (exception instanceof InboundMessageException)
            {
                /*
                 * Invalid inbound message received - close connection and log
                 */
                close(ClientCloseReason.INVALID_INBOUND_MESSAGE);
                // The client is closed first and the warning logged afterwards; the original
                // exception is wrapped with the channel for context.
                getLogger().warning(this + " - Exception handling inbound message",
                                    new InboundConnectionException(theConnectionChannel, "Invalid Message", exception));
            }
            else
            {
                /*
                 * Handle as general client exception
                 */
                super.handleException(exception);
            }
        }
    }


    /**
     * Client has failed to establish a connection within the timeout period
     */
    @Override
    public final void handleConnectionTimeout()
    {
        close(ClientCloseReason.CLIENT_UNRESPONSIVE);
    }


    /**
     * Is the client completing/in the process of making a connection
     */
    @Override
    public final boolean isConnecting()
    {
        // Delegates to the current runner, so the answer changes when setRuntimeRunner replaces
        // the connect runner.
        return theRunner.isConnecting();
    }


    /**
     * Get the channel associated with this client
     */
    @Override
    public final NIOConnectionChannel getChannel() {
        return theConnectionChannel;
    }


    /**
     * Close the client
     * 
     * @param reason    ClientCloseReason
     */
    @Override
    public final boolean close(final ClientCloseReason reason)
    {
        // Channel close and unregistration run only when the superclass close returns true;
        // otherwise this returns false and neither step is repeated.
        if (super.close(reason)) {
            /*
             * Close the associated connection channel (ignore exceptions)
             */
            try {
                // Failures closing the channel are swallowed so that unregistering from the
                // acceptor still happens.
                theConnectionChannel.close();
            } catch (Throwable ignore) {}

            /*
             * Unregister from the acceptor
             */
            getAcceptor().unregister(this);

            return true;
        }

        return false;
    }


    /**
     * Send a message to the remote client.
     * 
     * @param message    The message to be sent.
     * 
     * @return    True if the message has been queued for sending; false if the client is not connected.
     * 
     * @throws MessageQueueLimitException    if the message queue is full
     */
    @Override
    public final boolean sendMessage(final Message message) throws MessageQueueLimitException
    {
        // When not connected, nothing is queued and false is returned; offer may still throw
        // MessageQueueLimitException.
        if (isConnected())
        {
            /*
             * Queue the message
             */
            return getMessageQueue().offer(message);
        }

        return false;
    }


    /**
     * Retrieve the SelectionKey associated with this client
     */
    @Override
    public final SelectionKey getSelectionKey() {
        return theSelectionKey;
    }


    /**
     * Set the SelectionKey associated with this client
     * 
     * @param key        The SelectionKey associated with this client's NIOConnectionChannel
     */
    @Override
    public final void setSelectionKey(final SelectionKey key) {
        theSelectionKey = key;
    }


    /**
     * Attempt to write the specified buffer to the channel associated with this client.
     * 
     * @param buffer    ByteBuffer
     * 
     * @return    true if the buffer was successfully written
     * 
     * @throws DiffusionException    if a diffusionException occurs
     * 
     * This may result in passing the outbound connection to the Client Outbound Writer Worker to write
     * the data in background mode.
     */
    protected final boolean writeMessageBuffer(final ByteBuffer buffer) throws DiffusionException
    {
        /*
         * Update the client state
         */
        changeState(ClientState.WRITING_MESSAGES);

        // A negative length means the channel is closed; this is reported as a DiffusionException
        // caused by EOFException.
        int len = theConnectionChannel.nonBlockingWrite(buffer);
        if (len < 0)
        {
            throw new DiffusionException("Channel closed", new EOFException());
        }

        // On a partial write the state stays WRITING_MESSAGES, no logging happens, and the
        // remainder is left to a background writer.
        if (theConnectionChannel.hasFinishedWriting())
        {
            /*
             * Update the client state
             */
            changeStateToIdle();

            /*
             * Log sent messages if finest logging enabled
             */
            if (getLogger().isFinestLogging())
            {
                MessageLogger.logMessageBuffer(this + ":Outbound ", this, buffer);
            }

            /*
             * All data has been sent
             */
            return true;
        }

        /*
         * Some data not yet written - queue background task to write buffer
         */
        ThreadManager.queueOutboundTask(new ClientOutboundWriterWorker(this));

        return false;
    }


    @Override
    public final void processInitialBuffer() throws ConnectionException
    {
        /*
         * Process initial buffer
         */
        try
        {
            // Any Exception from the runner is wrapped as a ConnectionException; Errors are not
            // caught here.
            theRunner.processBuffer();
        }
        catch(Exception ex)
        {
            throw new ConnectionException("Unable to process initial buffer", ex);
        }
    }


    @Override
    public final void initialise() throws ConnectionException
    {
        /*
         * Nothing to do
         */
    }


    /**
     * Set the initial client state
     */
    @Override
    protected void setInitialState()
    {
        /*
         * Initial state is always IDLE
         */
        changeState(ClientState.IDLE);
    }


    /**
     * Complete the acceptance of the connection for this client
     */
    @Override
    protected final void completeAccept() throws ConnectionException
    {
        /*
         * Set the runtime runner to process inbound messages
         */
        setRuntimeRunner();

        /*
         * Now accept the client on the ClientAcceptor
         */
        getAcceptor().connectionComplete(this);
    }


    /**
     * Unpack a message for this client from the buffer and dispatch it.
     * The buffer is positioned ready for reading.
     *
     * @param buffer    ByteBuffer containing bytes read
     * 
     * @throws InboundMessageException    if the message is not valid
     */
    @Override
    public void handleBufferMessage(final ByteBuffer buffer) throws InboundMessageException
    {
        try {
            /*
             * Unpack the message
             */
            MessageImpl message = MessageFromClientUnpacker.unpack(buffer);
            // Each message goes to exactly one branch by type. Anything unrecognised throws, and
            // the outer catch turns it into an InboundMessageException.
            if (message.isTopicMessage())
            {
                TopicMessage topicMessage = (TopicMessage)message;
                String topicName = topicMessage.getTopicName();

                /*
                 * Is a publisher subscribed for this topic?
                 */
                Subscriber subscriber = getSubscriber(topicName);
                // Messages for topics with no subscriber are dropped with a warning. They are not
                // counted and are not treated as an error.
                if (subscriber == null)
                {
                    /*
                     * Discard the message
                     */
                    getLogger().warning(getClientID() + ": message for topic " + topicName + " that is not subscribed");
                    return;
                }

                /*
                 * Increment the received message count
                 */
                increamentReceivedMessagesCount();

                /*
                 * Pass the message to the subscriber
                 */
                subscriber.sendMessageToPublisher(topicMessage);

            }
            else if (message.isAckMessage())
            {
                /*
                 * Process ACK message
                 */
                AckManager.receiveAck(message.getAckId(), this);

            }
            else if (message.isServerPingMessage())
            {
                /*
                 * Process Server ping
                 */
                serverPingResponse(((ServerPingMessage)message).getCreationTime());

            }
            else if (message.isClientPingMessage())
            {
                /*
                 * Process Client ping
                 */
                ClientManager.clientPingResponse(this, (ClientPingMessage)message);

            }
            else if (message.isTopicControlMessage())
            {
                TopicControlMessage topicControl = (TopicControlMessage)message;
                // Any topic control message that is not an add is handled as an unsubscribe.
                if (topicControl.isTopicAdd())
                {
                    clientSubscribe(topicControl.getTopicSet());
                } 
                else
                {
                    clientUnsubscribe(topicControl.getTopicSet());
                }

            }
            else if (message.isCloseRequest())
            {
                /*
                 * Client requested closure - close the client
                 */
                close(ClientCloseReason.CLOSED_BY_CLIENT);

            }
            else
            {
                // Thrown only so that the catch below rewraps it as an invalid inbound message.
                throw new APIException("Unrecognised message " + message);
            }
        }
        catch(InboundMessageException ex)
        {
            /*
             * Just re-throw this exception
             */
            throw ex;
        }
        catch(Throwable ex)
        {
            /*
             * Transform into an InboundMessageException
             */
            throw new InboundMessageException(ex);
        }
    }


    /**
     * Extract as many messages from the queue as fit into the output buffer and write them to the channel.
     * Stop when all messages processed, the buffer space has been exceeded or an abort notification is sent.
     */
    @Override
    protected void sendMessages()
    {
        /*
         * Update the client state
         */
        changeState(ClientState.BUILDING_MESSAGES);

        // BUILDING_MESSAGES lasts until writeMessageBuffer switches the state to WRITING_MESSAGES.
        try
        {
            /*
             * Get the output buffer for this thread
             */
            PoolBuffer threadBuffer = getOutputBufferForThread();
            ByteBuffer buffer = threadBuffer.getByteBuffer();

            /*
             * Clear the buffer ready for filling
             */
            buffer.clear();

            boolean abort = false;

            MessageQueue queue = getMessageQueue();
            // The head is peeked first so that a message too large for the remaining space stays
            // queued for a later call.
            while ((theMessageBeingSent = queue.peek()) != null)
            {
                /*
                 * Get the message buffer
                 */
                ByteBuffer messageBuffer = theMessageBeingSent.getBufferForWriting(getCapabilities());
                // The packet overhead is counted per message. For example, with 100 bytes
                // remaining, a 90 byte message fits when the overhead is 0 but not when it is 20.
                if (messageBuffer.limit() + getPacketOverhead() > buffer.remaining())
                {
                    /*
                     * Message will not fit into remaining space in the buffer - break out of loop
                     */
                    break;
                }

                /*
                 * Remove the message that is in the process of being sent
                 */
                theMessageBeingSent = queue.poll();
                // Guards against poll returning nothing even though peek just returned a message.
                if (theMessageBeingSent == null)
                {
                    break;
                }

                /*
                 * Increment the sent message count
                 */
                increamentSentMessagesCount();

                // The ACK is registered before the message bytes are copied or written.
                if (theMessageBeingSent.isAckRequired())
                {
                    /*
                     * Register the ACK for this message
                     */
                    AckManager.sendAck(theMessageBeingSent.getAckId(), this);
                }

                /*
                 * Put it into the output buffer
                 */
                buffer.put(messageBuffer);

                // An abort notification is the last message put in the buffer; anything behind it
                // stays queued.
                if (theMessageBeingSent.isAbortNotification())
                {
                    abort = true;
                    break;
                }
            }

            /*
             * Get final buffer posistions correct
             */
            buffer.flip();

            /*
             * Write the message buffer
             */
            writeMessageBuffer(buffer);

            // The client is closed only after writeMessageBuffer has been called, so the abort
            // notification is handed to the channel first.
            if (abort)
            {
                /*
                 * Close the client
                 */
                close(ClientCloseReason.ABORTED);
            }
        }
        catch(Throwable ex)
        {
            // Failures are routed through handleException, which does nothing if the client is
            // already closing down.
            handleException(ex);
        }
        finally
        {
            // Cleared on every exit path, including failures.
            theMessageBeingSent = null;
        }
    }
}
