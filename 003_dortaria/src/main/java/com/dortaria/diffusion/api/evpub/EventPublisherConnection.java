package com.dortaria.diffusion.api.evpub;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnectionState;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.connection.TCPServerDetailsImpl;
import com.dortaria.diffusion.api.internal.topic.TopicAliasing;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.comms.connection.EventPublisherConnectionHelper;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.EventPublisherFragmentedMessageSender;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to establish a simple TCP connection to a server to publish messages. This connection sends topic loads and
 * topic deltas to the server.
 * <P>
 * A {@link EventPublisherListener} can be registered to be notified of messages from the server and of
 * disconnection.
 */
public class EventPublisherConnection {
  private static final Logger LOG = LoggerFactory.getLogger(EventPublisherConnection.class);

  /**
   * Default message queue size
   */
  public static final int DEFAULT_MESSAGE_QUEUE_SIZE = 10000;
  private EventPublisherConnectionHelper theHelper;
  /**
   * Applies only to load messages. Delta messages are created without alias mapping.
   */
  private boolean thisIsTopicAliasing = false;

  /**
   * Creates an event publisher connection object, ready to connect to a server. The caller is responsible for then
   * calling connect to establish connections.
   * 
   * @param theServer details of the server to connect to, may be null.
   * @param theListener listener for this connection, may be null.
   * @throws APIException if the server details are not TCP server details
   */
  public EventPublisherConnection(ServerDetails theServer, EventPublisherListener theListener) throws APIException {
    // The helper must exist before setServerDetails or setListener is called, because both
    // delegate to it.
    theHelper = new EventPublisherConnectionHelper(this);
    // Null server details are skipped so the no-argument constructor works. Details must then be
    // set before connect().
    if (theServer != null) {
      setServerDetails(theServer);
    }
    if (theListener != null) {
      theHelper.setListener(theListener);
    }
  }

  /**
   * Convenience constructor equivalent to:
   * 
   * <pre>
   * <code>EventPublisherConnection(new TCPServerDetailsImpl(theHost, thePort), theListener);</code>
   * </pre>
   * 
   * @param theHost host the server is running on
   * @param thePort port the server is listening on for TCP connections.
   * @param theListener listener for this connection
   * @throws APIException
   */
  public EventPublisherConnection(String theHost, int thePort, EventPublisherListener theListener) throws APIException {
    this(new TCPServerDetailsImpl(theHost, thePort), theListener);
  }

  /**
   * No arguments constructor. Server details must be set with {@link #setServerDetails(ServerDetails)} before
   * connecting, and a listener may be set with {@link #setListener(EventPublisherListener)}.
   * 
   * @throws com.dortaria.diffusion.api.APIException thrown if setters throw exceptions
   */
  public EventPublisherConnection() throws APIException {
    this(null, null);
  }

  /**
   * Sets the server details for this connection. Only TCP server details are supported.
   * 
   * @param theServerDetails details of the server to connect to.
   * @throws com.dortaria.diffusion.api.APIException if the details are not TCP server details
   */
  public final void setServerDetails(ServerDetails theServerDetails) throws APIException {
    // instanceof is false for null, so passing null server details here throws instead of clearing
    // them.
    if (!(theServerDetails instanceof TCPServerDetailsImpl)) {
      throw new APIException("Only TCP connections are supported for Event Publishers");
    }
    theHelper.setServerDetails(theServerDetails);
  }

  /**
   * Server details used by this connection.
   * 
   * @return Server details used by this connection.
   */
  public final ServerDetails getServerDetails() {
    return theHelper.getServerDetails();
  }

  /**
   * Used to change the listener for this connection.
   * 
   * @param theListener the listener to use with this connection
   */
  public void setListener(EventPublisherListener theListener) {
    theHelper.setListener(theListener);
  }

  /**
   * Returns whether the connection is currently connected.
   * 
   * @return boolean state of the connection
   */
  public boolean isConnected() {
    return theHelper.getState() == ServerConnectionState.CONNECTED;
  }

  /**
   * Connects to the server specified by {@link #getServerDetails()}.
   * 
   * @throws APIException thrown if something goes wrong with the connection
   */
  public void connect() throws APIException {
    // false marks a fresh connection. reconnect() passes true to recover a previous one.
    theHelper.connect(false);
  }

  /**
   * Connects to the server specified by {@link #getServerDetails()} in order to
   * <em>recover</em> a previous connection.
   * 
   * @throws APIException thrown if something goes wrong with the connection
   */
  public void reconnect() throws APIException {
    theHelper.connect(true);
  }

  /**
   * Create an empty topic load message with a default capacity. Note that this message must not be reused. <br>
   * 
   * @param theTopicName Topic name
   * @return topic load message
   */
  public final TopicMessage createLoadMessage(String theTopicName) throws APIException{
    // The default capacity comes from the global configuration at call time, not from this
    // connection.
    return createLoadMessage(theTopicName, ConfigManager.getConfig().getDefaultLoadMessageCapacity());
  }

