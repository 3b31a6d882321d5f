package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.ServerConnectionState;
import com.dortaria.diffusion.api.connection.ConnectionFactory;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.MessageSourceType;
import com.dortaria.diffusion.api.publisher.PublisherServerConnection;
import com.dortaria.diffusion.api.publisher.PublisherServerConnectionFailPolicy;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.comms.MessageChannelImpl;
import com.dortaria.diffusion.comms.connection.ClientConnectionHelper;
import com.dortaria.diffusion.comms.connection.PublisherServerConnectionHelper;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.io.message.MessageChannelSendResultFailure;
import com.dortaria.diffusion.io.message.MessageChannelSendResultPartial;
import com.dortaria.diffusion.io.message.MessageChannelState;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.multiplexer.MultiplexerClientWriteSelectorHelper;
import com.dortaria.diffusion.multiplexer.MultiplexerGovernor;
import com.dortaria.diffusion.multiplexer.events.ClientSendMessageEvent;
import com.dortaria.diffusion.queues.MessageQueueFactory;
import com.dortaria.diffusion.queues.MessageQueueLimitException;
import com.dortaria.diffusion.queues.PublisherServerMessageQueue;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ServerConnectionImpl extended to support Publisher to Publisher
 * comms.
 */
public final class PublisherServerConnectionImpl
    extends ServerConnectionImpl
    implements PublisherServerConnection, MultiplexerClient {

    private ServerConnectionManager theServerConnectionManager;
    private PublisherServerConnectionFailPolicy theFailPolicy =
        PublisherServerConnectionFailPolicy.DEFAULT;
    /**
     * Retry period in milliseconds. It is used as both the initial delay and the repeat period,
     * and setRetryInterval only replaces it with a positive value.
     */
    private long theRetryInterval = 5000;
    /**
     * Non-null only while a retry task is scheduled. startRetryTask checks it so at most one task
     * exists, and closeRetryTask resets it.
     */
    private ScheduledFuture<?> theRetryTask = null;
    private TopicSet theConnectionTopics = null;
    private Multiplexer theMultiplexer;
    /**
     * Null until the first tryConnect creates it. hasMessages guards on isConnected and
     * pollNextMessage checks for null, but requeueMessage and messageChannelStateChanged
     * dereference it directly.
     */
    private PublisherServerMessageQueue theMessageQueue;
    private String theOutboundQueueDefinitionName = null;

    private static final Logger LOG =
        LoggerFactory.getLogger(PublisherServerConnectionImpl.class);

    /**
     * Create the Server Connection with an owning connection manager & the connection
     * details.
     *
     * @param theServerConnectionManager
     * @param theName
     * @param theServerDetails
     */
    public PublisherServerConnectionImpl(
        ServerConnectionManager theServerConnectionManager,
        String theName, ServerDetails theServerDetails, ServerConnectionListener theListener) {

        super(theListener);

        this.setConnection(this);

        this.setConnectionDetails(
            ConnectionFactory.createConnectionDetails(theServerDetails));

        this.setName(theName);
        this.theServerConnectionManager = theServerConnectionManager;
    }

    private BasePublisher getPublisher() {
        return theServerConnectionManager.getPublisher();
    }

    @Override
    public MessageSourceType getMessageSourceType() {
        return MessageSourceType.SERVER;
    }

    @Override
    protected ClientConnectionHelper createHelper() {
        return new PublisherServerConnectionHelper(this);
    }

    /**
     * Get the fail policy for this connection.  The fail policy defines
     * the action to take when a connection attempt has been made and
     * failed.  The default Fail Policy is DEFAULT and behaves the same
     * as PublisherServerConnectionFailPolicy#DEFAULT
     *
     * @return The connection failure policy for this connection.
     * @see #getRetryInterval()
     */
    @Override
    public PublisherServerConnectionFailPolicy getFailPolicy() {
        return theFailPolicy;
    }

    /**
     * Set the fail policy to use for this connection.
     *
     * @param theFailPolicy One of the PublisherServerConnectionFailPolicy
     * constants.
     *
     * @see PublisherServerConnectionFailPolicy
     */
    @Override
    public void setFailPolicy(PublisherServerConnectionFailPolicy theFailPolicy) {
        // A null policy is ignored rather than rejected, so the previous one (DEFAULT initially)
        // stays in force.
        if (theFailPolicy != null) {
            this.theFailPolicy = theFailPolicy;
        }
    }

    /**
     * @see PublisherServerConnection#getRetryInterval()
     */
    @Override
    public long getRetryInterval() {
        return theRetryInterval;
    }
    
    /**
     * Set the outgoing message queue definition to use for this connection.
     * @param definitionName The name of the defintion to use, this definition must 
     * already exist otherwise an APIException is thrown.  The default outbound
     * message queue will be used if no value is set 
     * (@see MessageQueueFactory.getDefaultQueueName()).
     * 
     * @throws APIException if the connection has already been made
     */
    @Override
    public void setOutboundMessageQueueDefinition(final String definitionName) throws APIException {
        // The queue is built from the definition name in tryConnect, so a change made while
        // connected could not take effect.
        if(isConnected()) {
            throw new APIException("Can not set queue defintion whilst connected");
        }
        // Checked here so an unknown name fails when configured rather than on connect.
        if(!MessageQueueFactory.hasQueue(definitionName)) {
            throw new APIException("Queue definition " + definitionName + " not known");
        }
        this.theOutboundQueueDefinitionName = definitionName;
    }
    
    /**
     * @return  The name of the message queue definition to use for this connection
     */
    @Override
    public String getOutboundMessageQueueDefinition() {
        // Null means no definition was set. The factory default is reported here, while tryConnect
        // passes the null on to the factory.
        if(theOutboundQueueDefinitionName != null) {
            return theOutboundQueueDefinitionName;
        }
        return MessageQueueFactory.getDefaultQueueName();
    }

    /**
     * @see PublisherServerConnection#setRetryInterval(long)
     */
    @Override
    public void setRetryInterval(long theRetryInterval) throws APIException {
        // Zero and negative intervals throw, unlike setFailPolicy, which silently ignores null.
        if (theRetryInterval > 0) {
            this.theRetryInterval = theRetryInterval;
        }
        else {
            throw new APIException("Invalid retry interval " + theRetryInterval);
        }
    }


    /**
     * Returns true if already connected or connected now. On failure it returns false, except
     * under the CLOSE policy, where it throws. The retry task also calls it repeatedly.
     */
    synchronized boolean tryConnect() throws APIException {
        if (isConnected()) {
            return true;
        }

        BasePublisher publisher = getPublisher();
        if(theOutboundQueueDefinitionName != null && LOG.isDebugEnabled()){
            LOG.debug("{} using outbound message queue {}.", 
                    this, 
                    theOutboundQueueDefinitionName);
        }
        // Each connect attempt creates a new queue for this field, so messages left in an earlier
        // queue are no longer reachable through it.
        theMessageQueue = MessageQueueFactory.createPublisherServerMessageQueue(this, theOutboundQueueDefinitionName);

        try {
            // theConnectionTopics is the set last passed to connect, or null when the manager or
            // the retry task starts the connection before any connect call.
            String connectionID = super.connect(theConnectionTopics);
            if (LOG.isInfoEnabled()) {
                LOG.info(I18nUtils.getText("PUBLISHER_CONNECTED_TO_SERVER"), publisher, this, connectionID);
            }

            // We cannot guarantee from the return from connect that matters are
            // settled with this connection.

            if (!isConnected()) {
                throw new APIException("Publisher '"
                    + publisher + "' connection closed");
            }

            return true;
        }
        catch (Exception ex) {

            if (LOG.isDebugEnabled()) {
                LOG.debug("Publisher Server Connection Failure {}", ex);
            }

            // Any exception from the attempt lands here, including the closed-after-connect case
            // above, and the fail policy decides what happens next.
            switch (theFailPolicy) {
                case CLOSE:
                    throw new APIException("Publisher '" + publisher
                        + "' unable to connect to server '" + this
                        + "' which has a close on fail policy", ex);
                // RETRY reports failure for now and schedules periodic attempts; a later success
                // is handled by the retry task.
                case RETRY:
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("PUBLISHER_UNABLE_TO_CONNECT_TO_SERVER"),
                                publisher, this, theRetryInterval);
                    }
                    startRetryTask();
                    break;
                // DEFAULT and any other policy only log, and no further attempt is made.
                default:
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("PUBLISHER_SERVER_NO_RECOVERY_POLICY"),
                                publisher, this);
                    }
            }

            return false;
        }
    }

    /**
     *
     * If the connection fails to be made, the handling of this the connection
     * failure is defined by the fail policy for this connection.
     * 
     * <code>
     * PublisherServerConnectionImpl publisherServerConnection = (PublisherServerConnectionImpl) 
     *     thePublisher.getServerConnection(thePublisher.getName());
     * String clientID;
     * if(publisherServerConnection != null) {
     *      clientID = publisherServerConnection.connect(new TopicSet());
     * }
     * </code>
     * 
     * Any of the standard fail policies can be used with this connection,
     * however if the RETRY failure policy is set then the retry interval
     * should be used on this connection.
     *<p>
     * It is also necessary to consider how the Publisher recovers the
     * connection if it simply goes away, i.e. the server dies or is
     * restarted. In this case a new connection will need to be made
     * by the Publisher back to the server.
     *<p>
     * If the topics are known then they should be passed to the
     * connect method in the form of a standard TopicSet.
     *
     * @param theTopics The topics that this server is permitted to subscribe
     * to on the associated peer server.
     *
     * @see #getClientID()
     * @see #getRetryInterval()
     */
    @Override
    public synchronized String connect(TopicSet theTopics)
        throws APIException, AuthorisationException, TopicInvalidException {

        // Kept so later reconnects by the retry task use the same topic set.
        theConnectionTopics = theTopics;
        if (tryConnect()) {
            return getClientID();
        }

        // Null means the attempt failed under a non-CLOSE policy; under RETRY a retry task may now
        // be running.
        return null;
    }

    /**
     * Open the Publisher Retry Task.
     */
    private synchronized void startRetryTask() {

        // Both a failed connect and a lost connection can ask for a retry; this guard keeps at
        // most one task scheduled per connection.
        if (theRetryTask != null) {
            return;
        }

        try {
            theRetryTask =
                ThreadService.schedule(
                    new RunnableTask() {
                        @Override
                        public void run() {
                            try {
                                // The first attempt runs after theRetryInterval ms and then
                                // repeats at that period until a connect succeeds. With the
                                // default 5000 that is about 5s, 10s and 15s after scheduling.
                                if (tryConnect()) {
                                    // Treating the channel as IDLE after reconnecting wakes the
                                    // multiplexer if messages are already waiting in the new
                                    // queue.
                                    messageChannelStateChanged(MessageChannelState.IDLE);
                                    closeRetryTask();
                                }
                            }
                            catch (Exception ex) {
                                // Caught so a failing attempt, including a CLOSE-policy exception,
                                // does not escape the scheduled task.
                                ex.printStackTrace();
                            }
                        }
                    },
                    theRetryInterval,
                    theRetryInterval,
                    TimeUnit.MILLISECONDS,
                    false);

        }
        catch (Throwable ex) {

            // Failing to schedule the retry task stops the whole publisher.
            BasePublisher publisher = getPublisher();
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("PUBLISHER_SERVER_RETRY_TASK_FAILED"), publisher, this);
            }

            try {
                publisher.stopPublisher();
            }
            catch (Exception ignore) {
            }

        }
    }

    /**
     * Close the idle client retry task if it is open.
     */
    synchronized void closeRetryTask() {
        ScheduledFuture<?> task = theRetryTask;
        if (task != null) {
            // cancel(true) also interrupts the task if it is running at that moment, which
            // includes the retry task cancelling itself after success.
            task.cancel(true);
            theRetryTask = null;
        }
    }

    /**
     * Handle the Lost Connection 
     */
    @Override
    public boolean handleLostConnection() {

        // Unregistered before the policy is consulted, so the multiplexer stops serving this
        // client whatever the outcome.
        MultiplexerGovernor.unregisterClient(this);

        // If we are being closed then don't attempt to recover the connection.

        if (theServerConnectionManager.isClosing()) {
            // No retry while the manager is closing, because the manager has already cancelled
            // retry tasks and a new one would not be cancelled.
            return false;
        }

        BasePublisher publisher = getPublisher();

        switch (theFailPolicy) {
            // Under CLOSE, losing this one peer connection stops the whole publisher.
            case CLOSE :
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("PUBLISHER_SERVER_LOST_CLOSE_POLICY"), publisher, this);
                }
                try {
                    publisher.stopPublisher();
                }
                catch (Exception ex) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Publisher '{}' failed in closedown", publisher, ex);
                    }
                }
                break;

            case DEFAULT :
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Publisher '{}' has lost connection to server '{}' " +
                        "and has DEFAULT_POLICY set", publisher, this);
                }
                break;

            case RETRY :
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("PUBLISHER_SERVER_LOST_RETRY_POLICY"),
                            publisher, this, theRetryInterval);
                }
                startRetryTask();
                break;
            default :
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("PUBLISHER_SERVER_LOST_NO_RECOVERY_POLICY"),
                            publisher, this);
                }
        }

        // Always returns false whatever the policy; under RETRY, recovery happens through the
        // retry task.
        return false;
    }

    /**
     * Only the IDLE state acts here; every other state is ignored.
     */
    public void messageChannelStateChanged(MessageChannelState state) {
        if (state == MessageChannelState.IDLE) {
            // An IDLE channel can accept further messages - if the queue has more then wake
            // up the client multiplexer.
            if (theMessageQueue.hasAvailableMessages()) {
                this.wakeupClientMultiplexer();
            }
        }
    }

    /**
     * Closes the connection if the send failed, or hands a partial send to the
     * write selector.
     */
    public void messageSendComplete(
        MessageChannel channel,
        MessageChannelSendResult result) {

        if (result.hasFailed()) {
            MessageChannelSendResultFailure failedResult = ((MessageChannelSendResultFailure)result);
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("PUBLISHER_SERVER_CONNECTION_CLOSING_DUE_TO_SEND_FAILURE"),
                        this, failedResult.getCloseReason());
            }
            failedResult.getFailureCause().printStackTrace();
            close();
        }
        else if (result.isPartial()) {

            MultiplexerClientWriteSelectorHelper.notifyWriteSelector(
                this, (MessageChannelImpl) channel, (MessageChannelSendResultPartial) result);
        }

    }

    //
    // Implementation of the MultiplexerClient interface
    //

    /**
     * @see com.dortaria.diffusion.multiplexer.MultiplexerClient#setMultiplexer(com.
     * dortaria.diffusion.multiplexer.Multiplexer)
     */
    @Override
    public void setMultiplexer(Multiplexer theMultiplexer) {
        this.theMultiplexer = theMultiplexer;
    }

    /**
     * @see com.dortaria.diffusion.multiplexer.MultiplexerClient#getMultiplexer()
     */
    @Override
    public Multiplexer getMultiplexer() {
        return theMultiplexer;
    }

    /**
     * @see com.dortaria.diffusion.multiplexer.MultiplexerClient#isReadyToSend()
     */
    @Override
    public boolean isReadyToSend() {
        // Ready only when a channel exists and is IDLE; with no channel yet, the connection is not
        // ready.
        MessageChannel messageChannel = getMessageChannel();
        return
            messageChannel != null &&
                messageChannel.getState() == MessageChannelState.IDLE;
    }

    /**
     * @see com.dortaria.diffusion.multiplexer.MultiplexerClient#writeMessage(com.
     * dortaria.diffusion.api.message.Message)
     */
    @Override
    public void writeMessage(Message theMessage) throws APIException {

        try {

            if (theMessage.isTopicMessage()) {
                TopicMessageImpl.class.cast(theMessage).encode();
            }

            sendMessage(theMessage, MessagePriority.NORMAL);
        }
        catch (Throwable ex) {
            // Any failure, unchecked ones included, closes the connection before being rethrown as
            // APIException.
            close();
            throw new APIException("Publisher Server Connection write error", ex);
        }

    }

    /**
     *
     * @see com.dortaria.diffusion.multiplexer.MultiplexerClient#sendMessages()
     */
    @Override
    public void sendMessages() {

        // Sends only in CONNECTED; in any other state queued messages stay in the queue.
        if (getState() != ServerConnectionState.CONNECTED) {
            return;
        }

        MessageChannel messageChannel = getMessageChannel();
        if (messageChannel != null) {
            messageChannel.sendMessages(this);
        }
    }

    @Override
    public boolean hasMessages() {
        // isConnected is tested first, which also avoids touching the queue before a connect
        // attempt has created it.
        return isConnected() && theMessageQueue.hasAvailableMessages();
    }

    @Override
    public ChannelMessage pollNextMessage() {
        if (theMessageQueue != null) {
            return theMessageQueue.poll();
        }

        return null;
    }

    @Override
    public boolean prepareToWrite(ChannelMessage theChannelMessage) {
        // No preparation is needed, so every message is accepted for writing.
        return true;
    }

    @Override
    public void requeueMessage(ChannelMessage theChannelMessage)
        throws MessageChannelException {
        // The cast assumes every channel message handed back is a MessageImpl.
        theMessageQueue.requeue((MessageImpl) theChannelMessage);
    }

    private void wakeupClientMultiplexer() {
        // Read once into a local so the null check and the call use the same reference even if
        // setMultiplexer runs in between.
        Multiplexer theMultiplexer = this.theMultiplexer;
        if (theMultiplexer != null) {
            theMultiplexer.wakeup(this);
        }
    }

    @Override
    protected void doConnected() {
        // Registered on connect and unregistered on close or loss, so the multiplexer only serves
        // live connections.
        MultiplexerGovernor.registerWithClientMutliplexer(this);
    }

    @Override
    protected void doClose() {
        MultiplexerGovernor.unregisterClient(this);
    }


    @Override
    public boolean queueMessage(Message theMessage, MessagePriority thePriority) {

        MessageImpl theMessageImpl = (MessageImpl) theMessage;

        // Messages offered while not connected are dropped and false is returned.
        if (this.isConnected()) {

            MessageChannel channel = getMessageChannel();

            // A missing or closed channel is only logged; the message is still queued.
            if ((channel == null) || (channel.getState() == MessageChannelState.CLOSED)){
                if(LOG.isInfoEnabled()){
                    LOG.info("Queueing messages on a closed channel.");
                }
            }

            try {
                return theMessageQueue.queueMessage(theMessageImpl, thePriority);
            }
            catch (MessageQueueLimitException ex) {

                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("PUBLISHER_TO_SERVER_MESSAGE_QUEUE_LIMIT_REACHED"), this);
                }
                // Reaching the queue limit closes the connection and reports the message as not
                // queued.
                this.close();
                return false;
            }
        }

        return false;
    }

    /**
     * Sends a message to the server through the multiplexer. This takes no heed
     * of the disconnected state of the connection.
     */
    public void sendMessage(
        Message theMessage,
        MessagePriority thePriority) {
        
        try {
            
            if (theMessage.isTopicMessage()) {
                TopicMessageImpl.class.cast(theMessage).encode();
            }

            // Lock the message to enable multiple client writes
            theMessage = MessageUtils.duplicateLockedMessage(theMessage);

            // This only enqueues an event for the multiplexer, so returning normally does not mean
            // the message was written. If no multiplexer has been set, the resulting exception is
            // caught below and the connection is closed.
            theMultiplexer.enqueueEvent(
                new ClientSendMessageEvent(this, theMessage, thePriority)
            );
            
        }
        catch (Throwable t) {
            
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("PUBLISHER_TO_SERVER_UNEXPECTED_ERROR_WHILE_SENDING"), this, t);
            }
            
            // Errors are not passed to the caller; the connection is closed instead.
            this.close();
        }
        
    }
    
    @Override
    public final boolean equals(Object obj) {

        // Equality and hashCode both rest on the client ID, so two connections with equal client
        // IDs are equal even under different names.
        if (obj != null && obj instanceof PublisherServerConnectionImpl) {
            return ((ServerConnectionImpl) obj).getClientID().equals(this.getClientID());
        }

        return false;
    }

    @Override
    public final int hashCode() {
        return getClientID().hashCode();
    }

    @Override
    public String toString() {
        // The name is also the key under which the manager stores this connection.
        return this.getName();
    }
}
