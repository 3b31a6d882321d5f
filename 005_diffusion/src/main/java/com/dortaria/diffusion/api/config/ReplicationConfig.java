package com.dortaria.diffusion.api.config;

/**
 *  Replication configuration.
 */
public interface ReplicationConfig extends Config {

    /**
     * Get the replication provider.
     *
     * @return the replication provider
     */
    String getProvider();

    /**
     * Set the replication provider.
     *
     * @param provider the provider
     */
    void setProvider(String provider);

    /**
     * Get the session replication configuration.
     *
     * @return the session replication configuration
     */
    SessionReplicationConfig getSessionReplication();

    /**
     * Get the topic replication configuration.
     *
     * @return the topic replication configuration
     */
    TopicReplicationConfig getTopicReplication();

    /**
     * Get the configuration replication configuration.
     *
     * @return the configuration replication configuration
     */
    ConfigurationReplicationConfig getConfigurationReplication();

    /**
     * Set the connector on which the replication interface should be started.
     *
     * @param connector
     *            The connector on which the replication interface should be started.
     */
    void setConnector(String connector);

    /**
     * Get the connector for replication services.
     *
     * @return the connector for replication services
     */
    String getConnector();

    /**
     * Set the external host for cluster to use.
     *
     * This matches the web server pattern where the internal connector socket has to be visible externally and this is
     * the external view.
     *
     * @param externalHost the external host
     * @throws ConfigException
     */
    void setExternalHost(String externalHost) throws ConfigException;

    /**
     * Get the external hostname.
     * @return the external host
     */
    String getExternalHost();

    /**
     * Set the external port for cluster to use.
     *
     * This matches the web server pattern where the internal connector socket has to be visible externally and this is
     * the external view.
     *
     * @param externalPort the external port
     * @throws ConfigException
     */
    void setExternalPort(Integer externalPort) throws ConfigException;

    /**
     * Get the external port.
     * @return the external port
     */
    Integer getExternalPort();

    /**
     * @return true if kubernetes configuration is enabled.
     * @deprecated No longer used.
     */
    @Deprecated
    boolean isKubernetesEnabled();

    /**
     * Enable or disable kubernetes configuration.
     * @deprecated No longer used.
     */
    @Deprecated
    void setKubernetesEnabled(boolean kubernetesEnabled);

    /**
     * Set the minimum size of the cluster before meaningful internal work is allowed e.g. session creation.
     * This value can be less than the total number of potential nodes in the cluster which will mean the cluster
     * can startup and operate with a certain level of failed nodes.
     *
     * @param minimumVotes the minimum number of votes needed to enter operational state
     * @throws ConfigException
     */
    void setQuorum(int minimumVotes) throws ConfigException;

    /**
     * Get the number of nodes required to agree on the cluster for the node to enter operational state.
     * @return the configured quorum
     */
    int getQuorum();
}
