package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.publisher.PublisherServerConnectionFailPolicy;

/**
 * Publisher remote server configuration interface.
 *
 */
public interface RemoteServerConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return Publisher configuration.
   */
  public PublisherConfig getPublisher();

  /**
   * Return the remote server name.
   *
   * @return The name.
   */
  public String getServerName();

  /**
   * Return the remote server host address.
   *
   * @return The host address.
   */
  public String getHost();

  /**
   * Return the remote server port.
   *
   * @return The port number.
   */
  public int getPort();

  /**
   * Set the use of a secure connection to the remote server.
   *
   * @param useSecurity
   *          If true use SSL for the connection.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setSSL(
    boolean useSecurity) throws
    ConfigException;

  /**
   * Returns whether a secure connection is used. If true use SSL for the
   * connection.
   *
   * @return Boolean.
   */
  public boolean isSSL();

  /**
   * Set the key store file location.
   *
   * @param keyStoreFileLocation
   *          Path to key store file.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setKeyStoreFileLocation(
    String keyStoreFileLocation) throws
    ConfigException;

  /**
   * Returns the key store file location.
   *
   * @return The key store file location.
   */
  public String getKeyStoreFileLocation();

  /**
   * Set the key store password.
   *
   * @param keyStorePassword
   *          Password for the key store.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setKeyStorePassword(
    String keyStorePassword) throws
    ConfigException;

  /**
   * Returns the key store password.
   *
   * @return The key store password.
   */
  public String getKeyStorePassword();

  /**
   * Set the connection input buffer size.
   *
   * @param inputBufferSize
   *          The input buffer size.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setInputBufferSize(
    int inputBufferSize) throws
    ConfigException;

  /**
   * Return the connection input buffer size.
   *
   * @return The input buffer size.
   */
  public int getInputBufferSize();

  /**
   * Set the connection output buffer size.
   *
   * @param outputBufferSize
   *          The output buffer size.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setOutputBufferSize(
    int outputBufferSize) throws
    ConfigException;

  /**
   * Return the connection output buffer size.
   *
   * @return The output buffer size.
   */
  public int getOutputBufferSize();

  /**
   * Set the connection fail policy.
   *
   * @param policy
   *          The fail policy.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setFailPolicy(
    PublisherServerConnectionFailPolicy policy) throws
    ConfigException;

  /**
   * Return the connection fail policy.
   *
   * @return The fail policy.
   */
  public PublisherServerConnectionFailPolicy getFailPolicy();

  /**
   * Set the connection retry interval.
   *
   * @param milliseconds
   *          The retry interval.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setRetryInterval(
    long milliseconds) throws
    ConfigException;

  /**
   * Return the connection retry interval.
   *
   * @return The retry interval.
   */
  public long getRetryInterval();

  /**
   * Set the connection credentials.
   *
   * @param credentials
   *          The credentials.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setCredentials(
    Credentials credentials) throws
    ConfigException;

  /**
   * Return the connection credentials.
   *
   * @return The credentials.
   */
  public Credentials getCredentials();

  /**
   * Set the remote queue definition.
   *
   * @param definition
   *          The queue definition.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setQueueDefinition(
    String definition) throws
    ConfigException;

  /**
   * Return the remote queue definition.
   *
   * @return The queue definition.
   */
  public String getQueueDefinition();
}
