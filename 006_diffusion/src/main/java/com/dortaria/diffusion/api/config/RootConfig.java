package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * {@link RootConfig} represents the root of the configuration tree for diffusion. It contains all of the configuration mandated within a diffusion configuration file.
 */
public interface RootConfig extends Config {
    
    /**
     * Returns <code>true</code> if the configuration describes a server.
     * 
     * @return <code>true</code> if the configuration describes a server.
     */
    public boolean isServer();
    
    /**
     * Returns <code>true</code> if the configuration describes a client.
     * 
     * @return <code>true</code> if the configuration describes a client.
     */
    public boolean isClient();
    
    /**
     * Sets the number of bytes used for the message length.
     * 
     * @param messageLengthSize the size of the message length field
     * 
     * @throws ConfigException
     */
    public void setMessageLengthSize(int messageLengthSize) throws ConfigException;
    
    /**
     * Returns the number of bytes used for the message length.
     * 
     * @return the size of the message length field
     */
    public int getMessageLengthSize();
    
    /**
     * Sets the maximum message size (in bytes).
     * 
     * @param maximumMessageSize the maximum message size
     * 
     * @throws ConfigException
     */
    public void setMaximumMessageSize(int maximumMessageSize) throws ConfigException;
    
    /**
     * Returns the maximum message size (in bytes).
     * 
     * @return the maximum message size
     */
    public int getMaximumMessageSize();
    
    /**
     * Sets the character set that is enabled for diffusion.
     * 
     * @param charset the character set
     * 
     * @throws ConfigException
     */
    public void setCharset(String charset) throws ConfigException;
    
    /**
     * Returns the character set that is enabled for diffusion.
     * 
     * @return the character set
     */
    public String getCharset();
    
    /**
     * Sets the size (in bytes) of the I/O buffers used for the loading messages.
     * 
     * @param defaultLoadMessageCapacity the size of the I/O buffers
     * 
     * @throws ConfigException
     */
    public void setDefaultLoadMessageCapacity(int defaultLoadMessageCapacity) throws ConfigException;
    
    /**
     * Returns the size (in bytes) of the I/O buffers used for the loading messages.
     * 
     * @return the size of the I/O buffers
     */
    public int getDefaultLoadMessageCapacity();
    
    /**
     * Sets the size (in bytes) of the I/O buffers used for the delta messages.
     * 
     * @param defaultDeltaMessageCapacity the size of the I/O buffers
     * 
     * @throws ConfigException
     */
    public void setDefaultDeltaMessageCapacity(int defaultDeltaMessageCapacity) throws ConfigException;
    
    /**
     * Returns the size (in bytes) of the I/O buffers used for the delta messages.
     * 
     * @return the size of the I/O buffers
     */
    public int getDefaultDeltaMessageCapacity();
    
    /**
     * Sets the default multiplexer to use when sending on a non multiplexed connection (e.g. a connection request with a null multiplexer definition).
     * 
     * @param defaultMultiplexerDefinition the definition of the multiplexer
     * 
     * @throws ConfigException
     */
    public void setDefaultMultiplexerDefinition(String defaultMultiplexerDefinition) throws ConfigException;
    
    /**
     * Returns the default multiplexer to use when sending on a non multiplexed connection (e.g. a connection request with a null multiplexer definition).
     * 
     * @return the definition of the multiplexer
     */
    public String getDefaultMultiplexerDefinition();
    
    /**
     * Returns the timeout configuration tree.
     * 
     * @return the timeout configuration tree
     */
    public TimeoutsConfig getTimeouts();
    
    /**
     * Returns the queues configuration tree.
     * 
     * @return the queues configuration tree
     */
    public QueuesConfig getQueues();
    
    /**
     * Returns the conflation configuration tree.
     * 
     * @return the conflation configuration tree
     */
    public ConflationConfig getConflation();
    
    /**
     * Returns the threads configuration tree.
     * 
     * @return the threads configuration tree
     */
    public ThreadsConfig getThreads();
    
    /**
     * Returns a list of multiplexer entries.
     * 
     * @return the list of multiplexer entries
     */
    public List<MultiplexerConfig> getMultiplexers();
    
    /**
     * Returns a named multiplexer entry.
     * 
     * @param name the multiplexer name
     * 
     * @return the multiplexer entry
     */
    public MultiplexerConfig getMultiplexer(String name);
    
    /**
     * Adds a named multiplexer entry to the multiplexer list. If the multiplexer already exists, its details will be updated.
     * 
     * @param name the multiplexer name
     * 
     * @return the updated (or newly created) multiplexer entry
     * 
     * @throws ConfigException
     */
    public MultiplexerConfig addMultiplexer(String name) throws ConfigException;
    
    /**
     * Returns the logging configuration tree.
     * 
     * @return the logging configuration tree
     */
    public LoggingConfig getLogging();
    
    /**
     * Returns the formatting configuration tree.
     * 
     * @return the formatting configuration tree
     */
    public FormattingConfig getFormatting();
    
    /**
     * Returns the write selectors configuration tree.
     * 
     * @return the write selectors configuration tree
     */
    public WriteSelectorConfig getWriteSelectors();
    
    /**
     * Sets the size of the pool of read selectors.
     * 
     * @param numberOfReadSelectors The size of the read selector pool.
     * 
     * @throws ConfigException
     */
    public void setNumberOfReadSelectors(int numberOfReadSelectors) throws ConfigException;
    
    /**
     * Returns the size of the pool of read selectors.
     * 
     * @return the size of the read selector pool.
     */
    public int getNumberOfReadSelectors();
    
}
