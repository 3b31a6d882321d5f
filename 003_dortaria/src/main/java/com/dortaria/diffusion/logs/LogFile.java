package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.LogDescription;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.properties.InternalProperties;

import java.io.File;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A concrete instance of Diffusion's file logger implementation which provides
 * additional functionality such as Java management interface support.
 */
public class LogFile implements Manageable, LogFileMXBean {

    /**
     * SLF4J Logging Handler used to audit additional information about this
     * class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(LogFile.class);

    /**
     * Read once when the class loads; later changes to these properties are not seen.
     */
    private static final String TEMP_DIRECTORY_KEY = "java.io.tmpdir";
    private static final String FILE_SEPARATOR_KEY = "file.separator";
    private static final String TEMP_DIRECTORY = System
            .getProperty(TEMP_DIRECTORY_KEY);
    private static final String FILE_SEPARATOR = System
            .getProperty(FILE_SEPARATOR_KEY);

    private final LogDescription theLogDescription;
    // store this because we need to detect changes due to %d patterns
    private String theParsedFileName;
    private FileHandler theFileHandler;

    private final java.util.logging.Logger theLogger;


    /**
     * Creates a file log with information from the LogDescription instance
     * given.
     * 
     * @param logger
     * @param alogDescription
     * @throws ServerLogException if an error occurs
     */
    LogFile(java.util.logging.Logger logger, LogDescription alogDescription)
            throws ServerLogException {
        theLogger = logger;
        theLogDescription = alogDescription;

        // The resolved name is kept so a later date substitution can be compared against it.
        theParsedFileName = getPathedFileName(alogDescription);
        // The description must be assigned before this call, which reads it. The handler is not
        // attached to the logger here; rotateIfRequired assumes the caller has attached it.
        theFileHandler = createFileHandler();

        // Registration is done only when management support is present.
        if (ManagementService.hasSupport()) {
            ManagementService.registerAnnotated(this, LogFileMXBean.class);
        }
    }


    /**
     * @return the log description associated with this log file.
     */
    LogDescription getLogDescription() {
        return theLogDescription;
    }


    /**
     * @return The absolute filename of this log file.
     */
    @Override
    public String getFilename() {
        // A relative log directory is resolved against the process working directory.
        return (new File(theParsedFileName)).getAbsolutePath();
    }


    @Override
    public String getManagementName() {
        return theLogDescription.getName();
    }


    @Override
    public String getManagementType() {
        return "Logs";
    }


    /**
     * @return current log level
     */
    @Override
    public String getLogLevel() {
        return theFileHandler.getLevel().getLocalizedName();
    }


    /**
     * @param alogLevel sets the log level for this log
     */
    @Override
    public void setLogLevel(final String alogLevel) {
        // Upper-casing lets "warning" match WARNING. Level.parse also accepts numeric values and
        // throws IllegalArgumentException for unknown names.
        setFileLogLevel(DiffusionLogLevel.parse(alogLevel.toUpperCase()));
    }


    void setFileLogLevel(Level aLevel) {
        if (theFileHandler != null) {
            theFileHandler.setLevel(aLevel);
            if (LOG.isInfoEnabled()) {
                LOG.info(I18nUtils.getText("LOGS_FILE_LEVEL_CHANGED"),
                        aLevel.getName(), theParsedFileName);
            }
        }
    }


    FileHandler getFileHandler() {
        return theFileHandler;
    }


