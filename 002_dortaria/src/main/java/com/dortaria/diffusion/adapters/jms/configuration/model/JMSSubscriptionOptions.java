/*
 * Options for subscribing to JMS, bound by Jackson: a no-local flag that defaults to true and a
 * message selector that defaults to an empty string. Value-based equals and hashCode let
 * JMSSubscriptionConfig compare options by content.
 */
package com.dortaria.diffusion.adapters.jms.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class JMSSubscriptionOptions {

    /**
     * Boxed Boolean, so isNoLocal can return null if the input sets the field to null explicitly.
     */
    @JsonProperty(value = "noLocal", defaultValue = "true")
    @JsonPropertyDescription(
        "Flag to inhibit the delivery of messages published through its own connection.")
    private Boolean noLocal = true;

    /**
     * An explicit null in the input also reaches getSelector as null; equals treats two nulls as
     * equal.
     */
    @JsonProperty("selector")
    @JsonPropertyDescription(
        "SQL92 compliant expression used to filter messages received from a JMS destination.")
    private String selector = "";

    public Boolean isNoLocal() {
        return noLocal;
    }

    public String getSelector() {
        return selector;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JMSSubscriptionOptions)) {
            return false;
        }
        JMSSubscriptionOptions that = (JMSSubscriptionOptions) o;
        return Objects.equals(noLocal, that.noLocal) &&
            Objects.equals(selector, that.selector);
    }

    @Override
    public int hashCode() {
        return Objects.hash(noLocal, selector);
    }
}
