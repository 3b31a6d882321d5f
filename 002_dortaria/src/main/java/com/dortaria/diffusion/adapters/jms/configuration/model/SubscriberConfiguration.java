/*
 * Subscriber section of JMSRootConfig, holding its Diffusion subscriptions; the root's
 * DiffusionSubscription overloads forward here.
 */
package com.dortaria.diffusion.adapters.jms.configuration.model;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class SubscriberConfiguration {

    /**
     * Live HashSet with no setter; add, remove and contains use DiffusionSubscription's equals and
     * hashCode.
     */
    @JsonPropertyDescription("The set of Diffusion subscriptions to publish to JMS destinations.")
    private Set<DiffusionSubscription> subscriptions = new HashSet<>();

    public Set<DiffusionSubscription> getSubscriptions() {
        return subscriptions;
    }

    public void add(DiffusionSubscription diffusionSubscription) {
        subscriptions.add(diffusionSubscription);
    }

    public void remove(DiffusionSubscription diffusionSubscription) {
        subscriptions.remove(diffusionSubscription);
    }

    public boolean contains(DiffusionSubscription diffusionSubscription) {
        return subscriptions.contains(diffusionSubscription);
    }
}
