/*
 * Holds the client-side state of one server connection and drives it through a
 * ClientConnectionHelper, which does the actual connecting and sending. connect takes server
 * details from the ConnectionDetails (shuffled when load balancing is on), resolves per-server
 * settings with connection-level fallbacks, and on failure cascades to the next entry; failover
 * resumes from the same position in that list. Outgoing requests all go through writeMessage,
 * which fragments large topic messages and records the last interaction time. Incoming events
 * arrive through the notify methods, which route them to topic listeners and the application
 * listener and log any listener failure instead of rethrowing it.
 */
package com.dortaria.diffusion.api.internal;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.ServerAckListener;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.ServerConnectionState;
import com.dortaria.diffusion.api.client.notify.TopicNotifyTopicHandler;
import com.dortaria.diffusion.api.client.notify.TopicNotifyTopicListener;
import com.dortaria.diffusion.api.client.paging.PagedTopicHandler;
import com.dortaria.diffusion.api.client.paging.PagedTopicListener;
import com.dortaria.diffusion.api.client.service.ServiceTopicHandler;
import com.dortaria.diffusion.api.client.service.ServiceTopicListener;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.connection.ConnectionDetails;
import com.dortaria.diffusion.api.connection.ConnectionDetailsListener;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.ack.ServerAckManager;
import com.dortaria.diffusion.api.internal.connection.ServerDetailsImpl;
import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.internal.topic.TopicListeners;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.ServerPingMessage;
import com.dortaria.diffusion.api.message.ServerPingResponseListener;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicStatus;
import com.dortaria.diffusion.comms.connection.ClientConnectionHelper;
import com.dortaria.diffusion.comms.connection.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.ResponseCode;
import com.dortaria.diffusion.data.notify.TopicNotifyTopicHandlerImpl;
import com.dortaria.diffusion.data.paged.PagedTopicHandlerImpl;
import com.dortaria.diffusion.data.service.ServiceTopicHandlerImpl;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.message.AckMessage;
import com.dortaria.diffusion.message.CredentialsMessage;
import com.dortaria.diffusion.message.CredentialsRejectedMessage;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.FetchMessage;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.ServerPingMessageImpl;
import com.dortaria.diffusion.message.TopicAddMessage;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.message.TopicRemoveMessage;
import com.dortaria.diffusion.message.TopicStatusMessage;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.time.TimeSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation class for {@link com.dortaria.diffusion.api.ServerConnection}
 */
public abstract class ServerConnectionImpl
{
    private static final Logger LOG =
        LoggerFactory.getLogger(ServerConnectionImpl.class);
    /**
     * Single clock shared by every instance, used for ping timestamps and for the last-interaction
     * time.
     */
    private static final TimeSource TIME = new SystemTime();

    private ConnectionDetails theConnectionDetails = null;
    /* The Server Details to select from when connecting */
    private List<ServerDetails> theServerDetails;
    /**
     * Position of the next entry to try in theServerDetails; it is not reset between connect and
     * failover, so failover continues down the list where the initial connect stopped.
     */
    private int theNextServerIndex;
    private ServerConnection theConnection;
    private String theName;
    private ClientConnectionHelper theHelper;
    /**
     * Set from the code of the most recent ConnectionResponse; it stays false both for a fresh
     * connection and for a reconnection the server did not accept.
     */
    private boolean thisIsReconnected = false;
    private ServerConnectionListener theListener = null;
    private ServerPingResponseListener thePingListener = null;
    private ServerAckListener theAckListener = null;
    /**
     * Used by send when a message that needs an acknowledgement carries no timeout of its own;
     * setAckTimeout keeps it positive.
     */
    private long theAckTimeout = 1000L;          // Default 1 second
    /**
     * Cleared at the start of connect and failover, and an entry is unmapped when the server
     * reports its topic REMOVED; delta messages are built against this map.
     */
    private final TopicAliasMap theTopicAliasMap = new TopicAliasMap();

    /*  The class used to manage topic listener registration */
    private final TopicListeners theTopicListeners = new TopicListeners();
    /* The current connection timeout setting */
    private long theConnectionTimeout = ConfigManager.getConfig()
        .getTimeouts()
        .getConnectionTimeout();
    /* The current subscription topics */
    private TopicSet theTopics = null;
    /* The current credentials */
    private Credentials theCredentials = null;
    /* An indicator of whether the connection is auto acknowledging */
    private boolean thisIsAutoAcknowledging = false;
    /* Last interaction with the server */
    private long theLastInteraction = 0L;

