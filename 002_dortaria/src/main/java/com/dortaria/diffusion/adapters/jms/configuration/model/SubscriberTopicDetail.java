/*
 * Describes one Diffusion topic selector to subscribe to and the JMS side of the route: a single
 * destination name, a destination prefix and the destination type. Jackson writes the fields
 * directly. equals and hashCode cover all four fields, so entries with identical content compare
 * equal.
 */
package com.dortaria.diffusion.adapters.jms.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Objects;

import javax.validation.constraints.NotEmpty;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class SubscriberTopicDetail {

    @JsonProperty(value = "diffusionTopic", required = true)
    @JsonPropertyDescription("Diffusion topic selector to subscribe to.")
    @NotEmpty
    private String diffusionTopic;

    /**
     * Has no initializer, so it is null unless the input supplies it; getMapToSingleJMSDestination
     * returns that null as is.
     */
    @JsonPropertyDescription("If this field is set, its value is used to create a single JMS destination " +
        "to send all Diffusion updates from the matching Diffusion topics.")
    private String mapToSingleJMSDestination;

    /**
     * Defaults to an empty string rather than null; an explicit null in the input would still
     * replace it.
     */
    @JsonProperty( defaultValue = "" )
    @JsonPropertyDescription("Prefix to be used to create JMS destinations. If 'mapToSingleJMSDestination' is not" +
        " set, the value of this field appended with Diffusion topic path will be used as destination for JMS update.")
    private String jmsDestinationPrefix = "";

    /**
     * Required but without a default, so a missing value leaves it null; it is compared with == in
     * equals.
     */
    @JsonProperty(required = true)
    @JsonPropertyDescription("Type of destination to send update to.")
    private DestinationType destinationType;

    public String getDiffusionTopic() {
        return diffusionTopic;
    }

    public String getMapToSingleJMSDestination() {
        return mapToSingleJMSDestination;
    }

    public String getJmsDestinationPrefix() {
        return jmsDestinationPrefix;
    }

    public DestinationType getDestinationType() {
        return destinationType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SubscriberTopicDetail)) {
            return false;
        }
        SubscriberTopicDetail that = (SubscriberTopicDetail) o;
        return Objects.equals(diffusionTopic, that.diffusionTopic) &&
            Objects.equals(mapToSingleJMSDestination, that.mapToSingleJMSDestination) &&
            Objects.equals(jmsDestinationPrefix, that.jmsDestinationPrefix) &&
            destinationType == that.destinationType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(diffusionTopic, mapToSingleJMSDestination, jmsDestinationPrefix, destinationType);
    }

}
