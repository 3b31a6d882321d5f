package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.api.LogDescription;

import java.util.concurrent.TimeUnit;

/**
 * Interface through which the Log configuration may be modified.
 */
public interface LogConfig extends Config, LogDescription {

    /**
     * Get the logging configuration that controls this log.
     */
    @Deprecated
    LoggingConfig getLogging();

    /**
     * Sets the log directory in which the log file exists.
     *
     * @param logDirectory The log directory.
     */
    void setLogDirectory(String logDirectory) throws ConfigException;

    /**
     * Set the file pattern for naming the logs on disk.
     *
     * @param filePattern The file pattern.
     */
    void setFilePattern(String filePattern) throws ConfigException;

    /**
     * Set the level of the Java Log.
     *
     * @param level The log level.
     */
    void setLevel(LogLevel level) throws ConfigException;

    /**
     * If true, log files are written using the XML format.
     * Otherwise, the simple format is used.
     *
     * @param xmlFormat {@code true} if using XML format;
     */
    void setXmlFormat(boolean xmlFormat) throws ConfigException;

    /**
     * Set the file limit.
     *
     * @param fileLimit The file limit.
     */
    void setFileLimit(int fileLimit) throws ConfigException;

    /**
     * Set the append mode for the log files.
     *
     * @param fileAppend {@code true} for appending to the file;
     */
    void setFileAppend(boolean fileAppend) throws ConfigException;

    /**
     * Set the files file count.
     *
     * @param fileCount The file count.
     */
    void setFileCount(int fileCount) throws ConfigException;

    /**
     * Get the file count.
     */
    public int getFileCount();

    /**
     * Enable daily log file rotation.
     *
     * @param rotateDaily {@code true} enables daily rotation.
     */
    void setRotateDaily(boolean rotateDaily) throws ConfigException;

    /**
     * Set the rotation period.
     *
     * @param rotationPeriod The rotation period.
     * @param rotationPeriodUnit The time unit for the rotation period.
     */
    void setRotationPeriod(int rotationPeriod, TimeUnit rotationPeriodUnit) throws ConfigException;
}
