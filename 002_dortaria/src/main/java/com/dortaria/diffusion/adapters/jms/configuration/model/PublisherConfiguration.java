/*
 * Publisher section of JMSRootConfig, holding its JMS subscriptions; the root's
 * JMSSubscriptionConfig overloads forward here.
 */
package com.dortaria.diffusion.adapters.jms.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class PublisherConfiguration {

    /**
     * Mutable HashSet that getSubscriptions returns live; an entry equal by value to an existing
     * one is not added again, and remove matches by value.
     */
    @JsonProperty("subscriptions")
    @JsonPropertyDescription("The set of JMS subscriptions to publish to Diffusion.")
    private Set<JMSSubscriptionConfig> subscriptions = new HashSet<>();

    public Set<JMSSubscriptionConfig> getSubscriptions() {
        return subscriptions;
    }

    public void add(JMSSubscriptionConfig jmsSubscriptionConfig) {
        subscriptions.add(jmsSubscriptionConfig);
    }

    public void remove(JMSSubscriptionConfig jmsSubscriptionConfig) {
        subscriptions.remove(jmsSubscriptionConfig);
    }

    public boolean contains(JMSSubscriptionConfig jmsSubscriptionConfig) {
        return subscriptions.contains(jmsSubscriptionConfig);
    }
}
