package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.management.Manageable;
import com.dortaria.diffusion.properties.LogProperties;
import com.dortaria.diffusion.statistics.StatisticsLogger;

import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;

/**
 * Provides various logging capabilities - singleton
 * <p>
 * The 3 types of logger are the parent Java util logger, the Statistics file
 * logger and the file logger.
 */
public final class ServerLogProvider extends LogProviderImpl implements ServerLogProviderMBean, Manageable {

    /**
     * Created lazily by instance(). Its constructor builds every handler, so the first call is
     * what configures logging.
     */
    private static volatile ServerLogProvider theInstance;

    // Common
    private static Level theLowestLogLevel = Level.INFO;

    // Logging System objects
    private ServerLogger theStatisticsLogger;
    private ConsoleHandler theConsoleHandler;
    private FileHandler theFileHandler;
    private FileHandler theStatisticsFileHandler;

    /**
     * To get an instance of ServerLogProvider via singleton
     * 
     * @return the instance
     */
    public static ServerLogProvider instance() {
        // Double-checked creation, so only the first caller builds the handlers and opens the log
        // files.
        if (theInstance == null) {
            synchronized (ServerLogProvider.class) {
                if (theInstance == null) {
                    theInstance = new ServerLogProvider();
                }
            }
        }

        return theInstance;
    }

    /**
     * Private constructor
     */
    private ServerLogProvider() {
        // All handlers hang off the provider's parent logger. The console handler is attached
        // first so that later warnings and severe messages in this constructor are visible.
        LogWriter logger = getLogger();

        // Create Console Handler
        Level level = null;
        // Stays null if reading the property itself fails, and then shows as 'null' in the
        // warning.
        String levelString = null;
        try {
            levelString = LogProperties.getConsoleLogLevel();
            level = Level.parse(levelString);
        }
        catch (final Throwable ex) {
            // Level.parse rejects unknown names, so a bad setting falls back to INFO instead of
            // stopping start-up.
            logger.warning("Console Log Level '" + levelString + "' is invalid - INFO assumed");
            level = Level.INFO;
        }
        // level is never null here. Passing null would make createConsoleHandlerImpl read
        // theConsoleHandler, which is not set yet.
        theConsoleHandler = createConsoleHandlerImpl(level);
        logger.addHandler(theConsoleHandler);

        // If the DiffusionVM Type is not set then we can't start file logging.
        if (DiffusionVM.getVMType() == 0) {
            // Without a VM type, no file or statistics handler is created and
            // resolveLowestLogLevel is skipped, so the lowest level stays at its initial INFO.
            logger.severe("Set DiffusionVM Type before using logging");
            return;
        }
        // Create File Handler
        try {
            theFileHandler = createFileHandler();
            logger.addHandler(theFileHandler);
        }
        catch (ServerLogException ex) {
            // A file handler failure is logged and start-up continues with console output only;
            // theFileHandler stays null.
            logger.severe(ex.getMessage(), ex.getCause());
        }

        if (LogProperties.isStatisticsEnabled()) {
            // Create StatisticsLogger and Statistics FileHandler
            try {
                theStatisticsLogger = new ServerLogger("com.dortaria.diffusion.statistics");
                // Statistics records go only to their own file, never to the parent's console or
                // file handlers.
                theStatisticsLogger.setUseParentHandlers(false);
                // The logger passes everything, so the statistics handler's own level does all the
                // filtering.
                theStatisticsLogger.setLevel(Level.ALL);
                theStatisticsFileHandler = createStatisticsFileHandler();
                theStatisticsLogger.addHandler(theStatisticsFileHandler);
            }
            catch (ServerLogException ex) {
                // If the handler fails, the statistics logger still exists but has no handler.
                logger.severe(ex.getMessage(), ex.getCause());
            }
        }

        // Must follow handler creation, because the lowest level is computed from whichever
        // handlers exist.
        resolveLowestLogLevel();
        logger.info("Server Log Manager started");
    }

    /**
     * Determine and set the lowest log level
     */
    private void resolveLowestLogLevel() {
        // Starts at SEVERE, so the result is never above SEVERE even when every handler is OFF.
        // Example: console INFO and file FINE give FINE.
        theLowestLogLevel = Level.SEVERE;

        if (theConsoleHandler != null) {
            Level level = theConsoleHandler.getLevel();
            if (level != null && level.intValue() < theLowestLogLevel.intValue())
                theLowestLogLevel = level;
        }

        if (theFileHandler != null) {
            Level level = theFileHandler.getLevel();
            if (level != null && level.intValue() < theLowestLogLevel.intValue())
                theLowestLogLevel = level;
        }

        // The statistics handler counts too, so a low statistics level also lowers the gate used
        // by ServerLogger.
        if (theStatisticsFileHandler != null) {
            Level level = theStatisticsFileHandler.getLevel();
            if (level != null && level.intValue() < theLowestLogLevel.intValue())
                theLowestLogLevel = level;
        }
    }

