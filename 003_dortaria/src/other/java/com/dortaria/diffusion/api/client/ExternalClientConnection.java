/*
 * Exposes the ServerConnection API for an external client by forwarding nearly every call to one
 * ExternalClientConnectionImpl created during construction. The constructors differ only in how
 * they obtain ConnectionDetails: given directly, converted from ServerDetails through
 * ConnectionFactory, or built from server URL strings. The implementation receives this wrapper at
 * construction, so it keeps a reference back to the public object. A few methods do their own
 * work. addTopicListener validates its arguments before delegating, getMessageSourceType returns a
 * constant, the service and paged handler factories build handler objects around the
 * implementation, and toString assembles a label from the name and client ID.
 */
package com.dortaria.diffusion.api.client;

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
import com.dortaria.diffusion.api.connection.ConnectionDetails;
import com.dortaria.diffusion.api.connection.ConnectionFactory;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.client.ExternalClientConnectionImpl;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageSourceType;
import com.dortaria.diffusion.api.message.ServerPingResponseListener;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.data.paged.PagedTopicHandlerImpl;
import com.dortaria.diffusion.data.service.ServiceTopicHandlerImpl;

/**
 * Wrapper for external client connection implementation. Decouples customer
 * from actual implementation.
 *
 */
public final class ExternalClientConnection implements ServerConnection
{
    /**
     * Sole delegate holding all connection state; each constructor sets it, either directly or
     * through this(...), and every method dereferences it without a null check.
     */
    private ExternalClientConnectionImpl theImplementation;

    /**
     * Constructor.
     *
     * @param serverConnectionListener listener that will receive notifications
     * @param connectionDetails details of server to which a connection is
     * required
     */
    public ExternalClientConnection(final ServerConnectionListener serverConnectionListener, final ConnectionDetails connectionDetails)
    {
        // Passes this as the first argument so the implementation can refer back to the wrapper;
        // the listener and details may both be null, as the no-argument constructor shows.
        theImplementation = new ExternalClientConnectionImpl(this, serverConnectionListener, connectionDetails);
    }

    /**
     * Constructor with no serverConnectionListener and connectionDetails as
     * null.
     */
    public ExternalClientConnection()
    {
        // The cast selects the ConnectionDetails overload; a bare null would be ambiguous among
        // the two-argument constructors.
        this(null, (ConnectionDetails) null);
    }

    /**
     * Constructor.
     *
     * @param serverConnectionListener listener that will receive notifications
     * @param serverDetails details of server to which a connection is required
     */
    public ExternalClientConnection(final ServerConnectionListener serverConnectionListener, final ServerDetails serverDetails)
    {
        // Converts the ServerDetails into ConnectionDetails through ConnectionFactory, then runs
        // the main constructor, so both paths build the implementation the same way.
        this(serverConnectionListener, ConnectionFactory.createConnectionDetails(serverDetails));
    }

    /**
     * Constructor.
     *
     * @param serverConnectionListener listener that will receive notifications
     * @param serverUrls array of one or more server urls
     * @throws APIException on failure
     */
    public ExternalClientConnection(final ServerConnectionListener serverConnectionListener, final String... serverUrls) throws
        APIException
    {
        // Builds the implementation directly rather than through this(...), with details made from
        // the URL strings; this is the only constructor that declares APIException.
        theImplementation = new ExternalClientConnectionImpl(this, serverConnectionListener, ConnectionFactory.createConnectionDetails
            (serverUrls));
    }

    /**
     * Method sets the the connectionDetails.
     *
     * @param connectionDetails the connectionDetails to set
     */
    public void setConnectionDetails(ConnectionDetails connectionDetails)
    {
        theImplementation.setConnectionDetails(connectionDetails);
    }

    /**
     * Method returns the connectionDetails.
     *
     * @return the connectionDetails
     */
    public ConnectionDetails getConnectionDetails()
    {
        return theImplementation.getConnectionDetails();
    }

    @Override
    public ServerDetails getServerDetails()
    {
        return theImplementation.getServerDetails();
    }

    @Override
    public void sendCredentials(Credentials credentials) throws APIException
    {
        theImplementation.sendCredentials(credentials);
    }

    @Override
    public boolean close()
    {
        return theImplementation.close();
    }

