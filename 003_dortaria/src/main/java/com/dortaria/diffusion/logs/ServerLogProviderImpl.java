/*
 * Sets up the server's console logging and tracks every LogFile it creates, keeping the logger's
 * level equal to the lowest level of any handler so the logger never drops a record some handler
 * would accept. The constructor builds one console handler with a product header, sets its level
 * from configuration (INFO if invalid), attaches it, schedules this object for rotation checks and
 * resolves the lowest level. initialiseLogging then installs the configured server log file,
 * replacing any earlier one, and reapplies configured levels. It also works as a management bean
 * for the console level and as the scheduled task that asks each log file to rotate.
 */
package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.LogDescription;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.LogConfig;
import com.dortaria.diffusion.api.config.LoggingConfig;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.threads.ScheduledTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.properties.InternalProperties;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Global management of all server log files and consoles. A singleton service that manages
 * the single, shared console handler and all file handlers.
 */
public final class ServerLogProviderImpl extends LogProviderImpl implements LogFileMXBean, Manageable, ScheduledTask
{
	/**
	 * Management type string, also returned by getManagementType.
	 */
	static final String MANAGEMENT_TYPE = "Logs";


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                                            //
    //  INTERNAL FIELDS                                                                                           //
    //                                                                                                            //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private Level                       theLowestLogLevel     = Level.INFO;
    /**
     * The one console handler. Its level is driven by configuration and by the management
     * setLogLevel call, and it is included in the lowest-level calculation.
     */
    private ConsoleHandler              theConsoleHandler;
    /**
     * Every LogFile made through createFileHandler. Iteration in run() holds the vector's own
     * lock, so additions and removals wait while rotation is checked.
     */
    private Vector<LogFile>    theLogFiles;
    /**
     * The LogFile currently serving as the server log. It is replaced by initialiseLogging and
     * stays null until that first succeeds.
     */
    private LogFile                     theServerLog;


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                                            //
    //  CONSTRUCTION                                                                                              //
    //                                                                                                            //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	// Not publicly instantiable (see theInstance)
	ServerLogProviderImpl()
	{
		// Read here only for the console level. refreshLogLevels reads the configuration again
		// later.
		LoggingConfig loggingConfig = ConfigManager.getConfig().getLogging();

		// create the collection of log file references
        theLogFiles = new Vector<LogFile>(2);

        // The writer from LogProviderImpl. The console handler attached below and every level
        // computed by resolveLowestLogLevel apply to it.
        LogWriter logger = getLogger();

        // Build the header written by the console handler's formatter
        StringBuffer buffer = new StringBuffer(100);
        buffer.append(InternalProperties.getProductName());
        buffer.append(" ").append(InternalProperties.getReleaseString());
        buffer.append(" \"").append(InternalProperties.getProductCodename()).append("\"");
        buffer.append(" - ");
        buffer.append("Build #").append(InternalProperties.getProductChangelist());
        buffer.append(" (").append(DiffusionVM.INSTANCE.getVMTypeName()).append(")");
        if (DiffusionVM.INSTANCE.getBuildDate() != null) {
            buffer.append(" (");
            buffer.append(DiffusionVM.INSTANCE.getBuildDate());
            buffer.append(") ");
        }

		// create the *single* console handler for console log messages
		theConsoleHandler = new ConsoleHandler();
        theConsoleHandler.setFormatter(new LogFormatter(buffer.toString()));

                // connect the console handler to the logger
        Level level = null;
        String levelString = null;
        try {
            // The raw value is captured first so the warning can quote it; a null value shows as
            // "null". Any Throwable, such as an unknown level name or a null value, falls back to
            // INFO.
            levelString = String.valueOf(loggingConfig.getConsoleLogLevel());
            level = Level.parse(loggingConfig.getConsoleLogLevel().name());
        } catch ( Throwable tx ) {
            logger.warning(
                "Console Log Level '" + levelString + "' is invalid - INFO assumed" ) ;
            level = Level.INFO;
        }
        theConsoleHandler.setLevel( level );

        // Attached before the VM-type check below, so console output works even when that check
        // returns early.
        logger.addHandler(theConsoleHandler);

        // With VM type 0, the constructor returns before scheduling rotation and before
        // resolveLowestLogLevel runs. The lowest-level field then keeps its INFO default, and the
        // logger's level is not set here.
        if (DiffusionVM.INSTANCE.getVMType() == 0) {
            logger.severe("Set DiffusionVM Type before using logging");
            return;
        }

        try
        {
            // A scheduling failure is only logged. The provider still works, but run() is never
            // triggered by the scheduler.
            ThreadService.schedule(this);
        }
        catch (APIException e)
        {
            logger.warning("Server Log Manager unable to schedule task", e);
        }
        resolveLowestLogLevel();
	}

