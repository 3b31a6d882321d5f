package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.LogDescription;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.properties.InternalProperties;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.File;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the Logger log files.
 */
public class LogFile implements Manageable, LogFileMXBean, RunnableTask{
    /**
     * Management type under which every log file bean is registered.
     */
    private static final String MANAGEMENT_TYPE = "Logs";

    private static final Logger LOG = LoggerFactory.getLogger(LogFile.class);

    /**
     * Code for temporary directory.
     */
    private static final String TEMP_DIRECTORY_KEY = "java.io.tmpdir";

    /**
     * Code for file separator.
     */
    private static final String FILE_SEPARATOR_KEY = "file.separator";

    /**
     * Both properties are read once at class load; later changes to them have no effect.
     */
    private static final String TEMP_DIRECTORY = System.getProperty(TEMP_DIRECTORY_KEY);

    private static final String FILE_SEPARATOR = System.getProperty(FILE_SEPARATOR_KEY);

    private final LogDescription theLogDescription;

    private String theParsedFileName;

    private FileHandler theFileHandler;

    private final java.util.logging.Logger theLogger;

    /**
     * Construction.
     *
     * @param logger the logger the file handler is attached to
     * @param description the log description
     * @throws ServerLogException on failure to create the file handler
     */
    LogFile(java.util.logging.Logger logger, LogDescription description) throws ServerLogException {
        this.theLogger = logger;
        this.theLogDescription = description;
        this.theParsedFileName = getPathedFileName(description);
        // The handler is not added to theLogger here; the caller attaches it via getFileHandler or
        // the returned handler.
        this.theFileHandler = createFileHandler();

        // Registered only when management is available.
        if (ManagementService.hasSupport()) {
            ManagementService.registerAnnotated(this, LogFileMXBean.class);
        }
    }

    /**
     * Log Description.
     *
     * @return description
     */
    LogDescription getLogDescription() {
        return theLogDescription;
    }


