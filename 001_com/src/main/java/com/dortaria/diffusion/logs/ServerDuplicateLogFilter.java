package com.dortaria.diffusion.logs;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Filter that only accepts records whose level is below the current console
 * log level, i.e. records the console handler would not output itself.
 */
public final class ServerDuplicateLogFilter implements Filter {

    /**
     * Accepts only records strictly below the console level. With the console at INFO (800), a
     * FINE (500) record passes and an INFO record does not.
     */
    @Override
    public boolean isLoggable(LogRecord record) {
        return ServerLogProvider.getConsoleLogLevel() > record.getLevel().intValue();
    }

}
