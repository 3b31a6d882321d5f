/*
 * Gathers what a client connection needs: server details, credentials, topics, a connection
 * timeout, a listener and four behaviour flags. Most setters just store their value, but three
 * don't: server details are appended with nulls dropped, the timeout is taken only when positive
 * and passed through LimitTimeouts, and an empty topic array is stored as null. Getters return the
 * stored values directly, including the mutable server list.
 */
package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.connection.ConnectionDetails;
import com.dortaria.diffusion.api.connection.ConnectionDetailsListener;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.configuration.LimitTimeouts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This is the implementation of the topic selection, authentication and server connection details.
 *
 */
public final class ConnectionDetailsImpl implements ConnectionDetails {

  /** Connection timeout in milliseconds. */
  private long theConnectionTimeout = ConfigManager.getConfig().getTimeouts().getConnectionTimeout();

  /** The authentication information. */
  private Credentials theCredentials;

  /** The topics to subscribe to. */
  private TopicSet theTopics = null;

  /** The details of each server. */
  private final List<ServerDetails> theServerDetails;

  /** Whether this connection is autoAcknowledging. */
  private boolean thisisAutoAcknowledging = false;

  /** Whether this connection is autoFailover. */
  private boolean thisIsAutoFailover;

  /** Whether this connection is loadbalancing. */
  private boolean thisIsLoadBalancing;

  /** Whether this connection is cascading. */
  private boolean thisIsCascading;

  /** Optional listener for connection details notifications. */
  private ConnectionDetailsListener theListener = null;

  /**
   * Constructor.
   */
  public ConnectionDetailsImpl() {
    // The list is created here and never replaced, so setServerDetails only appends to it and
    // getServerDetails always hands back this same list.
    theServerDetails = new ArrayList<ServerDetails>();
  }

  /**
   * Constructor.
   *
   * @param servers - the servers details
   */
  public ConnectionDetailsImpl(final Collection<ServerDetails> servers) {
    this();
    // Delegating to setServerDetails means a null collection or null entries give an empty or
    // shorter list rather than an error.
    setServerDetails(servers);
  }

  @Override
  public void setServerDetails(final Collection<ServerDetails> servers) {
    // Calling this again adds to the servers already held instead of replacing them; for example,
    // two calls each with [a, null, b] leave [a, b, a, b].
    if (servers != null) {
      for (final ServerDetails element : servers) {
        if (element != null) {
          theServerDetails.add(element);
        }
      }
    }
  }

  @Override
  public List<ServerDetails> getServerDetails() {
    // Returns the live list itself, so changes a caller makes to it change these details.
    return theServerDetails;
  }

  @Override
  public long getConnectionTimeout() {
    // Starts as the connection timeout from ConfigManager's global timeouts config, copied when
    // the object is constructed, so later changes to that config don't reach existing instances.
    return theConnectionTimeout;
  }

  @Override
  public void setConnectionTimeout(final long milliseconds) {
    // Zero and negative values are ignored and the previous timeout is kept, with no exception.
    if (milliseconds > 0) {
      // Positive values pass through LimitTimeouts.limitTimeout, the same step TimeoutsConfigImpl
      // applies.
      theConnectionTimeout = LimitTimeouts.limitTimeout("connecton timeout", milliseconds);
    }
  }

  @Override
  public Credentials getCredentials() {
    // No default is set, so this is null until setCredentials is called.
    return theCredentials;
  }

  @Override
  public void setCredentials(final Credentials credentials) {
    theCredentials = credentials;
  }

  @Override
  public void setTopics(final String... topics) {
    theTopics = new TopicSet(topics);

    // An empty set is stored as null, so getTopics gives null both when no topics were set and
    // when the given array built an empty set.
    if (theTopics.isEmpty()) {
      theTopics = null;
    }
  }

  @Override
  public void setTopics(final TopicSet topics) {
    // This overload stores the set as given, an empty one included, without the null step of the
    // varargs form.
    theTopics = topics;
  }

  @Override
  public TopicSet getTopics() {
    // May be null, meaning no topics were set or the varargs setter built an empty set.
    return theTopics;
  }

  @Override
  public void setAutoAcknowledging(final boolean auto) {
    thisisAutoAcknowledging = auto;
  }

  @Override
  public boolean isAutoAcknowledging() {
    return thisisAutoAcknowledging;
  }

  @Override
  public void setAutoFailover(final boolean value) {
    thisIsAutoFailover = value;
  }

  @Override
  public boolean isAutoFailover() {
    return thisIsAutoFailover;
  }

  @Override
  public void setLoadBalancing(final boolean value) {
    thisIsLoadBalancing = value;
  }

  @Override
  public boolean isLoadbalancing() {
    return thisIsLoadBalancing;
  }

  @Override
  public void setCascading(final boolean value) {
    thisIsCascading = value;
  }

  @Override
  public boolean isCascading() {
    return thisIsCascading;
  }

  @Override
  public void setListener(final ConnectionDetailsListener listener) {
    theListener = listener;
  }

  @Override
  public ConnectionDetailsListener getListener() {
    // Null until setListener supplies a listener.
    return theListener;
  }
}
