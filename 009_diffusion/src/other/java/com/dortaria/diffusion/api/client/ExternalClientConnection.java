package com.dortaria.diffusion.api.client;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.ServerConnectionState;
import com.dortaria.diffusion.api.buffers.BufferPool;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.connection.TCPServerDetails;
import com.dortaria.diffusion.api.internal.client.ExternalClientConnectionImpl;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.ServerPingResponseListener;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSet;

/**
 * An implementation of the {@link ServerConnection} interface for use by
 *  off-server clients to communicate with a server.
 * <P>
 *  All operations are delegated to an internal implementation object.
 * </P>
 */
 
public final class ExternalClientConnection 
  implements ServerConnection {


  /**
   * The default TCP/IP port number for TCP/IP hosts.
   */
  
  public static final int DEFAULT_TCP_PORT = 3097;

  
  /**
   * The default TCP layer SSL port number.
   */
  
  public static final int DEFAULT_SSL_PORT = 4000;


  
  // MEMBER VARIABLES:
  
  /**
   * An instance of the implementation object for this interface. 
   */
  
  private ExternalClientConnectionImpl theImplementation;
  
  
  
  // CONSTRUCTORS:
  
  /**
   * Allocate an instance of the implementation. 
   */
  
  public ExternalClientConnection(

    ServerConnectionListener listener, 
    ServerDetails ... serverDetails) {
  
    // The implementation gets this wrapper as well as the server details. theImplementation is
    // still null while its constructor runs, so any call back into this object from there would
    // fail.
    theImplementation = new ExternalClientConnectionImpl(this, serverDetails);
    // The default listener is set only after the implementation exists. The no-argument
    // constructor passes null here.
    theImplementation.setDefaultListener(listener);
    return;
  }
  
  
  /** 
   * Utility constructor for TCPServerDetails.
   */
  
  public ExternalClientConnection(
    
    String hostName, 
    int port, 
    ServerConnectionListener listener) {
  
    // The varargs form is called with a single TCP entry, so this connection has exactly one
    // server to try.
    this(listener, new TCPServerDetails(hostName,port));
    return;
  }

  
  /** 
   * Default constructor. 
   */
  
  public ExternalClientConnection() {
    // Defaults to localhost on DEFAULT_TCP_PORT (3097) with no default listener; one can be added
    // later with setDefaultListener.
    this(null, new TCPServerDetails("localhost", DEFAULT_TCP_PORT));
    return;
  }
  
  
  
  // METHODS:

  /** 
   * Set the server host and port details to use for future connections.
   * You can not set the server details here whilst connected.
   */
  
  public void setServerDetails(ServerDetails ... serverDetails)
    throws APIException {

    // The details may only change while disconnected. They are used from the next connect onwards.
    if(isConnected()) {
      throw new APIException("Can not change server details whilst connected");
    }
    
    // The varargs array is passed on as given. A call with no arguments passes a zero-length
    // array.
    theImplementation.setServerDetails(serverDetails);
    return;
  }
  
  
  /**
   * Return the server details to use on the next effort to connect.
   */

  @Override
  public ServerDetails getServerDetails() {
    // This reports the details for the next connect attempt, which may differ from those of the
    // current session if they were changed before reconnecting.
    return theImplementation.getServerDetails();
  }

   

  /**
   * Set the credentials to send to the server on connect.
   */

  public void setCredentials(Credentials credentials) {
    // Only the implementation holds the credentials. This wrapper keeps no copy.
    theImplementation.setCredentials(credentials);
    return;
  }

    
    
  /**
   * Retrieves the credentials that will be supplied to the server when
   *   connecting.
   */
  
  public Credentials getCredentials() {
    return theImplementation.getCredentials();
  }
  

    
  /**
   * Adds a topic listener to this server connection for the topics
   *  specified.
   * @see #removeListener
   * @exception TopicInvalidException
   */
  
  @Override
  public void addTopicListener(

    ServerConnectionListener listener, 
    String ... topicNames) 
    throws TopicInvalidException {
      
    // Topic listeners are kept apart from the default listener set in the constructor.
    // hasTopicListeners and removeListener query and remove them.
    theImplementation.addTopicListener(listener, topicNames);
    return;
  }
    
    
    
  /**
   * Adds a topic listener to this server connection for the topics
   *  in a topic set.
   * @see TopicSet
   * @see #removeListener
   */
  
  @Override
  public void addTopicListener(

    ServerConnectionListener listener, 
    TopicSet topics) 
    throws TopicInvalidException {
      
    theImplementation.addTopicListener(listener, topics);
    return;
  }

    
    
  /**
   * Close this server connection.
   */

  @Override
  public boolean close() {
    // The boolean result comes straight from the implementation. This wrapper adds no state of its
    // own.
    return theImplementation.close();
  }
  



  /**
   * Attempt to connect to the specified server.
   */
  
  @Override
  public String connect() throws AuthorisationException, APIException {
    // All three connect overloads return the implementation's String unchanged and pass its
    // exceptions through.
    return theImplementation.connect();
  }
    
    
    
  /** 
   * Attempt to connect to the server specified and subscribe
   *  to the topics specified.
   */

  @Override
  public String connect(String ... topics) 
    throws AuthorisationException, APIException, TopicInvalidException {
    
    return theImplementation.connect(topics);
  }
  
  
  
  /** 
   * Attempt to connect to the server specified and subscribe
   *  to the topics requested by a topic set.
   */

  @Override
  public String connect(TopicSet topics) 
    throws APIException, AuthorisationException, TopicInvalidException {
      
    return theImplementation.connect(topics);
  }
  
  
  
  /**
   * Get the client identifier for this connection via which it
   *  identifies itself to the server.
   */

  @Override
  public String getClientID() {
    // This may be null, for example before a connection has been made. toString relies on that.
    return theImplementation.getClientID();
  }

    
  

  /**
   * Retrieves the topics for this connection.
   */

  @Override
  public TopicSet getConnectionTopics() {
    return theImplementation.getConnectionTopics();
  }
    

  
  /**
   * Get the name of the connection.
   */

  @Override
  public String getName() {
    return theImplementation.getName();
  }
    
  

  /**
   * Returns the current state for this connection.
   */
  
  @Override
  public ServerConnectionState getState() {
    return theImplementation.getState();
  }
      
    
    
  /**
   * Test for a default listener on the server connection.
   */
   
  @Override
  public boolean hasDefaultListener() {
    return theImplementation.hasDefaultListener();
  }
  
  
  
  /**
   * Test for a listener configured for the topic name specified.
   */

  @Override
  public boolean hasTopicListeners(String topicName) {
    return theImplementation.hasTopicListeners(topicName);
  }
    

  
  /**
   * Test this server connection to see if it is presently connected.
   */

  @Override
  public boolean isConnected() {
    // setServerDetails uses this test as its guard.
    return theImplementation.isConnected();
  }
  

  
  /**
   * Send a ping message to the server.
   */

  @Override
  public void ping() throws APIException {
    theImplementation.ping();
    return;
  }
  
  
  
  /**
   * Remove a topic listener from this server connection.
   */
  
  @Override
  public boolean removeListener(ServerConnectionListener theListener) {
    return theImplementation.removeListener(theListener);
  }

  
  /**
   * Send a message to the server.
   * @exception APIException If there is a problem sending the message.
   */

  @Override
  public void send(TopicMessage message) throws APIException {
    theImplementation.send(message);
    return;
  }
  
  

  /**
   * Set the default listener for this server connection.
   */

  @Override
  public void setDefaultListener(ServerConnectionListener newListener) {
    // This replaces the listener given to the constructor, which may have been null.
    theImplementation.setDefaultListener(newListener);
    return;
  }
    

  
  /**
   * Register a ping listener to listen for responses to ping requests
   *  made to the server.
   */

  @Override
  public void setPingResponseListener(ServerPingResponseListener listener) {
    theImplementation.setPingResponseListener(listener);
    return;
  }
  
  
  /**
   * Subscribe to the topics specified as an array.
   */
   
  @Override
  public void subscribe(String ... topics) 
    throws TopicInvalidException, APIException {

    theImplementation.subscribe(topics);
    return;
  }
  
    
    
  /**
   * Subscribe to the topics specified in a {@link TopicSet}.
   */
   
  @Override
  public void subscribe(TopicSet topicSet) 
    throws TopicInvalidException, APIException {
    
    theImplementation.subscribe(topicSet);
    return;
  }
  
  
  
  /**
   * Unsubscribe from the topics specified as an array.
   */
   
  @Override
  public void unsubscribe(String ... topicNames) 
    throws TopicInvalidException, APIException {
    
    theImplementation.unsubscribe(topicNames);
    return;
  }
  
    
    
  /**
   * Unsubscribe from the topics specified in the parameter.
   */
   
  @Override
  public void unsubscribe(TopicSet topicSet) 
    throws TopicInvalidException, APIException {
    
    theImplementation.unsubscribe(topicSet);
    return;
  }
    
  
  
  
  /**
   * Create a new delta message for the topic specified by the parameter.
   */

  @Override
  public TopicMessage createDeltaMessage(String topicName) 
    throws MessageException {
    
    // The pool-less overload leaves buffer pool choice to the implementation.
    return theImplementation.createDeltaMessage(topicName);
  }

    

  /**
   * Create a new delta message for the topic specified by the first parameter
   *  using the buffer pool specified by the second parameter.
   */

  @Override
  public TopicMessage createDeltaMessage(String topicName, BufferPool pool) 
    throws MessageException {
    
    return theImplementation.createDeltaMessage(topicName, pool);
  }


  /**
   * Return a string identifying the server connection.
   * <P>
   * The string is the connection name followed by the client identifier
   *  in parentheses, if there is one.
   */

  @Override
  public final String toString() {
    
    // StringBuilder throws NullPointerException for a null String, so getName must not return null
    // here.
    StringBuilder sb = new StringBuilder(getName());
    String clientID = getClientID();
    
    // For example, name "conn" with client ID "abc" gives "conn(abc)"; with no client ID it gives
    // "conn".
    if(clientID != null) {
      sb.append("(");
      sb.append(clientID);
      sb.append(")");
    }
    return sb.toString();
  }
}
