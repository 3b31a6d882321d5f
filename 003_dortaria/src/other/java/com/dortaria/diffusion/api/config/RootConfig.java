package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Configuration root interface.
 *
 */
public interface RootConfig extends Config {

  /**
   * Returns the flag letting you know whether this is a server.
   * 
   * @return True if a server.
   */
  public boolean isServer();

  /**
   * Returns the flag letting you know whether this is a client.
   * 
   * @return True if a client.
   */
  public boolean isClient();

  /**
   * Set the message length size in bytes.
   *
   * @param size
   *          The length size in bytes.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setMessageLengthSize(
    int size) throws
    ConfigException;

  /**
   * Return the message length size in bytes.
   *
   * @return The length size in bytes.
   */
  public int getMessageLengthSize();

  /**
   * Set the maximum message length in bytes.
   *
   * @param bytes
   *          The length in bytes.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setMaximumMessageSize(
    int bytes) throws
    ConfigException;

  /**
   * Return the maximum message length in bytes.
   *
   * @return The length in bytes.
   */
  public int getMaximumMessageSize();

  /**
   * Set the charset to use. The string charset name must be supported by the
   * runtime.
   *
   * @param charset
   *          The charset name.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setCharset(
    String charset) throws
    ConfigException;

  /**
   * Return the charset name.
   *
   * @return The charset name.
   */
  public String getCharset();

  /**
   * Set the default capacity (in bytes) given to the streaming buffer for a new
   * client.
   *
   * @param capacity
   *          The default capacity (in bytes) given to the streaming buffer for
   *          a new client. The value cannot exceed
   *          maximumMessageLengthBytes*sessionQueueMaximum.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setDefaultLoadMessageCapacity(
    int capacity) throws
    ConfigException;

  /**
   * Return the default capacity (in bytes) given to the streaming buffer for a
   * new client.
   *
   * @return The default capacity (in bytes) given to the streaming buffer for a
   *         new client.
   */
  public int getDefaultLoadMessageCapacity();

  /**
   * Set the default topic capacity (in bytes) to be given to the streaming
   * buffer when it is asked to replace a stream with an empty stream. The value
   * cannot exceed [max. message size]*[session queue max.].
   *
   * @param capacity
   *          The default topic capacity (in bytes) to be given to the streaming
   *          buffer when it is asked to replace a stream with an empty stream.
   *          The value cannot exceed [max. message size]*[session queue max.].
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setDefaultDeltaMessageCapacity(
    int capacity) throws
    ConfigException;

  /**
   * Return the default topic capacity (in bytes) to be given to the streaming
   * buffer when it is asked to replace a stream with an empty stream.
   *
   * @return The default topic capacity (in bytes) to be given to the streaming
   *         buffer when it is asked to replace a stream with an empty stream.
   */
  public int getDefaultDeltaMessageCapacity();

  /**
   * Set the default multiplexer definition.
   *
   * @param definition
   *          The default multiplexer definition.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setDefaultMultiplexerDefinition(
    String definition) throws
    ConfigException;

  /**
   * Return the default multiplexer definition.
   *
   * @return The default multiplexer definition.
   */
  public String getDefaultMultiplexerDefinition();

  /**
   * Return the timeout configuration.
   *
   * @return Timeouts configuration.
   */
  public TimeoutsConfig getTimeouts();

  /**
   * Return the queues configuration.
   *
   * @return Queues configuration.
   */
  public QueuesConfig getQueues();

  /**
   * Return the conflation configuration.
   *
   * @return Conflation configuration.
   */
  public ConflationConfig getConflation();

  /**
   * Return the threads configuration.
   *
   * @return Threads configuration.
   */
  public ThreadsConfig getThreads();

  /**
   * Return the list of current client multiplexer definitions.
   *
   * @return The list.
   */
  public List<MultiplexerConfig> getMultiplexers();

  /**
   * Return the specified client multiplexer.
   *
   * @param name
   *          The name of the client multiplexer.
   * @return The multiplexer definition or null if not found.
   */
  public MultiplexerConfig getMultiplexer(
    String name);

  /**
   * Add a client multiplexer definition.
   *
   * @param name
   *          The name of the multiplexer.
   * @return The new configuration object.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public MultiplexerConfig addMultiplexer(
    String name) throws
    ConfigException;

  /**
   * Return the logging configuration.
   *
   * @return Logging configuration.
   */
  public LoggingConfig getLogging();

  /**
   * Return the formatting configuration.
   *
   * @return Formatting configuration.
   */
  public FormattingConfig getFormatting();

  /**
   * Return the write selector configuration.
   *
   * @return Write selector configuration.
   */
  public WriteSelectorConfig getWriteSelectors();
}
