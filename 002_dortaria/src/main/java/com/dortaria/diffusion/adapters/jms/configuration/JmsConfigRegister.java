/*
 * Holds the adapter's live JMS configuration and indexes subscription topic details so that
 * overlapping subscriptions can be detected. Each add or remove of a subscription updates both the
 * root config and a set of (provider name, topic detail) pairs. There is one set for
 * JMSSubscriptionConfig details and one for DiffusionSubscription details. The contains methods
 * return true either when the root already holds the whole config or when any single pair is
 * shared. This lets a caller reject a subscription that only partly overlaps an existing one.
 * Public mutators and queries synchronize on this instance.
 */
package com.dortaria.diffusion.adapters.jms.configuration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.adapters.common.config.ConfigRegister;
import com.dortaria.adapters.common.util.SchemaReader;
import com.dortaria.diffusion.adapters.jms.configuration.model.DiffusionSubscription;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSProviderConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSRootConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSSubscriptionConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.PublisherTopicDetail;
import com.dortaria.diffusion.adapters.jms.configuration.model.SubscriberTopicDetail;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Register to store JMS configuration as well as store mapping for JMS topics and Diffusion topics.
 */
@ThreadSafe
public final class JmsConfigRegister implements ConfigRegister {
    private static final Logger LOG = LoggerFactory.getLogger(JmsConfigRegister.class);
    /**
     * Schema resource name, read once in the constructor.
     */
    private static final String CONFIG_SCHEMA_JSON = "configSchema.json";

    /**
     * Loaded once at construction and final, so getSchema returns it without taking the lock.
     */
    private final String schema;
    private final ObjectMapper objectMapper;

    /**
     * A new root object built only from the id and Diffusion settings of the constructor argument.
     * Providers and subscriptions reach it only through this register's add methods.
     */
    @GuardedBy("this")
    private final JMSRootConfig jmsRootConfig;

    /**
     * Pairs of provider name and topic detail from every added JMSSubscriptionConfig. Because this
     * is a set, each distinct pair is stored only once.
     */
    @GuardedBy("this")
    private final Set<Pair<String, PublisherTopicDetail>> jmsSubscriptionIdentifiers = new HashSet<>();

    /**
     * The same kind of index as jmsSubscriptionIdentifiers, but for the topic details of added
     * DiffusionSubscription objects.
     */
    @GuardedBy("this")
    private final Set<Pair<String, SubscriberTopicDetail>> diffusionSubscriptionIdentifiers = new HashSet<>();

