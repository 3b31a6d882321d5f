package com.dortaria.diffusion.api.internal;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.APILogs;
import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.ServerConnectionState;
import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.api.buffers.BufferPool;
import com.dortaria.diffusion.api.buffers.Buffers;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.ServerPingMessage;
import com.dortaria.diffusion.api.message.ServerPingResponseListener;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.ServerPingMessageImpl;
import com.dortaria.diffusion.message.TopicAddMessage;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.message.TopicRemoveMessage;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;
import com.dortaria.diffusion.topic.TopicAliasMap;
import com.dortaria.diffusion.topic.TopicSelector;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Internal implementation of common functionality for {@link ServerConnection}s.
 */
public abstract class ServerConnectionImpl {
  private ServerConnection theConnection;
  private String theName;
  private String theClientID;

  /**
   * The state starts as CLOSED, so isConnected() is false until connect() succeeds.
   */
  private ServerConnectionState theState
      = ServerConnectionState.CLOSED;

  /**
   * A default (catch-all) listener for messages.
   */
  private ServerConnectionListener theDefaultListener = null;

  /**
   * A default (catch-all) listener for ping responses.
   */
  private ServerPingResponseListener thePingListener = null;

  /**
   * The topic alias map used for this connection.
   */
  private TopicAliasMap theTopicAliasMap = new TopicAliasMap();

  /**
   * A map to store {@link ServerConnectionListener}s mapped to the
   * {@link TopicSelector}s for which they will listen.
   */
  private Map<ServerConnectionListener, Set<TopicSelector>> theListenerMap =
      new LinkedHashMap<ServerConnectionListener, Set<TopicSelector>>();

  /**
   * A cache of topic listeners for individual topic names.
   */
  private Map<String, Set<ServerConnectionListener>> theListenerCache = null;

  /**
   * The set of topics for which the listeners will receive updates.
   */
  private TopicSet theConnectionTopics = new TopicSet();


  /**
   * Protected constructor.
   */
  protected ServerConnectionImpl() {
  }

  /**
   * Stage 1 initialisation.  This sets the {@link ServerConnection}
   * that is exposed externally to listeners.
   *
   * @param connection    The external (issued) server connection
   */
  protected final void setConnection(final ServerConnection connection) {
    theConnection = connection;
  }

  /**
   * Stage 2 initialisation.  This sets the name of the connection, which
   * may be the server's name or something else.
   *
   * @param aName a String representing the connection (e.g. address)
   */
  public final void setName(final String aName) {
    theName = aName;
  }

  /**
   * Returns the connection name, or the server details if no name is set.
   */
  public final String getName() {
    // This falls back on the server details only while no name has been set.
    String name = theName;
    if (name == null) {
      name = getServerDetails().toString();
    }
    return name;
  }

  /**
   * Implemented by derivative classes to return the server details.
   *
   * @return the server details for the connection.
   */
  public abstract ServerDetails getServerDetails();

  /**
   * Injects the received client identifier into the descriptor.
   *
   * @param aClientID    The client ID assigned at sign-on.
   */
  public final void setClientID(final String aClientID) {
    theClientID = aClientID;
  }

  /**
   * Exposes the client ID associated with the connection.
   *
   * @return The client ID.
   */
  public final String getClientID() {
    return theClientID;
  }

  /**
   * Indicates whether the connection has been fully established.
   *
   * @return <code>true</code> if the connection is established.
   */
  public boolean isConnected() {
    return theState == ServerConnectionState.CONNECTED;
  }

  /**
   * Reset any controllers that have been created.
   */
  protected abstract void resetControllers();

  /**
   * Generates the next connection controller, if necessary.
   *
   * @return the next connection controller to be used for a connection.
   *
   * @throws APIException if there is a problem moving to the next controller
   */
  protected abstract OutboundConnectionController selectNextController()
      throws APIException;

  public abstract OutboundConnectionController getController();

