package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.api.LogDescription;

import java.util.List;

/**
 * Publisher configuration interface.
 *
 */
public interface PublisherConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return Server configuration.
   */
  public ServerConfig getServer();

  /**
   * Return the publisher name.
   *
   * @return The name.
   */
  public String getName();

  /**
   * Return the publisher class name.
   *
   * @return The class name.
   */
  public String getClassName();

  /**
   * Set the publisher topics.
   *
   * @param topics
   *          The topics.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setTopics(
    String topics) throws
    ConfigException;

  /**
   * Return the publisher topics.
   *
   * @return The topics.
   */
  public String getTopics();

  /**
   * Set the enabled flag.
   *
   * @param enable
   *          The enable flag.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setEnabled(
    boolean enable) throws
    ConfigException;

  /**
   * Return the enabled flag.
   *
   * @return The flag.
   */
  public boolean isEnabled();

  /**
   * Set the autostart flag.
   *
   * @param start
   *          The autostart flag.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setAutoStart(
    boolean start) throws
    ConfigException;

  /**
   * Return the autostart flag.
   *
   * @return The flag.
   */
  public boolean isAutoStart();

  /**
   * Set the topic alias flag.
   *
   * @param alias
   *          The topic alias flag.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setTopicAliasing(
    boolean alias) throws
    ConfigException;

  /**
   * Return the topic alias flag.
   *
   * @return The flag.
   */
  public boolean isTopicAliasing();

  /**
   * Set the session acknowledge timeout (in milliseconds). Zero means never
   * generate timeouts.
   *
   * @param timeout
   *          Acknowledge timeout.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setAckTimeout(
    long timeout) throws
    ConfigException;

  /**
   * Return the session acknowledge timeout (in milliseconds).
   *
   * @return Timeout.
   */
  public long getAckTimeout();

  /**
   * Set the automatically receive acknowledges flag. If true, all acknowledges
   * from clients are automatically consumed at the message level.
   *
   * @param ack
   *          TRUE to automatically acknowledge, FALSE otherwise.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setAutoAck(
    boolean ack) throws
    ConfigException;

  /**
   * Returns the automatically receive acknowledges flag. If true, all
   * acknowledges from clients are automatically consumed at the message level.
   *
   * @return TRUE if automatically acknowledging, FALSE otherwise.
   */
  public boolean isAutoAck();

  /**
   * Set the stop-server-if-not-loaded flag.
   *
   * @param stopServerIfNotLoaded
   *          The stop-server-if-not-loaded flag.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setStopServerIfNotLoaded(
    boolean stopServerIfNotLoaded) throws
    ConfigException;

  /**
   * Return the stop-server-if-not-loaded flag.
   *
   * @return The flag.
   */
  public boolean isStopServerIfNotLoaded();

  /**
   * Set the log level.
   *
   * @param level
   *          The log level.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setLogLevel(
    LogDescription.LogLevel level) throws
    ConfigException;

  /**
   * Return the log level.
   *
   * @return The level.
   */
  public LogDescription.LogLevel getLogLevel();

  /**
   * Return the list of current remote servers.
   *
   * @return The list.
   */
  public List<RemoteServerConfig> getRemoteServers();

  /**
   * Return the specified remote server.
   *
   * @param name
   *          The name of the remote server.
   * @return The remote server or null if not found.
   */
  public RemoteServerConfig getRemoteServer(
    String name);

  /**
   * Add a remote server.
   *
   * @param name
   *          The logical name.
   * @param host
   *          The host address.
   * @param port
   *          The port number.
   * @return The new configuration object.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public RemoteServerConfig addRemoteServer(
    String name,
    String host,
    int port) throws
    ConfigException;

  /**
   * Return the list of current publisher property definitions.
   *
   * @return The list.
   */
  public List<PropertyConfig> getProperties();

  /**
   * Return the specified publisher property definition.
   *
   * @param name
   *          The name of the property.
   * @return The property or null if not found.
   */
  public PropertyConfig getProperty(
    String name);

  /**
   * Return the specified publisher property definition value.
   *
   * @param name
   *          The name of the property.
   * @return The property value or null if not defined.
   */
  public String getPropertyValue(
    String name);

  /**
   * Add a string property definition to the publisher.
   *
   * @param name
   *          The property name.
   * @param value
   *          The property value.
   * @return The new configuration object.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public PropertyConfig addProperty(
    String name,
    String value) throws
    ConfigException;

  /**
   * Add a typed property definition to the publisher.
   *
   * @param name
   *          The property name.
   * @param type
   *          The property type.
   * @param value
   *          The property value.
   * @return The new configuration object.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public PropertyConfig addProperty(
    String name,
    String type,
    String value) throws
    ConfigException;

  /**
   * Get the subscription validation policies.
   *
   * @return The policies.
   */
  public List<SubscriptionValidationPolicyConfig> getSubscriptionValidationPolicies();

  /**
   * Get a subscription validation policy by name.
   *
   * @param name
   *          The policy name.
   * @return The policy or null.
   */
  public SubscriptionValidationPolicyConfig getSubscriptionValidationPolicy(
    String name);

  /**
   * Add a subscription validation policy.
   *
   * @param name
   *          The policy name.
   * @return The policy.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public SubscriptionValidationPolicyConfig addSubscriptionValidationPolicy(
    String name) throws
    ConfigException;

  /**
   * Remove a subscription validation policy.
   *
   * @param name
   *          The policy name.
   * @return The policy or null.
   */
  public SubscriptionValidationPolicyConfig removeSubscriptionValidationPolicy(
    String name);
}
