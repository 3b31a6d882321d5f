package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.LogDescription;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.LogConfig;
import com.dortaria.diffusion.api.config.LoggingConfig;
import com.dortaria.diffusion.api.config.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link LoggingConfig}.
 * 
 */
public final class LoggingConfigImpl extends ConfigImpl implements LoggingConfig {

    /** The default log files directory. */
    public static final String DEFAULT_LOG_DIRECTORY = "logs";

    /**  The server or client configuration that owns this. */
    private final Config theServer;

    /** The console log level. */
    private LogDescription.LogLevel theConsoleLogLevel = LogDescription.LogLevel.INFO;

    /** Whether the logging of message data should be enabled. */
    private boolean thisLogsMessageData = true;

    /**
     * The default log directory. This is used for all logs (defined as part of
     * the logging configuration) that do not have their own directory defined.
     */
    private String theDefaultLogDirectory = DEFAULT_LOG_DIRECTORY;

    /** Whether this uses asynchronous logging. */
    private boolean thisIsAsyncLogging = true;

    /** Logging queue size. */
    private int theLoggingQueueSize = 131072;

    /** Whether thread names are logged. */
    private boolean thisLogsThreadNames = true;

    /** The name of the log that the console shows (if any). */
    private String theConsoleMonitoredLog = null;

    /** The name of the log to which the server log should be sent (if any). */
    private String theServerLog = null;

    /** The collection of log configurations. */
    private Map<String, LogConfig> theLogs;

    /**
     * Construct a container for the logging configuration.
     * 
     * @param owner the server or client configuration
     */
    public LoggingConfigImpl(Config owner) {
        // The map keeps insertion order, so getLogs returns logs in the order they were added.
        theServer = owner;
        theLogs = new LinkedHashMap<>();
    }

    /*
     * @see com.dortaria.diffusion.api.internal.config
     * .ConfigImpl#setLocked(boolean)
     */
    /** {@inheritDoc} */
    @Override
    public void setLocked(boolean locked) {
        // Locking cascades to every child log. The cast relies on each entry being a
        // LogConfigImpl, as addLog creates.
        super.setLocked(locked);

        // Lock/unlock all of the logs
        for (LogConfig log : theLogs.values()) {
            ((LogConfigImpl) log).setLocked(locked);
        }
    }

