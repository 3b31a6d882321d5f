package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.LogWriter;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * Default Java logging-based implementation of <code>LogProvider</code>
 * interface used when no log provider set by OSGi container.
 * 
 */
public final class DefaultLogProvider extends LogProviderImpl {

    private Handler theDefaultHandler = null;

    /**
     * Configure the internal logging facility for Diffusion.
     */
    public DefaultLogProvider() {
        final LogWriter rootlogger = getLogger();

        // Setup the default log handler during the construction of the logging
        // facility. This will be removed as soon as the first custom handler is
        // added.
        //
        theDefaultHandler = new ConsoleHandler();
        // The handler accepts every level, so the logger's WARNING level alone decides what
        // reaches the console.
        theDefaultHandler.setFormatter(new LogFormatter("Diffusion API"));
        theDefaultHandler.setLevel(Level.ALL);

        rootlogger.addHandler(theDefaultHandler);
        rootlogger.setLevel(Level.WARNING);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void addHandler(Handler ahandler) {
        // Turn off the logging to the console as the user has defined their own
        // log handler
        //
        if (theDefaultHandler != null) {
            // Flush before removing so console output that is already buffered is not lost.
            theDefaultHandler.flush();
            this.getLogger().removeHandler(theDefaultHandler);
            // Clearing the field means only the first added handler removes the console handler;
            // later calls just add.
            theDefaultHandler = null;
        }

        // Add the handler to the top level logger
        super.addHandler(ahandler);
    }
}
