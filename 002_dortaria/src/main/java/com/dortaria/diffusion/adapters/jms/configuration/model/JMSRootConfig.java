/*
 * Root of the adapter's configuration tree, bound by Jackson and then read or edited in place. It
 * holds the provider set, a publisher section of JMS subscriptions, a subscriber section of
 * Diffusion subscriptions, and the Diffusion connection settings. The overloaded add, remove and
 * contains methods choose their target by argument type: providers go to the local set,
 * JMSSubscriptionConfig goes to the publisher and DiffusionSubscription goes to the subscriber.
 * Getters return the live objects, so a change made through one is seen by every holder, and no
 * locking is done.
 */
package com.dortaria.diffusion.adapters.jms.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.dortaria.adapters.common.config.AdapterConfiguration;
import com.dortaria.adapters.common.config.DiffusionConfig;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotEmpty;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class JMSRootConfig implements AdapterConfiguration {

    private static final String DEFAULT_ADAPTER_ID = "jms-adapter-1";

    /**
     * Read from the gateway.client.id system property when it is set, otherwise jms-adapter-1; the
     * lookup happens once per instance at construction, so later property changes do not affect
     * existing objects.
     */
    @JsonProperty(value = "id", defaultValue = DEFAULT_ADAPTER_ID, required = true)
    @JsonPropertyDescription("Unique identifier for this adapter.")
    @NotEmpty
    private String id = System.getProperty("gateway.client.id", DEFAULT_ADAPTER_ID);

    @JsonPropertyDescription("The set of JMS providers.")
    private Set<JMSProviderConfig> providers = new HashSet<>();

    @JsonProperty("publisher")
    @JsonPropertyDescription("Configuration for publisher component to publish to Diffusion topics.")
    private PublisherConfiguration publisher = new PublisherConfiguration();

    @JsonProperty("subscriber")
    @JsonPropertyDescription("Configuration for Diffusion topic subscriptions.")
    private SubscriberConfiguration subscriber = new SubscriberConfiguration();

    @JsonPropertyDescription("Diffusion server connection details.")
    private DiffusionConfig diffusion = new DiffusionConfig();

    public JMSRootConfig() {
    }

    /**
     * Leaves providers, publisher and subscriber at their empty defaults; the diffusion argument
     * is stored as given, even if null.
     */
    public JMSRootConfig(String id, DiffusionConfig diffusion) {
        this.id = id;
        this.diffusion = diffusion;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Set<JMSProviderConfig> getProviders() {
        return providers;
    }

    public void setProviders(Set<JMSProviderConfig> providers) {
        this.providers = providers;
    }

    public PublisherConfiguration getPublisher() {
        return publisher;
    }

    public void setPublisher(PublisherConfiguration publisher) {
        this.publisher = publisher;
    }

    public SubscriberConfiguration getSubscriber() {
        return subscriber;
    }

    public void setSubscriber(SubscriberConfiguration subscriber) {
        this.subscriber = subscriber;
    }

    public DiffusionConfig getDiffusion() {
        return diffusion;
    }

    public void setDiffusion(DiffusionConfig diffusion) {
        this.diffusion = diffusion;
    }

    /**
     * Adds to whatever set is currently held, so after setProviders with null or an immutable set
     * this call throws.
     */
    public void add(JMSProviderConfig jmsProviderConfig) {
        providers.add(jmsProviderConfig);
    }

    public void remove(JMSProviderConfig jmsProviderConfig) {
        providers.remove(jmsProviderConfig);
    }

    public boolean contains(JMSProviderConfig jmsProviderConfig) {
        return providers.contains(jmsProviderConfig);
    }

    /**
     * Delegates to the current publisher section, which must not have been replaced with null
     * through setPublisher.
     */
    public void add(JMSSubscriptionConfig jmsSubscriptionConfig) {
        publisher.add(jmsSubscriptionConfig);
    }

    public void remove(JMSSubscriptionConfig jmsSubscriptionConfig) {
        publisher.remove(jmsSubscriptionConfig);
    }

    public boolean contains(JMSSubscriptionConfig jmsSubscriptionConfig) {
        return publisher.contains(jmsSubscriptionConfig);
    }

    public void add(DiffusionSubscription diffusionSubscription) {
        subscriber.add(diffusionSubscription);
    }

    public void remove(DiffusionSubscription diffusionSubscription) {
        subscriber.remove(diffusionSubscription);
    }

    public boolean contains(DiffusionSubscription diffusionSubscription) {
        return subscriber.contains(diffusionSubscription);
    }
}
