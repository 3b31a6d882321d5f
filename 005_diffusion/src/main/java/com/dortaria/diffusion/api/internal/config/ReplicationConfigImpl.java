/*
 * Holds replication settings: a provider name defaulting to HAZELCAST, an optional connector,
 * external host and port, a Kubernetes flag and a quorum size. It also holds three child configs
 * for session, topic and configuration replication, which are built once and handed out by
 * reference.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ReplicationConfig;

/**
 * Internal implementation of {@link ReplicationConfig}.
 *
 */
public final class ReplicationConfigImpl extends ConfigImpl implements ReplicationConfig {
    /**
     * The three child configs are created once in the constructor, and their getters return these
     * same instances, so callers configure them in place rather than replacing them.
     */
    private final SessionReplicationConfigImpl sessionReplicationConfig;
    private final TopicReplicationConfigImpl topicReplicationConfig;
    private final ConfigurationReplicationConfigImpl configurationReplicationConfig;
    private String provider = "HAZELCAST";
    private String connector = null;
    private String externalHost = null;
    /**
     * Null means no external port is set; setExternalPort stores null without running any check.
     */
    private Integer externalPort = null;
    private boolean isKubernetesEnabled = false;
    // Zero means no quorum is required
    private int quorum = 0;

    /**
     * Internal constructor.
     */
    public ReplicationConfigImpl() {
        sessionReplicationConfig = new SessionReplicationConfigImpl();
        topicReplicationConfig = new TopicReplicationConfigImpl();
        configurationReplicationConfig = new ConfigurationReplicationConfigImpl();
    }

    @Override
    public String getProvider () {
        return provider;
    }

    @Override
    public void setProvider(String provider) {
        this.provider = provider;
    }

    @Override
    public SessionReplicationConfigImpl getSessionReplication() {
        return sessionReplicationConfig;
    }

    @Override
    public TopicReplicationConfigImpl getTopicReplication() {
        return topicReplicationConfig;
    }

    @Override
    public ConfigurationReplicationConfigImpl getConfigurationReplication() {
        return configurationReplicationConfig;
    }

    @Override
    public void setConnector(String connector) {
        this.connector = connector;
    }

    @Override
    public String getConnector() {
        return connector;
    }

    @Override
    public void setExternalHost(String host) throws ConfigException {
        this.externalHost = host;
    }

    @Override
    public String getExternalHost() {
        return externalHost;
    }

    @Override
    public void setExternalPort(Integer port) throws ConfigException {
        // Only a non-null port goes through checkPort, so passing null clears the setting. If
        // checkPort throws, the previous value stays, because the assignment comes after the
        // check.
        if (port != null) {
            checkPort("External port", port);
        }
        this.externalPort = port;
    }

    @Override
    public Integer getExternalPort() {
        return externalPort;
    }

    @Override
    public boolean isKubernetesEnabled() {
        return isKubernetesEnabled;
    }

    @Override
    public void setKubernetesEnabled(boolean enabled) {
        this.isKubernetesEnabled = enabled;
    }

    @Override
    public int getQuorum() {
        return quorum;
    }

    @Override
    public void setQuorum(int quorum) throws ConfigException {
        // Valid values are zero, meaning no quorum, or two and above. For example, 1 fails, and -3
        // also fails because it is non-zero and below two. When the exception is thrown, the
        // stored quorum is left unchanged.
        if (quorum != 0 && quorum < 2) {
            throw new ConfigException("The quorum size must be at least two. You attempted to set it to " + quorum);
        }
        this.quorum = quorum;
    }


}
