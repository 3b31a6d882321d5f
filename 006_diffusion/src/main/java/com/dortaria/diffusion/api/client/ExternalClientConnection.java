/*
 * Wraps one ExternalClientConnectionImpl created at construction and forwards every
 * ServerConnection call, plus a few extra connection-detail, reconnect and listener operations,
 * straight to it, so callers work with this small final class while the implementation holds the
 * actual connection logic. Each constructor hands the implementation a reference back to this
 * wrapper along with the listener and connection details, which may come ready-made, be built from
 * ServerDetails or be built from server URL strings. The handler factory methods are the exception
 * to plain forwarding: service and paged handlers are built here around the implementation, while
 * topic-notify handlers are built by the implementation itself. toString combines the forwarded
 * name and client ID into a readable label.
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
 * A connection to an external Diffusion server using the Diffusion client library.
 * <p>
 * All operations are delegated to an internal implementation.
 */
public final class ExternalClientConnection implements ServerConnection {

    /**
     * Sole state of this wrapper; it is final and assigned exactly once in each constructor path,
     * so every forwarding method below always has a target.
     */
    private final ExternalClientConnectionImpl theImplementation;

    /**
     * Construct a server connection with the specified server connection listener and connection details
     *
     * @param listener
     *            The implementation of the ServerConnectionListener interface to be used
     * @param details
     *            The connection details to specify connection parameters
     */
    public ExternalClientConnection(ServerConnectionListener listener, ConnectionDetails details) {
        super();
        // Passing this lets the implementation refer back to its owning wrapper; note the
        // implementation receives it while this field is still unassigned, since the assignment
        // happens only after the implementation's constructor returns.
        theImplementation = new ExternalClientConnectionImpl(this, listener, details);
    }

    /**
     * Construct a server connection (which is unconnected state)
     */
    public ExternalClientConnection() {
        // The cast is needed because a bare null would match the ConnectionDetails, ServerDetails
        // and String varargs overloads alike; it selects the ConnectionDetails constructor,
        // leaving both listener and details null.
        this(null, (ConnectionDetails) null);
    }

    /**
     * Constructs a server connection with the specified server connection listener, using connection details
     * created from the specified server details.
     * 
     * @param listener
     *            The implementation of the ServerConnectionListener to be used
     * @param serverDetails
     *            The server details of a single Diffusion server.
     */
    public ExternalClientConnection(ServerConnectionListener listener, ServerDetails serverDetails) {
        // The ServerDetails are first turned into ConnectionDetails by the factory, then the
        // ConnectionDetails constructor does the rest, so both paths create the implementation the
        // same way.
        this(listener, ConnectionFactory.createConnectionDetails(serverDetails));
    }

    /**
     * Constructs a server connection with the specified server connection listener, using connection details
     * created from the specified server URLs.
     * 
     * @param listener
     *            The implementation of the ServerConnectionListener to be used
     * @param serverURLs
     *            The URLs of the Diffusion servers that the client can connect to.
     * @exception APIException
     *                If the connection details could not be created from the URLs.
     */
    public ExternalClientConnection(ServerConnectionListener listener, String... serverURLs) throws APIException {
        super();
        // The factory call runs before the implementation is created, so if it throws APIException
        // the exception leaves this constructor and no connection object is produced.
        theImplementation =
            new ExternalClientConnectionImpl(this, listener, ConnectionFactory.createConnectionDetails(serverURLs));
    }

    public void setConnectionDetails(ConnectionDetails connectionDetails) {
        theImplementation.setConnectionDetails(connectionDetails);
    }

    public ConnectionDetails getConnectionDetails() {
        return theImplementation.getConnectionDetails();
    }

    @Override
    public ServerDetails getServerDetails() {
        return theImplementation.getServerDetails();
    }

    @Override
    public void sendCredentials(Credentials credentials) throws APIException {
        theImplementation.sendCredentials(credentials);
    }

    @Override
    public boolean close() {
        return theImplementation.close();
    }

    @Override
    public String connect() throws AuthorisationException, APIException {
        return theImplementation.connect();
    }

    /**
     * Both topic-carrying connect variants pass the names or set through unchanged; they can
     * additionally throw TopicInvalidException, which the plain connect does not declare.
     */
    @Override
    public String connect(String... topicNames) throws AuthorisationException, APIException, TopicInvalidException {
        return theImplementation.connect(topicNames);
    }

    @Override
    public String connect(TopicSet topicSet) throws APIException, AuthorisationException, TopicInvalidException {
        return theImplementation.connect(topicSet);
    }

    public void reconnect() throws APIException {
        theImplementation.reconnect();
    }

    @Override
    public String getClientID() {
        return theImplementation.getClientID();
    }

    @Override
    public String getName() {
        return theImplementation.getName();
    }

    @Override
    public ServerConnectionState getState() {
        return theImplementation.getState();
    }

    @Override
    public boolean isConnected() {
        return theImplementation.isConnected();
    }

    @Override
    public boolean isReconnected() {
        return theImplementation.isReconnected();
    }

    @Override
    public void ping() throws APIException {
        theImplementation.ping();
    }

    @Override
    public boolean send(TopicMessage message) throws APIException {
        return theImplementation.send(message);
    }

