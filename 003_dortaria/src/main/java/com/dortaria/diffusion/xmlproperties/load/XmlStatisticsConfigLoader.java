/*
 * Copies statistics settings from a parsed Statistics.xml object model into the server's
 * StatisticsConfig. load returns early when the base properties hold nothing. Otherwise it sets
 * the global enabled flag and passes the same StatisticsConfig and root Statistics object to one
 * helper per section (client, publisher, server, topic), then to the reporter helpers. Each
 * section helper skips its section when the element is absent and overwrites only the values
 * present, so anything not given in the XML keeps what the config already held.
 */
package com.dortaria.diffusion.xmlproperties.load;

import com.dortaria.diffusion.api.config.ClientStatisticsConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PublisherStatisticsConfig;
import com.dortaria.diffusion.api.config.ReporterConfig;
import com.dortaria.diffusion.api.config.ServerStatisticsConfig;
import com.dortaria.diffusion.api.config.StatisticsConfig;
import com.dortaria.diffusion.api.config.TopicStatisticsConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;
import com.dortaria.diffusion.xmlproperties.statistics.ClientStatistics;
import com.dortaria.diffusion.xmlproperties.statistics.Property;
import com.dortaria.diffusion.xmlproperties.statistics.PublisherStatistics;
import com.dortaria.diffusion.xmlproperties.statistics.Reporter;
import com.dortaria.diffusion.xmlproperties.statistics.Reporters;
import com.dortaria.diffusion.xmlproperties.statistics.ServerStatistics;
import com.dortaria.diffusion.xmlproperties.statistics.Statistics;
import com.dortaria.diffusion.xmlproperties.statistics.TopicStatistics;

/**
 * XmlStatisticsConfigLoader loads statistics configuration from Statistics.xml.
 */
public final class XmlStatisticsConfigLoader implements XmlConfigFileLoader {

    /**
     * {@inheritDoc}
     */
    @Override
    public void load(ServerConfigImpl serverConfig, XmlBaseProperties xmlProperties) throws ConfigException {

        // Check if there is anything to load.
        if (!xmlProperties.hasProperties()) {
            // Nothing in the server's statistics config is touched on this path, not even the
            // global enabled flag.
            return;
        }

        // The cast relies on the properties object having been built for the statistics JAXB
        // package; any other root type would fail here with a ClassCastException.
        final Statistics xmlStats = (Statistics) xmlProperties.getProperties();

        final StatisticsConfig statisticsConfig = serverConfig.getStatistics();
        // Unlike the per-section flags below, this value is applied without a null check.
        statisticsConfig.setEnabled(xmlStats.isEnabled());

        // A ConfigException from any helper propagates out of load, so the sections after it and
        // the reporters are not applied.
        loadClientStats(statisticsConfig, xmlStats);
        loadPublisherStats(statisticsConfig, xmlStats);
        loadServerStats(statisticsConfig, xmlStats);
        loadTopicStats(statisticsConfig, xmlStats);

        // Reporters run last, so a reporter failure cannot prevent the section settings above from
        // being applied.
        loadReporters(statisticsConfig, xmlStats);
    }

    /**
     * The client section carries more settings than the other sections: a log name plus output and
     * reset frequencies.
     */
    private void loadClientStats(StatisticsConfig statsConfig, Statistics xmlStats)
        throws ConfigException {

        final ClientStatistics clientStats = xmlStats.getClientStatistics();
        if (clientStats == null) {
            // No client statistics
            return;
        }

        final ClientStatisticsConfig config = statsConfig.getClientStatistics();

        // A null here means the value was not given, and the config keeps its current setting; the
        // same pattern holds for every boxed value below.
        Boolean boolValue = clientStats.isEnabled();
        if (boolValue != null) {
            config.setEnabled(boolValue);
        }

        String stringValue = clientStats.getLogName();
        if (stringValue != null) {
            config.setLogName(stringValue);
        }

        Long longValue = clientStats.getOutputFrequency();
        if (longValue != null) {
            config.setOutputFrequency(longValue);
        }

        // longValue is reused for the second frequency, and each frequency is null-checked on its
        // own.
        longValue = clientStats.getResetFrequency();
        if (longValue != null) {
            config.setResetFrequency(longValue);
        }

        Boolean instanceMonitoring = clientStats.isMonitorInstances();
        if (instanceMonitoring != null) {
            config.setInstanceMonitoringEnabled(instanceMonitoring);
        }
    }