  /**
   * Establishes a connection to the Diffusion server.
   *
   * @throws APIException if there is a problem establishing the connection.
   * @throws AuthorisationException if there is a problem authorising the
   *           connection.
   *
   * @return the client ID associated with this connection.
   */
  public final String connect()
      throws AuthorisationException, APIException {

    // The cast is needed because a bare null would match both the String... overload and the
    // TopicSet overload, which does not compile.
    return connect((TopicSet) null);
  }

  /**
   * Establish a connection to the Diffusion server.
   *
   * @param aTopic a topic to subscribe to when the connection is established.
   *          More topics can be added once the connection has been
   *          established.
   *
   * @throws APIException if there is a problem establishing the connection.
   * @throws AuthorisationException if there is a problem authorising the
   *           connection.
   * @throws TopicInvalidException if the topic specifier was invalid...
   *
   * @return the client ID associated with this connection.
   */
  public final String connect(final String... aTopic)
      throws APIException, AuthorisationException, TopicInvalidException {

    return connect(new TopicSet(aTopic));
  }

  /**
   * Establish a connection to the Diffusion server, trying each available
   * controller in turn.  If already connected, subscribes to the topics.
   *
   * @param aTopicSet a topic set to subscribe to when the connection is
   *          established. More topics can be added once the connection has
   *          been established.
   *
   * @throws APIException if there is a problem establishing the connection.
   * @throws AuthorisationException if there is a problem authorising the
   *           connection.
   * @throws TopicInvalidException if the topic specifier was invalid...
   *
   * @return the client ID associated with this connection.
   */
  public final String connect(final TopicSet aTopicSet)
      throws APIException, AuthorisationException, TopicInvalidException {

    // The wait here is 100 ms longer than the configured connection timeout. For example, a 10000
    // ms setting gives 10100 ms.
    final long timeout =
        SystemProperties.getConnectionTimeout() + 100;

    if (!isConnected()) {
      // The topics are validated before anything changes. A null set keeps the topics from the
      // previous connect.
      if (aTopicSet != null) {
        aTopicSet.validate(true);
        theConnectionTopics = aTopicSet;
      }
      // The alias map is emptied before each new connection, so no alias from an earlier
      // connection carries over to the messages created for this one.
      theTopicAliasMap.clear();
      resetControllers();

      ConnectionException last_exception = null;
      OutboundConnectionController controller = selectNextController();
      // This failure happens before any attempt is made, when there is no first controller at all.
      if (controller == null) {
        throw new APIException("No server details specified");
      }

      // Each pass makes one attempt on a new ServerConnector thread. The loop ends only when
      // connected, or by throwing after a rejection or after the last controller fails.
      while (!isConnected()) {
        final ServerConnector connector = new ServerConnector(controller);
        connector.start();
        last_exception = null;

        // The connector calls notifyAll while holding this same monitor, so a completion cannot
        // slip in between the isCompleted check and the wait. The check covers an attempt that
        // finished before the lock was taken.
        synchronized (connector) {
          if (!connector.isCompleted()) {
            try {
              // An interrupt ends the wait early and is swallowed. The outcome is then judged from
              // the connector flags, the same way as after a timeout.
              connector.wait(timeout);
            } catch (InterruptedException ignore) {
            }
          }

          if (connector.isConnected()) {
            setState(ServerConnectionState.CONNECTED);
          } else {
            last_exception = connector.getException();
            if (last_exception == null) {
              // The attempt neither connected nor failed in time. Aborting makes the connector
              // close a connection that succeeds later, instead of leaving it open.
              connector.abort();

              last_exception = new ConnectionException(
                  "Connection timed out for " + controller + " after "
                  + timeout + "ms");
            } else if (last_exception.isRejected()) {
              // A rejection is not retried on the next controller; it ends connect() at once.
              throw new AuthorisationException("Connection not authorised",
                  last_exception);
            }

            controller = selectNextController();
            if (controller == null) {
              // This is thrown when every controller has been tried, with the failure of the last
              // attempt as the cause.
              throw new APIException("Last connection attempt failed",
                  last_exception);
            }
            APILogs.getLogger().info("Connection attempt failed with "
                + last_exception.getLocalizedMessage() + " - trying next "
                + "server");
          }
        }
      }

      notifyConnect();
    } else {
      // When already connected, the topics are subscribed and the existing client ID is returned.
      this.subscribe(aTopicSet);
    }

    return getClientID();
  }

