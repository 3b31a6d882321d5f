package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.LogWriter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * LogProviderImpl is the base implementation of the LogProvider interface.
 * It facilitates the creation of the default logger, as well as sublogger
 * creation for various logging implementations.
 * <p>
 * This class is abstract, in that it does not instantiate the concrete
 * logging class.
 * </p>
 * <p>
 * It also registers the custom level constants declared in LogLevel as named
 * levels so that these levels can be referenced from log configurations.
 * </p>
 * <p>
 * The interface is in terms of the java.util.logging package.
 * </p>
 */
public abstract class LogProviderImpl implements LogProvider {

    /**
     * Root of this provider's logger tree. Loggers made by createLogger(String) are attached
     * beneath it.
     */
    private LogWriterImpl theLogger = null;

    /**
     * Base constructor.
     * <p>
     * The 'default' logger is named 'com.dortaria.diffusion'.
     * Sub loggers are created off this logger.
     * </p>
     */
    public LogProviderImpl() {
        super();
        // newLogger is called from this constructor, before any subclass field initialisers run,
        // so overrides must not depend on subclass state.
        theLogger = newLogger("com.dortaria.diffusion");
        // Must run after theLogger is assigned, because it logs through it.
        initialiseCustomLoggingLevels();
        // The root does not forward records to the java.util.logging root logger, so only handlers
        // added here receive output. Level.ALL leaves filtering to handlers and sub-loggers.
        theLogger.setUseParentHandlers(false);
        theLogger.setLevel(Level.ALL);
    }

    public final LogWriter getLogger() {
        return theLogger;
    }

    /**
     * initialiseCustomLoggingLevels uses reflection to check the custom
     * Level constants declared in LogLevel.  Custom Levels, once known, can
     * be used in log configuration files as e.g.
     * <p>
     * <blockquote>
     * org.mypackage.MyClass.level = ADVICE
     * </blockquote>
     * </p>
     * <p>
     * Where ADVICE is the custom level...
     * </p>
     * <p>
     * We traverse the static level constants looking for all final, public
     * constants of type Level.
     * </p>
     */
    private void initialiseCustomLoggingLevels() {
        Class<?> targetClass = LogLevel.class;

        Field[] fields = targetClass.getDeclaredFields();
        for (Field field : fields) {
            // Only public final fields of type Level or a subclass are checked. The instance map
            // and serialVersionUID are skipped.
            if (!Level.class.isAssignableFrom(field.getType()) ||
                (!Modifier.isPublic(field.getModifiers())) ||
                (!Modifier.isFinal(field.getModifiers()))) {
                continue;
            }
            
            try {
                // The field is static, so the argument passed to get is ignored.
                Level level = (Level) field.get(targetClass);
                // Parse the level by name to check that it is known.
                level = Level.parse(level.getName());
                theLogger.fine("Initialised custom logging level [" + level.getName() + "]");
            } catch (Throwable e) {
                // Be defensive - forge ahead and warn.
                theLogger.warning("Couldn't initialise logging Level constant " + field.getName() + " from " +
                                       targetClass, e);
            }
        }
    }

    /**
     * Add another Log Handler to this provider for the default logger.
     *
     * @param handler The handler to add
     */
    public void addHandler(Handler handler) {
        getLogger().addHandler(handler);
    }

    /**
     * Remove a Log Handler from this provider for the default logger.
     *
     * @param handler The handler to remove
     */
    public final void removeHandler(Handler handler) {
        getLogger().removeHandler(handler);
    }

    /**
     * Creates and returns a new concrete instance of the <CODE>LogWriter</CODE>
     * implementation for <code>aClass</code>.
     *
     * @param aClass The class that will use the sublogger
     * @return a new concrete instance of the <CODE>LogWriter</CODE> implementation
     */
    public final LogWriter createLogger(Class<?> aClass) {
        // Uses the binary class name, so a nested class gets a name such as Outer$Inner.
        return createLogger(aClass.getName());
    }

    /**
     * Creates and returns a new concrete instance of the <CODE>LogWriter</CODE>
     * implementation for <code>name</code>, as a child of the default logger.
     *
     * @param name The name that will be associated with this logger
     * @return a new concrete instance of the <CODE>LogWriter</CODE> implementation
     */
    public final LogWriter createLogger(String name) {
        // The guard means the message string is built only when FINEST passes.
        if (theLogger.isFinestLogging()) {
            theLogger.finest("Creating log for " + name);
        }
        LogWriterImpl logger = newLogger(name);
        // The child sends its records on to the root's handlers. Unless its level is set
        // elsewhere, it inherits the root's effective level.
        logger.setParent(theLogger);
        logger.setUseParentHandlers(true);
        return logger;
    }

    /**
     * newLogger Creates a new LogWriter for name.
     *
     * @param name The name that will be associated with this logger
     * @return LogWriterImpl instance for the concrete logging class.
     */
    protected abstract LogWriterImpl newLogger(String name);
}