    @Override
    public String getFilename() {
        return new File(theParsedFileName).getAbsolutePath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getManagementName() {
        return this.theLogDescription.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getManagementType() {
        return MANAGEMENT_TYPE;
    }


    @Override
    public String getLogLevel() {
        return theFileHandler.getLevel().getLocalizedName();
    }

    @Override
    public void setLogLevel(String logLevel) {
        // Upper-cased so "warning" parses; Level.parse also accepts a number such as "900" and
        // throws IllegalArgumentException for unknown names.
        setFileLogLevel(DiffusionLogLevel.parse(logLevel.toUpperCase()));
    }

    /**
     * this class maintains a file level setting for each log file, these
     * are distinct from the console settings.
     * Note that setting this does not modify the LogConfig, so after a rotate, any level changes
     * will be wiped.
     *
     * @param logLevel the level to use.
     */
    void setFileLogLevel(Level logLevel) {
        // Guards against a handler that was never created.
        if (theFileHandler != null) {
            this.theFileHandler.setLevel(logLevel);
            if (LOG.isInfoEnabled()) {
                LOG.info(I18nUtils.getText("LOGS_FILE_LEVEL_CHANGED"), logLevel.getName(), this.theParsedFileName);
            }
        }
    }

    /**
     * Gets the file handler.
     *
     * @return the file handler
     */
    FileHandler getFileHandler() {
        return theFileHandler;
    }

    void rotateIfRequired() {
        // Resolved again, so a pattern containing %d picks up the current date and a new file
        // name.
        String fileName = LogFile.getPathedFileName(getLogDescription());
        // Kept so a level changed at runtime through setLogLevel survives rotation, overriding the
        // configured level createFileHandler sets.
        Level fileLevel = theFileHandler.getLevel();

        // silence and detach the old handler before replacing it.
        theFileHandler.setLevel(Level.OFF);
        theLogger.removeHandler(theFileHandler);
        theFileHandler.flush();
        // Closing writes the formatter's tail line to the old file.
        theFileHandler.close();

        try {
            theFileHandler = createFileHandler();
            // Records logged between the removal above and this line reach no file handler of this
            // log.
            theLogger.addHandler(this.theFileHandler);
            theFileHandler.setLevel(fileLevel);
            // The name changes only once the new handler is in place.
            this.theParsedFileName = fileName;
        } catch (ServerLogException ex) {
            // On failure the logger is left without this file handler, theFileHandler still refers
            // to the closed old handler, with its level restored, and the file name is unchanged.
            theFileHandler.setLevel(fileLevel);
            ex.printStackTrace();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        // Each scheduled run replaces the handler unconditionally.
        rotateIfRequired();
    }


    /**
     * Create the file log handler.
     *
     * @return the file log handler
     * @throws ServerLogException on failure to create a log file
     */
    private FileHandler createFileHandler() throws ServerLogException {
        FileHandler fileHandler = null;
        String fileName = getPathedFileName(theLogDescription);

        try {
            // The limit is bytes per file with 0 for no limit, count is the number of rotated
            // files and must be at least 1; bad values throw IllegalArgumentException, wrapped
            // below.
            fileHandler = new FileHandler(
                                          fileName,
                                          theLogDescription.getFileLimit(),
                                          theLogDescription.getFileCount(),
                                          theLogDescription.isFileAppend());

            // The configured level's enum name must match a JUL level or a registered custom
            // level.
            fileHandler.setLevel(Level.parse(theLogDescription.getLevel().name()));

            // XML format keeps FileHandler's default XMLFormatter and no text header.
            if (!theLogDescription.isXmlFormat()) {
                // Create the txt version - set our formatter
                fileHandler.setFormatter(new LogFormatter(theLogDescription.getName()));

                //create the header string.
                final StringBuffer headerString = new StringBuffer(100);

                headerString.append(InternalProperties.getProductName());
                headerString.append(" ");
                headerString.append(InternalProperties.getReleaseString());
                headerString.append(" (").append(DiffusionVM.INSTANCE.getVMTypeName()).append(")");
                if (DiffusionVM.INSTANCE.getBuildDate() != null) {
                    headerString.append(" (");
                    headerString.append(DiffusionVM.INSTANCE.getBuildDate());
                    headerString.append(") ");
                }

                // Replaces the formatter set above. Header shape: "<product> <release> (<vm
                // type>)", followed by " (<build date>) " only when a build date exists.
                fileHandler.setFormatter(new LogFormatter(headerString.toString()));
            }
        } catch (SecurityException ex) {
            // Caught before the general case, which would otherwise absorb it.
            throw new ServerLogException("LoggingPermission('control') not set", ex);
        } catch (Exception ex) {
            // Covers I/O failures opening the file as well as invalid limit or count, and reports
            // the path tried.
            throw new ServerLogException("Unable to create log file handler for " + fileName, ex);
        }

        return fileHandler;
    }

    /**
     * Returns the fully pathed file name for the specified log description.
     *
     * @param description log description
     * @return pathed file name
     */
    private static String getPathedFileName(LogDescription description) {
        // The per-log directory wins; otherwise the configured default; if neither gives an
        // existing directory the temp directory is used.
        String logDirectory = getConfiguredLogDirectory(description);

        // Get an internal valid directory
        logDirectory = getValidLogDirectory(logDirectory);
        
        // The directory already ends with a separator, so plain concatenation gives a valid path.
        String filePattern = logDirectory + parseLogPattern(description.getFilePattern());

        return filePattern;
    }


    private static String getConfiguredLogDirectory(LogDescription description) {
        // Null only when neither the description nor the logging config supplies a directory.
        String logDirectory = description.getLogDirectory();
        if (logDirectory == null) {
            String defaultLog = ConfigManager.getConfig().getLogging().getDefaultLogDirectory();
            if (defaultLog != null) {
                logDirectory = IOUtils.resolveResource(defaultLog,
                                                       ConfigManager.getServerConfig().getConfigLocation(),
                                                       ConfigManager.getServerConfig().getDiffusionHome()
                                                       ).getPath(); 
            }
        } else {
            logDirectory = IOUtils.resolveResource(logDirectory,
                                                   ConfigManager.getServerConfig().getConfigLocation(),
                                                   ConfigManager.getServerConfig().getDiffusionHome()
                    ).getPath(); 
        }

        return logDirectory;
    }


    /**
     * This will return a valid directory string, warn if a directory does not exist for the proposed log.
     * 
     * @param logDirectory - the directory in which to create the log.
     * @return the original directory or the tmp directory.
     */
    private static String getValidLogDirectory(String logDirectory) {
        // Get the directory where log entries should be written to
        final File dir = logDirectory == null ? null : new File(logDirectory);

        // Also falls back when the path names a file or does not exist; the directory is never
        // created.
        if (dir == null || !dir.isDirectory()) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("USING_TEMP_LOG_DIR"), logDirectory, TEMP_DIRECTORY);
            }
            logDirectory = TEMP_DIRECTORY;
        }

        // Make sure they have included the file separator at the end
        // of the logDirectory
        if (logDirectory.endsWith(FILE_SEPARATOR)) {
            return logDirectory;
        } else {
            // For example on Unix, "/var/log" becomes "/var/log/", while "/var/log/" is returned
            // unchanged.
            return logDirectory + FILE_SEPARATOR;
        }
    }

    /**
     * Parses the log pattern (file name) and replaces any pattern specifiers in
     * the pattern.
     *
     * @param pattern Log filename pattern.
     * @return the file name with pattern specifiers replaced.
     */
    private static String parseLogPattern(String pattern) {
        // Replacements run in the order %s, %n, %d, so text inserted earlier is scanned by later
        // passes. %g, %u, %t and %h are left for FileHandler.
        String tmp = pattern.replace("%s", DiffusionVM.INSTANCE.getVMTypeName());
        tmp = tmp.replace("%n", DiffusionVM.INSTANCE.getVMName());
        return tmp.replaceAll("%d", Utils.formatDate(new Date()));
    }

    /** {@inheritDoc} */
    @Override
    public LogDescription getDescription() {
        return theLogDescription;
    }
}