    /**
     * Constructor
     * @param schemaReader Reader used to load the configuration schema
     * @param objectMapper Object mapper to serialize/deserialize Json
     * @param jmsRootConfig Root configuration whose id and Diffusion settings are copied
     */
    public JmsConfigRegister(
            SchemaReader schemaReader,
            ObjectMapper objectMapper,
            JMSRootConfig jmsRootConfig
    ) {
        this.jmsRootConfig = new JMSRootConfig(jmsRootConfig.getId(), jmsRootConfig.getDiffusion());
        this.objectMapper = objectMapper;
        schema = schemaReader.readSchemaFile(objectMapper, CONFIG_SCHEMA_JSON);
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    public synchronized String getConfig() {
        // Serializes under the lock, so the JSON reflects one consistent state between concurrent
        // adds and removes.
        JsonNode configNode = objectMapper.valueToTree(jmsRootConfig);
        // Callers get an empty string rather than null when no tree is produced.
        if (configNode == null) {
            LOG.info("No configuration found for this adapter");
            return "";
        }
        return configNode.toPrettyString();
    }

    public synchronized void addJMSProvider(JMSProviderConfig jmsProviderConfig) {
        jmsRootConfig.add(jmsProviderConfig);
    }

    public synchronized void removeJmsProvider(JMSProviderConfig jmsProviderConfig) {
        jmsRootConfig.remove(jmsProviderConfig);
    }

    public synchronized boolean containsJmsProvider(JMSProviderConfig jmsProviderConfig) {
        return jmsRootConfig.contains(jmsProviderConfig);
    }

    public synchronized void addJmsSubscriberConfig(JMSSubscriptionConfig jmsSubscriptionConfig) {
        String jmsProviderName = jmsSubscriptionConfig.getProviderName();
        Set<PublisherTopicDetail> topicDetails = jmsSubscriptionConfig.getTopicDetails();
        // When topicDetails is null, pair indexing is skipped, but the config itself is still
        // added to the root.
        if (topicDetails != null) {
            topicDetails.forEach(topicDetail -> jmsSubscriptionIdentifiers.add(Pair.of(jmsProviderName, topicDetail)));
        }
        jmsRootConfig.add(jmsSubscriptionConfig);
    }

    public synchronized void removeJmsSubscription(JMSSubscriptionConfig jmsSubscriptionConfig) {
        String jmsProviderName = jmsSubscriptionConfig.getProviderName();
        Set<PublisherTopicDetail> topicDetails = jmsSubscriptionConfig.getTopicDetails();
        if (topicDetails != null) {
            // Removes each pair built from this config. A pair is stored only once, so a pair that
            // another subscription also produced is removed from the index as well.
            topicDetails.forEach(
                    topicDetail -> jmsSubscriptionIdentifiers.remove(Pair.of(jmsProviderName, topicDetail))
            );
        }
        jmsRootConfig.remove(jmsSubscriptionConfig);
    }

    public synchronized boolean containsJmsSubscription(JMSSubscriptionConfig jmsSubscriptionConfig) {
        // Two-stage test. First the whole config is checked against the root, then each pair. For
        // example, if a subscription for "p1" with details {A} was added, a new one for "p1" with
        // {A, B} returns true because the pair ("p1", A) exists.
        if (jmsRootConfig.contains(jmsSubscriptionConfig)) {
            return true;
        }
        String jmsProviderName = jmsSubscriptionConfig.getProviderName();
        Set<PublisherTopicDetail> topicDetails = jmsSubscriptionConfig.getTopicDetails();
        if (topicDetails != null) {
            for (PublisherTopicDetail topicDetail : topicDetails) {
                if (jmsSubscriptionIdentifiers.contains(Pair.of(jmsProviderName, topicDetail))) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized void addDiffusionSubscription(DiffusionSubscription diffusionSubscription) {
        String jmsProviderName = diffusionSubscription.getProviderName();
        Set<SubscriberTopicDetail> subscriberTopicDetails = diffusionSubscription.getTopicDetails();
        // Mirrors addJmsSubscriberConfig: pairs are indexed first, and a null detail set still
        // lets the config be added.
        if (subscriberTopicDetails != null) {
            subscriberTopicDetails.forEach(
                    subscription -> diffusionSubscriptionIdentifiers.add(Pair.of(jmsProviderName, subscription))
            );
        }
        jmsRootConfig.add(diffusionSubscription);
    }

    public synchronized void removeDiffusionSubscription(DiffusionSubscription diffusionSubscription) {
        String jmsProviderName = diffusionSubscription.getProviderName();
        Set<SubscriberTopicDetail> subscriberTopicDetails = diffusionSubscription.getTopicDetails();
        if (subscriberTopicDetails != null) {
            // Mirrors removeJmsSubscription, including the removal of pairs that other
            // subscriptions also produced.
            subscriberTopicDetails.forEach(
                    subscription -> diffusionSubscriptionIdentifiers.remove(Pair.of(jmsProviderName, subscription))
            );
        }
        jmsRootConfig.remove(diffusionSubscription);
    }

    public synchronized boolean containsDiffusionSubscription(DiffusionSubscription diffusionSubscription) {
        // The same two-stage test as containsJmsSubscription, applied to the Diffusion pair index.
        if (jmsRootConfig.contains(diffusionSubscription)) {
            return true;
        }
        String jmsProviderName = diffusionSubscription.getProviderName();
        Set<SubscriberTopicDetail> subscriberTopicDetails = diffusionSubscription.getTopicDetails();
        if (subscriberTopicDetails != null) {
            for (SubscriberTopicDetail subscription : subscriberTopicDetails) {
                if (diffusionSubscriptionIdentifiers.contains(Pair.of(jmsProviderName, subscription))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts distinct pairs, not subscriptions. Two subscriptions for "p1" that share one topic
     * detail add 1, not 2.
     */
    int getJmsSubscriptionsCount() {
        return jmsSubscriptionIdentifiers.size();
    }

    int getDiffusionSubscriptionsCount() {
        return diffusionSubscriptionIdentifiers.size();
    }

}
