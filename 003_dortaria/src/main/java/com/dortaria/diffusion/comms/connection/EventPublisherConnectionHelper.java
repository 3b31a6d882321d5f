package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnectionState;
import com.dortaria.diffusion.api.evpub.EventPublisherConnection;
import com.dortaria.diffusion.api.evpub.EventPublisherListener;
import com.dortaria.diffusion.api.internal.connection.ServerDetailsImpl;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.comms.MessageChannelImpl;
import com.dortaria.diffusion.comms.tcp.TCPEventPublisherOutboundHandshake;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.io.message.MessageChannelSendResultFailure;
import com.dortaria.diffusion.io.message.MessageChannelSendResultPartial;
import com.dortaria.diffusion.io.message.MessageChannelState;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.multiplexer.APIMultiplexerManager;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.multiplexer.MultiplexerClientWriteSelectorHelper;
import com.dortaria.diffusion.multiplexer.events.ClientSendMessageEvent;
import com.dortaria.diffusion.queues.EventPublisherMessageQueue;
import com.dortaria.diffusion.queues.MessageQueueLimitException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides connection event publish facilities.
 *
 */
public final class EventPublisherConnectionHelper extends OutboundConnectionHelper implements MultiplexerClient
{
    private static final Logger LOG = LoggerFactory.getLogger( EventPublisherConnectionHelper.class );

    // references
    private EventPublisherConnection theConnection;
    private EventPublisherListener theListener;
    private Multiplexer theMultiplexer;
    private EventPublisherMessageQueue theMessageQueue;

    /**
     * This value is read only when the queue is first created in connect.
     */
    private int theMessageQueueSize = 10000;
    /**
     * The flag is volatile because canSend reads it without the lock that connect holds.
     */
    private volatile boolean thisIsClosing = false;

    /**
     * Construct with given connection.
     *
     * @param connection
     */
    public EventPublisherConnectionHelper( EventPublisherConnection connection )
    {
        theConnection = connection;
    }

    /**
     * Get the listener.
     *
     * @return the listener.
     */
    public EventPublisherListener getListener()
    {
        return theListener;
    }

    /**
     * Set the listener.
     *
     * @param listener
     */
    public void setListener( EventPublisherListener listener )
    {
        theListener = listener;
    }

    /**
     * Set the message queue size.
     *
     * @param messageQueueSize
     */
    public void setMessageQueueSize( int messageQueueSize )
    {
        theMessageQueueSize = messageQueueSize;
    }

    /**
     * Get the message queue size.
     *
     * @return the message queue size.
     */
    public int getMessageQueueSize()
    {
        return theMessageQueueSize;
    }

    /*
     * @see com.dortaria.diffusion.comms.connection.OutboundConnectionHelper#connect(NIOBufferedChannel, boolean)
     */
    @Override
    protected synchronized void connect( NIOBufferedChannel channel, boolean reconnect )
        throws ConnectionException
    {
        // The method is synchronized and returns early when already connected, so a repeat call
        // neither clears the queue nor repeats the handshake.
        if( isConnected() )
        {
            return;
        }

        // reset the closing flag
        thisIsClosing = false;

        // if we don't have a message queue, construct and initialise it
        if( theMessageQueue == null )
        {
            // The queue is built once, with the size current at that moment. Later calls to
            // setMessageQueueSize do not resize it, and the same queue survives later connects.
            theMessageQueue = new EventPublisherMessageQueue( this, theMessageQueueSize );
        }

        // this was not a reconnect attempt ensure the message queue is cleared to avoid re-sending old messages
        if( !reconnect )
        {
            // On a reconnect the queue is kept, so messages queued before the connection dropped
            // are sent again once reconnected.
            theMessageQueue.clear();
        }

        // the user must specify the listener.
        if( theListener == null )
        {
            // This check runs after the queue has been created and possibly cleared, so a failed
            // connect still discards old messages. notifyDisconnected calls the listener without a
            // null check and depends on this.
            throw new ConnectionException( "No listener specified" );
        }

        // tcp only
        ServerDetailsImpl serverDetails = (ServerDetailsImpl)getServerDetails();

        // A non-TCP server also fails only after the queue work above has been done.
        if( serverDetails.isTCP() )
        {
            // doHandShake connect the socket
            TCPEventPublisherOutboundHandshake handshake = new TCPEventPublisherOutboundHandshake( serverDetails
                .getOutputBufferSize() );
            ConnectionResponse response = handshake.doHandShake( this, channel );

            // The handshake response data becomes the client ID, and its version becomes the
            // server protocol version.
            setClientID( response.getData() );
            setServerProtocolVersion( response.getResponseVersion() );
        }
        else
        {
            throw new ConnectionException( "Server details " + serverDetails + " not supported" );
        }

        APIMultiplexerManager.registerClient( this );

        // connected state is set only once registered with the multiplexer
        setState( ServerConnectionState.CONNECTED );

        // message channel comms events move from unknown to idle
        messageChannelStateChanged( MessageChannelState.IDLE );
    }

