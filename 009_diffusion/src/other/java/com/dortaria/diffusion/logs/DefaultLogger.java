package com.dortaria.diffusion.logs;

import java.util.logging.Level;

/**
 * DefaultLogger implements the LogWriter API strictly so that
 * logging is always active, under all conditions.
 * <p>
 * See LogWriterImpl for implementation details.
 * </p>
 */
public final class DefaultLogger extends LogWriterImpl {
    /**
     * Constructor
     */
    public DefaultLogger(String name) {
        super(name);
    }

    @Override
	protected boolean isLoggable(Level level) {
        // Every level passes this check, so the is...Logging() guards never suppress a message.
        // The underlying Logger's level and its handlers still filter.
        return true;
    }
}
