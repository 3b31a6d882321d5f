package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.LogDescription;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.LogConfig;
import com.dortaria.diffusion.api.config.LoggingConfig;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link LogConfig}.
 * 
 */
public final class LogConfigImpl extends ConfigImpl implements LogConfig {

    /**
     * Default log files pattern ("%s.log").
     */
    public static final String DEFAULT_FILE_PATTERN = "%s.log";

    /**
     * The parent logging configuration.
     */
    private final LoggingConfig theLogging;

    /**
     * The log name.
     */
    private final String theName;

    /**
     * The log's directory (if different from the default).
     */
    private String theLogDirectory = null;

    /**
     * The log's file pattern.
     */
    private String theFilePattern = DEFAULT_FILE_PATTERN;

    /**
     * The log's level.
     */
    private LogDescription.LogLevel theLevel = LogDescription.LogLevel.ADVICE;

    /**
     * Indicates whether this is an XML format log.
     */
    private boolean thisIsXmlFormat = false;

    /**
     * The logfile size limit.
     */
    private int theFileLimit = 0;

    /**
     * Indicates whether this log appends on re-start or overwrites (default is
     * to overwrite).
     */
    private boolean thisAppends = false;

    /**
     * The logfile count.
     */
    private int theFileCount = 1;

    /**
     * The frequency of log rotation, as a value in the units specified by
     * {@link #rotationUnit}. If set to a value less than or equal to zero
     * logs are not rotated according to any specific schedule.
     */
    private int rotationPeriod = -1;

    /**
     * The units in which {@link #rotationPeriod} is specified, or
     * <code>null</code> if logs are not rotated according to any specific
     * schedule.
     */
    private TimeUnit rotationUnit = null;

    /** Logger */
    protected static final Logger LOG =
        LoggerFactory.getLogger(LogConfigImpl.class);

    /**
     * Construct a log configuration with the given name and parent logging
     * configuration.
     * 
     * @param owner the parent logging configuration
     * @param name the log name
     * @throws ConfigException on error
     */
    public LogConfigImpl(LoggingConfig owner, String name)
        throws ConfigException {

        // The owner is stored as given. Only the name is validated, and a failing name check
        // aborts construction.
        theLogging = owner;
        theName = checkAndTrim("Log definition name", name);
    }