    /**
     * Constructor
     * @param listener the {@link ServerConnectionListener} provided by the
     * application
     */
    protected ServerConnectionImpl(ServerConnectionListener listener)
    {
        // Other methods rely on this listener being non-null: connect refuses to run without it,
        // and the notify methods call it without checking.
        theListener = listener;
    }

    /**
     * @param connectionDetails The {@link ConnectionDetails} to use when
     * attempting to connect. A null value is ignored.
     */
    public final void setConnectionDetails(
        ConnectionDetails connectionDetails)
    {
        // Ignoring null means a previously set value cannot be cleared through this setter.
        if (connectionDetails != null)
        {
            theConnectionDetails = connectionDetails;
        }
    }

    /**
     * @param helper the {@link ClientConnectionHelper} for this connection
     */
    protected void setHelper(ClientConnectionHelper helper)
    {
        theHelper = helper;
    }

    /**
     * @return the connectionDetails
     */
    public final ConnectionDetails getConnectionDetails()
    {
        return theConnectionDetails;
    }


    /**
     * Store the outer ServerConnection
     * @param connection
     */
    protected final void setConnection(ServerConnection connection)
    {
        theConnection = connection;
    }

    /**
     * @return the outer ServerConnection
     */
    public final ServerConnection getConnection()
    {
        return theConnection;
    }

    /**
     * Store the ServerConnection's name
     * @param name
     */
    public final void setName(String name)
    {
        theName = name;
    }

    /**
     * @return the name set, or else the current server details as a string
     */
    public final String getName()
    {
        // An explicit name wins; otherwise the helper's current server details are described, and
        // the result is null when neither exists. This reads from the helper, so setHelper must
        // already have been called.
        String name = theName;
        if (name == null)
        {
            ServerDetails serverDetails = getServerDetails();
            if (serverDetails != null)
            {
                name = serverDetails.toString();
            }
        }
        return name;
    }

    /**
     * @return details of the {@link ServerDetails} to which this connection is made or
     * has failed
     */
    public final ServerDetails getServerDetails()
    {
        return theHelper.getServerDetails();
    }

