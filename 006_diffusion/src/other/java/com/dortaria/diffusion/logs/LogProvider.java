package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.LogWriter;

/**
 * Abstraction for creating loggers.
 */

public interface LogProvider {

    /**
     * root logger.
     *
     * @return root logger
     */
    LogWriter getRootLogger();

    /**
     * Create a logger with the given name.
     *
     * @param name the logger name
     * @return the new logger
     */
    LogWriter createLogger(String name);
}
