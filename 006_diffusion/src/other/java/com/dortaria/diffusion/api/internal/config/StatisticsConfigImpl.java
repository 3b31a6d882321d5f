/*
 * Forms the statistics subtree of the server configuration. The constructor builds client,
 * publisher, server and topic statistics children, each pointing back at this object, and keeps a
 * name-keyed map of reporters. Lock and enable changes made here are pushed down to the four
 * children, so callers control the whole subtree from one place. Reporters are created only
 * through addReporter and are stored under their trimmed name.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ClientStatisticsConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PublisherStatisticsConfig;
import com.dortaria.diffusion.api.config.ReporterConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.ServerStatisticsConfig;
import com.dortaria.diffusion.api.config.StatisticsConfig;
import com.dortaria.diffusion.api.config.TopicStatisticsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The statistics configuration.
 *
 */
public final class StatisticsConfigImpl extends ConfigImpl implements StatisticsConfig {
    private final ServerConfig theServer;
    private final ClientStatisticsConfigImpl theClientStatistics;
    private final PublisherStatisticsConfigImpl thePublisherStatistics;
    private final ServerStatisticsConfigImpl theServerStatistics;
    private final TopicStatisticsConfigImpl theTopicStatistics;
    /**
     * This is a HashMap, so getReporters returns reporters in no defined order.
     */
    private final Map<String, ReporterConfig> theReporters;
    private boolean thisIsEnabled = false;

    /**
     * Constructor.
     *
     * @param server
     *            the server configuration
     */
    public StatisticsConfigImpl(final ServerConfig server) {
        theServer = server;
        theClientStatistics = new ClientStatisticsConfigImpl(this);
        thePublisherStatistics = new PublisherStatisticsConfigImpl(this);
        theServerStatistics = new ServerStatisticsConfigImpl(this);
        theTopicStatistics = new TopicStatisticsConfigImpl(this);
        theReporters = new HashMap<>();
    }

    @Override
    public void setLocked(final boolean locked) {
        // The parent's own lock is set first, then each of the four children in turn.
        super.setLocked(locked);
        theClientStatistics.setLocked(locked);
        thePublisherStatistics.setLocked(locked);
        theServerStatistics.setLocked(locked);
        theTopicStatistics.setLocked(locked);
    }

    @Override
    public ServerConfig getServer() {
        return theServer;
    }

    @Override
    public boolean isEnabled() {
        return thisIsEnabled;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // This overwrites each child's enabled flag, so call order matters: enabling server
        // statistics and then calling setEnabled(false) here leaves server statistics disabled.
        thisIsEnabled = enabled;
        theClientStatistics.setEnabled(enabled);
        thePublisherStatistics.setEnabled(enabled);
        theServerStatistics.setEnabled(enabled);
        theTopicStatistics.setEnabled(enabled);
    }

    @Override
    public ClientStatisticsConfig getClientStatistics() {
        return theClientStatistics;
    }

    @Override
    public PublisherStatisticsConfig getPublisherStatistics() {
        return thePublisherStatistics;
    }

    @Override
    public ServerStatisticsConfig getServerStatistics() {
        return theServerStatistics;
    }

    @Override
    public TopicStatisticsConfig getTopicStatistics() {
        return theTopicStatistics;
    }

    @Override
    public List<ReporterConfig> getReporters() {
        // A fresh list is built on each call, so callers may change it without touching the map.
        return new ArrayList<>(theReporters.values());
    }

    @Override
    public ReporterConfig getReporter(final String reporterName) {
        // The name is not trimmed here, whereas addReporter stores the trimmed form, so a lookup
        // for " r" misses a reporter that was added as " r".
        return theReporters.get(reporterName);
    }

    @Override
    public ReporterConfig addReporter(final String name, final ReporterConfig.Type type) throws ConfigException {
        failIfLocked();

        final String reporterName = checkAndTrim("Reporter name", name);
        ReporterConfig reporter = theReporters.get(reporterName);
        // Duplicates are detected by the trimmed key, so adding "r" after " r" throws.
        if (reporter != null) {
            throw new ConfigException("Reporter " + name + " is already defined");
        }
        reporter = new ReporterConfigImpl(this, reporterName, type);
        theReporters.put(reporterName, reporter);
        return reporter;
    }
}