  /**
   * Adds a topic listener. This is used by derivative implementations that
   * support topic subscriptions.
   *
   * @param aListener a {@link ServerConnectionListener} to be registered.
   * @param aTopicSet a topic selector used to filter the messages sent to
   *          <code>aListener</code>.
   *
   * @throws TopicInvalidException if the topic selector is not valid.
   */
  public final synchronized void addTopicListener(
      final ServerConnectionListener aListener,
      final TopicSet aTopicSet)
      throws TopicInvalidException {

    if (aTopicSet == null) {
      // Null means the listener receives every topic, and this replaces any selectors it had
      // before.
      theListenerMap.put(aListener, null);
    } else if (!aTopicSet.isEmpty()) {
      final Set<TopicSelector> new_selectors = new LinkedHashSet<TopicSelector>();
      // All selectors are parsed before the map is touched, so an invalid one throws with no
      // change made.
      for (final String selector_string : aTopicSet) {
        new_selectors.add(TopicSelector.parse(selector_string));
      }

      Set<TopicSelector> selectors = theListenerMap.get(aListener);
      // A listener stored with null (all topics) gets a new set here. From then on it only
      // receives the topics that match.
      if (selectors == null) {
        selectors = new LinkedHashSet<TopicSelector>();
        theListenerMap.put(aListener, selectors);
      }
      selectors.addAll(new_selectors);
    } else {
      // An empty set changes nothing, so the cache is kept.
      return;
    }
    // Any change to the listener map discards the per-topic cache, so it is rebuilt on next use.
    theListenerCache = null;
  }

  /**
   * Registers a topic listener. This is used by derivative implementations
   * that support topic subscriptions.
   *
   * @param aListener a {@link ServerConnectionListener} to be registered.
   * @param aTopic a topic selector used to filter the messages sent to
   *          <code>aListener</code>.
   *
   * @throws TopicInvalidException if the topic selector is invalid
   */
  public final synchronized void addTopicListener(
      final ServerConnectionListener aListener,
      final String... aTopic)
      throws TopicInvalidException {

    // A null or empty array registers the listener for all topics.
    if ((aTopic == null) || (aTopic.length == 0)) {
      this.addTopicListener(aListener, (TopicSet) null);
    } else {
      this.addTopicListener(aListener, new TopicSet(aTopic));
    }
  }

  /**
   * Adds a catch-all {@link ServerConnectionListener} which will be notified
   * with all messages received on all topics.  This only applies to
   * derivative implementations that support topic subscriptions.
   *
   * @param aListener the {@link ServerConnectionListener} to be registered.
   */
  public final synchronized void setDefaultListener(
      final ServerConnectionListener aListener) {

    theDefaultListener = aListener;
  }

  /**
   * Checks for definition of a catch-all listener.
   *
   * @return <code>true</code> if a catch-all listener is installed.
   */
  public final boolean hasDefaultListener() {

    return theDefaultListener != null;
  }

  /**
   * Registers a listener to receive ping responses.
   *
   * @param aListener a {@link ServerPingResponseListener} to be registered.
   */
  public final void setPingResponseListener(
      final ServerPingResponseListener aListener) {

    thePingListener = aListener;
  }

  /**
   * Checks whether any topic listeners have been registered that match a topic.
   *
   * @param aTopicName the topic name to be checked.
   *
   * @return <code>true</code> if there are listeners that match.
   */
  public final boolean hasTopicListeners(final String aTopicName) {
    return !getTopicListeners(aTopicName).isEmpty();
  }