    /**
     * Only the enabled flag and instance monitoring are read for publishers.
     */
    private void loadPublisherStats(StatisticsConfig statsConfig, Statistics xmlStats)
        throws ConfigException {

        final PublisherStatistics publisherStats = xmlStats.getPublisherStatistics();
        if (publisherStats == null) {
            // No publisher statistics
            return;
        }

        final PublisherStatisticsConfig config = statsConfig.getPublisherStatistics();

        Boolean boolValue = publisherStats.isEnabled();
        if (boolValue != null) {
            config.setEnabled(boolValue);
        }

        Boolean instanceMonitoring = publisherStats.isMonitorInstances();
        if (instanceMonitoring != null) {
            config.setInstanceMonitoringEnabled(instanceMonitoring);
        }
    }

    /**
     * Same shape as the publisher helper, applied to the server section.
     */
    private void loadServerStats(StatisticsConfig statsConfig, Statistics xmlStats)
        throws ConfigException {

        final ServerStatistics serverStats = xmlStats.getServerStatistics();
        if (serverStats == null) {
            // No server statistics
            return;
        }

        final ServerStatisticsConfig config = statsConfig.getServerStatistics();

        Boolean boolValue = serverStats.isEnabled();
        if (boolValue != null) {
            config.setEnabled(boolValue);
        }

        Boolean instanceMonitoring = serverStats.isMonitorInstances();
        if (instanceMonitoring != null) {
            config.setInstanceMonitoringEnabled(instanceMonitoring);
        }
    }

    /**
     * Same shape as the publisher helper, applied to the topic section.
     */
    private void loadTopicStats(StatisticsConfig statsConfig, Statistics xmlStats)
        throws ConfigException {

        final TopicStatistics topicStats = xmlStats.getTopicStatistics();
        if (topicStats == null) {
            // No topic statistics
            return;
        }

        final TopicStatisticsConfig config = statsConfig.getTopicStatistics();

        Boolean boolValue = topicStats.isEnabled();
        if (boolValue != null) {
            config.setEnabled(boolValue);
        }

        Boolean instanceMonitoring = topicStats.isMonitorInstances();
        if (instanceMonitoring != null) {
            config.setInstanceMonitoringEnabled(instanceMonitoring);
        }
    }

    private void loadReporters(StatisticsConfig statsConfig, Statistics xmlStats)
        throws ConfigException {

        final Reporters reporters = xmlStats.getReporters();
        if (reporters == null) {
            // No reporters defined
            xmlStats.setReporters(new Reporters());
            return;
        }

        // Reporters are added in document order; an exception on one stops the ones after it.
        for (Reporter xmlReporter : reporters.getReporters()) {
            loadReporter(statsConfig, xmlReporter);
        }
    }

    private void loadReporter(StatisticsConfig statsConfig, Reporter xmlReporter)
        throws ConfigException {

        // The type string is trimmed first, so surrounding whitespace in the XML is tolerated; it
        // must be non-null for trim to succeed.
        final ReporterConfig.Type type = ReporterConfig.Type.fromString(xmlReporter.getType().trim());
        final ReporterConfig reporter = statsConfig.addReporter(xmlReporter.getName(), type);
        reporter.setEnabled(xmlReporter.isEnabled());

        for (Property xmlProperty : xmlReporter.getProperties()) {
            // Each property is passed through as its name, type and value without conversion here.
            reporter.setProperty(xmlProperty.getName(), xmlProperty.getType(), xmlProperty.getValue());
        }
    }
}
