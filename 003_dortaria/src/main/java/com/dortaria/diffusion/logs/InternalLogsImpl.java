package com.dortaria.diffusion.logs;

/**
 * Default implementation of the LogService class.<br/>
 * <p>
 * This does not rely upon OSGi service mechanism to return a service and
 * instead relies on external code to set the service to use.
 * 
 */
final class InternalLogsImpl {
    

    private volatile LogProvider theLogProvider;

 
    boolean isAvailable() {
        // Returns false until a provider is set or created lazily.
        return theLogProvider != null;
    }


    /**
     * @return the static logging facility for the API.
     */
    LogProvider getLogProvider() {
        // Double-checked locking. The volatile field ensures other threads see the provider fully
        // constructed.
        if (theLogProvider == null) {
            synchronized (this) {
                if (theLogProvider == null) {
                    theLogProvider = new DefaultLogProvider();
                }
            }
        }
        return theLogProvider;
    }


    /**
     * Set the LoggingService object to use.
     * 
     * @param aLogProvider the logging service object
     */
    void setLogProvider(LogProvider aLogProvider) {
        theLogProvider = aLogProvider;
    }
}
