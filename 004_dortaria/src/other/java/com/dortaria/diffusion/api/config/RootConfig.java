package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Top level API configuration.
 */
public interface RootConfig
  extends Config {

  /**
   * @return <code>true</code> if the loaded configuration applies to a server
   *         connection; otherwise <code>false</code>.
   * 
   * @see #isClient()
   */
  public boolean isServer();

  /**
   * @return <code>true</code> if the loaded configuration applies to a client
   *         connection; otherwise <code>false</code>.
   * 
   * @see #isServer()
   */
  public boolean isClient();

  /**
   * Sets the number of bytes used to represent the message length fields
   * within a protocol based message stream.
   * 
   * @param messageLengthSize Length of the message length field in bytes.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getMessageLengthSize()
   * @see #setMaximumMessageSize(int)
   */
  @Deprecated
  public void setMessageLengthSize(int messageLengthSize)
      throws ConfigException;

  /**
   * @return The maximum number of bytes used to represent the message length
   *         fields within a protocol based message stream.
   * 
   * @see #setMessageLengthSize(int)
   */
  @Deprecated
  public int getMessageLengthSize();
  
  /**
   * Sets the maximum allowed value of a field stored in a protocol based 
   * message stream.
   * 
   * @param maximumMessageSize The maximum allowed value of a protocol based 
   *                           message field in bytes. 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getMaximumMessageSize()
   */
  public void setMaximumMessageSize(int maximumMessageSize)
      throws ConfigException;

  /**
   * @return The maximum allowed value of a field stored in a protocol based 
   * message stream.
   * 
   * @see #setMaximumMessageSize(int)
   */
  public int getMaximumMessageSize();

  /**
   * Sets the default character set for message data.
   * 
   * @param charset Character set used by the API for text based protocol
   *          messages.
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   * @see #getCharset()
   */
  @Deprecated
  public void setCharset(String charset)
      throws ConfigException;

  /**
   * Gets the character set for message data.
   * 
   * @return The character set for message data
   * @see #setCharset(String)
   */
  @Deprecated
  public String getCharset();

  /**
   * Sets the default capacity of newly created load message instances.
   * 
   * @param capacity
   *          Capacity of the message
   * @throws ConfigRestrictedException
   *           When the <code>restricted</code> flag of the configuration is
   *           already set.
   * @see #getDefaultLoadMessageCapacity()
   */
  public void setDefaultLoadMessageCapacity(int capacity)
      throws ConfigException;

  /**
   * Returns thr default capacity of newly created load message instances.
   * 
   * @return The default load message capacity.
   * @see #setDefaultLoadMessageCapacity(int)
   */
  public int getDefaultLoadMessageCapacity();

  /**
   * Sets the default capacity of newly created delta message instances.
   * 
   * @param capacity
   *          Capacity of the message
   * @throws ConfigRestrictedException
   *           When the <code>restricted</code> flag of the configuration is
   *           already set.
   * @see #getDefaultDeltaMessageCapacity()
   */
  public void setDefaultDeltaMessageCapacity(int capacity)
      throws ConfigException;

  /**
   * Returns thr default capacity of newly created delta message instances.
   * 
   * @return The default delta message capacity.
   * @see #setDefaultDeltaMessageCapacity(int)
   */
  public int getDefaultDeltaMessageCapacity();

  /**
   * Set the default multiplexer that new conversations will be assigned to.
   * 
   * @param defaultMultiplexerDefinition
   *          The name of the multiplexer.
   * @throws ConfigRestrictedException
   *           When the <code>restricted</code> flag of the configuration is
   *           already set.
   * @see #getDefaultMultiplexerDefinition()
   */
  @Deprecated
  public void setDefaultMultiplexerDefinition(String defaultMultiplexerDefinition)
      throws ConfigException;

  /**
   * Get the default multiplexer that new conversations will be assigned to.
   * 
   * @return The name of the multiplexer.
   * @see #setDefaultMultiplexerDefinition(String)
   */
  @Deprecated
  public String getDefaultMultiplexerDefinition();

  /**
   * Get timeouts configuration.
   * 
   * @return Timeouts configuration.
   */
  public TimeoutsConfig getTimeouts();

  /**
   * Get threads configuration.
   * 
   * @return Threads configuration.
   */
  public ThreadsConfig getThreads();

  /**
   * Retrieves a list of multiplexers.
   * 
   * @return The list of multiplexers.
   */
  @Deprecated
  public List<MultiplexerConfig> getMultiplexers();

  /**
   * Return a multiplexer.
   * 
   * @param name The multiplexer name to lookup.
   * 
   * @return The specified multiplexer.
   */
  @Deprecated
  public MultiplexerConfig getMultiplexer(String name);

  /**
   * Add a new multiplexer.
   * 
   * @param name The multiplexer name.
   * @return The new multiplexer.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *                                   of the configuration is already set.
   */
  public MultiplexerConfig addMultiplexer(String name)
      throws ConfigException;

  /**
   * Get formatting configuration.
   * 
   * @return Formatting configuration.
   */
  public FormattingConfig getFormatting();

  /**
   * Get write selector configuration.
   * 
   * @return Write selector configuration.
   */
  @Deprecated
  public WriteSelectorConfig getWriteSelectors();
  
  /**
   * Sets the number of threads used to read data from network connections.
   * 
   * @param numberOfReadSelectors Number of threads used to read data.
   * 
   * @throws ConfigRestrictedException When the <code>restricted</code> flag 
   *     of the configuration is already set.
   * @see #getNumberOfReadSelectors()
   */
  @Deprecated
  public void setNumberOfReadSelectors(int numberOfReadSelectors) throws ConfigException;

  /**
   * Returns the number of threads used to read data from network connections.
   * 
   * @return The number of threads used to read data. 
   * 
   * @see #setNumberOfReadSelectors(int)
   */
  @Deprecated
  public int getNumberOfReadSelectors();
  
  /**
   * Enable logging of message data as part of log messages that describe topic messages.
   * 
   * @param logMessageData true if log lines should include message data
   * @throws ConfigException if the value cannot be set
   */
  public void setLogMessageData(boolean logMessageData) throws ConfigException;

  /**
   * @return true is message data should be logged.
   */
  public boolean isLoggingMessageData();
}