    /**
     * The connect overloads return whatever string the implementation produces; the wrapper adds
     * no checks or state of its own, so behaviour such as topic validation and authorisation
     * failures comes from the implementation.
     */
    @Override
    public String connect() throws AuthorisationException, APIException
    {
        return theImplementation.connect();
    }

    @Override
    public String connect(String... topics) throws AuthorisationException, APIException, TopicInvalidException
    {
        return theImplementation.connect(topics);
    }

    @Override
    public String connect(TopicSet topics) throws APIException, AuthorisationException, TopicInvalidException
    {
        return theImplementation.connect(topics);
    }

    public void reconnect() throws APIException
    {
        theImplementation.reconnect();
    }

    @Override
    public String getClientID()
    {
        return theImplementation.getClientID();
    }

    @Override
    public String getName()
    {
        return theImplementation.getName();
    }

    @Override
    public ServerConnectionState getState()
    {
        return theImplementation.getState();
    }

    @Override
    public boolean isConnected()
    {
        return theImplementation.isConnected();
    }

    @Override
    public boolean isReconnected()
    {
        return theImplementation.isReconnected();
    }

    @Override
    public void ping() throws APIException
    {
        theImplementation.ping();
    }

    @Override
    public boolean send(TopicMessage message) throws APIException
    {
        return theImplementation.send(message);
    }

    @Override
    public boolean acknowledge(TopicMessage message) throws APIException
    {
        return theImplementation.acknowledge(message);
    }

    public void setListener(ServerConnectionListener serverConnectionListener) {
        theImplementation.setListener(serverConnectionListener);
    }

    @Override
    public void setPingResponseListener(ServerPingResponseListener serverPingListener) {
        theImplementation.setPingResponseListener(serverPingListener);
    }

    @Override
    public void setAckListener(ServerAckListener serverAckListener) {
        theImplementation.setAckListener(serverAckListener);
    }

    /**
     * Removes all listeners from this connection.
     */
    public final void removeAllListeners()
    {
        // Declared final, so a subclass cannot change how listener removal reaches the
        // implementation.
        theImplementation.removeAllListeners();
    }

    @Override
    public long getAckTimeout()
    {
        return theImplementation.getAckTimeout();
    }

    @Override
    public void setAckTimeout(long millis)
    {
        theImplementation.setAckTimeout(millis);
    }

    @Override
    public void subscribe(String... topics) throws TopicInvalidException, APIException
    {
        theImplementation.subscribe(topics);
    }

    @Override
    public void subscribe(TopicSet topics) throws TopicInvalidException, APIException
    {
        theImplementation.subscribe(topics);
    }

    @Override
    public void fetch(TopicSet topics, String... headers) throws TopicInvalidException, APIException
    {
        theImplementation.fetch(topics, headers);
    }

    @Override
    public void fetch(String topic, String... headers) throws TopicInvalidException, APIException
    {
        theImplementation.fetch(topic, headers);
    }

    @Override
    public void unsubscribe(String... topics) throws TopicInvalidException, APIException
    {
        theImplementation.unsubscribe(topics);
    }

    @Override
    public void unsubscribe(TopicSet topics) throws TopicInvalidException, APIException
    {
        theImplementation.unsubscribe(topics);
    }
    
    @Override
    public TopicMessage createDeltaMessage(String topic) throws MessageException {
        return theImplementation.createDeltaMessage(topic);
    }

    @Override
    public TopicMessage createDeltaMessage(String topic, int sizeOfEntries) throws MessageException {
        return theImplementation.createDeltaMessage(topic, sizeOfEntries);
    }

    @Override
    public TopicMessage createLoadMessage(String topic) throws MessageException {
        return theImplementation.createLoadMessage(topic);
    }

    @Override
    public TopicMessage createLoadMessage(String topic, int expectedBytes) throws MessageException {
        return theImplementation.createLoadMessage(topic, expectedBytes);
    }

    @Override
    public int getServerProtocolVersion()
    {
        return theImplementation.getServerProtocolVersion();
    }

    /**
     * Adds a topic listener for the specified topics.
     *
     * @param topicListener listener that receives topic update notifications
     * @param topics topics for which listener is interested in notifications
     *
     * @throws APIException on failure (null listener or no topics supplied)
     */
    public final void addTopicListener(final TopicListener topicListener, String... topics) throws APIException
    {
        // A null listener is rejected here, before the implementation is involved.
        if (topicListener == null)
        {
            throw new APIException("Null topic listener");
        }

        // A null array and an empty one are refused with the same message; for example
        // addTopicListener(listener) with no topic arguments arrives with length 0 and throws.
        if (topics == null || topics.length == 0)
        {
            throw new APIException("No Topics/patterns supplied for topic listener");
        }

        theImplementation.addTopicListener(topicListener, topics);
    }