    /*
     * @see com.dortaria.diffusion.io.message.MessageChannelClient#messageReceived(MessageChannel, ChannelMessage)
     */
    @Override
    public void messageReceived( MessageChannel channel, ChannelMessage channelMessage )
        throws MessageChannelException
    {
        // The cast assumes the channel delivers MessageImpl instances; anything else fails with a
        // ClassCastException.
        MessageImpl message = (MessageImpl)channelMessage;

        if( message.isTopicMessage() )
        {
            // call back via listener
            if( theListener != null )
            {
                try
                {
                    // Listener exceptions are logged and swallowed, so only unrecognised messages
                    // make this method throw.
                    theListener.messageFromServer( theConnection, (TopicMessage) message );
                }
                catch( Throwable ex )
                {
                    if( LOG.isWarnEnabled() )
                    {
                        LOG.warn(
                            I18nUtils.getText( "COMMS_CONNECTION_EVPUB_LISTENER_METHOD_FAILURE" ), "messageFromServer",
                            ex );
                    }
                }
            }
        }
        else if( message.isCloseRequest() )
        {
            // stop any further messages
            close( true );
        }
        else
        {
            // any message we don't understand is a protocol error
            throw new MessageChannelException( "Unrecognised message " + message,
                MessageChannelClosedReason.PROTOCOL_ERROR );
        }
    }

    @Override
    protected void connectionClosed()
    {
        // individual API connection close.
        notifyDisconnected();
    }

    @Override
    protected void connectionLost()
    {
        // abnormal connection termination
        notifyDisconnected();
    }

    /**
     * Notify the listener that we've disconnected.
     */
    private void notifyDisconnected()
    {
        // The client is unregistered before the listener runs. Listener exceptions are only
        // logged, so both normal and abnormal closes always complete unregistration.
        APIMultiplexerManager.unregisterClient( this );

        try
        {
            theListener.serverDisconnected( theConnection );
        }
        catch( Throwable ex )
        {
            if( LOG.isWarnEnabled() )
            {
                LOG.warn(
                    I18nUtils.getText( "COMMS_CONNECTION_EVPUB_LISTENER_METHOD_FAILURE" ), "serverDisconnected", ex );
            }
        }
    }

    /*
     * @see com.dortaria.diffusion.multiplexer.MultiplexerClient#queueMessage(Message, MessagePriority)
     */
    @Override
    public boolean queueMessage( Message message, MessagePriority priority )
    {
        MessageImpl messageImpl = (MessageImpl)message;

        // only queue messages if we are connected
        if( isConnected() )
        {
            try
            {
                // A full queue is treated as fatal: the limit exception closes the connection
                // without the pre-close wait and reports false. When not connected, nothing is
                // queued.
                if( !theMessageQueue.queueMessage( messageImpl, priority ) )
                {
                    return false;
                }

                return true;
            }
            catch( MessageQueueLimitException ex )
            {
                // the queue limit has been reached, so close the connection
                close( false );
                return false;
            }
        }

        return false;
    }

    /*
     * @see com.dortaria.diffusion.comms.connection.AbstractConnectionHelper#messageChannelStateChanged(MessageChannelState)
     */
    @Override
    public void messageChannelStateChanged( MessageChannelState state )
    {
        // propogate the state up to the API listener
        super.messageChannelStateChanged( state );

        // if we now have messages to send and the channel has gone idle
        if( state == MessageChannelState.IDLE && theMessageQueue.hasAvailableMessages() )
        {
            // request that we be scheduled for a send
            wakeupClientMultiplexer();
        }
    }

    /**
     * Wakeup client multiplexer.
     */
    private void wakeupClientMultiplexer()
    {
        // Reading the field once means the null check and the wakeup use the same multiplexer even
        // if setMultiplexer runs concurrently.
        Multiplexer multiplexer = theMultiplexer;

        if( multiplexer != null )
        {
            multiplexer.wakeup( this );
        }
    }

    /*
     * @see com.dortaria.diffusion.multiplexer.MultiplexerClient#messageSendComplete(MessageChannel, MessageChannelSendResult)
     */
    @Override
    public void messageSendComplete( MessageChannel channel, MessageChannelSendResult result )
    {
        // On a send failure the connection is closed with close(false). A partial send is handed
        // to the write selector. A complete send needs no action.
        if( result.hasFailed() )
        {
            // close on failure
            MessageChannelSendResultFailure failure = (MessageChannelSendResultFailure)result;

            if( LOG.isWarnEnabled() )
            {
                LOG.warn( I18nUtils.getText( "COMMS_CONNECTION_EVPUB_CLOSING_DUE_TO_SEND_FAILURE" ), this,
                    failure.getCloseReason(), failure.getFailureCause() );
            }

            close( false );
        }
        else if( result.isPartial() )
        {
            // notify the write selector thread of the partial send
            MultiplexerClientWriteSelectorHelper.notifyWriteSelector( this, (MessageChannelImpl)getMessageChannel(),
                (MessageChannelSendResultPartial)result );
        }
    }

    /*
     * @see com.dortaria.diffusion.multiplexer.MultiplexerClient#isReadyToSend()
     */
    @Override
    public boolean isReadyToSend()
    {
        MessageChannel messageChannel = getMessageChannel();

        // The client is only ready while a message channel exists and is IDLE.
        return ( messageChannel != null && messageChannel.getState() == MessageChannelState.IDLE );
    }