    /**
     * Rotates a file log if it is rotated daily and its resolved file name
     * has changed.
     */
    void rotateIfRequired() {
        // The name can change only when the pattern contains %d and the formatted date differs
        // from the last one used.
        if (getLogDescription().isRotatedDaily()) {
            final String originalFileName =
                    getPathedFileName(getLogDescription());
            // check to see if the filename has changed. If so, rotate.
            if (!originalFileName.equals(theParsedFileName)) {
                // The handler is switched off and detached before it is closed, so no record is
                // published to a handler being closed.
                final Level oldLevel = theFileHandler.getLevel();
                theFileHandler.setLevel(Level.OFF);
                theLogger.removeHandler(theFileHandler);
                theFileHandler.flush();
                theFileHandler.close();

                try {
                    // If this fails, the closed handler and the old name are kept, so the next
                    // call still sees a changed name and retries.
                    theFileHandler = createFileHandler();
                    theLogger.addHandler(theFileHandler);
                    theFileHandler.setLevel(oldLevel);

                    // The stored name is updated only after the new handler is in place.
                    theParsedFileName = originalFileName;
                } catch (ServerLogException ex) {
                    theFileHandler.setLevel(oldLevel);
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * Creates the FileHandler for logging to this file.
     * 
     * @return the file handler
     * @throws ServerLogException unable to
     *         create the file handler
     */
    private FileHandler createFileHandler() throws ServerLogException {

        FileHandler fileHandler = null;
        final String fileName = getPathedFileName(theLogDescription);

        try {
            // FileHandler treats this name as its own pattern, so %t, %h, %g and %u are expanded
            // again. A limit of 0 means no size limit, and a count below 1 throws, which surfaces
            // as a ServerLogException.
            fileHandler = new FileHandler(fileName,
                    theLogDescription.getFileLimit(),
                    theLogDescription.getFileCount(),
                    theLogDescription.isFileAppend());

            fileHandler.setLevel(Level.parse(theLogDescription.getLevel()
                    .name()));

            // XML logs keep the FileHandler default formatter.
            if (!theLogDescription.isXmlFormat()) {

                fileHandler.setFormatter(new LogFormatter(theLogDescription
                        .getName()));

                // The header reads, for example, "<product> <release> (<vm type>) (<build date>)
                // ", with the date part present only when a build date is known.
                final StringBuffer buffer = new StringBuffer(100);

                buffer.append(InternalProperties.getProductName()).append(" ");
                buffer.append(InternalProperties.getReleaseString());
                buffer.append(" (")
                        .append(DiffusionVM.INSTANCE.getVMTypeName())
                        .append(")");

                if (DiffusionVM.INSTANCE.getBuildDate() != null) {
                    buffer.append(" (");
                    buffer.append(DiffusionVM.INSTANCE.getBuildDate());
                    buffer.append(") ");
                }

                fileHandler.setFormatter(new LogFormatter(buffer.toString()));
            }

            return fileHandler;
        } catch (SecurityException ex) {
            throw new ServerLogException(
                    "LoggingPermission('control') not set", ex);
        } catch (Exception ex) {
            throw new ServerLogException(
                    "Unable to create log file handler for " + fileName, ex);
        }
    }


    /**
     * Resolve the full path of the log file for the specified description.
     * <p/>
     * This method performs the following tasks:
     * <ol>
     * <li>Retrieves the default log directory from the XML Configuration if the
     * description has no log directory set.</li>
     * <li>Ensures that the specified/configured log directory actually exists.
     * If not then set the log directory to the temporary directory
     * location.</li>
     * <li>Resolve any variables which are within the file pattern. All
     * occurrences of {@code %d} are replaced with a formatted date string, all
     * occurrences of {@code %n} are replaced with the server name and all
     * occurrences of {@code %s} are replaced with the server VM type.</li>
     * </ol>
     * 
     * @param alogDescription
     * @return the file name with the path
     */
    private static String getPathedFileName(final LogDescription alogDescription) {
        final String confLogDirectory =
                getConfiguredLogDirectory(alogDescription);
        final String logDirectory = getValidLogDirectory(confLogDirectory);
        return logDirectory + parseLogPattern(alogDescription.getFilePattern());
    }


    /**
     * The default log directory comes from the configuration. This
     * value can be overridden on a per-log basis.
     * 
     * @param alogDescription
     *            the log description
     * @return The directory being used for the specified log
     */
    private static String getConfiguredLogDirectory(
            final LogDescription alogDescription) {
        String logDirectory = alogDescription.getLogDirectory();

        if (logDirectory == null) {
            logDirectory =
                    ConfigManager.getConfig().getLogging()
                            .getDefaultLogDirectory();
        }
        return logDirectory;
    }


    /**
     * Falls back to the temporary directory if the given directory does not
     * exist, and ensures the result ends with the file separator.
     * 
     * @param alogDirectory
     *            the path of the log
     * @return a valid log directory
     */
    private static String getValidLogDirectory(final String alogDirectory) {
        String logDirectory = alogDirectory;
        // Check if the directory exists
        final File dir = new File(logDirectory);
        // A missing path or one that is not a directory falls back to the temporary directory; no
        // directory is created.
        if (!dir.isDirectory()) {
            LOG.warn(I18nUtils.getText("USING_TEMP_LOG_DIR"), logDirectory,
                    TEMP_DIRECTORY);
            logDirectory = TEMP_DIRECTORY;
        }

        // For example, "/var/log" becomes "/var/log/" so the file name can be appended directly.
        if (!logDirectory.endsWith(FILE_SEPARATOR)) {
            return logDirectory + FILE_SEPARATOR;
        } else {
            return logDirectory;
        }
    }


    /**
     * The following the patterns are replaced with the corresponding data.
     * <ul>
     * <li>%d - formatted date</li>
     * <li>%n - server name</li>
     * <li>%s - the vm type</li>
     * </ul>
     * 
     * @param alogPattern
     * @return the file name with dynamic information inserted
     */
    private static String parseLogPattern(String alogPattern) {
        String logPattern = alogPattern;

        // substitute the VM type
        logPattern = logPattern.replace("%s", // $NON-NLS-1$
                DiffusionVM.INSTANCE.getVMTypeName());

        // substitute the server name
        logPattern = logPattern.replace("%n", // $NON-NLS-1$
                DiffusionVM.INSTANCE.getVMName());

        // substitute the formatted date.
        logPattern = logPattern.replaceAll("%d", // $NON-NLS-1$
                Utils.formatDate(new Date()));

        return logPattern;
    }


    @Override
    public LogDescription getDescription() {
        return theLogDescription;
    }

}
