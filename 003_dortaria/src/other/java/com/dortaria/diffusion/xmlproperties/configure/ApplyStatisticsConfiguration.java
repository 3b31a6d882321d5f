/*
 * Copies statistics settings parsed from Statistics.xml onto the server's StatisticsConfig.
 * configure gets the parsed Statistics object from the loader and sets the master enabled flag. It
 * then hands the same StatisticsConfig and Statistics pair to one helper per section: client,
 * publisher, server and topic statistics, and finally reporters. Each section helper does nothing
 * when its element is absent, and within a present element it copies only the non-null fields, so
 * unset fields keep whatever value the config object already holds. Reporters differ: each one is
 * added as a new entry through addReporter rather than written over an existing setting.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ClientStatisticsConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PublisherStatisticsConfig;
import com.dortaria.diffusion.api.config.ReporterConfig;
import com.dortaria.diffusion.api.config.ServerStatisticsConfig;
import com.dortaria.diffusion.api.config.StatisticsConfig;
import com.dortaria.diffusion.api.config.TopicStatisticsConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.licence.BootstrapConfig;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.statistics.ClientStatistics;
import com.dortaria.diffusion.xmlproperties.statistics.Property;
import com.dortaria.diffusion.xmlproperties.statistics.PublisherStatistics;
import com.dortaria.diffusion.xmlproperties.statistics.Reporter;
import com.dortaria.diffusion.xmlproperties.statistics.Reporters;
import com.dortaria.diffusion.xmlproperties.statistics.ServerStatistics;
import com.dortaria.diffusion.xmlproperties.statistics.Statistics;
import com.dortaria.diffusion.xmlproperties.statistics.TopicStatistics;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to configure the statistics of the server
 */
