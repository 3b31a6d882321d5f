package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.LogWriter;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * A subclass of LogProviderImpl that binds itself to a console handler
 * until explicitly overridden by the user.  As soon as the user calls
 * addHandler(Handler), this class removes its default Handler
 * (remember the default Handler is associated with the default logger, shared
 * by all instances of this LogProvider implementation).
 * <p>
 * See LogProviderImpl for implementation details.
 * </p>
 */
public final class DefaultLogProvider extends LogProviderImpl {
    /**
     * This is the console handler attached at construction. It becomes null once a caller's
     * handler replaces it, so the removal happens only once.
     */
    private Handler theDefaultHandler = null;

    /**
     * Constructor
     */
    public DefaultLogProvider() {
        super();
        LogWriter logger = getLogger();
        theDefaultHandler = new ConsoleHandler();
        theDefaultHandler.setFormatter(new LogFormatter());
        theDefaultHandler.setLevel(Level.ALL);
        logger.addHandler(theDefaultHandler);
    }

    /**
     * Creates a new DefaultLogger.
     */
    @Override
    protected LogWriterImpl newLogger(String name) {
        return new DefaultLogger(name);
    }

    @Override
    public void addHandler(Handler handler) {
        if (theDefaultHandler != null) {
            // Flush first so that output still buffered in the console handler is written before
            // the handler is detached.
            theDefaultHandler.flush();
            getLogger().removeHandler(theDefaultHandler);
            theDefaultHandler = null;
        }

        super.addHandler(handler);
    }
}
