package com.dortaria.diffusion.comms.connector;

/**
 * Describes the replication configuration as it affects the use of server start conditions in connectors.
 */
public enum ConnectorStartConditionsReplicationConfiguration {
    /**
     * The server is not configured to replicate; no replication-related connector start conditions will be honoured.
     */
    NO_REPLICATION,

    /**
     * The server is configured to replicate configuration alone. Some connector start conditions will be honoured.
     */
    CONFIGURATION_REPLICATION,

    /**
     * The server is configured to replicate topics. All connector start conditions will be honoured.
     */
    TOPIC_REPLICATTION,
}
