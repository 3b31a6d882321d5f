/*
 * Writes statistics text to a dedicated log and exposes the global statistics flag for management.
 * The constructor decides once whether a writer exists: client statistics must be enabled and must
 * name a log, and that log must have a description in LoggingConfig. A missing name or description
 * logs a warning and switches client statistics off in the shared configuration, and
 * logStatistics() then drops every message because the writer stays null.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.LogDescription;
import com.dortaria.diffusion.api.config.ClientStatisticsConfig;
import com.dortaria.diffusion.api.config.LoggingConfig;
import com.dortaria.diffusion.api.config.StatisticsConfig;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.logs.LogWriterImpl;
import com.dortaria.diffusion.logs.ServerLogs;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.util.logging.Level;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the stats manager.
 */
public final class StatisticsLoggerImpl implements StatisticsLogger, Manageable, StatisticsManagerMBean
{
    /**
     * Named after the StatisticsLogger interface rather than this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(StatisticsLogger.class);

    /**
     * The reference to the statistics settings.
     */
    private final StatisticsConfig theStatsConfig;

    /**
     * The writer - may be null if not configured or an error with configuration (since we don't want to prevent the
     * server from starting because of statistics).
     */
    private final LogWriterImpl statisticsLogger;

    /**
     * Constructor.
     */
    public StatisticsLoggerImpl(LoggingConfig loggingConfig, StatisticsConfig statisticsConfig)
    {
        theStatsConfig = statisticsConfig;

        final ClientStatisticsConfig clientStatistics = theStatsConfig.getClientStatistics();

        //  See if we should setup a statistics logger
        LogWriterImpl logger = null;

        // Disabled client statistics skip all setup and leave the writer null.
        if (clientStatistics.isEnabled())
        {
            final String logName = clientStatistics.getLogName();

            if (logName != null)
            {
                //  Find the config for the specified log
                final LogDescription desc = loggingConfig.getLog(logName);

                if (desc != null)
                {
                    logger = new LogWriterImpl("com.dortaria.diffusion.statistics");
                    // Records go only to the file handler added below and not to parent handlers;
                    // Level.ALL lets every record through to it.
                    logger.setUseParentHandlers(false);
                    logger.setLevel(Level.ALL);

                    try
                    {
                        logger.addHandler(
                            ServerLogs.instance().createFileHandler(
                                desc,
                                LogManager.getLogManager().getLogger("")));
                    }
                    catch (final Exception ex)
                    {
                        // When the file handler cannot be created, the writer is still kept with
                        // no handler of its own and client statistics stay enabled; the error is
                        // only logged.
                        if (LOG.isErrorEnabled())
                        {
                            LOG.error(I18nUtils.getText("STATISTICS_MANAGER_CAUGHT_EXCEPTION"), ex);
                        }
                    }
                }
                else
                {
                    // The config object is changed in place, so other readers of the same
                    // ClientStatisticsConfig see client statistics as off.
                    if (LOG.isWarnEnabled())
                    {
                        LOG.warn(I18nUtils.getText("STATISTICS_CLIENT_LOG_NOT_CONFIGURED"), logName);
                    }

                    //  Disable writing the statistics
                    clientStatistics.setEnabled(false);
                }
            }
            else
            {
                if (LOG.isWarnEnabled())
                {
                    LOG.warn(I18nUtils.getText("STATISTICS_CLIENT_LOG_NOT_SPECIFIED"));
                }

                //  Disable writing the statistics
                clientStatistics.setEnabled(false);
            }
        }

        // Assigned once here, so the final field holds either a configured writer or null.
        statisticsLogger = logger;
    }

    //  MANAGEABLE Implementation ------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String getManagementName()
    {
        return "StatisticsManager";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getManagementType()
    {
        return "Statistics";
    }


    //  STATISTICS Implementation ------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStatisticsEnabled()
    {
        // Reads and writes go straight to the global flag in StatisticsConfig; nothing is started
        // or stopped here.
        return theStatsConfig.isEnabled();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStatisticsEnabled(final boolean value)
    {
        theStatsConfig.setEnabled(value);
    }

    //  STATISTICS MANAGER Implementation ----------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void logStatistics(String s)
    {
        // A null writer means logging was not set up in the constructor, so the message is
        // discarded.
        if (statisticsLogger != null)
        {
            statisticsLogger.info(s);
        }
    }
}