  /**
   * Create an empty topic load message. Note that this message must not be reused.
   * 
   * @param theTopicName Topic name
   * @param theMessageSize The capacity of the message
   * @return topic load message
   */
  public final TopicMessage createLoadMessage(String theTopicName, int theMessageSize) throws APIException{
    // The alias is mapped before the message is built, and only while aliasing is on.
    if (thisIsTopicAliasing) {
      TopicAliasing.mapTopicAlias(theTopicName);
    }
    return new TopicLoadMessage(theTopicName, theMessageSize);
  }

  /**
   * Create an empty delta message with a default capacity. Note that this message must not be reused. <br>
   * 
   * @param theTopicName Topic name
   * @return delta message
   * @throws APIException
   */
  public final TopicMessage createDeltaMessage(String theTopicName) throws APIException {
    return new DeltaMessage(theTopicName, ConfigManager.getConfig().getDefaultDeltaMessageCapacity());
  }

  /**
   * Create an empty delta message. Note that this message must not be reused.
   * 
   * @param theTopicName Topic name
   * @param theMessageSize The capacity of the message
   * @return delta message
   * @throws APIException
   */
  public final TopicMessage createDeltaMessage(String theTopicName, int theMessageSize) throws APIException {
    return new DeltaMessage(theTopicName, theMessageSize);
  }

  /**
   * Send a topic message to the server.
   * 
   * @param theMessage a message to send to the server, for example one created with
   *          {@link #createDeltaMessage(String)} or {@link #createLoadMessage(String)}.
   * @throws APIException thrown if the message requires an ACK or cannot be sent
   */
  public void send(TopicMessage theMessage) throws APIException {
    // Checked before the cast below, so ACK-required messages are rejected whatever their
    // implementation.
    if (theMessage.isAckRequired()) {
      throw new APIException("ACK Required Message Not Supported");
    }
    /*
     * Send in fragments if necessary
     */
    TopicMessageImpl impl = (TopicMessageImpl) theMessage;
    // fragment() is only called when fragmentation is required. If it returns zero or less, the
    // message is sent whole.
    if (impl.requiresFragmentation() && impl.fragment() > 0) {
      EventPublisherFragmentedMessageSender sender =
          new EventPublisherFragmentedMessageSender(impl, MessagePriority.NORMAL, theHelper);
      // The fragments go out through the sender. send returns once the sender has started, which
      // can be before all fragments are sent.
      sender.start();
      return;
    }
    theHelper.sendMessage(theMessage);
  }

  /**
   * Close this connection, first waiting briefly for the multiplexer queue to drain.
   * 
   * @return whether the close was properly initiated.
   */
  public synchronized boolean close() {
    Multiplexer theMultiplexer = theHelper.getMultiplexer();
    // With no multiplexer there is nothing to drain, so close goes straight to the helper.
    if (theMultiplexer != null) {
      // Wait for Multiplexer Queue to Drain before closing
      final CountDownLatch anEmptyMultiplexerLatch = new CountDownLatch(1);
      // A marker event that counts the latch down once the multiplexer handles it, after the
      // events already queued ahead of it.
      MultiplexerEvent<MultiplexerState> thisEvent = state -> anEmptyMultiplexerLatch.countDown();
      theMultiplexer.enqueueEvent(thisEvent);
      boolean emptied;
      try {
        // Waits at most 500 ms. A timeout or interrupt counts as not drained.
        emptied = anEmptyMultiplexerLatch.await(500, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        emptied = false;
      }
      // Close goes ahead even if the queue did not drain, so messages still queued may be lost.
      if (!emptied) {
        LOG.debug("Failed to drain multiplexer queue before evpub close.");
        // Try to close anyway...
      }
    }

    return theHelper.close(true);
  }

  /**
   * Returns the client id for this connection.
   * 
   * @return the current id of the client
   */
  public String getClientID() {
    return theHelper.getClientID();
  }

  /**
   * The protocol version used by the server this client has connected to.
   */
  public int getServerProtocolVersion() {
    return theHelper.getServerProtocolVersion();
  }

  /**
   * Sets whether topic aliases are mapped when load messages are created.
   */
  public void setTopicAliasing(boolean theSetting) {
    thisIsTopicAliasing = theSetting;
  }

  /**
   * Set the size of the message queue to use for outgoing messages.
   * 
   * @param theNewQueueSize new size of message queue.
   */
  public void setMessageQueueSize(int theNewQueueSize) {
    theHelper.setMessageQueueSize(theNewQueueSize);
  }

  /**
   * Returns the current size of the message queue for this connection.
   */
  public int getMessageQueueSize() {
    return theHelper.getMessageQueueSize();
  }

  @Override
  public String toString() {
    return getServerDetails().toString();
  }
}
