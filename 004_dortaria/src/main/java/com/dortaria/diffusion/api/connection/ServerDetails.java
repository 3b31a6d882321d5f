package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.net.SocketAddress;

import javax.net.ssl.SSLContext;

/**
 * Defines the details relating to the server to which the client wishes to
 * connect, together with connection specific information such as topics to
 * subscribe.
 * <p>
 * The properties of {@link ServerDetails} identify <em>client</em> side
 * configuration options relating to connection behaviour when communicating
 * with the server to which it relates. Instances may be created using the
 * {@link ConnectionFactory}.
 * 
 */
@Deprecated
public interface ServerDetails
{

  /**
   * Returns the protocol for the outgoing channel to the server to which this
   * {@link ServerDetails} relates.
   * 
   * @return The outgoing channel protocol to use when connecting to the server
   *         to which this {@link ServerDetails} relates.
   */
  TransportProtocol getProtocol();

  /**
   * Set the size of the output buffer for the outgoing channel to the server
   * that is identified.
   * 
   * @param outputBufferSize the output buffer size.
   */
  void setOutputBufferSize(int outputBufferSize);

  /**
   * Get the size of the output buffer that could be overridden using
   * {@link #setOutputBufferSize(int)}.
   * 
   * @return the outputBufferSize
   */
  int getOutputBufferSize();

  /**
   * Set the size of the input buffer for the outgoing channel to the server
   * that is identified.
   * 
   * @param inputBufferSize the input buffer size.
   */
  void setInputBufferSize(int inputBufferSize);

  /**
   * Get the size of the input buffer that could be overridden using
   * {@link #setInputBufferSize(int)}.
   * 
   * @return the inputBufferSize
   */
  int getInputBufferSize();

  /**
   * Specifies the maximum time allowed for a connection to be established with
   * this server.
   * <p>
   * If the connection has not been established within this time period, the
   * connection will be abandoned and any requests that are pending will result
   * in timeout exceptions.
   * 
   * @param connectionTimeout The time out value in milliseconds representing
   *          the connection timeout for any connection attempt to this server.
   */
  void setConnectionTimeout(long connectionTimeout);

  /**
   * Returns the maximum time allowed for a connection to be established with
   * this server.
   * <p>
   * If the connection has not been established within this time period, the
   * connection will be abandoned, and any requests that are pending will result
   * in timeout exceptions.
   * 
   * @return The time out value in milliseconds representing the connection
   *         timeout for any connection attempt to this server.
   */
  long getConnectionTimeout();

  /**
   * Sets the write timeout on the channel to the server identified by this
   * {@link ServerDetails}.
   * 
   * @param writeTimeout The time out value in milliseconds representing the
   *          write timeout for the channel.
   * 
   * @throws APIException If the write timeout cannot be set.
   */
  void setWriteTimeout(long writeTimeout) throws APIException;

  /**
   * Returns the write timeout in milliseconds.
   * 
   * @return The write timeout to the server to which these
   *         {@link ServerDetails} relates.
   */
  long getWriteTimeout();
  
  /**
   * Returns the hostname of the server to which this connection details
   * relates.
   * 
   * @return host name of the server.
   */
  String getHost();

  /**
   * Returns the port of the server to which this connection details relates.
   * 
   * @return port number of the server.
   */
  int getPort();

  /**
   * Returns a connector that handles establishing the connection via a Proxy
   * Server.
   * 
   * @return the ProxyConnector, or {@code null} if none was set.
   */
  ProxyConnector getProxyConnector();

  /**
   * Sets the proxy connector to use for the server to which these
   * {@link ServerDetails} relate. An instance of {@link HTTPProxyConnector}
   * indicates that the client connects to the Diffusion server through a HTTP
   * Proxy Server.
   * <p>
   * The proxy host and port as well as any authentication involved in the proxy
   * connection is provided in the {@link ProxyConnector} and not the rest of
   * the {@link ServerDetails}.
   *
   * @param proxyDetails the proxy connector.
   */
  void setProxyConnector(final ProxyConnector proxyDetails);

  /**
   * Returns the SSL Context for this instance.
   * 
   * @return The SSL Context set for this {@link ServerDetails}.
   */
  SSLContext getSSLContext();

  /**
   * Sets an SSL context to be used. The supplied {@link SSLContext} must be
   * correctly configured with respect to required trust material.
   * 
   * @param sslContext An {@link SSLContext}.
   */
  void setSSLContext(SSLContext sslContext);

  /**
   * Specifies the {@link Credentials} to be used to authenticate with the
   * server to which this {@link ServerDetails} relates.
   * 
   * @param credentials The credentials to authenticate with. May be
   *          {@code null}
   */
  void setCredentials(Credentials credentials);

  /**
   * Returns the {@linkplain Credentials credentials} that are to be used to
   * authenticate with the server to which this {@link ServerDetails} relates.
   * 
   * @return The credentials to authenticate. May be {@code null}
   */
  Credentials getCredentials();

  /**
   * Determines which topics will initially be subscribed to on the connections
   * to any server to which this {@link ServerDetails} relates.
   * 
   * @param topics The topics to subscribe to
   */
  void setTopics(TopicSet topics);

  /**
   * Determines which topics will initially be subscribed to on the connections
   * to any server to which this {@link ServerDetails} relates.
   * 
   * @param topics The topic paths to subscribe to
   */
  void setTopics(String... topics);

  /**
   * Returns the collection of topics that are to be initially subscribed for
   * connections made to the server to which this {@link ServerDetails}
   * relates.
   * 
   * @return The topics to subscribe to.
   */
  TopicSet getTopics();

  /**
   * Specifies whether the connection to the server to which this
   * {@link ServerDetails} relates should operate in auto acknowledge mode or
   * not.
   * <p>
   * Operating in automatic acknowledge mode, acknowledgements are automatically
   * returned to the Diffusion server when the message has been supplied to the
   * client application.
   * 
   * @param autoAcknowledging Set to {@code true} if connections to this server
   *          are to be created in automatic acknowledge mode, {@code false}
   *          otherwise.
   * 
   */
  void setAutoAcknowledging(boolean autoAcknowledging);

  /**
   * Returns whether the connection to the server to which this
   * {@link ServerDetails} relates is configured to be in automatic
   * acknowledging mode or not.
   * 
   * @return {@code true} if connection to the server to which this
   *         {@link ServerDetails} relates will be created in automatic
   *         acknowledge mode, {@code false} otherwise.
   * 
   */
  boolean isAutoAcknowledging();


  /**
   * Informs whether connection to the server to which this {@link ServerDetails} relates is 
   * secure. As in, whether connections to this server employ a secure transport such as SSL.
   * 
   * @return {@code true} if this server connection employs a secure transport, {@code false} otherwise.
   */
  boolean isSecureConnection();

  /**
   * Returns the {@link SocketAddress} to which a channel is bound.
   * 
   * @return The local {@link SocketAddress}.
   */
  SocketAddress getLocalSocketAddress();

  /**
   * Sets the local {@link SocketAddress} to bind the connection to.
   * <p>
   * It is the responsibility of the client to establish the validity of the
   * parameters specified for any {@link SocketAddress} supplied via this
   * method.
   * 
   * @param localSocketAddress A {@link SocketAddress}.
   * 
   */
  void setLocalSocketAddress(SocketAddress localSocketAddress);
}
