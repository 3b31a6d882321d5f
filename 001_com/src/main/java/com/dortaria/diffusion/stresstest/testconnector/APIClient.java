package com.dortaria.diffusion.stresstest.testconnector;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.client.ExternalClientConnection;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicStatus;

/**
 * Base class of the stress test clients. A subclass makes the connection of its
 * kind in {@link #connect()}; this class counts the messages that arrive and
 * closes the connection once the maximum has been received.
 */
public abstract class APIClient implements ServerConnectionListener {

  /** The connection, made by {@link #connect()}. */
  protected ExternalClientConnection theClient;

  private final String theHost;
  private final int thePort;
  private final int theThreadNumber;
  private final long theMaxMessages;
  private String theClientID;
  private long theMessageCount = 0;

  /**
   * Constructor.
   * 
   * @param host the server host
   * @param port the server port
   * @param threadNumber the number of the thread that drives this client
   * @param maxMessages the number of messages after which the connection is
   *        closed, or 0 for no limit
   */
  public APIClient(String host, int port, int threadNumber, long maxMessages) {
    theHost = host;
    thePort = port;
    theThreadNumber = threadNumber;
    theMaxMessages = maxMessages;
  }

  /**
   * Connects to the server.
   * 
   * @throws Exception if the connection fails
   */
  public abstract void connect() throws Exception;

  /**
   * @return a description of the kind of client
   */
  public abstract String getClientType();

  public String getHost() {
    return theHost;
  }

  public int getPort() {
    return thePort;
  }

  public String getClientID() {
    return theClientID;
  }

  protected void setClientID(String clientID) {
    theClientID = clientID;
  }

  /**
   * @return the number of messages received so far
   */
  public synchronized long getMessageCount() {
    return theMessageCount;
  }

  @Override
  public void serverConnected(ServerConnection aConnection) {
    System.out.println(getClientType() + " " + theThreadNumber + " connected");
  }

  @Override
  public void messageFromServer(ServerConnection aConnection, TopicMessage aMessage) {
    final boolean done;
    synchronized (this) {
      theMessageCount++;
      done = theMaxMessages > 0 && theMessageCount >= theMaxMessages;
    }
    if (done) {
      theClient.close();
    }
  }

  @Override
  public void serverTopicStatusChanged(ServerConnection aConnection, String aTopic, TopicStatus statusCode) {
    System.out.println(getClientType() + " " + theThreadNumber + " topic " + aTopic + " " + statusCode);
  }

  @Override
  public void serverRejectedCredentials(ServerConnection aConnection, Credentials aCredentials) {
    System.err.println(getClientType() + " " + theThreadNumber + " credentials rejected");
  }

  @Override
  public void serverDisconnected(ServerConnection aConnection) {
    System.out.println(getClientType() + " " + theThreadNumber + " disconnected after "
      + getMessageCount() + " messages");
  }
}
