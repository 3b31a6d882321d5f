package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.LogConfig;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link LogProvider}.
 *
*/

public abstract class LogProviderImpl implements LogProvider {

    /**
     * The root logger which is managed by JUL.
     */
    private final LogWriterImpl theLogger;

    /** SLF4J logger. */
    protected static final Logger LOG = LoggerFactory.getLogger(LogProviderImpl.class);

    /**
     * Constructor. Initialises the LogProvider.
     */
    public LogProviderImpl() {
        // create the root logger in Diffusion Include Logs.
        this.theLogger = new LogWriterImpl("com.dortaria.diffusion");
        // Not forwarding to JUL's global handlers means output goes only to handlers attached
        // here. ALL leaves filtering to those handlers and to child levels, and subclasses may
        // narrow it.
        theLogger.setUseParentHandlers(false);
        theLogger.setLevel(Level.ALL);
    }

    /**
     * The root logger.
     * 
     * @return the root logger
     */
    @Override
    public final LogWriter getRootLogger() {
        return this.theLogger;
    }

    /**
     * Create a logger with the given name as a child of the root logger.
     * If a log configuration exists for the name, a file handler and level
     * are applied from it.
     *
     * @param name the logger name
     * @return the Logger
     */
    @Override
    public final LogWriter createLogger(String name) {
        final LogWriterImpl hiddenServiceLog = new LogWriterImpl(name);
        hiddenServiceLog.setParent(theLogger);
        // Records also reach the root's handlers, so a configured log writes both to its own file
        // and to the root's outputs.
        hiddenServiceLog.setUseParentHandlers(true);
        final LogConfig config = ConfigManager.getConfig().getLogging().getLog(name);
        // Without a matching config, no file handler or level is set here.
        if (config != null) {
            try {
                // When this throws, no level is applied either. The failure is logged only at
                // INFO, and the logger is still returned.
                hiddenServiceLog.addHandler(ServerLogs.instance().createFileHandler(config, hiddenServiceLog.getLogger()));
                // The configured level name must be known to Level, or parse throws
                // IllegalArgumentException, which this catch does not handle.
                hiddenServiceLog.setLevel(DiffusionLogLevel.parse(config.getLevel().name()));
            } catch (DiffusionException e) {
                LOG.info(I18nUtils.getText("LOGS_PROVIDER_UNABLE_TO_CREATE_FILE"),
                         name, e.getMessage());
            }
        }

        return hiddenServiceLog;
    }
}
