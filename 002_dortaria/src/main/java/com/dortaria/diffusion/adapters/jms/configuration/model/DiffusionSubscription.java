/*
 * Jackson-bound configuration for one subscription that sends updates to a JMS destination through
 * a named provider. It holds the provider name, transacted mode, producer options, message headers
 * and properties, and a set of topic details. equals and hashCode compare all six fields by value.
 * JmsConfigRegister separately indexes each topic detail together with the provider name.
 */
package com.dortaria.diffusion.adapters.jms.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.dortaria.adapters.common.config.ServiceConfig;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.validation.constraints.NotEmpty;

import net.jcip.annotations.ThreadSafe;

/**
 * This is to represent a subscription JMS provider to maintain a Diffusion subscription to send updates to a JMS
 * destination.
 */
@ThreadSafe
public final class DiffusionSubscription implements ServiceConfig {

    /**
     * JmsConfigRegister uses this as the first half of each indexed pair, so identical topic
     * details under different provider names do not collide.
     */
    @JsonProperty(required = true)
    @JsonPropertyDescription("Name of JMS provider defined in one of the providers in 'providers' config. This "
            + "will be used to identify JMS provider to publish message to.")
    @NotEmpty
    private String providerName;

    /**
     * The initializer supplies CLIENT_ACKNOWLEDGE when the key is absent; the annotation's
     * defaultValue only documents it.
     */
    @JsonProperty(defaultValue = "CLIENT_ACKNOWLEDGE")
    @JsonPropertyDescription("Transaction Mode")
    private TransactedMode transactedMode = TransactedMode.CLIENT_ACKNOWLEDGE;

    /**
     * Left null when the key is absent, because no default object is created here.
     */
    @JsonProperty("options")
    private JMSPublicationOptionsConfig options;

    /**
     * Null when absent. When present, it carries only a correlation-id selector and a JMS type.
     */
    @JsonProperty("messageHeaders")
    @JsonPropertyDescription("Message headers to set in messages to be sent to JMS provider."
            + " Only 'JMSCorrelationId' and 'JMSType' can be set.")
    private MessageHeaders messageHeaders;

    /**
     * JmsConfigRegister treats a null set as nothing to index, but still stores the subscription.
     */
    @JsonPropertyDescription("Collection of details of Diffusion subscription to subscribe to "
            + "and JMS destination to send updates to.")
    @NotEmpty
    private Set<SubscriberTopicDetail> topicDetails;

    /**
     * Null when absent; no empty map is substituted.
     */
    @JsonProperty("messageProperties")
    @JsonPropertyDescription("Key-value pairs which will be set as properties of messages to be sent to JMS provider.")
    private Map<String, String> messageProperties;

    /**
     * @return See {@link #providerName}.
     */
    public String getProviderName() {
        return providerName;
    }

    /**
     * @return See {@link #options}.
     */
    public JMSPublicationOptionsConfig getOptions() {
        return options;
    }

    /**
     * @return See {@link #messageHeaders}.
     */
    public MessageHeaders getMessageHeaders() {
        return messageHeaders;
    }

    /**
     * @return See {@link #messageProperties}.
     */
    public Map<String, String> getMessageProperties() {
        return messageProperties;
    }

    /**
     * @return See {@link #transactedMode}.
     */
    public TransactedMode getTransactedMode() {
        return transactedMode;
    }

    /**
     * @return See {@link #topicDetails}.
     */
    public Set<SubscriberTopicDetail> getTopicDetails() {
        return topicDetails;
    }

    /**
     * Header settings with value equality, so two subscriptions with equal header values compare
     * equal in the outer equals.
     */
    public static final class MessageHeaders {
        @JsonProperty("correlationIdSelector")
        @JsonPropertyDescription("Selector to use to select value from Diffusion session, to set JMSCorrelationID "
                + "header in JMS message to be sent to JMS provider.")
        private CorrelationIdSelector correlationIdSelector;

        @JsonProperty("jmsType")
        @JsonPropertyDescription("Value to set JMSType header in message to be sent to JMS provider.")
        private String jmsType;

        /**
         * @return See {@link #correlationIdSelector}.
         */
        public CorrelationIdSelector getCorrelationIdSelector() {
            return correlationIdSelector;
        }

        /**
         * @return See {@link #jmsType}.
         */
        public String getJmsType() {
            return jmsType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MessageHeaders)) {
                return false;
            }
            MessageHeaders that = (MessageHeaders) o;
            // The selector is an enum, so an identity comparison is enough, and null equals null.
            return correlationIdSelector == that.correlationIdSelector
                    && Objects.equals(jmsType, that.jmsType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(correlationIdSelector, jmsType);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DiffusionSubscription)) {
            return false;
        }
        DiffusionSubscription that = (DiffusionSubscription) o;
        // Every field takes part in the comparison. Two subscriptions that differ only in
        // messageProperties are unequal, so the register's whole-config check misses them,
        // although its pair check still catches shared topic details.
        return Objects.equals(providerName, that.providerName)
                && transactedMode == that.transactedMode
                && Objects.equals(options, that.options)
                && Objects.equals(messageHeaders, that.messageHeaders)
                && Objects.equals(topicDetails, that.topicDetails)
                && Objects.equals(messageProperties, that.messageProperties);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, keeping hashing consistent with
        // equality.
        return Objects.hash(providerName, transactedMode, options, messageHeaders, topicDetails, messageProperties);
    }
}
