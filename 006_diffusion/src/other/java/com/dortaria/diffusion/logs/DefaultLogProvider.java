package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.LogWriter;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * The default implementation of a log provider, delegates logging to the JDK.
 * We offer a basic implementation in order to prevent the logging function from
 * failing simply because no logger has been provided.
 */
public final class DefaultLogProvider extends LogProviderImpl {

    /**
     * Constructor. Attaches a console handler to the root logger.
     */
    public DefaultLogProvider() {
        final Handler defaultHandler = new ConsoleHandler();
        defaultHandler.setFormatter(new LogFormatter("Diffusion API"));
        // The handler passes every level, so the root logger's WARNING level alone decides what
        // reaches the console.
        defaultHandler.setLevel(Level.ALL);
        final LogWriter logger = getRootLogger();
        logger.addHandler(defaultHandler);
        logger.setLevel(Level.WARNING);
    }
}