    /* (non-Javadoc)
     * @return the configuration that owns this
     */
    public Config getServer() {
        return theServer;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LoggingConfig#setConsoleLogLevel(com.dortaria.diffusion.api.LogDescription.LogLevel)
     */
    /** {@inheritDoc} */
    public void setConsoleLogLevel(LogDescription.LogLevel level) throws ConfigException {
        failIfLocked();
        // Null is ignored, and the level keeps its previous value, which is INFO by default.
        if (level != null) {
            theConsoleLogLevel = level;
        }
    }

    /**
     * @see com.dortaria.diffusion.api.config.LoggingConfig#getConsoleLogLevel()
     */
    /** {@inheritDoc} */
    public LogDescription.LogLevel getConsoleLogLevel() {
        return theConsoleLogLevel;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LoggingConfig#setLogMessageData(boolean)
     */
    /** {@inheritDoc} */
    public void setLogMessageData(boolean logMessageData)
        throws ConfigException {
        failIfLocked();
        thisLogsMessageData = logMessageData;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LoggingConfig#isLoggingMessageData()
     */
    /** {@inheritDoc} */
    public boolean isLoggingMessageData() {
        return thisLogsMessageData;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LoggingConfig#setServerLog(java.lang.String)
     */
    /** {@inheritDoc} */
    public void setServerLog(String serverLog) throws ConfigException {
        failIfLocked();

        // Null clears the server log setting and needs no matching log.
        if (serverLog == null) {
            theServerLog = null;
            return;
        }

        // A non-null name must already be defined, so a log has to be added before it can be
        // chosen as the server log. The lookup uses the name exactly as given, while addLog keys
        // logs by trimmed name.
        LogConfig log = getLog(serverLog);
        if (log == null) {
            throw new ConfigException("Log " + serverLog + " is not defined");
        }

        theServerLog = serverLog;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LoggingConfig#getServerLog()
     */
    /** {@inheritDoc} */
    public String getServerLog() {
        return theServerLog;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LoggingConfig#setDefaultLogDirectory(java.lang.String)
     */
    /** {@inheritDoc} */
    @Override
    public void setDefaultLogDirectory(String directory) throws ConfigException {
        failIfLocked();
        // The default directory goes through checkAndTrim, unlike per-log directories.
        theDefaultLogDirectory = checkAndTrim("Default log directory", directory);
    }

    /**
     * @see com.dortaria.diffusion.api.config.LoggingConfig#getDefaultLogDirectory()
     */
    /** {@inheritDoc} */
    @Override
    public String getDefaultLogDirectory() {
        return theDefaultLogDirectory;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LoggingConfig#setAsyncLogging(boolean)
     */
    /** {@inheritDoc} */
    public void setAsyncLogging(boolean asyncLogging) throws ConfigException {
        failIfLocked();
        thisIsAsyncLogging = asyncLogging;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LoggingConfig#setLoggingQueueSize(int)
     */
    /** {@inheritDoc} */
    public void setLoggingQueueSize(int size) throws ConfigException {
        failIfLocked();
        // The minimum is 1. The default is 131072 (2^17).
        theLoggingQueueSize = checkRange("Logging queue size", size, 1, Integer.MAX_VALUE);
    }

    /**
     * @see com.dortaria.diffusion.api.config.LoggingConfig#getLoggingQueueSize()
     */
    /** {@inheritDoc} */
    public int getLoggingQueueSize() {
        return theLoggingQueueSize;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LoggingConfig#setLogThreadNames(boolean)
     */
    /** {@inheritDoc} */
    public void setLogThreadNames(boolean threadNameLogging) throws ConfigException {
        failIfLocked();
        thisLogsThreadNames = threadNameLogging;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LoggingConfig#isLoggingThreadNames()
     */
    /** {@inheritDoc} */
    public boolean isLoggingThreadNames() {
        return thisLogsThreadNames;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LoggingConfig#isAsyncLogging()
     */
    /** {@inheritDoc} */
    public boolean isAsyncLogging() {
        return thisIsAsyncLogging;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LoggingConfig#getLogs()
     */
    /** {@inheritDoc} */
    public List<LogConfig> getLogs() {
        // A new list is built on each call, so callers can change the list without affecting this
        // configuration. The LogConfig objects themselves are shared.
        return new ArrayList<LogConfig>(theLogs.values());
    }

    /**
     * @see com.dortaria.diffusion.api.config.LoggingConfig#getLog(java.lang.String)
     */
    /** {@inheritDoc} */
    public LogConfig getLog(String name) {
        // This is an exact-match lookup and returns null for an unknown name.
        return theLogs.get(name);
    }

    /**
     * @see com.dortaria.diffusion.api.config.LoggingConfig#addLog(java.lang.String)
     */
    /** {@inheritDoc} */
    public LogConfig addLog(String name) throws ConfigException {
        failIfLocked();
        // The trimmed name is both the map key and the log's own name, so names differing only in
        // surrounding whitespace count as duplicates.
        String logName = checkAndTrim("Log definition name", name);
        LogConfig log = theLogs.get(logName);
        if (log != null) {
            // Duplicates are rejected, not replaced. The message shows the name as passed, before
            // trimming.
            throw new ConfigException("Log " + name + " is already defined");
        }

        log = new LogConfigImpl(this, logName);
        theLogs.put(logName, log);

        return log;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LoggingConfig#removeLog(java.lang.String)
     */
    /** {@inheritDoc} */
    public LogConfig removeLog(String name) throws ConfigException {
        failIfLocked();
        // Removing the server log also clears the server log setting. This keeps that setting
        // either null or the name of a defined log. An unknown name changes nothing and returns
        // null.
        LogConfig log = theLogs.remove(name);
        if (log != null) {
            if (log.getName().equals(theServerLog)) {
                theServerLog = null;
            }
        }

        return log;
    }

    @Override
    public void setConsoleMonitoredLog(String log) throws ConfigException {
        failIfLocked();
        theConsoleMonitoredLog = log;
    }

    @Override
    public String getConsoleMonitoredLog() {
        return theConsoleMonitoredLog;
    }
}
