package com.dortaria.diffusion.logs.i18n;

/**
 * Counts the messages of one message code logged at each level.
 */
public interface LogCounter {

    /**
     * Count a message logged at trace level.
     */
    void incrementTrace();

    /**
     * Count a message logged at debug level.
     */
    void incrementDebug();

    /**
     * Count a message logged at info level.
     */
    void incrementInfo();

    /**
     * Count a message logged at warn level.
     */
    void incrementWarn();

    /**
     * Count a message logged at error level.
     */
    void incrementError();
}
