package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.util.Collection;
import java.util.List;

/**
 * Represents the details of a connection to be made to a Diffusion server.
 * 
 * <P>
 * A prioritised list of possible connection endpoints may be defined as
 * {@linkplain #setServerDetails(Collection) server details}.
 * 
 * <P>
 * Cascading, auto-failover and {@linkplain #setLoadBalancing(boolean)
 * load-balancing} behaviour may also be configured.
 */
@Deprecated
public interface ConnectionDetails
{
  /**
   * Specifies the maximum time allowed for a connection to be established with
   * this server.
   * 
   * <P>
   * If the connection has not been established within this time period, the
   * connection will be abandoned, and any requests that are pending will result
   * in timeout exceptions.
   * 
   * @param connectionTimeout The time out value in milliseconds representing
   *          the connection timeout for any connection attempt to this server.
   */
  void setConnectionTimeout(long connectionTimeout);

  /**
   * Returns the maximum time allowed for a connection to be established with
   * this server.
   * 
   * <P>
   * If the connection has not been established within this time period, the
   * connection will be abandoned, and any requests that are pending will result
   * in timeout exceptions.
   * 
   * @return The time out value in milliseconds representing the connection
   *         timeout for any connection attempt to this server.
   */
  long getConnectionTimeout();

  /**
   * Specifies the {@link Credentials} to be used to authenticate with the
   * server(s) to which this {@link ConnectionDetails} relates.
   * 
   * @param credentials The credentials to authenticate with. May be
   *          {@code null}
   */
  void setCredentials(Credentials credentials);

  /**
   * Returns the {@linkplain Credentials credentials} that are to be used to
   * authenticate with the server(s) to which this {@link ConnectionDetails}
   * relates.
   * 
   * @return The credentials to authenticate. May be {@code null}
   */
  Credentials getCredentials();

  /**
   * Determines which topics will initially be subscribed to on this connection.
   * 
   * @param topics The topics to subscribe to
   */
  void setTopics(TopicSet topics);

  /**
   * Determines which topics will initially be subscribed to on this connection.
   * 
   * @param topics The topic paths to subscribe to
   */
  void setTopics(String... topics);

  /**
   * Returns the collection of topics that are to be initially subscribed when
   * this connection is established.
   * 
   * @return The topics to subscribe to.
   */
  TopicSet getTopics();

  /**
   * Specifies whether the connection to any of the servers to which this
   * {@link ConnectionDetails} relates should operate in auto acknowledge mode
   * or not.
   * 
   * <P>
   * In manual acknowledge mode, receipt of messages must be acknowledged so the
   * Diffusion server is clear that the messages have been passed onto the
   * client application.
   * 
   * <P>
   * Operating in automatic acknowledge mode, acknowledgements are automatically
   * returned to the Diffusion server when the message has been supplied to the
   * client application.
   * 
   * @param autoAcknowledging Set to {@code true} if connections to any of the
   *          servers to which this {@link ConnectionDetails} relates should be
   *          made in automatic acknowledge mode, {@code false} otherwise.
   * 
   */
  void setAutoAcknowledging(boolean autoAcknowledging);

  /**
   * Returns whether connections to the servers to which this
   * {@link ConnectionDetails} relates are configured to be in automatic
   * acknowledging mode or not.
   * 
   * @return {@code true} if connections will be created in automatic
   *         acknowledge mode, {@code false} otherwise.
   * 
   */
  boolean isAutoAcknowledging();

  /**
   * Specifies whether the client should respect cascades supplied by the
   * server.
   * 
   * @param cascading {@code true} to enable cascading.
   */
  void setCascading(boolean cascading);

  /**
   * Returns if the client should opt-in to cascading.
   * 
   * @return {@code true} if the client is opting in to cascading.
   */
  boolean isCascading();

  /**
   * Set to {@code true} if, when an exception occurs on a server that yields an
   * alternative server from which connections can be retrieved, connections are
   * to be retrieved from this alternative server.
   * 
   * @param failOver {@code true} if fail-over is enabled, {@code false}
   *          otherwise.
   */
  void setAutoFailover(boolean failOver);

  /**
   * Returns whether or not this {@link ConnectionDetails} will perform
   * auto-failovers if connection to a server cannot be made, or fails after
   * being successfully established.
   * 
   * @return {@code true} if fail-over is enabled, {@code false} otherwise.
   */
  boolean isAutoFailover();

  /**
   * Set to {@code true} if connections that are in auto-failover mode are to
   * proactively obtain connections to servers other than those specified as
   * having the highest priority.
   * 
   * @param balance {@code true} if load-balancing is to be enabled,
   *          {@code false} otherwise.
   */
  void setLoadBalancing(boolean balance);

  /**
   * Returns whether or not load-balancing has been enabled or not.
   * 
   * @return {@code true} if load-balancing is enabled, {@code false} otherwise.
   */
  boolean isLoadbalancing();

  /**
   * Specifies a source collection of server details for which connections are
   * to be attempted.
   * 
   * @param serverDetails A collection of server details to be used when
   *          attempting connections.
   */
  void setServerDetails(Collection<ServerDetails> serverDetails);

  /**
   * Returns a collection of preferred endpoints to which connections are to be
   * attempted.
   * 
   * @return the preferred server details.
   */
  List<ServerDetails> getServerDetails();

  /**
   * Establishes a class to be used to handle notifications from servers that
   * return server details as a result of the exhaustion of a defined
   * connection.
   * 
   * @param listener A {@link ConnectionDetailsListener} to handle notification
   *          of connection details.
   */
  void setListener(ConnectionDetailsListener listener);

  /**
   * Returns a connection details listener to which connection details sourced
   * from a defined server that is exhausted, should be passed.
   * 
   * @return the connectionDetailsListener
   */
  ConnectionDetailsListener getListener();


}
