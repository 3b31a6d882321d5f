/*
 * Holds the global statistics on/off switch, exposed for management, and owns a dedicated logger
 * for statistics text. The single instance is created when the class loads. If client statistics
 * are enabled, the constructor looks up the configured log and attaches a file handler to that
 * logger. When the log is missing or unnamed, it disables client statistics in configuration
 * instead. logStats writes through that logger and does nothing when no logger was created.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.LogDescription;
import com.dortaria.diffusion.api.config.ClientStatisticsConfig;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.StatisticsConfig;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.logs.LogWriterImpl;
import com.dortaria.diffusion.logs.ServerLogException;
import com.dortaria.diffusion.logs.ServerLogProvider;

import java.util.logging.Level;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls the global statistics gathering switch
 *
 */
public final class StatisticsManager implements Manageable, StatisticsManagerMBean {
    private static final Logger LOG =
        LoggerFactory.getLogger(StatisticsManager.class);

    /**
     * Created eagerly during class initialisation, so the configuration must already be loaded
     * before StatisticsManager is first used.
     */
    private static StatisticsManager theInstance = new StatisticsManager();

    /**
     * Stays null unless the constructor successfully created it, which is why logStatsImpl checks
     * for null.
     */
    private LogWriterImpl theStatisticsLogger;

    private final StatisticsConfig theStatsConfig = ConfigManager.getServerConfig().getStatistics();


    /**
     * Construct the service
     */
    private StatisticsManager() {

        ClientStatisticsConfig clientStatistics = theStatsConfig.getClientStatistics();

        // Client statistics are switched off when the log name is null or names no configured log,
        // so code that later reads the same configuration sees them as disabled.
        if (clientStatistics.isEnabled()) {
            try {
                // do we have access to the configured log?
                String logName = clientStatistics.getLogName();
                if (logName != null) {
                    LogDescription logDescription = ConfigManager.getConfig().getLogging().getLog(logName);

                    if (logDescription != null) {
                        createStatisticsLogger(logDescription);
                    } else {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn(I18nUtils.getText("STATISTICS_CLIENT_LOG_NOT_CONFIGURED"), logName);
                        }

                        clientStatistics.setEnabled(false);
                    }
                } else {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("STATISTICS_CLIENT_LOG_NOT_SPECIFIED"));
                    }

                    clientStatistics.setEnabled(false);
                }
            } catch (Exception ex) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("STATISTICS_MANAGER_CAUGHT_EXCEPTION"), ex);
                }
            }
        }
    }

    @Override
    public String getManagementName() {
        return "StatisticsManager";
    }

    @Override
    public String getManagementType() {
        return "Statistics";
    }

    @Override
    public boolean isStatisticsEnabled() {
        return theStatsConfig.isEnabled();
    }

    @Override
    public void setStatisticsEnabled(boolean value) {
        theStatsConfig.setEnabled(value);
    }

    /**
     * Create a log file writer
     *
     * @param logDescription
     *            - the log file description to use
     *
     * @throws ServerLogException
     *             - thrown if there's an error creating the log file
     * @throws APIException
     *             - thrown if there's an error generating a description
     */
    private void createStatisticsLogger(LogDescription logDescription) throws ServerLogException, APIException {
        theStatisticsLogger = new LogWriterImpl("com.dortaria.diffusion.statistics");

        // Not passing records to parent handlers keeps statistics lines out of the general logs.
        // Level.ALL lets every message through to the file handler.
        theStatisticsLogger.setUseParentHandlers(false);
        theStatisticsLogger.setLevel(Level.ALL);

        theStatisticsLogger.addHandler(ServerLogProvider.createFileHandler(
            logDescription,
            LogManager.getLogManager().getLogger("")));
    }

    /**
     * Log the stats
     */
    public static void logStats(String message) {
        theInstance.logStatsImpl(message);
    }

    /**
     * Log the stats
     */
    private void logStatsImpl(String message) {
        if (theStatisticsLogger != null) {
            theStatisticsLogger.info(message);
        }
    }
}
