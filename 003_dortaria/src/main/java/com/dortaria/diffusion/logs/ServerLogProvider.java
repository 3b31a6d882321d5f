package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.LogDescription;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Global management of all server log files and consoles. A singleton service that manages
 * the single, shared console handler and all file handlers.
 */
public final class ServerLogProvider
{
	static final String MANAGEMENT_TYPE = "Logs";

	/**
	 * Created eagerly when the class loads. The constructor reads the logging config, installs the
	 * console handler and schedules log rotation.
	 */
	private static final ServerLogProviderImpl theInstance = new ServerLogProviderImpl();

	private ServerLogProvider()
	{
		// not publicly instantiable (see theInstance)
	}

	public static ServerLogProviderImpl instance()
	{
		return theInstance;
	}

	public static FileHandler createFileHandler(LogDescription logDescription, Logger logger)
	throws ServerLogException, APIException
	{
		// A static entry point that delegates to the single instance, using its unsynchronized
		// overload.
		return theInstance.createFileHandler(logDescription, logger);
	}

    public static LogFile getServerLog()
    {
        return theInstance.getServerLog();
    }

    static Level getLowestLogLevel()
    {
        return theInstance.getLowestLogLevel();
    }

    static int getConsoleLogLevel()
    {
        return theInstance.getConsoleHandler().getLevel().intValue();
    }
}
