package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.api.LogDescription;

/**
 * Configuration for Logging.
 *
 */
@SuppressWarnings("PMD.UseProperClassLoader")
@Deprecated
public interface LoggingConfig extends Config {

    /**
     * Set the default logging directory. The file logger is replaced by a logger which logs to the files as
     * configured but which is rooted on this directory.
     *
     * @param defaultLoggingDir
     *            The path to the default location for log files.
     *
     * @throws ConfigException
     *             (a) if a recoverable error occurs, (b) if a fatal error occurs while creating or replacing file
     *             loggers
     *@deprecated Log files can't be relocated at runtime.
     */
    @Deprecated
    void setDefaultLogDirectory(String defaultLoggingDir) throws ConfigException;

    /**
     * Get the default logging directory.
     *
     * @return the default log directory.
     */
    @Deprecated
    String getDefaultLogDirectory();

    /**
     * Set the console monitored log. Sets the name of the log which Diffusion should listen to once started up. This
     * enables the tooling to follow the startup process.
     *
     * @param sMonitoredLog
     *            The name of the log which contains the Server Info Startup message.
     *
     * @throws ConfigException
     *             if a recoverable error occurs.
     *@deprecated Diffusion no longer writes to console.
     */
    @Deprecated
    void setConsoleMonitoredLog(String sMonitoredLog) throws ConfigException;

    /**
     * Get the console monitored log.
     *
     * @return the console monitored log.
     */
    @Deprecated
    String getConsoleMonitoredLog();

    /**
     * @return the console log level
     */
    LogDescription.LogLevel getConsoleLogLevel();

    /**
     * @return true if message data is logged
     */
    boolean isLoggingMessageData();

    /**
     * @return the name of the server log
     */
    String getServerLog();

    /**
     * @return true if logging is asynchronous
     */
    boolean isAsyncLogging();

    /**
     * @return the size of the asynchronous logging queue
     */
    int getLoggingQueueSize();

    /**
     * @return true if thread names are logged
     */
    boolean isLoggingThreadNames();

    /**
     * Get the log with the given name.
     *
     * @param name the log name
     * @return the log configuration, or null if there is none of that name
     */
    LogConfig getLog(String name);

}
