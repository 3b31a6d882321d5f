package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.api.LogDescription;

/**
 * Log configuration.
 *
 */
public interface LogConfig extends Config, LogDescription
{
    /**
     * Get configuration for entrie logging configuration.
     *
     * @return configuration for entrie logging configuration
     */
    public LoggingConfig getLogging();

    /**
     * Get name of log configuration.
     *
     * @return name of log configuration
     */
    @Override
    public String getName();

    /**
     * Set log directory for log.
     *
     * @param logDirectory log file directory for log.
     * @throws ConfigException on failure
     */
    public void setLogDirectory(String logDirectory) throws ConfigException;

    /**
     * Get log directory for log.
     *
     * @return current log file directory for log.
     */
    @Override
    public String getLogDirectory();

    /**
     * Set file pattern for log.
     *
     * @param filePattern log file pattern for log
     * @throws ConfigException on failure
     */
    public void setFilePattern(String filePattern) throws ConfigException;

    /**
     * Get file pattern for log.
     *
     * @return current log file pattern for log
     */
    @Override
    public String getFilePattern();

    /**
     * Set log level for log.
     *
     * @param level the new log level for the log
     * @throws ConfigException on failure
     */
    public void setLevel(LogLevel level) throws ConfigException;

    /**
     * Get log level for log.
     *
     * @return current log level for log
     */
    @Override
    public LogLevel getLevel();

    /**
     * Set XML formatting for log.
     *
     * @param xmlFormat if true, use XML formatting for log, otherwise use
     * plain text formatting.
     * @throws ConfigException on failure
     */
    public void setXmlFormat(boolean xmlFormat) throws ConfigException;

    /**
     * Determine if XML formatting is in use for log.
     *
     * @return if true, use XML formatting for log, otherwise use plain text
     * formatting
     */
    @Override
    public boolean isXmlFormat();

    /**
     * Set maximum file limit for log.
     *
     * @param fileLimit the maximum number of bytes to write to any one log file
     * @throws ConfigException on failure
     */
    public void setFileLimit(int fileLimit) throws ConfigException;

    /**
     * Get maximum file limit for log.
     *
     * @return current the maximum number of bytes to write to any one log file
     */
    @Override
    public int getFileLimit();

    /**
     * Set file append status for log.
     *
     * @param fileAppend if true, enable appending as the status for the current
     * file
     * @throws ConfigException on failure
     */
    public void setFileAppend(boolean fileAppend) throws ConfigException;

    /**
     * Get file append status for log.
     *
     * @return if true, enable appending as the status for the current file
     */
    @Override
    public boolean isFileAppend();

    /**
     * Set file count for pattern for log.
     *
     * @param fileCount the number of log files for this pattern
     * @throws ConfigException on failure
     */
    public void setFileCount(int fileCount) throws ConfigException;

    /**
     * Get file count for pattern for log.
     *
     * @return the number of log files for this pattern
     */
    @Override
    public int getFileCount();

    /**
     * Set daily rotation for log.
     *
     * @param rotateDaily if true, enable adding time and date to file name (to
     * enforce daily rotation)
     * @throws ConfigException on failure
     */
    public void setRotateDaily(boolean rotateDaily) throws ConfigException;

    /**
     * Get daily rotation for log.
     *
     * @return if true, enable adding time and date to file name (to enforce
     * daily rotation)
     */
    @Override
    public boolean isRotatedDaily();
}