    /**
     * To get lowest log level - used by ServerLogger to determine if message
     * should be logged
     */
    static Level getLowestLogLevel() {
        // Read on every ServerLogger.isLoggable call. It changes only through
        // resolveLowestLogLevel.
        return theLowestLogLevel;
    }

    /**
     * To get the management name
     */
    @Override
    public String getManagementName() {
        return "Log Manager";
    }

    @Override
    public String getManagementType() {
        return null;
    }

    /**
     * Returns the parent server logger of the singleton
     * 
     * @return the parent server logger
     */
    public static ServerLogger getParentLogger() {
        return instance().getServerLogger();
    }

    /**
     * @return the server logger
     */
    private ServerLogger getServerLogger() {
        return (ServerLogger) getLogger();
    }

    /**
     * Creates and returns configured console handler delegating to singleton
     * 
     * @return the console handler
     */
    public static ConsoleHandler createConsoleHandler() {
        // Copies the console handler's level at the time of the call; later level changes are not
        // followed.
        return instance().createConsoleHandlerImpl(null);
    }

    /**
     * Creates and returns configured console handler delegating to singleton
     * 
     * @param level - the level
     * @return the console handler
     */
    public static ConsoleHandler createConsoleHandler(Level level) {
        return instance().createConsoleHandlerImpl(level);
    }

    /**
     * Creates and returns configured console handler
     * 
     * @param level - the level - if null taken from the console handler
     * @return the console handler
     */
    private ConsoleHandler createConsoleHandlerImpl(Level level) {
        final ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setFormatter(new LogFormatter());
        if (level != null) {
            consoleHandler.setLevel(level);
        }
        else {
            // Requires theConsoleHandler to be set. Only the static creators pass null, and they
            // run after construction.
            consoleHandler.setLevel(theConsoleHandler.getLevel());
        }
        return consoleHandler;
    }

    /**
     * Creates and returns a configured file handler
     * 
     * @return the file handler
     * @throws ServerLogException - if problem detected
     */
    private FileHandler createFileHandler() throws ServerLogException {
        try {
            // In FileHandler a limit of 0 means no size limit, and a count below 1 throws
            // IllegalArgumentException, which is wrapped below.
            final FileHandler handler = new FileHandler(parseLogPattern(LogProperties.getFileLogPattern()),
                    LogProperties.getFileLogLimit(), LogProperties.getFileLogCount(), LogProperties.isFileLogAppend());

            try {
                // An unknown level name throws and is reported as 'Unable to create log file handler'.
                handler.setLevel(Level.parse(LogProperties.getFileLogLevel()));

                // If no formatter is set, FileHandler keeps its default XMLFormatter.
                if (!LogProperties.isFileLogXMLFormat()) {
                    handler.setFormatter(new LogFormatter());
                }
            }
            catch (RuntimeException ex) {
                handler.close();
                throw ex;
            }

            return handler;
        }
        catch (SecurityException ex) {
            // Caught before the general Exception so that a missing logging permission gets its
            // own message.
            throw new ServerLogException("LoggingPermission('control') not set", ex);
        }
        catch (Exception ex) {
            throw new ServerLogException("Unable to create log file handler", ex);
        }
    }

    /**
     * Parses the log pattern and replaces '%s' with the VM type
     * 
     * @param pattern - the pattern to parse
     * @return the parsed pattern
     */
    private String parseLogPattern(String pattern) {
        // FileHandler expands %t, %h, %g and %u itself but not %s, so every %s is replaced here
        // before the handler sees the pattern.
        return pattern.replaceAll("%s", DiffusionVM.getVMTypeName());
    }

