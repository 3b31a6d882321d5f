/*
 * Lists the reasons a gateway service request can fail. Each reason carries a fixed message text
 * that GatewayServiceException uses as its message.
 */
package com.dortaria.adapters.common.gateway.services;

/**
 * Details of gateway error reasons.
 */
@SuppressWarnings("javadoc")
public enum GatewayErrorReason {

    EMPTY_CONFIGURATION("Configuration value is null or empty."),
    INVALID_CONFIGURATION("Configuration value is invalid."),
    EMPTY_VALUE("EMPTY VALUE"),
    KAFKA_CLUSTER_ID_USED_IN_OTHER_SERVICE("Failed to update Kafka cluster. "
        + "KafkaClusterId in existing service is referenced in another service."),
    JMS_PROVIDER_NAME_USED_IN_OTHER_SERVICE("Failed to update JMS provider. "
        + "jmsProviderName in existing service is referenced in another service.");

    /**
     * The message text given to the constant's constructor, set once and never changed.
     */
    private final String description;

    GatewayErrorReason(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
