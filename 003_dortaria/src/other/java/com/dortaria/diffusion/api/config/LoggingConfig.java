package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.api.LogDescription;

import java.util.List;

/**
 * Logging configuration.
 *
 */
public interface LoggingConfig extends Config
{
    /**
     * Get configuration for entire configuration file.
     *
     * @return configuration for entire configuration file
     */
    public RootConfig getRoot();

    /**
     * Set threshold level for console logging.
     *
     * @param consoleLogLevel the new log level for console logging
     * @throws ConfigException on failure
     */
    public void setConsoleLogLevel(LogDescription.LogLevel consoleLogLevel) throws ConfigException;

    /**
     * Get threshold level for console logging.
     *
     * @return current log level for console logging
     */
    public LogDescription.LogLevel getConsoleLogLevel();

    /**
     * Set message logging mode.
     *
     * @param logMessageData if true, enable logging of message data
     * @throws ConfigException on failure
     */
    public void setLogMessageData(boolean logMessageData) throws ConfigException;

    /**
     * Determine whether message data logging is enabled.
     *
     * @return whether message data logging is enabled.
     */
    public boolean isLoggingMessageData();

    /**
     * Set name of server log.
     *
     * @param serverLog name of server log
     * @throws ConfigException on failure
     */
    public void setServerLog(String serverLog) throws ConfigException;

    /**
     * Get name of server log.
     *
     * @return name of server log
     */
    public String getServerLog();

    /**
     * Set default log directory.
     *
     * @param defaultLogDirectory default log directory
     * @throws ConfigException on failure
     */
    public void setDefaultLogDirectory(String defaultLogDirectory) throws ConfigException;

    /**
     * Get default log directory.
     *
     * @return default log directory
     */
    public String getDefaultLogDirectory();

    /**
     * Set asynchronous logging mode.
     *
     * @param asyncLogging if true, enable asynchronous logging
     * @throws ConfigException on failure
     */
    public void setAsyncLogging(boolean asyncLogging) throws ConfigException;

    /**
     * Determine whether asynchronous logging is enabled.
     *
     * @return whether asynchronous logging is enabled
     */
    public boolean isAsyncLogging();

    /**
     * Set logging queue size.
     *
     * @param loggingQueueSize size of logging queue
     * @throws ConfigException on failure
     */
    public void setLoggingQueueSize(int loggingQueueSize) throws ConfigException;

    /**
     * Get logging queue size.
     *
     * @return size of logging queue
     */
    public int getLoggingQueueSize();

    /**
     * Set logging to include thread names.
     *
     * @param logThreadNames if true, enable logging thread names
     * @throws ConfigException on failure
     */
    public void setLogThreadNames(boolean logThreadNames) throws ConfigException;

    /**
     * Determine whether logging thread names is enabled.
     *
     * @return whether logging thread names is enabled
     */
    public boolean isLoggingThreadNames();

    /**
     * Get list of log configurations.
     *
     * @return list of log configurations
     */
    public List<LogConfig> getLogs();

    /**
     * Get named log configuration.
     *
     * @param logName name of log configuration
     *
     * @return named log configuration
     */
    public LogConfig getLog(String logName);

    /**
     * Add named log configuration.
     *
     * @param logName name of log configuration
     *
     * @return new named log configuration
     * @throws ConfigException on failure
     */
    public LogConfig addLog(String logName) throws ConfigException;

    /**
     * Remove named log configuration.
     *
     * @param logName name of log configuration
     *
     * @return removed named log configuration
     * @throws ConfigException on failure
     */
    public LogConfig removeLog(String logName) throws ConfigException;
}