    /**
     * Creates and returns a specialised file handler used for Statistics
     * logging
     * 
     * @return the file handler
     * @throws ServerLogException - if problem detected
     */
    private FileHandler createStatisticsFileHandler() throws ServerLogException {
        try {
            final FileHandler handler = new FileHandler(parseLogPattern(LogProperties.getStatisticsLogPattern()),
                    LogProperties.getStatisticsLogLimit(), LogProperties.getStatisticsLogCount(),
                    LogProperties.isStatisticsLogAppend());

            try {
                // Same rules as the main file handler. Any failure leaves statistics logging without a
                // file.
                handler.setLevel(Level.parse(LogProperties.getStatisticsLogLevel()));

                if (!LogProperties.isStatisticsLogXMLFormat()) {
                    handler.setFormatter(new LogFormatter());
                }
            }
            catch (RuntimeException ex) {
                handler.close();
                throw ex;
            }

            return handler;
        }
        catch (SecurityException ex) {
            throw new ServerLogException("LoggingPermission('control') not set", ex);
        }
        catch (Exception ex) {
            throw new ServerLogException("Unable to create statistics log file handler", ex);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see LogProviderImpl#newLogger(java.lang.String)
     */
    @Override
    protected LogWriterImpl newLogger(String name) {
        return new ServerLogger(name);
    }

    /**
     * From management interface to return current log level - a localised
     * string is returned to aid in translation
     * 
     * @return the current log level
     */
    @Override
    public String getCurrentFileLogLevel() {
        // Precondition: the file handler exists. It is absent when the VM type was unset or its
        // creation failed.
        return theFileHandler.getLevel().getLocalizedName();
    }

    /**
     * From management interface to set log level for file handler
     */
    @Override
    public void setFileLogLevelAll() {
        setFileLogLevel(Level.ALL);
    }

    /**
     * From management interface to set log level for file handler
     */
    @Override
    public void setFileLogLevelFine() {
        setFileLogLevel(Level.FINE);
    }

    /**
     * From management interface to set log level for file handler
     */
    @Override
    public void setFileLogLevelInfo() {
        setFileLogLevel(Level.INFO);
    }

    /**
     * From management interface to set log level for file handler
     */
    @Override
    public void setFileLogLevelOff() {
        setFileLogLevel(Level.OFF);
    }

    /**
     * From management interface to set log level for file handler
     */
    @Override
    public void setFileLogLevelSevere() {
        setFileLogLevel(Level.SEVERE);
    }

    /**
     * From management interface to set log level for file handler
     */
    @Override
    public void setFileLogLevelWarning() {
        setFileLogLevel(Level.WARNING);
    }

    /**
     * Set log level for the File Handler
     */
    private void setFileLogLevel(Level level) {
        // Has no effect when there is no file handler.
        if (theFileHandler != null) {
            theFileHandler.setLevel(level);
            // Logged before the lowest level is recomputed, so this message is still gated by the
            // previous level.
            getLogger().info("File Log level changed to " + level.getName());
            // Keeps the ServerLogger gate in step. Without it, lowering the file level to FINE
            // would still drop FINE records before they reach the handler.
            resolveLowestLogLevel();
        }
    }

    /**
     * @return getter for the Console Handler
     */
    private ConsoleHandler getConsoleHandler() {
        return theConsoleHandler;
    }

    /**
     * Get the log level from the Console Handler
     * 
     * @return the log level int value
     */
    static int getConsoleLogLevel() {
        // Called by ServerDuplicateLogFilter for every record it checks.
        return instance().getConsoleHandler().getLevel().intValue();
    }

    /**
     * From management interface to return current log level - a localised
     * string is returned to aid in translation
     * 
     * @return the current log level
     */
    @Override
    public String getCurrentConsoleLogLevel() {
        return instance().getConsoleHandler().getLevel().getLocalizedName();
    }

    @Override
    public void setConsoleLogLevelAll() {
        setConsoleLogLevel(Level.ALL);
    }

    @Override
    public void setConsoleLogLevelFine() {
        setConsoleLogLevel(Level.FINE);
    }

    @Override
    public void setConsoleLogLevelInfo() {
        setConsoleLogLevel(Level.INFO);
    }

    @Override
    public void setConsoleLogLevelOff() {
        setConsoleLogLevel(Level.OFF);
    }

    @Override
    public void setConsoleLogLevelSevere() {
        setConsoleLogLevel(Level.SEVERE);
    }

    @Override
    public void setConsoleLogLevelWarning() {
        setConsoleLogLevel(Level.WARNING);
    }

    private void setConsoleLogLevel(Level level) {

        if (theConsoleHandler != null) {
            theConsoleHandler.setLevel(level);
            getLogger().info("Console Log level changed to " + level.getName());
            // Recomputed for the same reason as for the file handler, so a lower console level
            // takes effect.
            resolveLowestLogLevel();
        }
    }

    /**
     * Delegates to singleton
     * <p>
     * Logs the message to the Statistics logger using the INFO level
     * 
     * @param theMessage the message text
     */
    public static void logStats(String theMessage) {
        instance().logStatsImpl(theMessage);
    }

    /**
     * Logs the message to the Statistics logger using the INFO level
     * 
     * @param theMessage the message text
     */
    private void logStatsImpl(String theMessage) {
        // Precondition: statistics were enabled and the VM type was set at construction; otherwise
        // the statistics logger is null.
        theStatisticsLogger.info(theMessage);
    }

    /**
     * From management interface to start logging stats
     * 
     * @throws DiffusionException - if there is a problem starting the stats
     *             logging
     */
    @Override
    public void startLoggingStats() throws DiffusionException {
        StatisticsLogger.getInstance().startLogging();
    }

    /**
     * From management interface to stop logging stats
     */
    @Override
    public void stopLoggingStats() {
        StatisticsLogger.getInstance().stopLogging();
    }

    /**
     * From management interface to set the stats logging interval
     * 
     * @param interval - the interval in seconds
     */
    @Override
    public void setIntervalInSecondsForLoggingStats(long interval) {
        StatisticsLogger.getInstance().setLoggingInterval(interval);
    }

    /**
     * From management interface to return the stats logging interval
     * 
     * @return the interval in seconds
     */
    @Override
    public long getIntervalInSecondsForLoggingStats() {
        return StatisticsLogger.getInstance().getLoggingInterval();
    }

    /**
     * From management interface
     * 
     * @return true if logging stats
     */
    @Override
    public boolean isLoggingStats() {
        return StatisticsLogger.getInstance().isLogging();
    }

}