  /**
   * Unregister a {@link ServerConnectionListener}, if present.
   *
   * @param aListener the {@link ServerConnectionListener} to be removed.
   *
   * @return <code>true</code> if the listener was removed.
   */
  public final synchronized boolean removeListener(
      final ServerConnectionListener aListener) {

    boolean result = false;

    // A null listener is a no-op and returns false.
    if (aListener == null) {
    } else if (theListenerMap.containsKey(aListener)) {
      theListenerMap.remove(aListener);
      result = true;
      theListenerCache = null;
    } else if (theDefaultListener == aListener) {
      theDefaultListener = null;
      result = true;
    }

    return result;
  }

  /**
   * Subscribes to a set of topics.
   *
   * @param aTopicSet the topic names to which a subscription is requested.
   *
   * @throws TopicInvalidException if there is a problem with one or more
   *           topics in the topic string.
   * @throws APIException if there is a problem subscribing to the topic.
   */
  public final synchronized void subscribe(final TopicSet aTopicSet)
      throws TopicInvalidException, APIException {

    if ((aTopicSet != null) && !aTopicSet.isEmpty()) {
      // Topics are validated even when not connected. In that case nothing is sent and nothing is
      // stored.
      aTopicSet.validate(true);
      if (isConnected()) {
        getController().writeMessage(new TopicAddMessage(aTopicSet));
      }
    }
  }

  /**
   * Subscribes to a set of topics.
   *
   * @param aTopics the topic names to which a subscription is requested.
   *
   * @throws TopicInvalidException if there is a problem with one or more
   *           topics in the topic string.
   * @throws APIException if there is a problem subscribing to the topic.
   */
  public final synchronized void subscribe(final String... aTopics)
      throws TopicInvalidException, APIException {

    this.subscribe(new TopicSet(aTopics));
  }

  /**
   * Unsubscribes from a set of topics.
   *
   * @param aTopicSet the topic names to which a removal of subscription is
   *          requested.
   *
   * @throws TopicInvalidException if there is a problem with one or more
   *           topics in the topic string.
   * @throws APIException if there is a problem unsubscribing from the topic.
   */
  public final synchronized void unsubscribe(final TopicSet aTopicSet)
      throws TopicInvalidException, APIException {

    if ((aTopicSet != null) && !aTopicSet.isEmpty()) {
      aTopicSet.validate(true);
      if (isConnected()) {
        getController().writeMessage(new TopicRemoveMessage(aTopicSet));
      }
    }
  }

  /**
   * Unsubscribes from a set of topics.
   *
   * @param aTopics the topic names to which a removal of subscription is
   *          requested.
   *
   * @throws TopicInvalidException if there is a problem with one or more
   *           topics in the topic string.
   * @throws APIException if there is a problem unsubscribing from the topic.
   */
  public final synchronized void unsubscribe(final String... aTopics)
      throws TopicInvalidException, APIException {

    this.unsubscribe(new TopicSet(aTopics));
  }

  /**
   * Sends a message to the server.
   *
   * @param aMessage the message to send.
   *
   * @throws APIException if there is a problem sending the message.
   */
  public final void send(final TopicMessage aMessage)
      throws APIException {

    // Only delta messages without an ACK request are accepted. These checks run before the
    // connection check, so a bad message throws even when disconnected. A valid message sent while
    // disconnected is dropped.
    if (!aMessage.isDelta()) {
      throw new APIException("Message is not a delta");
    } else if (aMessage.isAckRequired()) {
      throw new APIException("ACK Required Message Not Supported");
    }

    if (isConnected()) {
      getController().writeMessage(aMessage);
    }
  }

  /**
   * Sends a ping message to the server.
   *
   * @throws APIException if there is a problem sending the message.
   */
  public final void ping()
      throws APIException {

    if (isConnected()) {
      getController().writeMessage(new ServerPingMessageImpl());
    }
  }

  /**
   * Closes the connection.  If the connection is not open it has no effect.
   *
   * @return <code>true</code> if the connection was open and has been asked
   *         to close, <code>false</code> otherwise.
   */
  public final synchronized boolean close() {
    boolean result = false;

    if (isConnected()) {
      getController().close(true);
      result = true;
    }

    return result;
  }

  /**
   * Returns the set of topics given when the connection was established.
   *
   * @return the set of connection topics.
   */
  public final TopicSet getConnectionTopics() {
    return theConnectionTopics;
  }

