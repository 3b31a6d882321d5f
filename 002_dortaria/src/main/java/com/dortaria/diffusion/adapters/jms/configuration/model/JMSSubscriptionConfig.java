/*
 * Describes one JMS subscription: the provider name, the acknowledgement mode, optional subscribe
 * options and the destination-to-topic mappings. Jackson writes the private fields directly
 * because there are no setters. equals and hashCode cover all four values, down to the nested
 * PublishingConfig, so PublisherConfiguration's HashSet treats entries with identical content as
 * one.
 */
package com.dortaria.diffusion.adapters.jms.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.dortaria.adapters.common.config.ServiceConfig;

import java.util.Objects;
import java.util.Set;

import javax.validation.constraints.NotEmpty;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class JMSSubscriptionConfig implements ServiceConfig {

    @JsonProperty(required = true)
    @JsonPropertyDescription(
        "Name of JMS provider defined in one of the providers in " +
            "'providers' config. This will be used to identify JMS provider to " +
            "subscribe to the destinations.")
    @NotEmpty
    private String providerName;

    @JsonProperty(defaultValue = "CLIENT_ACKNOWLEDGE")
    @JsonPropertyDescription("Transaction Mode")
    private TransactedMode transactedMode = TransactedMode.CLIENT_ACKNOWLEDGE;

    /**
     * No initializer, so this stays null when the input has no options block; callers of
     * getOptions must handle null.
     */
    @JsonProperty("options")
    @JsonPropertyDescription("Options employed when subscribing to JMS destinations for this subscription.")
    private JMSSubscriptionOptions options;

    /**
     * Also null when absent. The set's hash is the sum of its elements' hashes, and each of those
     * includes the element's PublishingConfig.
     */
    @JsonPropertyDescription("Collection of details of JMS destination to subscribe to and Diffusion topic to " +
        "send updates to.")
    @NotEmpty
    private Set<PublisherTopicDetail> topicDetails;


    public String getProviderName() {
        return providerName;
    }

    public JMSSubscriptionOptions getOptions() {
        return options;
    }

    public TransactedMode getTransactedMode() {
        return transactedMode;
    }

    public Set<PublisherTopicDetail> getTopicDetails() {
        return topicDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JMSSubscriptionConfig)) {
            return false;
        }
        JMSSubscriptionConfig that = (JMSSubscriptionConfig) o;
        return Objects.equals(providerName, that.providerName) &&
            transactedMode == that.transactedMode &&
            Objects.equals(options, that.options) &&
            Objects.equals(topicDetails, that.topicDetails);
    }

    @Override
    public int hashCode() {
        return Objects.hash(providerName, transactedMode, options, topicDetails);
    }

}
