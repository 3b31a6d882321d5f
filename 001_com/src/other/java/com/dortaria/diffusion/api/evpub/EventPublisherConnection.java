package com.dortaria.diffusion.api.evpub;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.APILogs;
import com.dortaria.diffusion.api.connection.TCPServerDetails;
import com.dortaria.diffusion.api.internal.nio.NIOOutboundConnectionController;
import com.dortaria.diffusion.api.internal.nio.NIOOutboundConnectionHandler;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.GenericConnector;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.exceptions.InboundMessageException;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.MessageToEventPublisherUnpacker;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.nio.buffers.ByteBuffers;
import com.dortaria.diffusion.topic.TopicAliasing;

import java.nio.ByteBuffer;

/**
 * The EventPublisherConnection allows an event publisher client to connect to a server.
 * An instance of EventPublisherListener is used to notify the client of
 * server events.
 * <p>
 * Instances of EventPublisherConnection are constructed with host/port details and
 * an EventPublisherListener whose methods are invoked when the connection to the
 * remote server closes.
 */
public final class EventPublisherConnection {

    /**
     * The default port for an event publisher client to connect to.
     */
    public static final int DEFAULT_PORT = 3098;

    private TCPServerDetails theServerDetails;
    private NIOOutboundConnectionController theConnectionController;
    private EventPublisherListener theListener;
    private String theClientID = null;

    private boolean thisIsTopicAliasing = false;

    /**
     * Create a new instance of a Event Publisher Connection configured to
     * connect to the specified host and port.
     *
     * @param host    The host to connect to.
     * @param port    The port to connect to.
     * @param listener    The Event Publisher client listener.
     *
     * @throws    APIException if there is a problem creating the connection.
     */
    public EventPublisherConnection(
        String host,
        int port,
        EventPublisherListener listener)
        throws APIException {
        theServerDetails = new TCPServerDetails(host, port);
        theConnectionController =
            new NIOOutboundConnectionController(
                theServerDetails,
                new EventPublisherConnectionHandler());
        // Unlike the default constructor, this one sets the listener, so connect() can be called
        // directly.
        theListener = listener;
    }

    /**
     * Create a new instance of a Event Publisher Connection configured to connect
     * to the default port 3098.
     *
     * @throws    APIException if there is a problem creating the connection.
     */
    public EventPublisherConnection() throws APIException {
        theServerDetails = new TCPServerDetails();
        theConnectionController =
            new NIOOutboundConnectionController(
                theServerDetails,
                new EventPublisherConnectionHandler());
        // The port is set on the same details object the controller was given. The host stays
        // whatever TCPServerDetails defaults to, and no listener is set, so setListener must be
        // called before connect().
        theServerDetails.setPort(DEFAULT_PORT);
    }

    /**
     * The TCPServerDetails describe the server host and port for the connection.
     *
     * Use this object to get the configured host and port.
     *
     * @return    Get the server details.
     */
    public TCPServerDetails getServerDetails() {
        return theServerDetails;
    }

    /**
     * Set the listener used to inform the client of server close or failure
     * connection.
     * <p>
     * If a listener is not specified an exception will be thrown when connect()
     * is called.
     *
     * @param listener    An instance of EventPublisherListener.
     */
    public void setListener(EventPublisherListener listener) {
        theListener = listener;
    }

    /**
     * Test if the Event Publisher connection is connected to the server.
     *
     * @return    true if the connection is connected; false otherwise.
     */
    public boolean isConnected() {
        return theConnectionController.isConnected();
    }

    /**
     * Connect the client to the specified server, unless already connected.
     *
     * @throws APIException if a listener is not set or the connection fails.
     *
     */
    public void connect() throws APIException {

        // Connecting an already connected instance returns quietly, without checking the listener
        // again.
        if (!isConnected()) {

            // Checked before any connection attempt, so a missing listener never leaves a
            // half-opened connection.
            if (theListener == null) {
                throw new APIException("No listener specified");
            }

            try {
                theConnectionController.connect();
            }
            catch (Exception ex) {
                // Any failure from the controller, checked or not, reaches the caller as an
                // APIException with the original as cause.
                throw new APIException("Connection Failed", ex);
            }

        }
    }

