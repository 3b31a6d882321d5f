/*
 * Owns one root writer named "com.dortaria.diffusion" that carries all handlers. createLogger
 * returns child writers whose records pass up to that root's handlers.
 */
package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.LogWriter;

import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * Default Java logging-based implementation of <code>LogProvider</code>
 * interface used when no log provider set by OSGi container.
 * 
 */
public abstract class LogProviderImpl implements LogProvider {

    private LogWriterImpl theLogger =
            new LogWriterImpl("com.dortaria.diffusion");


    public LogProviderImpl() {
        // The root accepts every level and does not forward to its own parent, so its handlers'
        // levels alone filter what is written.
        theLogger.setUseParentHandlers(false);
        theLogger.setLevel(Level.ALL);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final LogWriter getLogger() {
        return theLogger;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void addHandler(Handler ahandler) {
        getLogger().addHandler(ahandler);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final void removeHandler(Handler ahandler) {
        getLogger().removeHandler(ahandler);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final LogWriter createLogger(Class<?> cls) {
        return createLogger(cls.getName());
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final LogWriter createLogger(String name) {
        // Each call builds a new writer. Because its parent is the root and it uses parent
        // handlers, its output reaches the handlers added through addHandler.
        final LogWriterImpl logger = new LogWriterImpl(name);
        logger.setParent(theLogger);
        logger.setUseParentHandlers(true);
        return logger;
    }

}