    /*
     * @see com.dortaria.diffusion.multiplexer.MultiplexerClient#sendMessages()
     */
    @Override
    public void sendMessages()
    {
        // only allow send messages if we are connected
        if( getState() == ServerConnectionState.CONNECTED )
        {
            MessageChannel messageChannel = getMessageChannel();

            if( messageChannel != null )
            {
                messageChannel.sendMessages( this );
            }
        }
    }

    /*
     * @see com.dortaria.diffusion.multiplexer.MultiplexerClient#hasMessages()
     */
    @Override
    public boolean hasMessages()
    {
        // isConnected short-circuits, so the queue is not touched before the first connect has
        // created it.
        return isConnected() && theMessageQueue.hasAvailableMessages();
    }

    /*
     * @see com.dortaria.diffusion.multiplexer.MultiplexerClient#setMultiplexer(Multiplexer)
     */
    @Override
    public void setMultiplexer( Multiplexer multiplexer )
    {
        theMultiplexer = multiplexer;
    }

    /**
     * Get the multiplexer.
     *
     * @return the multiplexer.
     */
    @Override
    public Multiplexer getMultiplexer()
    {
        return theMultiplexer;
    }

    /*
     * @see com.dortaria.diffusion.multiplexer.MultiplexerClient#pollNextMessage()
     */
    @Override
    public ChannelMessage pollNextMessage()
    {
        // poll message queue
        if( theMessageQueue != null )
        {
            // This is null until the first connect creates the queue.
            return theMessageQueue.poll();
        }
        else
        {
            return null;
        }
    }

    /*
     * @see com.dortaria.diffusion.multiplexer.MultiplexerClient#prepareToWrite(ChannelMessage)
     */
    @Override
    public boolean prepareToWrite( ChannelMessage message )
    {
        // no header to prepare
        return true;
    }

    /*
     * @see com.dortaria.diffusion.multiplexer.MultiplexerClient#requeueMessage(ChannelMessage)
     */
    @Override
    public void requeueMessage( ChannelMessage message )
        throws MessageChannelException
    {
        // return the message to the queue
        theMessageQueue.requeue( (MessageImpl)message );
    }

    /*
     * @see com.dortaria.diffusion.multiplexer.MultiplexerClient#canSend()
     */
    @Override
    public boolean canSend()
    {
        // no explicit busy for evpub
        return getState() == ServerConnectionState.CONNECTED && !thisIsClosing;
    }

    /*
     * @see com.dortaria.diffusion.comms.connection.OutboundConnectionHelper#preClose()
     */
    @Override
    protected void preClose()
    {
        // block (for a pre-determined period of time) until all queued messages have been sent.
        int waits = 0;
        // if we still have messages after timeout, lets give up
        while( theMessageQueue.hasAvailableMessages() )
        {
            // An interrupt restores the interrupt flag and ends the wait. At most 51 sleeps of 100 ms, about
            // 5.1 seconds, pass before giving up.
            try
            {
                Thread.sleep( 100 );
            }
            catch( InterruptedException ex )
            {
                Thread.currentThread().interrupt();
                break;
            }

            // if we've not emptied the queue after 5 seconds, log a warning
            if( ++waits > 50 )
            {
                if( LOG.isWarnEnabled() )
                {
                    LOG.warn( I18nUtils.getText( "COMMS_CONNECTION_EVPUB_TIMED_OUT_WAITING_FOR_MESSAGES" ) );
                }
                // Giving up leaves any unsent messages still in the queue.
                break;
            }
        }
    }

    /**
     * Handles sending a message by sending the message to the multiplexer for serialisation.
     *
     * @param message the message to send.
     *
     * @throws APIException if an error occurs sending the message.
     */
    @Override
    public void sendMessage( Message message )
        throws APIException
    {
        // A message sent without a priority uses NORMAL.
        sendMessage( message, MessagePriority.NORMAL );
    }

    /**
     * Handles sending a message by sending the message to the multiplexer for serialisation.
     *
     * @param message the message to send.
     *
     * @param priority the priority of the message.
     */
    public void sendMessage( Message message, MessagePriority priority )
    {
        try
        {
            // Encoding happens before locking, so the locked message already holds its encoded
            // form when the multiplexer takes it.
            if( message.isTopicMessage() )
            {
                // ensure the message is encoded before sending
                ( (TopicMessageImpl)message ).encode();
            }

            // lock the message to stop the user changing it
            ( (MessageImpl)message ).setLocked( true );

            // A failure anywhere in this block does not propagate: a non-MessageImpl message, an
            // encode error or a multiplexer not yet set is logged and closes the connection.
            theMultiplexer.enqueueEvent( new ClientSendMessageEvent( this, message, priority ) );
        }
        catch( Throwable t )
        {
            if( LOG.isWarnEnabled() )
            {
                LOG.warn( I18nUtils.getText( "COMMS_CONNECTION_EVPUB_UNEXPECTED_ERROR_WHILE_SENDING" ), t );
            }
            close( false );
        }
    }
}
