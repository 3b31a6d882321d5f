/*
 * Loads the statistics XML document through the loader and applies its client statistics settings
 * to the server's StatisticsConfig. A missing resource is not an error: the message is logged at
 * debug level and nothing is changed. Otherwise, only the client statistics section is read, and
 * each of its frequencies is applied only when present.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ClientStatisticsConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.StatisticsConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.statistics.ClientStatistics;
import com.dortaria.diffusion.xmlproperties.statistics.Statistics;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Applies the configuration for the statistics configuration file to the
 * server.
 *
 */
@Immutable
final class ApplyStatisticsConfiguration
        implements ApplyConfiguration.Configurator {

    /**
     * A static logger, because this class only uses it from configure to report a missing file.
     */
    private static final Logger LOG =
            I18nLogger.getLogger(ApplyStatisticsConfiguration.class);

    @Override
    public void configure(
            XmlConfigurationLoader loader,
            ServerConfigImpl server) throws ConfigException {

        Statistics statistics;
        try {
            statistics = loader.create(
                    Statistics.class,
                    KnownConfigurationTypes.STATISTICS,
                    "Statistics.xml");
        }
        catch (MissingResourceException e) {
            // The debug check skips fetching the exception message when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage());
            }
            return;
        }

        StatisticsConfig config = server.getStatistics();
        configureClientStats(config, statistics);
    }

    private static void configureClientStats(
            StatisticsConfig statsConfig,
            Statistics xmlStats) throws ConfigException {

        ClientStatistics clientStats =
                xmlStats.getClientStatistics();
        // An absent client statistics element leaves the client statistics config untouched. When
        // it is present, the output and reset frequencies are each overridden only when given.
        if (clientStats != null) {
            final ClientStatisticsConfig config = statsConfig.getClientStatistics();
            Long outputFrequency = clientStats.getOutputFrequency();
            if (outputFrequency != null) {
                config.setOutputFrequency(outputFrequency);
            }
            Long resetFrequency = clientStats.getResetFrequency();
            if (resetFrequency != null) {
                config.setResetFrequency(resetFrequency);
            }
        }
    }
}