@Immutable
final class ApplyStatisticsConfiguration
    implements ApplyConfiguration.Configurator {

    /**
     * A logger for writing to the log file.
     */
    private final Logger log = LoggerFactory.getLogger(ApplyStatisticsConfiguration.class);

    /**
     * @see com.dortaria.diffusion.xmlproperties.configure.ApplyConfiguration.Configurator#configure(com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader,
     *      com.dortaria.diffusion.api.internal.config.ServerConfigImpl,
     *      com.dortaria.diffusion.licence.BootstrapConfig)
     */
    @Override
    public void configure(
        XmlConfigurationLoader loader,
        ServerConfigImpl server,
        BootstrapConfig bootstrapConfig)
            throws ConfigException {
        // Declared final outside the try and assigned only on the success path; the catch returns,
        // so the code below always sees a loaded value.
        final Statistics statistics;
        try {
            statistics = loader.create(Statistics.class, KnownConfigurationTypes.STATISTICS, "Statistics.xml");
        } catch (MissingResourceException e) {
            // A missing statistics file is treated as optional: the message is logged at debug
            // level, the server's statistics config is left exactly as it was, and no exception
            // propagates.
            log.debug(e.getMessage());
            return;
        }

        final StatisticsConfig config = server.getStatistics();
        // Unlike the per-section flags, the top-level enabled value is passed straight through
        // without a null check.
        config.setEnabled(statistics.isEnabled());

        // Each helper reads a different section of the parsed object and writes to a different
        // sub-config obtained from config, so no helper here depends on another's result.
        configureClientStats(config, statistics);
        configurePublisherStats(config, statistics);
        configureServerStats(config, statistics);
        configureTopicStats(config, statistics);
        configureReporters(config, statistics);
    }

    /**
     * Configure client statistics.
     *
     * @param statsConfig
     * @param xmlStats
     */
    private void configureClientStats(
        StatisticsConfig statsConfig,
        Statistics xmlStats)
            throws ConfigException {
        // A null section means the element was absent, and the whole block is skipped rather than
        // resetting the client config.
        ClientStatistics clientStats = xmlStats.getClientStatistics();
        if (clientStats != null) {
            ClientStatisticsConfig config = statsConfig.getClientStatistics();
            // Boxed types let the parsed object tell an omitted attribute (null) from an explicit
            // false or number, and only explicit values are copied; for example, a file giving
            // only an output frequency changes that one setting and leaves the log name, reset
            // frequency and flags as they were.
            Boolean isEnabled = clientStats.isEnabled();
            if (isEnabled != null) {
                config.setEnabled(isEnabled);
            }
            String stringValue = clientStats.getLogName();
            if (stringValue != null) {
                config.setLogName(stringValue);
            }
            Long outputFrequency = clientStats.getOutputFrequency();
            if (outputFrequency != null) {
                config.setOutputFrequency(outputFrequency);
            }
            Long resetFrequency = clientStats.getResetFrequency();
            if (resetFrequency != null) {
                config.setResetFrequency(resetFrequency);
            }
            Boolean instanceMonitoring = clientStats.isMonitorInstances();
            if (instanceMonitoring != null) {
                config.setInstanceMonitoringEnabled(instanceMonitoring);
            }
        }
    }

    /**
     * Configure publisher statistics
     *
     * @param statsConfig
     * @param xmlStats
     */
    private void configurePublisherStats(
        StatisticsConfig statsConfig,
        Statistics xmlStats)
            throws ConfigException {
        // Same pattern as client statistics, but only the enabled and instance-monitoring flags
        // exist here.
        PublisherStatistics publisherStats = xmlStats.getPublisherStatistics();
        if (publisherStats != null) {
            PublisherStatisticsConfig config = statsConfig.getPublisherStatistics();
            Boolean isEnabled = publisherStats.isEnabled();
            if (isEnabled != null) {
                config.setEnabled(isEnabled);
            }
            Boolean instanceMonitoring = publisherStats.isMonitorInstances();
            if (instanceMonitoring != null) {
                config.setInstanceMonitoringEnabled(instanceMonitoring);
            }
        }
    }

    /**
     * Configure server statistics
     *
     * @param statsConfig
     * @param xmlStats
     */
    private void configureServerStats(
        StatisticsConfig statsConfig,
        Statistics xmlStats)
            throws ConfigException {
        // Server statistics carry the same two optional flags as publisher statistics, each
        // applied only when present.
        ServerStatistics serverStats = xmlStats.getServerStatistics();
        if (serverStats != null) {
            ServerStatisticsConfig config = statsConfig.getServerStatistics();
            Boolean isEnabled = serverStats.isEnabled();
            if (isEnabled != null) {
                config.setEnabled(isEnabled);
            }
            Boolean instanceMonitoring = serverStats.isMonitorInstances();
            if (instanceMonitoring != null) {
                config.setInstanceMonitoringEnabled(instanceMonitoring);
            }
        }
    }

    /**
     * Configure topic statistics
     *
     * @param statsConfig
     * @param xmlStats
     */
    private void configureTopicStats(
        StatisticsConfig statsConfig,
        Statistics xmlStats)
            throws ConfigException {
        // Topic statistics follow the same two-flag pattern.
        TopicStatistics topicStats = xmlStats.getTopicStatistics();
        if (topicStats != null) {
            TopicStatisticsConfig config = statsConfig.getTopicStatistics();
            Boolean isEnabeld = topicStats.isEnabled();
            if (isEnabeld != null) {
                config.setEnabled(isEnabeld);
            }
            Boolean instanceMonitoring = topicStats.isMonitorInstances();
            if (instanceMonitoring != null) {
                config.setInstanceMonitoringEnabled(instanceMonitoring);
            }
        }
    }

    /**
     * Configure the reporters
     *
     * @param statsConfig
     * @param xmlStats
     */
    private void configureReporters(
        StatisticsConfig statsConfig,
        Statistics xmlStats)
            throws ConfigException {
        Reporters reporters = xmlStats.getReporters();
        // With no reporters element, no reporter is added to the config; an empty Reporters object
        // is stored back on the parsed Statistics so that its getReporters returns non-null
        // afterwards.
        if (reporters == null) {
            xmlStats.setReporters(new Reporters());
        } else {
            // Reporters are added in the order the parsed list yields them.
            for (Reporter xmlReporter : reporters.getReporters()) {
                configureReporter(statsConfig, xmlReporter);
            }
        }
    }

    /**
     * Configure a single reporter
     *
     * @param statsConfig
     * @param xmlReporter
     */
    private void configureReporter(
        StatisticsConfig statsConfig,
        Reporter xmlReporter)
            throws ConfigException {
        // Whitespace around the type text is trimmed before conversion to the enum, so surrounding
        // spaces or line breaks in the XML do not affect which type is chosen.
        ReporterConfig.Type type = ReporterConfig.Type.fromString(xmlReporter.getType().trim());
        // The returned ReporterConfig is the object that receives the enabled flag and properties,
        // so both can only be set after the reporter has been added under its name and type.
        ReporterConfig reporter = statsConfig.addReporter(xmlReporter.getName(), type);
        reporter.setEnabled(xmlReporter.isEnabled());
        // Each property name and value is passed to setProperty in list order; what a repeated
        // name does is up to ReporterConfig.
        for (Property xmlProperty : xmlReporter.getProperties()) {
            reporter.setProperty(xmlProperty.getName(), xmlProperty.getValue());
        }
    }
}