    /**
     * Creates new TopicMessage for publication.
     *
     * @param topicName the topic name.
     *
     * @throws APIException if the message could not be created.
     *
     * @return the TopicMessage.
     */
    public TopicMessage createLoadMessage(String topicName)
            throws APIException {
        if (thisIsTopicAliasing) {
            TopicAliasing.mapTopicAlias(topicName);
        }
        return new TopicLoadMessage(topicName, ByteBuffers.getDefaultLoadPool());
    }

    /**
     * Creates new TopicMessage for publication.
     *
     * @param topicName the topic name.
     *
     * @return the TopicMessage.
     */
    public TopicMessage createDeltaMessage(String topicName) throws APIException {
        return new DeltaMessage(topicName, ByteBuffers.getDefaultDeltaPool(), null);
    }

    /**
     * Send a topic message to the server.
     *
     * @param    message the message to be sent.
     *
     * @throws    APIException if the message is not a delta message or if
     *        the message requires an acknowledgement.
     */
    public void send(TopicMessage message) throws APIException {

        // Both checks run before anything is written, so a rejected message leaves the connection
        // untouched.
        if (!message.isDelta()) {
            throw new APIException("Not a delta message");
        }
        if (message.isAckRequired()) {
            throw new APIException("ACK Required Message Not Supported");
        }
        theConnectionController.writeMessage(message);
    }

    /**
     * Close the connection to the server.
     *
     * @return true if this Event publisher was connected when close was called.
     */
    public synchronized boolean close() {

        // Returns false without touching the controller when not connected, so repeated close
        // calls are harmless.
        if (!isConnected()) {
            return false;
        }

        theConnectionController.close(true);
        return true;
    }

    /**
     * Notify the listener that the server has disconnected from this client.
     *
     */
    private void notifyClose() {

        if (theListener != null) {
            // A listener failure is logged and swallowed so the client ID is still cleared and the
            // failure does not reach the connection handler.
            try {
                theListener.serverDisconnected(this);
            }
            catch (Throwable ex) {
                APILogs.getLogger().warning(
                    "Failure in listener.serverDisconnected method",
                    ex);
            }
        }

        // The client ID is cleared only after the listener returns, so serverDisconnected can
        // still read getClientID() for the connection that just ended.
        setClientID(null);
    }

    /**
     * Sets the clients ClientID.
     *
     * @param clientID the clientID set.
     */
    private void setClientID(String clientID) {
        theClientID = clientID;
    }

    /**
     * Returns the Client's ClientID.
     * @return the Client's ClientID.
     */
    public String getClientID() {
        return theClientID;
    }

    /**
     * Allows topic aliasing of the messages sent to the Diffusion server.
     * <p>
     * If this is set, then all topic names passed to
     * createLoadMessage(..) are mapped through topic aliasing.
     * </p>
     * @param aliasing if <code>true</code> then topic aliasing is applied.
     */
    public void setTopicAliasing(boolean aliasing) {
        thisIsTopicAliasing = aliasing;
    }

    /**
     * Inner class that maps incoming requests onto the publisher listener.
     * There is one instance of this per connection created to maintain
     * client context.
     */
    private class EventPublisherConnectionHandler
        implements NIOOutboundConnectionHandler {

        @Override
        public void connectionClosed() {
            notifyClose();
        }

        @Override
        public void connectionLost() {
            notifyClose();
        }

        @Override
        public void connect(NIOConnectionChannel connection)
            throws ConnectionException {
                // Connection type 1 identifies an event publisher
                setClientID(
                      GenericConnector.connect(
                          (byte) 1,
                          connection,
                          null));
        }

        @Override
        public void handleBufferMessage(ByteBuffer bb)
            throws InboundMessageException {

            MessageImpl msg = MessageToEventPublisherUnpacker.unpack(bb);

            // A close request from the server is the only inbound message this connection accepts.
            // Anything else fails as unrecognised.
            if (msg.isCloseRequest()) {
                close();
                return;
            }

            throw new InboundMessageException("Unrecognised message " + msg);
        }

        @Override
        public int getInputBufferSize() {
            // Buffer sizes are read from the server details on each call, so changes made through
            // getServerDetails() are seen by the handler.
            return theServerDetails.getInputBufferSize();
        }

        @Override
        public int getOutputBufferSize() {
            return theServerDetails.getOutputBufferSize();
        }

    }
}
