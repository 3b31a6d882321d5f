/*
 * Maps one JMS destination to its Diffusion publishing settings, as an entry in
 * JMSSubscriptionConfig's topicDetails set. Only Jackson writes the fields. equals and hashCode
 * combine all three values, including the nested PublishingConfig, so two entries with the same
 * destination but different publish settings stay separate in the set.
 */
package com.dortaria.diffusion.adapters.jms.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Objects;

import javax.validation.constraints.NotEmpty;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class PublisherTopicDetail {

    @JsonProperty( required = true)
    @JsonPropertyDescription("The JMS destination name to subscribe to.")
    @NotEmpty
    private String destination;

    /**
     * Enum compared with == in equals; it is left null if the input omits it, since no default is
     * given.
     */
    @JsonProperty(required = true)
    @JsonPropertyDescription("Type of destination to send update to.")
    private DestinationType destinationType;

    @JsonProperty(value = "publish", required = true)
    @JsonPropertyDescription("Configuration relating to the publishing of a message or setting of a topic's state.")
    private PublishingConfig publish;

    public String getDestination() {
        return destination;
    }

    public DestinationType getDestinationType() {
        return destinationType;
    }

    public PublishingConfig getPublish() {
        return publish;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PublisherTopicDetail)) {
            return false;
        }
        PublisherTopicDetail that = (PublisherTopicDetail) o;
        return Objects.equals(destination, that.destination) &&
            destinationType == that.destinationType &&
            Objects.equals(publish, that.publish);
    }

    @Override
    public int hashCode() {
        return Objects.hash(destination, destinationType, publish);
    }
}
