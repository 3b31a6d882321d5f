package com.dortaria.diffusion.logs;

import java.util.logging.Level;

/**
 * Extends Logging utility class to ensure logging is only done when the level
 * of logging is enabled.
 */
public final class ServerLogger extends LogWriterImpl {

    /**
     * Constructor
     * 
     * @param theName - of the logger
     */
    public ServerLogger(String theName) {
        super(theName);
    }

    /**
     * Only logs if the level being logged is not lower than the lowest log
     * level
     */
    @Override
    protected boolean isLoggable(Level level) {
        if (level != null) {
            // Records at exactly the lowest level pass, and null levels never do. Example: with
            // lowest FINE (500), INFO (800) passes and FINER (400) does not.
            return level.intValue() >= ServerLogProvider.getLowestLogLevel().intValue();
        }

        return false;
    }
}