  /**
   * Called by derived classes when they receive a message from the server. This
   * notifies any registered listeners. Any errors notifying listeners is
   * logged.
   *
   * @param aMessage the message received from the server.
   */
  public final void notifyMessage(final TopicMessageImpl aMessage) {
    final String topic_name = aMessage.getTopicName();
    // The cached set is copied, so adding the default listener does not alter the cache. A default
    // listener that also matches the topic is called only once.
    final Set<ServerConnectionListener> listeners =
        new LinkedHashSet<ServerConnectionListener>(
            getTopicListeners(topic_name));

    if (theDefaultListener != null) {
      listeners.add(theDefaultListener);
    }

    if (!listeners.isEmpty()) {
      // Each listener gets its own copy when there is more than one.
      final boolean copy = listeners.size() > 1;

      for (final ServerConnectionListener listener : listeners) {
        try {
          TopicMessage message_to_send;
          // With two or more listeners, every listener receives a duplicate, including the first.
          // The original goes out only when there is a single listener.
          if (copy) {
            message_to_send = aMessage.duplicate();
          } else {
            message_to_send = aMessage;
          }

          listener.messageFromServer(theConnection, message_to_send);
        } catch (final Throwable ex) {
          APILogs.getLogger().severe("Failure routing message to listener - "
              + listener, ex);
        }
      }
    }
  }

  /**
   * Called by derived classes when they receive a server ping response.<br>
   * <br>
   * Notifies any registered listeners. Any errors notifying listeners is
   * logged.
   *
   * @param aMessage the message received from the server.
   */
  public final void notifyPingResponse(final ServerPingMessage aMessage) {
    // The field is read once, so a concurrent setPingResponseListener(null) cannot cause a null
    // call between the check and the use.
    final ServerPingResponseListener listener = thePingListener;

    if (listener != null) {
      try {
        listener.serverPingResponse(getClientID(), aMessage);
      } catch (final Throwable ex) {
        APILogs.getLogger().severe(
            "Failure routing ping response to listener - " + listener, ex);
      }
    }
  }

  /**
   * Returns a list of all registered listeners whose selected topics include
   * the requested topic. This may be empty.
   *
   * @param aTopicName name to be matched.
   *
   * @return list of listeners.
   */
  private synchronized Set<ServerConnectionListener> getTopicListeners(
      final String aTopicName) {

    Set<ServerConnectionListener> listeners = null;
    if (theListenerCache == null) {
      // The cache was discarded, so this starts an empty one. Otherwise, a topic seen before
      // reuses its stored set.
      theListenerCache = new HashMap<String, Set<ServerConnectionListener>>();
    } else {
      listeners = theListenerCache.get(aTopicName);
    }

    if (listeners == null) {
      listeners = new LinkedHashSet<ServerConnectionListener>();
      // The returned set is the cached instance itself. Callers must copy it before changing it,
      // as notifyMessage does.
      theListenerCache.put(aTopicName, listeners);

      for (final ServerConnectionListener listener : theListenerMap.keySet()) {
        final Set<TopicSelector> selectors = theListenerMap.get(listener);
        // A listener with null selectors matches every topic name.
        if ((selectors != null) && !isTopicSelected(aTopicName, selectors)) {
          continue;
        }

        listeners.add(listener);
      }
    }

    return listeners;

  }

