package com.dortaria.diffusion.api;

import com.dortaria.diffusion.api.buffers.BufferPool;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.ServerPingResponseListener;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSet;

/**
 * The API for a connection to a Diffusion server.
 * <p>
 * Connection events and messages from a server are notified through the
 * <i>ServerConnectionListener</i> interface.
 */
public interface ServerConnection
{
  /**
   * Returns the name of the configuration used for the connection.
   * 
   * @return the name of the configuration used for the connection.
   */
  String getName();
  
  /**
   * Returns the detailed server information.
   * 
   * @return the server information
   */
  ServerDetails getServerDetails();

  /**
   * Returns the client ID.
   * 
   * @return the client ID
   */
  String getClientID();

  /**
   * Returns the client state.
   * 
   * @return the client state
   */
  ServerConnectionState getState();

  /**
   * Connecting does not attach a listener. For messages to be delivered, addTopicListener or
   * setDefaultListener must be called. The default listener only receives messages for topics that
   * have no more precise listener. The connect overloads that take topics also subscribe at
   * connect time and can fail with TopicInvalidException.
   */
  public boolean isConnected();

  /**
   * Connects to the server.
   * <p>
   * To attach a listener, addTopicListener must be called.
   *
   * @return the client ID of this client.
   *
   * @throws AuthorisationException if authorisation rejects the connection
   * @throws APIException if there is some other error
   */
  String connect() throws AuthorisationException, APIException;
  
  /**
   * Connects to the server and subscribes to the (initial) topic set
   * specified.
   * <p>
   * To attach a listener, addTopicListener must be called.
   *
   * @param topicSet the topics the client is 'initially interested' in
   *
   * @return the client ID of this client.
   *
   * @throws AuthorisationException if authorisation rejects the connection
   * @throws TopicInvalidException if the topic String or the Topic Set is invalid
   * @throws APIException if there is some other error
   */
  String connect(TopicSet topicSet) throws AuthorisationException, TopicInvalidException, APIException;

  /**
   * Connects to the server and subscribes to the (initial) topic set
   * specified.
   * <p>
   * To attach a listener, addTopicListener must be called.
   *
   * @param topics the topics the client is 'initially interested' in
   *
   * @return the client ID of this client.
   *
   * @throws AuthorisationException if authorisation rejects the connection
   * @throws TopicInvalidException if the topic String or the Topic Set is invalid
   * @throws APIException if there is some other error
   */
  String connect(String... topics) throws AuthorisationException, TopicInvalidException, APIException;

  /**
   * Adds the given listener for messages to the given topic set.
   *
   * @param listener the listener
   * @param topicSet the set of topics
   *
   * @throws TopicInvalidException if the topic String or the Topic Set is invalid
   */
  void addTopicListener(ServerConnectionListener listener, TopicSet topicSet)
  throws TopicInvalidException;
  
  /**
   * Adds the given listener for messages to the given topic selector.
   *
   * @param listener the listener
   * @param topicSelector the topic selector
   *
   * @throws TopicInvalidException if the topic String or the Topic Set is invalid
   */
  void addTopicListener(ServerConnectionListener listener, String... topicSelector)
  throws TopicInvalidException;
  
  /**
   * Sets the default listener for messages from the server.
   * <p>
   * The default listener is the listener that will be called if no more precise listener exists for a specific topic of
   * a message.
   *
   * @param listener the default listener
   */
  void setDefaultListener(ServerConnectionListener listener);
  
  /**
   * Returns true if this connection has a default listener or false otherwise.
   * 
   * @return true if this connection has a default listener or false otherwise.
   */
  boolean hasDefaultListener();
  
  /**
   * Sets the listener for ping responses.
   * 
   * @param listener the listener
   */
  void setPingResponseListener(ServerPingResponseListener listener);
  
  /**
   * Returns true if the specified selector has topic listeners associated with it, otherwise false.
   * 
   * @param selectorStr the topic selector
   * 
   * @return true if the specified selector has topic listeners associated with it, otherwise false
   */
  boolean hasTopicListeners(String selectorStr);

  /**
   * Removes the listener.
   * <p>
   * If the specified listener is registered then it will be removed and <code>true</code> returned.
   *
   * @param listener the listener
   *
   * @return true if the specified listener was removed
   */
  boolean removeListener(ServerConnectionListener listener);

  /**
   * Subscribes this client to the given Topics.
   * 
   * @param topicSet the set of topics
   * 
   * @throws TopicInvalidException if the topic String or the Topic Set is invalid
   * @throws APIException on any other exception
   */
  void subscribe(TopicSet topicSet)
  throws TopicInvalidException, APIException;

  /**
   * Subscribes this client to the given Topic Selectors.
   * 
   * @param selectorStrings the set of topic selectors
   * 
   * @throws TopicInvalidException if any element of the Selectors is invalid
   * @throws APIException on any other exception
   */
  void subscribe(String... selectorStrings)
  throws TopicInvalidException, APIException;

  /**
   * Unsubscribes this client from the given Topics.
   * 
   * @param topicSet the topic set
   * 
   * @throws TopicInvalidException if the topic String or the Topic Set is invalid
   * @throws APIException on any other exception
   */
  void unsubscribe(TopicSet topicSet)
  throws TopicInvalidException, APIException;

  /**
   * Unsubscribes this client from the given Topics.
   * 
   * @param selectorStrings the topics
   * 
   * @throws TopicInvalidException if any element of the Selectors is invalid
   * @throws APIException on any other exception
   */
  void unsubscribe(String... selectorStrings)
  throws TopicInvalidException, APIException;
  
  /**
   * Creates a delta message given the topic string.
   * 
   * @param topic the topic to create the message for
   * 
   * @return the message to send
   * 
   * @throws MessageException on any error
   */
  TopicMessage createDeltaMessage(String topic)
  throws MessageException;

  /**
   * Creates a delta message given the topic string.
   * 
   * @param topic the topic to create the message for
   * @param bufferPool the buffer pool to use to obtain the ByteBuffer used by the Topic Message.
   * 
   * @return the message to send
   * 
   * @throws MessageException on any error
   */
  TopicMessage createDeltaMessage(String topic, BufferPool bufferPool)
  throws MessageException;

  /**
   * Sends a message to the server.
   *
   * @param message the message
   *
   * @throws APIException on any error
   */
  void send(TopicMessage message)
  throws APIException;

  /**
   * Sends a ping to the server.
   * 
   * @throws APIException on any error
   */
  void ping()
  throws APIException;
  
  /**
   * Closes the connection to the server.
   *
   * @return true if the close succeeded
   */
  boolean close();
  
  /**
   * Returns the topic set the client is connected to.
   *
   * @return the topic set
   */
  TopicSet getConnectionTopics();
}
