package com.dortaria.diffusion.logs;

/**
 * Internal logging service
 */
public final class InternalLogs {

    /** The log provider for logging in Diffusion Include*/
    private static volatile LogProvider theLogProvider;


    /**
     * Private Construction.
     */
    private InternalLogs() {
        // no construction
    }


    /**
     * 
     * @return true if we are available.
     */
    public static boolean isAvailable() {
        // False until a provider has been set or getLogProvider has created the default.
        return theLogProvider != null;
    }

    /**
     * Returns the log provider, lazily creating a default one if none has been set.
     *
     * @return the log provider
     */
    public static LogProvider getLogProvider() {
        // Double-checked locking: the volatile field makes the published provider visible fully
        // built, and the default is created at most once while the field stays non-null.
        if (theLogProvider == null) {
            synchronized (InternalLogs.class) {
                if (theLogProvider == null) {
                    theLogProvider = new DefaultLogProvider();
                }
            }            
        }
        return theLogProvider;
    }


    /**
     * Sets the underlying log provided for the log events.
     * 
     * @param provider the log provider
     */
    public static void setLogProvider(LogProvider provider) {
        // Passing null makes isAvailable false and lets the next getLogProvider create a default
        // provider.
        theLogProvider = provider;
    }
    
    /**
     * Stop the logging thread.
     */
    public static void stopLoggingThread() {
        LogWriterImpl.stopLoggingService();
    }
    

}