  private boolean isTopicSelected(
      final String aTopicName,
      final Set<TopicSelector> aSelectors) {

    for (final TopicSelector selector : aSelectors) {
      if (selector.matches(aTopicName)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Notifies all listeners that the connection is now available.
   */
  private void notifyConnect() {
    // A snapshot is iterated, so listeners can add or remove listeners from inside the callback.
    final Set<ServerConnectionListener> listeners =
        new LinkedHashSet<ServerConnectionListener>(theListenerMap.keySet());
    if (theDefaultListener != null) {
      listeners.add(theDefaultListener);
    }

    for (final ServerConnectionListener listener : listeners) {
      try {
        listener.serverConnected(theConnection);
      } catch (Throwable t) {
        APILogs.getLogger().severe(
            "Failure calling serverConnected for listener " + listener, t);
      }
    }
  }

  /**
   * Notifies all listeners that the connection was closed.  The state of the
   * descriptor object is also updated.
   */
  public final void notifyClose() {
    // The state is set before notifying, so listeners already see CLOSED.
    setState(ServerConnectionState.CLOSED);

    notifyDisconnected();
  }

  /**
   * Updates the descriptor state and notifies all listeners that the
   * connection has been lost.
   */
  public final void notifyLost() {
    // This only acts when the state was CONNECTED, so a loss reported after a close or a repeated
    // loss does not notify listeners twice.
    if (isConnected()) {
      setState(ServerConnectionState.LOST);

      notifyDisconnected();
    }
  }

  /**
   * Updates the descriptor state to indicate that the connection was rejected,
   * notifies all listeners and closes the connection.
   */
  public final void notifyRejected() {
    final boolean connected = isConnected();
    setState(ServerConnectionState.REJECTED);

    notifyDisconnected();

    if (connected) {
      getController().close(true);
    }
  }

  /**
   * Reports disconnected to all listeners.
   */
  public void notifyDisconnected() {
    final Set<ServerConnectionListener> listeners;
    synchronized (this) {
      listeners =
          new LinkedHashSet<ServerConnectionListener>(theListenerMap.keySet());
    }
    if (theDefaultListener != null) {
      listeners.add(theDefaultListener);
    }

    for (final ServerConnectionListener listener : listeners) {
      try {
        listener.serverDisconnected(theConnection);
      } catch (final Throwable ex) {
        APILogs.getLogger().severe("Failure calling serverDisconnected for " +
                            "listener " + listener, ex);

      }
    }

    // The client ID is cleared only after all listeners have run, so they can still read it during
    // serverDisconnected.
    setClientID(null);
  }

  /**
   * Update the descriptor state.
   *
   * @param aState state to set.
   */
  public final synchronized void setState(final ServerConnectionState aState) {
    theState = aState;
  }

  /**
   * Returns the current state of the connection channel.
   *
   * @return {@link ServerConnectionState} status flag.
   */
  public final ServerConnectionState getState() {
    return theState;
  }

  /**
   * Creates a Delta message of the appropriate type for this
   * ServerConnection.
   *
   * @param aTopicName    The topic to which the delta message relates.
   *
   * @return <code>TopicMessage</code> implementation.
   *
   * @throws MessageException  Thrown if a <code>TopicMessage</code> instance of
   *                           the appropriate type cannot be created.
   */
  public final TopicMessage createDeltaMessage(String aTopicName) throws MessageException {
    return createDeltaMessage(aTopicName, null);
  }

  /**
   * Creates a Delta message of the appropriate type for this
   * ServerConnection.
   *
   * @param aTopicName    The topic to which the delta message relates.
   * @param aBufferPool   The buffer pool, or <code>null</code> for the default
   *                      delta message pool.
   *
   * @return <code>TopicMessage</code> implementation.
   *
   * @throws MessageException  Thrown if a <code>TopicMessage</code> instance of
   *                           the appropriate type cannot be created.
   */
  public final TopicMessage createDeltaMessage(String aTopicName, BufferPool aBufferPool)
      throws MessageException {
    BufferPool buffer_pool = aBufferPool;
    if (buffer_pool == null) {
      // A null pool means the default delta message pool is used.
      buffer_pool = Buffers.getDefaultDeltaMessagePool();
    }

    // Any pool passed in must be a ByteBufferPool, or this cast throws ClassCastException. Every
    // delta message shares this connection's alias map.
    return new DeltaMessage(aTopicName,
        (ByteBufferPool) buffer_pool,
        theTopicAliasMap);
  }

  /**
   * Returns the alias map used for this connection to generate
   * <code>TopicMessage</code> instances.
   *
   * @return The alias map used for this connection.
   */
  public final TopicAliasMap getTopicAliasMap() {
    return theTopicAliasMap;
  }
}