    /**
     * Adds a topic listener for the specified topics.
     *
     * @param topicListener listener that receives topic update notifications
     * @param topics topics for which listener is interested in notifications
     *
     * @throws APIException on failure (null listener or no topics supplied)
     */
    public final void addTopicListener(final TopicListener topicListener, TopicSet topics) throws APIException
    {
        if (topicListener == null)
        {
            throw new APIException("Null topic listener");
        }

        // Same rule as the String overload, applied through isEmpty on the TopicSet.
        if (topics == null || topics.isEmpty())
        {
            throw new APIException("No Topics/patterns supplied for topic listener");
        }

        // Reached only after both checks pass, so the implementation always receives a non-null
        // listener and a non-empty set from this path.
        theImplementation.addTopicListener(topicListener, topics);
    }

    /**
     * Removes a listener for topic updates.
     *
     * @param topicListener listener for topic updates
     *
     * @return result of the removal
     */
    public final boolean removeTopicListener(final TopicListener topicListener)
    {
        // No argument check here, unlike the add methods; the boolean comes straight from the
        // implementation.
        return theImplementation.removeTopicListener(topicListener);
    }

    @Override
    public MessageSourceType getMessageSourceType()
    {
        // A fixed SERVER value, not asked of the implementation, so it does not depend on
        // connection state.
        return MessageSourceType.SERVER;
    }

    @Override
    public long getLastInteraction()
    {
        return theImplementation.getLastInteraction();
    }

    /**
     * Each call builds a new ServiceTopicHandlerImpl around the implementation object rather than
     * this wrapper, so the handler talks to the implementation directly.
     */
    @Override
    public ServiceTopicHandler createServiceTopicHandler(final TopicMessage serviceRoot, final ServiceTopicListener topicListener) throws
        APIException
    {
        // Create handler implementation
        return new ServiceTopicHandlerImpl(theImplementation, serviceRoot, topicListener);
    }

    /**
     * Like the service handler factory, this constructs a fresh PagedTopicHandlerImpl on each call
     * and hands it the implementation, not the wrapper.
     */
    @Override
    public PagedTopicHandler createPagedTopicHandler(final TopicMessage topicRoot, final PagedTopicListener topicListener) throws APIException
    {
        // Create handler implementation
        return new PagedTopicHandlerImpl(theImplementation, topicRoot, topicListener);
    }

    /**
     * Unlike the service and paged factories, notify handler creation is left entirely to the
     * implementation.
     */
    @Override
    public TopicNotifyTopicHandler createTopicNotifyTopicHandler(final TopicMessage rootMessage, 
        final TopicNotifyTopicHandler.NotificationLevel notificationLevel, final TopicNotifyTopicListener listener) throws APIException
    {
        return theImplementation.createTopicNotifyTopicHandler(rootMessage, notificationLevel, listener);
    }

    /**
     * Overload without a notification level; which level the handler starts with is decided by the
     * implementation.
     */
    @Override
    public TopicNotifyTopicHandler createTopicNotifyTopicHandler(final TopicMessage rootMessage, final TopicNotifyTopicListener listener) 
        throws APIException
    {
        return theImplementation.createTopicNotifyTopicHandler(rootMessage, listener);
    }

    @Override
    public final String toString()
    {
        // Both the name and the client ID are read through this object's own getters, so they
        // reflect the implementation's current values each time toString runs.
        String name = getName();
        
        // A null name falls back to "Unknown", so the result is never empty because of a missing
        // name.
        if (name == null)
        {
            name = "Unknown";
        }
        
        StringBuilder sb = new StringBuilder(name);
        
        String clientID = getClientID();
        
        // The client ID is appended in parentheses only when it is non-null. For example, name
        // "feed" with ID "C1" gives "feed(C1)", and a null name with a null ID gives "Unknown".
        if (clientID != null)
        {
            sb.append("(");
            sb.append(clientID);
            sb.append(")");
        }
        
        return sb.toString();
    }    
}
