package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.api.LogDescription;

import java.util.List;

/**
 * Interface through which the Logging configuration may be modified.
 */
public interface LoggingConfig extends Config {

    /**
     * Get the configuration root.
     */
    @Deprecated
    RootConfig getRoot();

    /**
     * Sets the log level of the console.
     *
     * @param consoleLogLevel The log level.
     */
    void setConsoleLogLevel(LogDescription.LogLevel consoleLogLevel) throws ConfigException;

    /**
     * Returns the configured console log level.
     *
     * @return The console log level.
     */
    LogDescription.LogLevel getConsoleLogLevel();

    /**
     * Sets whether to log the topic data and meta data of topics.
     *
     * @param logMessageData {@code true} to output message data.
     */
    void setLogMessageData(boolean logMessageData) throws ConfigException;

    /**
     * Determines whether the topic data and meta data of topics is set to be included in the logs.
     *
     * @return {@code true} if message data will be output.
     */
    boolean isLoggingMessageData();

    /**
     * Sets the name of the log used by the server.
     *
     * @param serverLog The name of the log.
     */
    void setServerLog(String serverLog) throws ConfigException;

    /**
     * Returns the name of the log used by the server.
     *
     * @return The name of the server log.
     */
    String getServerLog();

    /**
     * Sets the default directory for log files.
     *
     * @param defaultLogDirectory The directory name.
     */
    void setDefaultLogDirectory(String defaultLogDirectory) throws ConfigException;

    /**
     * Returns the default directory for log files.
     *
     * @return The default log directory.
     */
    String getDefaultLogDirectory();

    /**
     * Determines whether asynchronous logging is to be enabled.
     *
     * @param asyncLogging {@code true} to enable asynchronous logging.
     */
    void setAsyncLogging(boolean asyncLogging) throws ConfigException;

    /**
     * Returns whether asynchronous logging is enabled.
     *
     * @return {@code true} if asynchronous logging is enabled.
     */
    boolean isAsyncLogging();

    /**
     * Sets the size of the logging queue used when asynchronous logging is enabled.
     *
     * @param loggingQueueSize The size of the queue.
     */
    void setLoggingQueueSize(int loggingQueueSize) throws ConfigException;

    /**
     * Returns the size of the logging queue used when asynchronous logging is enabled.
     *
     * @return The size of the logging queue.
     */
    int getLoggingQueueSize();

    /**
     * Configures whether thread names are printed with all logging output.
     *
     * @param logThreadNames {@code true} will cause thread names to be written to logs.
     */
    void setLogThreadNames(boolean logThreadNames) throws ConfigException;

    /**
     * Determines whether thread names are printed with all logging output.
     *
     * @return {@code true} if thread names will be written to logs.
     */
    boolean isLoggingThreadNames();

    /**
     * Returns an immutable list of all log configurations.
     *
     * @return The list of all log configurations.
     */
    List<LogConfig> getLogs();

    /**
     * Gets the log configuration for the given log name.
     *
     * @param name The name of the log.
     * @return The configured log or null if the log is not defined.
     */
    LogConfig getLog(String name);

    /**
     * Adds a log with the specified name, and returns its configuration.
     * If a log with the same name already exists, then the existing configuration is returned.
     *
     * @param name The name of the log.
     * @return The configured log.
     */
    LogConfig addLog(String name) throws ConfigException;

    /**
     * Removes the given log.
     *
     * @param name The name of the log.
     * @return The configured log that was removed, or null if the log is not defined.
     *
     */
    LogConfig removeLog(String name) throws ConfigException;
}
