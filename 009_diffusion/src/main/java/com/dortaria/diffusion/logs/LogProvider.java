package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.LogWriter;

import java.util.logging.Handler;

/**
 * The LogProvider interface is the SPI implemented by logging suppliers.
 * <p>
 * This interface is modelled around the java.util.logging.Logger API -
 * returning loggers based on names/classes.
 * </p>
 * 
 */
public interface LogProvider {
    /** 
     * @return The non-null default atomic logger instance,
     * hierarchically above all sub-loggers obtained through the various
     * createLogger/getLogger APIs.
     * <p>
     * Appenders attached to this default logger will be assigned to all
     * sub-loggers created through the various APIs defined on this interface. 
     * </p>
     */
    LogWriter getLogger();

    /**
     * Returns an atomic logger associated with <code>aClass</code>.
     * <p>
     * Whether this logger is a sublogger of <code>getLogger()</code> is 
     * implementation dependent.
     * </p>
     * @param aClass The class that will use the sublogger
     * @return Logger instance
     */
    LogWriter createLogger(Class<?> aClass);

    /**
     * Returns an atomic logger associated with <code>name</code>.
     * <p>
     * Whether this logger is a sublogger of <code>getLogger()</code> is 
     * implementation dependent.
     * </p>
     * @param name The name that will be associated with this logger
     * @return Logger instance
     */
    LogWriter createLogger(String name);
    
    /**
     * Add another Log Handler to this provider for the default logger.
     *
     * @param handler The handler to add
     */
    void addHandler(Handler handler);

    
    /**
     * Remove a Log Handler from this provider for the default logger.
     *
     * @param handler The handler to remove
     */
    void removeHandler(Handler handler);
}
