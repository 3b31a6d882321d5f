package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.LogWriter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;

/**
 * Logs provides the API for logging in the Diffusion Server.
 * <p>
 * Each Log has a name, which is usually the name of a class.  This is used
 * to apply hierarchical logging levels to the log within the log configuration.
 * </p>
 * <p>
 * A log may return a logger for a specific class with the <code>createLogger(Class)</code>
 * or <code>createLogger(String)</code> methods.  A class can create a logger for
 * any name it wants, but it is best practise to name the logger for the
 * classes name and thereby support fine levels of control for the logging.
 * </p>
 */
public class Logs {
    /**
     * Created on first use by instance(). isAvailable reports whether that has happened.
     */
    private static Logs theInstance = null;
    private volatile LogProvider theLogProvider;
    
    /**
     * Constructor
     */
    private Logs() {
    }

    /**
     * @return Singleton Logs instance.
     */
    private static Logs instance() {
        // Checked again inside the lock so that two threads racing here create only one instance.
        if (theInstance == null) {
            synchronized (Logs.class) {
                if (theInstance == null) {
                    theInstance = new Logs();
                }
            }
        }
        
        return theInstance;
    }
    
    /**
     * @return true if loggers have been initialised and can be called
     */
    public static boolean isAvailable() {
        // Creates nothing. This stays false until some call goes through instance().
        return (theInstance != null);
    }

    /** 
     * @return The log provider in use, creating a default provider
     * if none has been set.
     */
    public static LogProvider getLogProvider() {
        return instance().getLogProviderImpl();
    }

    private LogProvider getLogProviderImpl() {
        // A caller that finds no provider gets a DefaultLogProvider, which attaches a console
        // handler to the root logger.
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
     * Set the log provider supplied by an external agent
     * @param logProvider The new provider
     */
    public static void setLogProvider(LogProvider logProvider) {
        instance().setLogProviderImpl(logProvider);
    }

    private void setLogProviderImpl(LogProvider logProvider) {
        // Replaces the provider without touching the old one, so loggers already created keep
        // their parent and handlers. Passing null makes the next getLogProvider create a new
        // default provider.
        theLogProvider = logProvider;
    }

    /**
     * Gets throwable information, if any.
     * <p>
     * If t is null, the result of the method is message.  Otherwise, the
     * result of the method is the concatenation of message and the stack trace
     * of t.
     * </p>
     * 
     * @param message The message, may be null
     * @param t The throwable, may be null
     * 
     * @return A String
     */
    public static String getThrowableInfo(String message, Throwable t) {
        // With a null t, the message is returned as is, even if it is null.
        if (t == null) {
            return message;
        }

        // With a non-null t, a null message is treated as empty.
        StringBuilder buffer = new StringBuilder(message == null ? "" : message);
        // Example: message "failed" gives "failed\nStack Trace:\n" followed by the printed trace,
        // including any cause chain.
        buffer.append("\nStack Trace:\n");
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        t.printStackTrace(printWriter);
        buffer.append(stringWriter.toString());
        return buffer.toString();
    }
    
    /**
     * Returns an atomic logger associated with <code>aClass</code>.
     * <p>
     * Whether this logger is a sublogger of <code>getLogger()</code> is 
     * implementation dependent.
     * </p>
     * @param aClass The bound class name.
     * @return A LogWriter instance for the supplied class
     */
    public static LogWriter createLogger(Class<?> aClass) {
        // Each call creates a new writer, but the underlying Logger is shared with any other
        // writer of the same name.
        return getLogProvider().createLogger(aClass);
    }

    /**
     * Returns an atomic logger associated with <code>name</code>.
     * <p>
     * Whether this logger is a sublogger of <code>getLogger()</code> is 
     * implementation dependent.
     * </p>
     * @param name The name that will be associated with this logger
     * @return A LogWriter instance for the supplied name
     */
    public static LogWriter createLogger(String name) {
        return getLogProvider().createLogger(name);
    }

    /** 
     * @return The non-null default atomic logger instance,
     * hierarchically above all sub-loggers obtained through the various
     * createLogger/getLogger APIs.
     * <p>
     * Appenders attached to this default logger will be assigned to all
     * sub-loggers created through the various APIs defined on this interface. 
     * </p>
     */
    public static LogWriter getLogger() {
        return getLogProvider().getLogger();
    }
    
    /**
     * Add another Log Handler to this provider for the default logger.
     *
     * @param handler The handler to add
     */
    public static void addHandler(Handler handler) {
        // With the default provider, the first handler added here replaces its console handler.
        getLogProvider().addHandler(handler);
    }

    /**
     * Remove a Log Handler from this provider for the default logger.
     *
     * @param handler The handler to remove
     */
    public static void removeHandler(Handler handler) {
        getLogProvider().removeHandler(handler);
    }
}