    public void initialiseLogging() throws ConfigException {

        // Custom levels are initialised before any level name is parsed, including the parses in
        // refreshLogLevels.
        DiffusionLogLevel.initialiseCustomLoggingLevels();

        // save a reference to the old file logger, if there is one
        LogFile oldLog = theServerLog;

        // the underlying logger the server log handler is attached to
        Logger logger = ((LogWriterImpl)getLogger()).getLogger();

        // get the server log to configure
        LoggingConfig config = ConfigManager.getConfig().getLogging();
        String serverLog = config.getServerLog();
        // The configured server-log name is looked up among the configured logs. If there is no
        // entry, the configuration exception below is thrown and the current handlers stay as they
        // are.
        LogDescription serverLogDesc = config.getLog(serverLog);

        if (serverLogDesc == null) {
            throw new ConfigException("No server log has been configured");
        }
                 // create a new file handler and add it to the logger
        try {
            // The new handler is attached before the old one is removed, so the logger always has
            // a server-log file handler. For a moment both may receive records.
            FileHandler newHandler = createFileHandler(serverLogDesc, logger, true);
            logger.addHandler(newHandler);
        } catch (Exception e) {
            // there's no recovery option in this case
            throw new ConfigException("Unable to create new file handler for server log", e);
        }
        // On the first call there is no old log, so only the new handler is added.
        if ( oldLog != null ) {
            // This detaches the old handler from the logger, drops the old LogFile entry from
            // theLogFiles and closes its handler.
            logger.removeHandler( oldLog.getFileHandler() );
            theLogFiles.remove( oldLog );
            oldLog.getFileHandler().close();
        }


        // The replaced handler changes the set of handler levels, so levels are reread from
        // configuration and the lowest level is resolved again.
        refreshLogLevels();
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                                            //
    //  FACTORY INTERFACE                                                                                         //
    //                                                                                                            //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	FileHandler createFileHandler(LogDescription logDescription, Logger logger)
	throws ServerLogException, APIException
	{
		// Every call registers a new LogFile. The list is never de-duplicated, so two calls with
		// the same description give two entries.
		LogFile logFile = new LogFile(logger, logDescription);
		// Every call registers a LogFile; only a replaced server log is removed. Vector.add is itself
		// synchronized.
		theLogFiles.add(logFile);
		return logFile.getFileHandler();
	}

    /**
     * Synchronized so that two server-log replacements cannot interleave between registering a
     * LogFile and recording it as theServerLog.
     */
    synchronized FileHandler createFileHandler(LogDescription logDescription, Logger logger, boolean isServerLog)
	throws ServerLogException, APIException
	{
		FileHandler handler = createFileHandler(logDescription, logger);
        if ( handler != null && isServerLog ) {
            // The LogFile just added by the call above is the last element, so it becomes the
            // server log.
            theServerLog = theLogFiles.lastElement();
        }
        return handler;
	}

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                                            //
    //  LOG LEVEL MANAGEMENT                                                                                      //
    //                                                                                                            //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * Resolve the lowest log level of all active log handlers, then update the root logger level.
	 * This method must be called whenever the level of any console/file handler are modified,
	 * added or removed.
	 */
	void resolveLowestLogLevel()
	{
		// just assume we are severe level so that we stay silent
		theLowestLogLevel = Level.SEVERE;

        // The starting value is SEVERE (1000), so any handler with a lower level wins. Example: a
        // console at INFO (800) and a file at FINE (500) set the logger to FINE. The console
        // handler still filters its own output at INFO.
        if ( theConsoleHandler != null ) {
            // candidate for lowest level is the console handler level
            Level level = theConsoleHandler.getLevel();
            // A console handler with a null level is skipped rather than compared.
            if ( level != null && level.intValue() < theLowestLogLevel.intValue() ) {
                theLowestLogLevel = level;
            }
        }

		// all (if any) file handlers
        Iterator<LogFile> iterator = theLogFiles.iterator();
		while (iterator.hasNext()) {
            LogFile lf = (LogFile)iterator.next();

			// A strict comparison, so a file whose level equals the current lowest leaves the
			// value unchanged.
			if (theLowestLogLevel.intValue() > lf.getFileHandler().getLevel().intValue()) {
				theLowestLogLevel = lf.getFileHandler().getLevel();
			}
		}

        // filter at the logger according to the lowest handler level
        getLogger().setLevel(theLowestLogLevel);
    }

	/**
	 * Get the lowest log level
	 *
	 * @return the lowest log level in any active log
	 */
	Level getLowestLogLevel()
	{
		// Reflects only the last resolveLowestLogLevel run. Until then it is the INFO default set
		// on the field.
		return theLowestLogLevel;
	}



    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                                            //
    //  MANAGEMENT INTERFACE                                                                                      //
    //                                                                                                            //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    public String getManagementName()
    {
        // A fixed name, because this bean stands for the console rather than a particular file.
        return "Console";
    }

    public String getManagementType()
    {
        return MANAGEMENT_TYPE;
    }

    LogFile getServerLog()
    {
        return theServerLog;
    }


	/**
	 * Builds an extra console handler that copies the shared console's current level but uses
	 * PublisherLogFormatter instead of the header-writing LogFormatter. Later level changes to the
	 * shared console are not copied to it.
	 */
	ConsoleHandler createConsoleHandler()
    {
		ConsoleHandler consoleHandler = new ConsoleHandler();
		consoleHandler.setFormatter(new PublisherLogFormatter());
		consoleHandler.setLevel( theConsoleHandler.getLevel() );
		return consoleHandler;
	}

	ConsoleHandler getConsoleHandler()
    {
		return theConsoleHandler;
	}




    // LogFileMXBean



	public String getLogLevel()
    {
        // Reports the console handler's level only, not the file handlers' levels, using its
        // localized name.
        return getConsoleHandler().getLevel().getLocalizedName();
    }

    public void setLogLevel(String newLevel)
    {
        try {
            // Uppercasing lets "fine" parse as FINE. Level.parse also accepts a numeric value such
            // as "500". An unparsable value only logs a warning and leaves the level unchanged.
            setConsoleLogLevel(Level.parse(newLevel.toUpperCase()));
        } catch (IllegalArgumentException ex) {
            getLogger().warning(String.format("Cannot parse Level \"%s\": %s", newLevel, ex.toString()));
        }
    }

    void setConsoleLogLevel(Level level)
    {
        if ( theConsoleHandler != null ) {
            theConsoleHandler.setLevel(level);

            // log level changed message at new level
            getLogger().log(level, null, "Console Log level changed to " + level.getName(), null );

            // Resolved again after the change, so lowering the console can lower the logger's
            // level, and raising it can raise the logger's level up to the lowest file level.
            resolveLowestLogLevel();
        }
    }

    private void refreshLogLevels() {
        LoggingConfig loggingConfig = ConfigManager.getConfig().getLogging();

        // Repeats the constructor's parse with the same INFO fallback, so a corrected
        // configuration is picked up on re-initialisation.
        if ( theConsoleHandler != null ) {
            Level level = null;
            String levelString = null;
            try {
                levelString = String.valueOf(loggingConfig.getConsoleLogLevel());
                level = Level.parse(loggingConfig.getConsoleLogLevel().name());
            } catch ( Throwable tx ) {
                getLogger().warning(
                "Console Log Level '" + levelString + "' is invalid - INFO assumed" ) ;
                level = Level.INFO;
            }
            theConsoleHandler.setLevel( level );
        }

        Iterator iterator = theLogFiles.iterator();
		while (iterator.hasNext()) {
			LogFile logFile = (LogFile)iterator.next();
            // Each file's level is found by looking up its description name in the current
            // configuration.
            String logName = logFile.getLogDescription().getName();
            LogConfig logConfig = loggingConfig.getLog( logName );
            // The configured level's enum name is turned into a JDK Level with Level.parse.
            logFile.setFileLogLevel( Level.parse(logConfig.getLevel().name()) );
		}

        resolveLowestLogLevel();
    }
          
    // ScheduledTask

    public void run()
    {
        // Locks the vector itself, the same monitor Vector uses for add and remove, so the list
        // cannot change while each file decides whether to rotate.
        synchronized (theLogFiles) {
            Iterator iterator = theLogFiles.iterator();
			while (iterator.hasNext())
            {
                LogFile logFile = (LogFile)iterator.next();
				logFile.rotateIfRequired();
			}
        }
    }

    public String getFrequency()
    {
        return "0 0 * * *"; // Run daily at midnight
    }

    public String getName()
    {
        return "ServerLogProvider";
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                                            //
    //  LogFileMXBean Interface                                                                                   //
    //                                                                                                            //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    public String getFilename() {
        // The console has no file, so it reports stdout as its file name.
        return "stdout";
    }



    public LogDescription getDescription() {
        // The console has no LogDescription, so null is returned.
        return null;
    }
}