    /**
     * @param response the {@link ConnectionResponse} for this Connection
     */
    public final void setConnectionResponse(ConnectionResponse response)
    {
        // Any response code other than RECONNECTED clears the flag, so it always reflects only the
        // latest response.
        thisIsReconnected = response.getCode() == ResponseCode.RECONNECTED;
        // A failing listener is caught and logged so its error does not escape into the code
        // delivering the connection response.
        try
        {
            theListener.serverConnected(getConnection());
        }
        catch (Throwable t)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error(I18nUtils.getText("API_LISTENER_ERROR"),
                          "ServerConnectionListener.serverConnected",
                          theListener,
                          t);
            }
        }
    }

    /**
     * @return the identity of this connection as held by the helper
     */
    public final String getIdentity()
    {
        return theHelper.getIdentity();
    }

    /**
     * @return if the client is connected
     */
    public final boolean isConnected()
    {
        return theHelper.isConnected();
    }

    /**
     * @return true if the connection is a reconnection. If false, it may also
     * be that a reconnection was attempted and failed
     */
    public final boolean isReconnected()
    {
        return thisIsReconnected;
    }

    private void startServerSelection()
    {
        // Clears the list, index and helper details first, then builds a fresh copy so shuffling
        // never reorders the caller's ConnectionDetails list.
        resetServerDetails();
        theServerDetails =
            new ArrayList<ServerDetails>(theConnectionDetails.getServerDetails());
        if (theConnectionDetails.isLoadbalancing())
        {
            // Shuffling once per connect spreads clients across servers; the shuffled order then
            // holds for any cascade and failover that follows.
            Collections.shuffle(theServerDetails);
        }
    }

    private void resetServerDetails()
    {
        theServerDetails = null;
        theNextServerIndex = 0;
        try
        {
            // Passing null clears the helper's current server; a failure here is printed and not
            // rethrown, so the reset continues.
            theHelper.setServerDetails(null);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private ServerDetails selectNextServerDetails()
    {
        ServerConnection connection = getConnection();
        ConnectionDetailsListener listener =
            theConnectionDetails.getListener();
        // Example: with three entries, calls return entries 0, 1 and 2 while the index climbs to
        // 3; the fourth call finds 3 >= 3, resets all selection state, tells the listener the
        // sequence is exhausted and returns null.
        if (theNextServerIndex >= theServerDetails.size())
        {
            resetServerDetails();
            if (listener != null)
            {
                listener.connectionSequenceExhausted(connection);
            }
            return null;
        }
        else
        {
            ServerDetails serverDetails =
                theServerDetails.get(theNextServerIndex++);
            if (listener != null)
            {
                listener.connectionDetailsAcquired(connection,
                                                   serverDetails);
            }
            return serverDetails;
        }
    }


    /**
     * @return the {@link ClientConnectionHelper} associated with this connection
     */
    public ClientConnectionHelper getHelper()
    {
        return theHelper;
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#connect()
     */
    public final String connect() throws AuthorisationException, APIException
    {
        return connect((TopicSet) null);
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#connect(java.lang.String[])
     */
    public final String connect(String... topics) throws APIException,
            AuthorisationException, TopicInvalidException
    {
        // An empty array is treated exactly like null, so connect() and connect(new String[0])
        // behave the same.
        if (topics == null || topics.length <= 0)
        {
            return connect((TopicSet) null);
        }
        else
        {
            return connect(new TopicSet(topics));
        }
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#connect(com.dortaria.diffusion.api.topic.TopicSet)
     */
    public synchronized String connect(TopicSet topics) throws APIException,
        AuthorisationException, TopicInvalidException
    {
        // Both preconditions are checked before any state changes, so a failed call leaves the
        // topics and connection untouched.
        if (theListener == null)
        {
            throw new APIException("Attempt to connect when no listener has been specified");
        }
        if (theConnectionDetails == null)
        {
            throw new APIException("Attempt to connect when no connection details have been specified");
        }
        if (topics != null)
        {
            // Validating before storing means invalid topics throw TopicInvalidException and never
            // replace the cached topics.
            topics.validate(true);
            theTopics = topics;
        }
        else
        {
            // A null argument clears theTopics so setCurrentServerDetails can fill them from the
            // server or connection details.
            theTopics = null;
        }

        if (!isConnected())
        {
            // This ServerConnection is free to be used for a new connection
            if (!getState().closedState())
            {
                throw new APIException("Can not connect - state=" + getState());
            }

            // Reset the cached topic aliases
            theTopicAliasMap.clear();

            // Start the Server Details selection procedure
            startServerSelection();

            // Select the first Server Details to try
            if (!setCurrentServerDetails(selectNextServerDetails()))
            {
                throw new APIException("No Server Details specified");
            }

            while (true)
            {
                try
                {
                    // The false argument distinguishes a new connection from reconnect, which
                    // passes true to the same helper call.
                    theHelper.connect(false);
                    break;
                }
                catch (AuthorisationException ex)
                {
                    /* No point in cascading if we can't authenticate */
                    throw ex;
                }
                catch (Throwable ex)
                {
                    // Without cascading, the first failure ends the attempt and the cause is
                    // wrapped in the thrown exception.
                    if (!theConnectionDetails.isCascading())
                    {
                        throw new APIException("Connection attempt failed", ex);
                    }

                    // Selecting the next entry also configures the helper for it, so the next loop
                    // iteration connects to that server; exhausting the list ends the loop with
                    // the last failure as the cause.
                    if (!setCurrentServerDetails(selectNextServerDetails()))
                    {
                        throw new APIException("Last connection attempt failed",
                                               ex);
                    }

                    if (LOG.isInfoEnabled())
                    {
                        LOG.info(I18nUtils.getText("API_CONNECTION_CASCADING"),
                                 ex.getLocalizedMessage());
                    }

                    // If the helper already reports a connection at this point, the loop ends
                    // without a further connect call.
                    if (isConnected())
                    {
                        break;
                    }
                }
            }
        }
        else
        {
            // Adjust current subscription to the cached passed version
            TopicSet subscribeTopics = getTopics();
            if (subscribeTopics != null)
            {
                subscribe(subscribeTopics);
            }
        }
        // The returned identity comes from the helper, so it reflects whichever server finally
        // accepted the connection.
        return getIdentity();
    }

    /**
     * Called when the connection is lost.
     * @return false if there is no failover policy or failover has failed
     */
    public abstract boolean handleLostConnection();

    /**
     * Failover sequence
     */
    protected final void failover() throws APIException, AuthorisationException
    {
        // Reset the cached topic aliases
        theTopicAliasMap.clear();

        // Loops until connected, trying each remaining server once; ordinary failures are only
        // logged at debug level so the next server is tried, while running out of servers ends the
        // sequence with an exception.
        while (!isConnected())
        {
            if (!setCurrentServerDetails(selectNextServerDetails()))
            {
                throw new APIException("Failover failed : Server Details exhausted");
            }
            try
            {
                theHelper.connect(false);
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Failover : Connected to {} ",
                              getServerDetails());
                }
            }
            catch (AuthorisationException ex)
            {
                // As in connect, an authorisation failure is not worth trying elsewhere and ends
                // failover immediately.
                throw ex;
            }
            catch (Throwable ex)
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Failover connection attempt failed with {}",
                              ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * @see com.dortaria.diffusion.api.ServerConnection#reconnect()
     */
    public final void reconnect() throws APIException
    {
        if (isConnected())
        {
            throw new APIException("Already connected");
        }
        // Passes true, unlike connect and failover, and reuses whatever server details the helper
        // currently holds rather than selecting new ones.
        theHelper.connect(true);
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#setListener(com.dortaria.diffusion.api.ServerConnectionListener)
     */
    public final synchronized void setListener(
        ServerConnectionListener listener)
    {
        // Changing the listener is silently ignored while connected, so the listener cannot be
        // swapped out while events are being delivered.
        if (!isConnected())
        {
            theListener = listener;
        }
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#setPingResponseListener(com.dortaria.diffusion.api.message.ServerPingResponseListener)
     */
    public final void setPingResponseListener(
        ServerPingResponseListener listener)
    {
        thePingListener = listener;
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#setAckListener(com.dortaria.diffusion.api.ServerAckListener)
     */
    public final void setAckListener(ServerAckListener listener)
    {
        theAckListener = listener;
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#removeAllListeners()
     */
    public final void removeAllListeners()
    {
        // Like setListener, this has no effect while connected; topic listener registrations are
        // cleared along with the three listeners.
        if (!isConnected())
        {
            theListener = null;
            thePingListener = null;
            theAckListener = null;
            theTopicListeners.clear();
        }
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#setAckTimeout(long)
     */
    public final void setAckTimeout(long timeout)
    {
        // Zero and negative values are ignored, keeping the timeout positive.
        if (timeout > 0L)
        {
            theAckTimeout = timeout;
        }
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#getAckTimeout()
     */
    public final long getAckTimeout()
    {
        return theAckTimeout;
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#subscribe
     */
    public final synchronized void subscribe(TopicSet topics)
        throws TopicInvalidException, APIException
    {
        // Null or empty sets are ignored; non-empty ones are validated even when disconnected, so
        // bad topics throw either way, while valid ones are neither sent nor stored if the
        // connection is down.
        if (topics != null && !topics.isEmpty())
        {
            topics.validate(true);
            if (isConnected())
            {
                writeMessage(new TopicAddMessage(topics));
            }
        }
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#subscribe
     */
    public final synchronized void subscribe(String... topics)
        throws TopicInvalidException, APIException
    {
        subscribe(new TopicSet(topics));
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#fetch(java.lang.String,
     * java.lang.String[])
     */
    public final void fetch(String topic, String... headers)
        throws TopicInvalidException, APIException
    {
        fetch(new TopicSet(topic), headers);
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#fetch(TopicSet, java.lang.String[])
     */
    public final synchronized void fetch(TopicSet topics, String... headers)
        throws TopicInvalidException, APIException
    {
        // The protocol check comes first, so even an empty fetch throws against a server older
        // than version 3.
        if (getServerProtocolVersion() < 3)
        {
            throw new APIException("Server does not support fetch");
        }
        if (topics != null && !topics.isEmpty())
        {
            List<String> headerList = null;
            // Headers are copied into a list only when present; otherwise the FetchMessage
            // receives null instead of an empty list.
            if (headers != null && headers.length > 0)
            {
                headerList = new ArrayList<String>();
                for (String header: headers)
                {
                    headerList.add(header);
                }
            }
            topics.validate(true);
            if (isConnected())
            {
                writeMessage(new FetchMessage(topics, headerList));
            }
        }
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#unsubscribe
     */
    public final synchronized void unsubscribe(TopicSet topics)
        throws TopicInvalidException, APIException
    {
        // Same rules as subscribe: empty input is a no-op, validation always runs, and nothing is
        // sent while disconnected.
        if (topics != null && !topics.isEmpty())
        {
            topics.validate(true);
            if (isConnected())
            {
                writeMessage(new TopicRemoveMessage(topics));
            }
        }
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#unsubscribe
     */
    public final synchronized void unsubscribe(String... topics)
        throws TopicInvalidException, APIException
    {
        unsubscribe(new TopicSet(topics));
    }


    /**
     * @see com.dortaria.diffusion.api.APIPoint#send(com.dortaria.diffusion.api.message.TopicMessage)
     */
    public final boolean send(TopicMessage message) throws APIException
    {
        // A disconnected connection reports false instead of throwing, and no acknowledgement is
        // registered in that case.
        if (isConnected())
        {
            if (message.isAckRequired())
            {
                // Acknowledged sends need both a listener to receive the outcome and a server at
                // protocol version 2 or later.
                if (theAckListener == null)
                {
                    throw new APIException("Can not send a Message requiring ACK unless a ServerAckListener has been specified for the connection");
                }
                if (getServerProtocolVersion() < 2)
                {
                    throw new APIException("Server does not support message acknowledgement");
                }
                long timeout = message.getAckTimeout();
                // A message timeout below 1 falls back to the connection default; for example, 0
                // with the default setting gives 1000 ms.
                if (timeout < 1L)
                {
                    timeout = theAckTimeout;
                }
                // The pending acknowledgement is registered before the message is written, so it
                // exists by the time the server can respond.
                ServerAckManager.INSTANCE.createAck(
                    message,
                    getConnection(),
                    theAckListener,
                    timeout);
            }
            writeMessage(message);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#acknowledge
     */
    public final boolean acknowledge(TopicMessage message)
        throws APIException
    {
        if (message == null)
        {
            return false;
        }
        // The cast requires the library's own TopicMessageImpl; another TopicMessage
        // implementation would raise ClassCastException.
        TopicMessageImpl topicMessage = (TopicMessageImpl) message;
        String ackId = topicMessage.getPendingAckId();
        // Messages with no pending acknowledgement id, including ones already acknowledged, return
        // false without sending anything.
        if (ackId == null)
        {
            return false;
        }
        writeMessage(new AckMessage(ackId));
        // Clearing the id after sending makes a second acknowledge call on the same message return
        // false.
        topicMessage.setPendingAckId(null);
        return true;
    }
    
    /**
     * @see com.dortaria.diffusion.api.APIPoint#ping
     */
    public final void ping() throws APIException
    {
        if (isConnected())
        {
            // The ping carries a timestamp from the shared clock, which the response handling can
            // use to measure the round trip.
            writeMessage(new ServerPingMessageImpl(TIME));
        }
    }

    /**
     * Close the connection explicitly at the client end.
     * @return false if the connection was not open when close() was called
     */
    public final synchronized boolean close()
    {
        // Returns false without calling doClose when already disconnected, so subclass cleanup
        // runs only for an open connection.
        if (!isConnected())
        {
            return false;
        }
        // The subclass hook runs while the helper is still open, then the helper closes and cached
        // topic-listener matches are dropped.
        doClose();
        theHelper.close(true, null);
        theTopicListeners.clearCache();
        return true;
    }

    /**
     * This method is invoked from the {@link #close} method
     * prior to the server connection being closed.
     * <P>
     * The default implementation does nothing,
     * it can be overridden by subclasses of {@link ServerConnectionImpl} in order
     * to clean up handlers associated with the connection.
     */
    protected void doClose()
    {
    }

    /**
     * Process an message received from the server
     * @param message the received message
     */
    public final void notifyMessage(TopicMessageImpl message)
    {
        // Topic listeners get the first chance at the message; the connection listener sees it
        // only when none of them consumes it.
        ServerConnection connection = getConnection();
        /*
         * Notify topic listeners if they exist. If none of them consumes the
         * message, it is passed to the connection listener's messageFromServer().
         */
        if (theTopicListeners.hasTopicListeners())
        {
            // A true result means a topic listener consumed the message, so the application
            // listener is skipped.
            if (theTopicListeners.notifyListeners(connection, message))
            {
                return;
            }
        }
        try
        {
            theListener.messageFromServer(connection, message);
        }
        catch (Throwable ex)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error(I18nUtils.getText("API_LISTENER_ERROR"),
                          "ServerConnectionListener.messageFromServer",
                          theListener,
                          ex);
            }
        }
    }

    /**
     * Process a TopicStatus Change
     * @param message
     */
    public final void notifyTopicStatusChange(TopicStatusMessage message)
    {
        String topicName = message.getTopicName();
        String alias = message.getTopicAlias();
        TopicStatus status = message.getStatus();
        // Only REMOVED changes local state: the alias is unmapped so it is no longer used for
        // delta messages, and topic listeners are told the topic was deleted.
        if (status == TopicStatus.REMOVED)
        {
            if (alias != null)
            {
                if (theTopicAliasMap != null)
                {
                    theTopicAliasMap.unMap(alias);
                }
            }
            theTopicListeners.topicDeleted(topicName);
        }
        // The application listener is told about every status change, removed or not.
        try
        {
            theListener.serverTopicStatusChanged
                (getConnection(), topicName, status);
        }
        catch (Throwable ex)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error(I18nUtils.getText("API_LISTENER_ERROR"),
                          "ServerConnectionListener.serverTopicStatusChanged",
                          theListener,
                          ex);
            }
        }
    }

    /**
     * Process a response to a ServerPingMessage
     * @param message the {@link ServerPingMessage} received
     */
    public final void notifyPingResponse(ServerPingMessage message)
    {
        // Reading the field once into a local keeps the null check and the call on the same
        // listener even if setPingResponseListener runs concurrently.
        ServerPingResponseListener listener = thePingListener;
        if (listener != null)
        {
            try
            {
                listener.serverPingResponse(getIdentity(), message);
            }
            catch (Throwable ex)
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.error(I18nUtils.getText("API_LISTENER_ERROR"),
                              "ServerPingResponseListener.serverPingResponse",
                              listener,
                              ex);
                }
            }
        }
    }

    /**
     * Process a Rejection Message
     */
    public final void notifyRejected()
    {
        // The listener hears of the disconnection before close runs; close does nothing further if
        // the helper already reports no connection.
        notifyDisconnected();
        close();
    }

    /**
     * Process a Disconnection for this connection
     */
    public final void notifyDisconnected()
    {
        try
        {
            theListener.serverDisconnected(getConnection());
        }
        catch (Throwable ex)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error(I18nUtils.getText("API_LISTENER_ERROR"),
                          "ServerConnectionListener.serverDisconnected",
                          theListener,
                          ex);
            }
        }
    }

    /**
     * Process a CredentialsRejectedMessage for this connection
     */
    public final void notifyCredentialsRejected(CredentialsRejectedMessage message)
    {
        // The rejected credentials come from the message and are passed on unchanged to the
        // listener.
        Credentials credentials = message.getCredentials();
        try
        {
            theListener.serverRejectedCredentials(getConnection(),
                                                  credentials);
        }
        catch (Throwable ex)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error(I18nUtils.getText("API_LISTENER_ERROR"),
                          "ServerConnectionListener.serverRejectedCredentials",
                          theListener,
                          ex);
            }
        }
    }

    /**
     * @see com.dortaria.diffusion.api.ServerConnection#getState()
     */
    public final ServerConnectionState getState()
    {
        return theHelper.getState();
    }

    /**
     * @see com.dortaria.diffusion.api.message.TopicMessageFactory#createDeltaMessage(java.lang.String)
     */
    public final TopicMessage createDeltaMessage(String topicName)
            throws MessageException
    {
        // The default capacity is read from the global configuration on each call.
        return createDeltaMessage(topicName,
                                  ConfigManager.getConfig()
                                      .getDefaultDeltaMessageCapacity());
    }

    /**
     * @see com.dortaria.diffusion.api.message.TopicMessageFactory#createDeltaMessage(java.lang.String, int)
     */
    public final TopicMessage createDeltaMessage(String topicName, int capacity)
            throws MessageException
    {
        // Delta messages are given the connection's alias map, which load messages built below do
        // not receive.
        return new DeltaMessage(topicName, capacity, theTopicAliasMap);
    }

    /**
     * @see com.dortaria.diffusion.api.message.TopicMessageFactory#createLoadMessage(java.lang.String)
     */
    public final TopicMessage createLoadMessage(String topicName)
            throws MessageException
    {
        // Load messages take their default capacity from the configuration, separately from the
        // delta default.
        return createLoadMessage(topicName, ConfigManager.getConfig().getDefaultLoadMessageCapacity());
    }

    /**
     * @see com.dortaria.diffusion.api.message.TopicMessageFactory#createLoadMessage(java.lang.String, int)
     */
    public final TopicMessage createLoadMessage(String topicName, int capacity)
            throws MessageException
    {
        return new TopicLoadMessage(topicName, capacity);
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#addTopicListener(TopicListener, String[])
     */
    public final void addTopicListener(TopicListener topicListener,
                                       String... topicPatterns)
                                           throws TopicInvalidException
    {
        // Registration is delegated entirely; notifyMessage later consults the same TopicListeners
        // instance.
        theTopicListeners.addTopicListener(topicListener, topicPatterns);
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#addTopicListener(TopicListener, TopicSet)
     */
    public final void addTopicListener(TopicListener topicListener,
                                       TopicSet topicSet)
                                           throws TopicInvalidException
    {
        theTopicListeners.addTopicListener(topicListener, topicSet);
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#addPriorityTopicListener(java.lang.String, com.dortaria.diffusion.api.topic.TopicListener)
     */
    public final void addPriorityTopicListener(String topicName,
        TopicListener listener)
    {
        theTopicListeners.addPriorityTopicListener(topicName, listener);
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#removeTopicListener(com.dortaria.diffusion.api.topic.TopicListener)
     */
    public final boolean removeTopicListener(TopicListener topicListener)
    {
        // The boolean result comes from TopicListeners and is returned unchanged.
        return theTopicListeners.removeTopicListener(topicListener);
    }

    /**
     * @return the {@link TopicAliasMap} of this connection
     */
    public final TopicAliasMap getTopicAliasMap()
    {
        return theTopicAliasMap;
    }

    /**
     * @return the negotiated protocol version
     */
    public final int getServerProtocolVersion()
    {
        return theHelper.getServerProtocolVersion();
    }

    /**
     * Send the supplied credentials to the server
     * @param credentials
     * @throws APIException
     */
    public final void sendCredentials(Credentials credentials) throws APIException
    {
        // Checks run in order: null credentials, then connection state, then protocol version 2 or
        // later.
        if (credentials == null)
        {
            throw new APIException("Null credentials");
        }
        if (!isConnected())
        {
            throw new APIException("Can only send credentials when connected");
        }
        if (getServerProtocolVersion() < 2)
        {
            throw new APIException("Server does not support send credentials");
        }
        writeMessage(new CredentialsMessage(credentials));
    }

    // ==== START OF INTERNAL METHODS ====

    /**
     * Set the details to be used for this connection. <P>
     * @return false if no server details were supplied
     */
    private boolean setCurrentServerDetails(ServerDetails serverDetails)
        throws APIException
    {

        // The helper is updated before the null check, so a null argument also clears the helper's
        // current server.
        theHelper.setServerDetails(serverDetails);
        if (serverDetails == null)
        {
            return false;
        }

        // Select the connectionTimeout. This will be in the ServerDetails if overridden, or from theConnectionDetails
        theConnectionTimeout = serverDetails.getConnectionTimeout();
        // A value below 1 means the server entry does not override it; for example, a server
        // timeout of 0 takes the ConnectionDetails timeout.
        if (theConnectionTimeout < 1L)
        {
            theConnectionTimeout = theConnectionDetails.getConnectionTimeout();
        }

        // Select the topics to subscribe to
        if (theTopics == null) // The topics not yet set in a cascade
        {
            theTopics = serverDetails.getTopics();
            if (theTopics == null)
            {
                theTopics = theConnectionDetails.getTopics();
            }
            if (theTopics == null)
            {
                // Falls back to an empty set so later code never sees null topics.
                theTopics = new TopicSet();
            }
        }

        // Select the Credentials to use
        theCredentials = serverDetails.getCredentials();
        if (theCredentials == null)
        {
            theCredentials = theConnectionDetails.getCredentials();
        }

        // Select the auto acknowledging flag to use
        if (((ServerDetailsImpl)serverDetails).isAutoAcknowledgingSpecified())
        {
            thisIsAutoAcknowledging = serverDetails.isAutoAcknowledging();
        }
        else
        {
            thisIsAutoAcknowledging = theConnectionDetails.isAutoAcknowledging();
        }
        return true;
    }

    /**
     * @return the connectionTimeout established for this connection
     */
    public final long getConnectionTimeout()
    {
        return theConnectionTimeout;
    }

    /**
     * @return the topics
     */
    public final TopicSet getTopics()
    {
        // Created lazily, so callers always receive a set, possibly empty.
        if (theTopics == null)
        {
            theTopics = new TopicSet();
        }
        return theTopics;
    }

    /**
     * @return the credentials
     */
    public final Credentials getCredentials()
    {
        return theCredentials;
    }

    /**
     * @return the thisIsAutoAcknowledging
     */
    public final boolean isAutoAcknowledging()
    {
        return thisIsAutoAcknowledging;
    }

    /**
     * Store the time at which this client last interacted with the server
     */
    public final void setLastInteraction()
    {
        // Called after each write, so the value records the last send rather than the last
        // receive.
        theLastInteraction = TIME.currentTimeMillis();
    }

    /**
     * @return the time at which this client last interacted with the server
     */
    public final long getLastInteraction()
    {
        return theLastInteraction;
    }

    /**
     * Send the supplied message, fragmenting it if required
     * @param message
     * @throws APIException
     */
    public final void writeMessage(Message message) throws APIException
    {
        boolean sent = false;
        if (message.isTopicMessage())
        {
            TopicMessageImpl topicMessage = (TopicMessageImpl) message;
            // Only topic messages can be split; other messages always go out whole.
            if (topicMessage.requiresFragmentation())
            {
                int fragmentCount = topicMessage.fragment();
                // A count of 0 means fragmenting produced nothing, so the original message is sent
                // whole.
                if (fragmentCount > 0)
                {
                    // The message was fragmented, so send the fragments instead of the message
                    for (TopicMessage fragment: topicMessage.getFragments())
                    {
                        // Each fragment is sent in order, and the original message is not sent
                        // itself.
                        theHelper.sendMessage(fragment);
                    }
                    sent = true;
                }
            }
        }
        // Lock the message; if no fragments were sent, send the message itself
        if (message instanceof MessageImpl)
        {
            ((MessageImpl)message).setLocked(true);
        }
        if (!sent)
        {
            theHelper.sendMessage(message);
        }
        // Updated after every successful write, including fragmented ones.
        setLastInteraction();
    }

    /**
     * @return the MessageChannel used
     */
    protected final MessageChannel getMessageChannel()
    {
        // Unlike the other helper accessors, this one tolerates a missing helper and returns null.
        if (theHelper == null)
        {
            return null;
        }
        else
        {
            return theHelper.getMessageChannel();
        }
    }


    // ======================================================================
    // Client Topic Handlers
    // ======================================================================

    /**
     * @see com.dortaria.diffusion.api.APIPoint#createServiceTopicHandler
     */
    public ServiceTopicHandler createServiceTopicHandler(TopicMessage message,
                                                         ServiceTopicListener listener)
                                                             throws APIException
    {
        // The handler receives this connection so it can send through it.
        return new ServiceTopicHandlerImpl(this, message, listener);
    }

    /**
     * @see com.dortaria.diffusion.api.APIPoint#createPagedTopicHandler
     */
    public PagedTopicHandler createPagedTopicHandler(TopicMessage message,
                                                     PagedTopicListener listener)
                                                         throws APIException
    {
        return new PagedTopicHandlerImpl(this, message, listener);
    }


    /**
     * @deprecated having a detailed notification level is deprecated
     * @see com.dortaria.diffusion.api.APIPoint#createTopicNotifyTopicHandler
     */
    @Deprecated
    public final TopicNotifyTopicHandler createTopicNotifyTopicHandler(TopicMessage message,
                                                                       TopicNotifyTopicHandler.NotificationLevel level,
                                                                       TopicNotifyTopicListener listener)
                                                                           throws APIException
    {
        TopicNotifyTopicHandler handler =
                new TopicNotifyTopicHandlerImpl(this, message, listener);
        // The level is applied together with two flags fixed to false.
        handler.setNotificationDetails(level, false, false);
        return handler;
    }


    /**
     * @see com.dortaria.diffusion.api.APIPoint#createTopicNotifyTopicHandler
     */
    public final TopicNotifyTopicHandler createTopicNotifyTopicHandler(TopicMessage message,
                                                                       TopicNotifyTopicListener listener)
                                                                           throws APIException
    {
        // Same construction as the deprecated variant, without setting notification details.
        return new TopicNotifyTopicHandlerImpl(this, message, listener);
    }
}
