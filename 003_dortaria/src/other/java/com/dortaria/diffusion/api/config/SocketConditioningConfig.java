package com.dortaria.diffusion.api.config;

/**
 * Socket conditioning configuration interface.
 *
 */
public interface SocketConditioningConfig extends Config {

  /**
   * ReturnThe owner configuration reference.
   *
   * @return Connector configuration.
   */
  public ConnectorConfig getConnector();

  /**
   * Set the input buffer size. Tip - this should be set to a multiple of the
   * message length size.
   *
   * @param size
   *          The buffer size.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setInputBufferSize(
    int size) throws
    ConfigException;

  /**
   * Return the input buffer size. Tip - this should be set to a multiple of the
   * message length size.
   *
   * @return The buffer size.
   */
  public int getInputBufferSize();

  /**
   * Set the output buffer size. Tip - this should be set to a multiple of the
   * message length size.
   *
   * @param size
   *          The buffer size.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setOutputBufferSize(
    int size) throws
    ConfigException;

  /**
   * Return the output buffer size. Tip - this should be set to a multiple of
   * the message length size.
   *
   * @return The buffer size.
   */
  public int getOutputBufferSize();

  /**
   * Set the keep alive flag.
   *
   * @param enable
   *          The keep alive flag.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setKeepAlive(
    boolean enable) throws
    ConfigException;

  /**
   * Return the keep alive flag.
   *
   * @return The keep alive flag.
   */
  public boolean isKeepAlive();

  /**
   * Set the no delay flag.
   *
   * @param enable
   *          The no delay flag.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setNoDelay(
    boolean enable) throws
    ConfigException;

  /**
   * Return the no delay flag.
   *
   * @return The no delay flag.
   */
  public boolean isNoDelay();

  /**
   * Set the reuse address flag.
   *
   * @param enable
   *          The reuse address flag.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setReuseAddress(
    boolean enable) throws
    ConfigException;

  /**
   * Return the reuse address flag.
   *
   * @return The reuse address flag.
   */
  public boolean isReuseAddress();
}
