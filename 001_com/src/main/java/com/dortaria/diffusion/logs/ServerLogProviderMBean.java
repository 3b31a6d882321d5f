package com.dortaria.diffusion.logs;

/**
 * ServerLogProvider Mbean interface
 */
public interface ServerLogProviderMBean {

    // Console Log Level methods
    /**
     * From management interface to return current log level - a localised
     * string is returned to aid in translation
     * 
     * @return the current log level
     */
    String getCurrentConsoleLogLevel();

    /**
     * From management interface to set log level for console handler
     */
    void setConsoleLogLevelAll();

    /**
     * From management interface to set log level for console handler
     */
    void setConsoleLogLevelOff();

    /**
     * From management interface to set log level for console handler
     */
    void setConsoleLogLevelFine();

    /**
     * From management interface to set log level for console handler
     */
    void setConsoleLogLevelInfo();

    /**
     * From management interface to set log level for console handler
     */
    void setConsoleLogLevelWarning();

    /**
     * From management interface to set log level for console handler
     */
    void setConsoleLogLevelSevere();

    // File Log Level methods
    /**
     * From management interface to return current log level - a localised
     * string is returned to aid in translation
     * 
     * @return the current log level
     */
    String getCurrentFileLogLevel();

    /**
     * From management interface to set log level for file handler
     */
    void setFileLogLevelAll();

    /**
     * From management interface to set log level for file handler
     */
    void setFileLogLevelOff();

    /**
     * From management interface to set log level for file handler
     */
    void setFileLogLevelFine();

    /**
     * From management interface to set log level for file handler
     */
    void setFileLogLevelInfo();

    /**
     * From management interface to set log level for file handler
     */
    void setFileLogLevelWarning();

    /**
     * From management interface to set log level for file handler
     */
    void setFileLogLevelSevere();

    // Statistics

    /**
     * From management interface to start logging stats
     * 
     * @throws Exception - if there is a problem starting the stats logging
     */
    void startLoggingStats() throws Exception;

    /**
     * From management interface to stop logging stats
     */
    void stopLoggingStats();

    /**
     * From management interface to set the stats logging interval
     * 
     * @param interval - the interval in seconds
     */
    void setIntervalInSecondsForLoggingStats(long interval);

    /**
     * From management interface to return the stats logging interval
     * 
     * @return the interval in seconds
     */
    long getIntervalInSecondsForLoggingStats();

    /**
     * From management interface
     * 
     * @return true if logging stats
     */
    boolean isLoggingStats();

}