    /*
     * @see
     * com.dortaria.diffusion.api.config.LogConfig#getLogging()
     */
    /** {@inheritDoc} */
    @Override
    public LoggingConfig getLogging() {
        return theLogging;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LogConfig#getName()
     */
    /** {@inheritDoc} */
    @Override
    public String getName() {
        return theName;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.LogConfig#setLogDirectory(java.lang.String)
     */
    /** {@inheritDoc} */
    @Override
    public void setLogDirectory(String directory) throws ConfigException {
        // The directory is stored without any check. Null, the initial value, leaves this log
        // without a directory of its own.
        failIfLocked();
        theLogDirectory = directory;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.LogConfig#getLogDirectory()
     */
    /** {@inheritDoc} */
    @Override
    public String getLogDirectory() {
        return theLogDirectory;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.LogConfig#setFilePattern(java.lang.String)
     */
    /** {@inheritDoc} */
    @Override
    public void setFilePattern(String filePattern) throws ConfigException {
        failIfLocked();
        // Unlike the directory, the pattern goes through checkAndTrim, as the log name does.
        theFilePattern = checkAndTrim("File pattern", filePattern);
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.LogConfig#getFilePattern()
     */
    /** {@inheritDoc} */
    @Override
    public String getFilePattern() {
        return theFilePattern;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LogConfig#setLevel(com.dortaria.diffusion.api.LogDescription.LogLevel)
     */
    /** {@inheritDoc} */
    @Override
    public void setLevel(LogDescription.LogLevel level) throws ConfigException {
        // Every setter here calls failIfLocked before touching a field, so a call that throws
        // leaves the state unchanged.
        failIfLocked();
        // A null level is ignored rather than rejected. The previous level stays, which is ADVICE
        // by default.
        if (level != null) {
            theLevel = level;
        }
    }

    /**
     * @see com.dortaria.diffusion.api.config.LogConfig#getLevel()
     */
    /** {@inheritDoc} */
    @Override
    public LogDescription.LogLevel getLevel() {
        return theLevel;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LogConfig#setXmlFormat(boolean)
     */
    /** {@inheritDoc} */
    @Override
    public void setXmlFormat(boolean xmlFormat) throws ConfigException {
        failIfLocked();
        thisIsXmlFormat = xmlFormat;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LogConfig#isXmlFormat()
     */
    /** {@inheritDoc} */
    @Override
    public boolean isXmlFormat() {
        return thisIsXmlFormat;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LogConfig#setFileLimit(int)
     */
    /** {@inheritDoc} */
    @Override
    public void setFileLimit(int limit) throws ConfigException {
        failIfLocked();
        // The lower bound of 0 is allowed, matching the default of 0.
        theFileLimit = checkRange("File limit", limit, 0, Integer.MAX_VALUE);
    }

    /**
     * @see com.dortaria.diffusion.api.config.LogConfig#getFileLimit()
     */
    /** {@inheritDoc} */
    @Override
    public int getFileLimit() {
        return theFileLimit;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LogConfig#setFileAppend(boolean)
     */
    /** {@inheritDoc} */
    @Override
    public void setFileAppend(boolean append) throws ConfigException {
        failIfLocked();
        thisAppends = append;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LogConfig#isFileAppend()
     */
    /** {@inheritDoc} */
    @Override
    public boolean isFileAppend() {
        return thisAppends;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LogConfig#setFileCount(int)
     */
    /** {@inheritDoc} */
    @Override
    public void setFileCount(int fileCount) throws ConfigException {
        failIfLocked();
        // At least one file is required. The default is 1.
        theFileCount =
            checkRange("File count", fileCount, 1, Integer.MAX_VALUE);
    }

    /**
     * @see com.dortaria.diffusion.api.config.LogConfig#getFileCount()
     */
    /** {@inheritDoc} */
    @Override
    public int getFileCount() {
        return theFileCount;
    }

    /**
     * @see com.dortaria.diffusion.api.config.LogConfig#setRotateDaily(boolean)
     */
    @Override
    public void setRotateDaily(boolean rotateDaily) throws ConfigException {
        failIfLocked();

        // This is logged on every call, including calls with false and calls that change nothing.
        LOG.warn(
            "rotate-daily is deprecated. " +
            "Use the log attribute rotation-period instead.");

        // Only the initial -1 counts as "no period set". Any other stored period, even 0, wins
        // over the daily flag. A false flag never clears an existing period.
        if (rotateDaily && rotationPeriod == -1) {
            // Only applies when no rotation period has been set
            setRotationPeriod(1, TimeUnit.DAYS);
        }
    }

    /**
     * @see com.dortaria.diffusion.api.config.LogConfig#isRotatedDaily()
     */
    @Override
    public boolean isRotatedDaily() {
        return rotationPeriod > 0 && rotationUnit != null &&
            rotationUnit.toMillis(rotationPeriod) == TimeUnit.DAYS.toMillis(1);
    }

    @Override
    public void setRotationPeriod(int period, TimeUnit unit)
            throws ConfigException {
        // Period and unit are stored as given, with no range or null check. Per the field
        // comments, a period of zero or less means no scheduled rotation. Once a value other than
        // -1 is stored, setRotateDaily(true) no longer applies.
        failIfLocked();
        this.rotationPeriod = period;
        this.rotationUnit = unit;
    }

    @Override
    public int getRotationPeriod() {
        return rotationPeriod;
    }

    @Override
    public TimeUnit getRotationTimeUnit() {
        return rotationUnit;
    }
}