    /**
     * Deprecation warnings are suppressed for this whole method, so no compiler warning is shown
     * for it; the method itself only forwards the message and returns the implementation's
     * boolean.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean acknowledge(TopicMessage message) throws APIException {
        return theImplementation.acknowledge(message);
    }

    @Override
    public void setListener(ServerConnectionListener listener) {
        theImplementation.setListener(listener);
    }

    @Override
    public void setPingResponseListener(ServerPingResponseListener listener) {
        theImplementation.setPingResponseListener(listener);
    }

    @Override
    public void setAckListener(ServerAckListener listener) {
        theImplementation.setAckListener(listener);
    }

    /**
     * Removes all the listeners associated with this server connection.
     */
    public final void removeAllListeners() {
        theImplementation.removeAllListeners();
    }

    @Override
    public long getAckTimeout() {
        return theImplementation.getAckTimeout();
    }

    @Override
    public void setAckTimeout(long ackTimeout) {
        // No range check is made here; any long, including zero or a negative value, reaches the
        // implementation as given.
        theImplementation.setAckTimeout(ackTimeout);
    }

    @Override
    public void subscribe(String... topicNames) throws TopicInvalidException, APIException {
        theImplementation.subscribe(topicNames);
    }

    @Override
    public void subscribe(TopicSet topicSet) throws TopicInvalidException, APIException {
        theImplementation.subscribe(topicSet);
    }

    @Override
    public void fetch(TopicSet topicSet, String... filters) throws TopicInvalidException, APIException {
        theImplementation.fetch(topicSet, filters);
    }

    @Override
    public void fetch(String topicSelector, String... filter) throws TopicInvalidException, APIException {
        theImplementation.fetch(topicSelector, filter);
    }

    @Override
    public void unsubscribe(String... topicNames) throws TopicInvalidException, APIException {
        theImplementation.unsubscribe(topicNames);
    }

    @Override
    public void unsubscribe(TopicSet topicSet) throws TopicInvalidException, APIException {
        theImplementation.unsubscribe(topicSet);
    }

    @Override
    public TopicMessage createDeltaMessage(String topicName) throws MessageException {
        return theImplementation.createDeltaMessage(topicName);
    }

    @Override
    public TopicMessage createDeltaMessage(String topicName, int numRecords) throws MessageException {
        return theImplementation.createDeltaMessage(topicName, numRecords);
    }

    @Override
    public TopicMessage createLoadMessage(String topicName) throws MessageException {
        return theImplementation.createLoadMessage(topicName);
    }

    @Override
    public TopicMessage createLoadMessage(String topicName, int numRecords) throws MessageException {
        return theImplementation.createLoadMessage(topicName, numRecords);
    }

    @Override
    public int getServerProtocolVersion() {
        return theImplementation.getServerProtocolVersion();
    }

    @Override
    public final void addTopicListener(TopicListener listener, String... topicSelectors) throws APIException {
        // As with fetch, the selectors arrive as an array that is empty when none are given; the
        // listener and selectors are forwarded without checks.
        theImplementation.addTopicListener(listener, topicSelectors);
    }

    @Override
    public final void addTopicListener(TopicListener listener, TopicSet topicSet) throws APIException {
        theImplementation.addTopicListener(listener, topicSet);
    }

    @Override
    public final boolean removeTopicListener(TopicListener listener) {
        return theImplementation.removeTopicListener(listener);
    }

    @Override
    public MessageSourceType getMessageSourceType() {
        return theImplementation.getMessageSourceType();
    }

    @Override
    public long getLastInteraction() {
        return theImplementation.getLastInteraction();
    }

    @Override
    public ServiceTopicHandler createServiceTopicHandler(TopicMessage request, ServiceTopicListener listener)
        throws APIException {
        // Unlike most methods, this does not forward: it builds a new handler on every call and
        // gives it the implementation rather than this wrapper, so two calls yield two independent
        // handlers.
        return new ServiceTopicHandlerImpl(theImplementation, request, listener);
    }

    @Override
    public PagedTopicHandler createPagedTopicHandler(TopicMessage request, PagedTopicListener listener)
        throws APIException {
        // Built the same way as the service handler, a new paged handler per call wired to the
        // implementation directly, with the request and listener passed on unchanged.
        return new PagedTopicHandlerImpl(theImplementation, request, listener);
    }

    @Override
    public TopicNotifyTopicHandler createTopicNotifyTopicHandler(
        TopicMessage request,
        TopicNotifyTopicHandler.NotificationLevel level,
        TopicNotifyTopicListener listener) throws APIException {
        // Topic-notify handlers, by contrast, are created by the implementation itself, with or
        // without an explicit notification level depending on the overload.
        return theImplementation.createTopicNotifyTopicHandler(request, level, listener);
    }

    @Override
    public TopicNotifyTopicHandler createTopicNotifyTopicHandler(TopicMessage request, TopicNotifyTopicListener listener) throws APIException {
        return theImplementation.createTopicNotifyTopicHandler(request, listener);
    }

    @Override
    public final String toString() {
        // The name is read through the forwarding getter, and a null name falls back to "Unknown"
        // so the builder always starts from a non-null string.
        String name = this.getName();
        if (name == null) {
            name = "Unknown";
        }
        StringBuilder sb = new StringBuilder(name);
        String cid = this.getClientID();
        // The client ID is appended in parentheses only when present; for example name "feed" with
        // client ID "C7" gives "feed(C7)", while a null name and null client ID give just
        // "Unknown".
        if (cid != null) {
            sb.append("(");
            sb.append(cid);
            sb.append(")");
        }
        return sb.toString();
    }
}
