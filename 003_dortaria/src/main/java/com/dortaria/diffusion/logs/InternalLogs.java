package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.LogWriter;

import java.util.logging.Handler;

/**
 * Interface for controlling Diffusion logs.
 * <p>
 * <b>WARNING: Diffusion specific - not part of the API</b>
 * 
 */
public final class InternalLogs {
    
    /**
     * Private constructor for utility class.
     */
    private InternalLogs() {
    }
    
    
    /**
     * Created when the class loads. Every static method here delegates to it.
     */
    private static InternalLogsImpl theInstance = new InternalLogsImpl();
  
  
    /**
     * @return <code>true</code> if the logging service is available
     */
    public static boolean isAvailable() {
        // Returns false until a provider is set or getLogProvider has been called once.
        return theInstance.isAvailable();
    }

 
    /**
     * @return the static logging facility for the API.
     */
    public static LogProvider getLogProvider() {
        // The first call with no provider set creates a DefaultLogProvider, which starts logging
        // warnings to the console.
        return theInstance.getLogProvider();
    }


    /**
     * Set the LoggingService object to use.
     * 
     * @param aLoggingService the logging service
     */
    public static void setLogProvider(LogProvider aLoggingService) {
        // Loggers created earlier keep the parent of the previous provider; only loggers created
        // later use the new one.
        theInstance.setLogProvider(aLoggingService);
    }


    /**
     * Creates a new logger to use under a particular logging context.
     * 
     * @param cls
     * @return the logger
     */
    public static LogWriter createLogger(Class<?> cls) {
        // Each call builds a new logger; nothing is cached by class or name.
        return getLogProvider().createLogger(cls);
    }


    /**
     * Creates a new logger to use under a particular logging context.
     * 
     * @param name
     * @return the logger
     */
    public static LogWriter createLogger(String name) {
        return getLogProvider().createLogger(name);
    }


    /**
     * @return the logger used by the default logging implementation.
     */
    public static LogWriter getLogger() {
        return getLogProvider().getLogger();
    }


    /**
     * Add a handler to the Log service.
     * 
     * @param ahandler
     * <p/>
     * <b>This method is not part of the published API.</b>
     * @internal
     */
    public static void addHandler(Handler ahandler) {
        // On the default provider, the first handler added also removes the console handler.
        getLogProvider().addHandler(ahandler);
    }


    /**
     * Remove the handler from the Log service.
     * 
     * @param ahandler
     * <p/>
     * <b>This method is not part of the published API.</b>
     * @internal
     */
    public static void removeHandler(Handler ahandler) {
        getLogProvider().removeHandler(ahandler);
    }


    /**
     * Stop the main logging thread
     * <p/>
     * <b>This method is not part of the published API.</b>
     * @internal
     */
    public static void stopLoggingThread() {
        LogWriterImpl.stopLoggingService();
    }
  
    
}
