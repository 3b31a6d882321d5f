/*
 * Holds the conflation setup: named policies, an optional default policy and topic-selector
 * bindings to policies, and works out which policy applies to a topic. Policies given by class
 * names are only recorded as definitions at first; loadPolicies later builds their matcher and
 * merger objects through the application container and registers each policy under its trimmed
 * name. Every method that changes policies, the default or bindings is synchronized and clears the
 * per-topic cache. getPolicyForTopic reads that cache without the lock and only locks to fill a
 * missing entry, which it builds by scanning the bindings.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConflationConfig;
import com.dortaria.diffusion.api.config.ConflationPolicyConfig;
import com.dortaria.diffusion.api.config.RootConfig;
import com.dortaria.diffusion.api.config.TopicConflationPolicyConfig;
import com.dortaria.diffusion.api.conflation.MessageMatcher;
import com.dortaria.diffusion.api.conflation.MessageMerger;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.diffusion.xmlproperties.server.ConflationPolicyDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conflation configuration.
 */
public class ConflationConfigImpl extends ConfigImpl implements ConflationConfig {

    private final static Logger LOG = LoggerFactory.getLogger(ConflationConfigImpl.class);

    /**
     * The owning configuration.
     */
    private final RootConfig theOwner;

    /**
     * The default conflation policy.
     */
    private ConflationPolicyConfig theDefaultConflationPolicy = null;

    /**
     * Definitions recorded by the class-name addPolicy and turned into live policies only by
     * loadPolicies; entries are never removed, so a second loadPolicies call hits the
     * duplicate-name check and throws.
     */
    private final List<ConflationPolicyDefinition> theConflationDefinitions = new ArrayList<>();

    /**
     * Keyed by trimmed policy name; insertion order is kept so getPolicies lists policies in the
     * order they were added.
     */
    private final Map<String, ConflationPolicyConfig> theConflationPolicies = new LinkedHashMap<>();

    /**
     * Conflated Topics.
     */
    private final Map<String, TopicConflationPolicyConfig> theTopicConflationPolicies = new LinkedHashMap<>();

    /**
     * Whether or not there are conflation policies.
     */
    private volatile boolean thisHasPolicies = false;

    /**
     * Maps a topic name to its resolved policy. The wrapper entry lets a null result (no binding
     * and no default) be cached, since ConcurrentHashMap does not accept null values.
     */
    private final ConcurrentMap<String, ConflationPolicyCacheEntry> theCache = new ConcurrentHashMap<>();

    /**
     * Instances keyed by class name, so policies naming the same matcher or merger class share one
     * object.
     */
    private final ConcurrentMap<String, MessageMatcher> theMatchers = new ConcurrentHashMap<>();

    private final ConcurrentMap<String, MessageMerger> theMergers = new ConcurrentHashMap<>();

    /**
     * Constructor
     *
     * @param owner {@link RootConfig}
     */
    public ConflationConfigImpl(RootConfig owner) {
        theOwner = owner;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.internal.config.ConfigImpl
     * #setLocked(boolean)
     */
    @Override
    public void setLocked(boolean locked) {
        // Locks or unlocks the policy objects together with this one; the casts hold because
        // addPolicy and setTopicPolicy only ever store the Impl types.
        super.setLocked(locked);
        for (ConflationPolicyConfig conflationPolicy :
            theConflationPolicies.values()) {
            ((ConflationPolicyConfigImpl) conflationPolicy).
                    setLocked(locked);
        }
        for (TopicConflationPolicyConfig topicConflation :
            theTopicConflationPolicies.values()) {
            ((TopicConflationPolicyConfigImpl) topicConflation).
                    setLocked(locked);
        }
    }

    @Override
    public RootConfig getRoot() {
        return theOwner;
    }

    @Override
    public synchronized void setDefaultPolicy(String policyName)
        throws ConfigException {
        // Null clears the default, so unbound topics then resolve to null.
        if (policyName == null) {
            theDefaultConflationPolicy = null;
        } else {
            // The trimmed name is used for the lookup, so " p " finds policy "p", but the error
            // message quotes the name as passed.
            String policyTrimmed = checkAndTrim("Default Conflation Policy "
                + "name", policyName);
            ConflationPolicyConfig conflationPolicy =
                getPolicy(policyTrimmed);
            if (conflationPolicy == null) {
                throw new ConfigException("Conflation Policy named " +
                    policyName + " does not exist");
            }
            if (LOG.isTraceEnabled()) {
                LOG.trace("Default conflation policy set. Mode: '{}'",
                    conflationPolicy.getMode());
            }
            theDefaultConflationPolicy = conflationPolicy;
        }
        // Cached entries may hold the old default, so they must be recomputed.
        theCache.clear();
    }

    @Override
    public synchronized ConflationPolicyConfig getDefaultPolicy() {
        return theDefaultConflationPolicy;
    }

    @Override
    public synchronized List<ConflationPolicyConfig> getPolicies() {
        return new ArrayList<>(theConflationPolicies.values());
    }

    @Override
    public synchronized ConflationPolicyConfig getPolicy(String name) {
        return theConflationPolicies.get(name);
    }

    /**
     * Matcher and merger are optional; a null class name leaves them null, and the policy
     * constructor then uses the default matcher and no merger.
     */
    private void loadPolicy(ApplicationContainer applicationContainer,
        String name, ConflationPolicyConfig.Mode mode,
        String matcherClass, String mergerClass) throws ConfigException {
        MessageMatcher matcher = null;
        if (matcherClass != null) {
            matcher = loadMatcher(applicationContainer, matcherClass);
        }
        MessageMerger merger = null;
        if (mergerClass != null) {
            merger = loadMerger(applicationContainer, mergerClass);
        }
        addPolicy(name, mode, matcher, merger);
    }

    /**
     * Any definition whose class cannot be instantiated, or whose name is already registered,
     * raises ConfigException and stops the loop, leaving earlier definitions loaded.
     */
    public synchronized void loadPolicies(
        ApplicationContainer applicationContainer) throws ConfigException {
        for (ConflationPolicyDefinition def : theConflationDefinitions) {
            loadPolicy(applicationContainer, def.getName(),
                ConflationPolicyConfig.Mode.fromString(def.getMode()),
                def.getMatcher(), def.getMerger());
        }
    }

    @Override
    public synchronized ConflationPolicyConfig addPolicy(final String name,
        final ConflationPolicyConfig.Mode mode,
        final String matcherClass, final String mergerClass)
        throws ConfigException {

        // Only records the definition and returns null; nothing is checked or created until
        // loadPolicies runs.
        ConflationPolicyDefinition definition =
            new ConflationPolicyDefinition();
        definition.setName(name);
        definition.setMode(mode.name());
        definition.setMatcher(matcherClass);
        definition.setMerger(mergerClass);
        theConflationDefinitions.add(definition);
        return null;
    }

    private MessageMatcher loadMatcher(
        ApplicationContainer applicationContainer, String className)
        throws ConfigException {
        // Lookup and store are not atomic; they are only reached from the synchronized
        // loadPolicies, so two threads cannot both instantiate the same class.
        MessageMatcher matcher = theMatchers.get(className);
        if (matcher == null) {
            try {
                matcher = applicationContainer.instantiate(
                    MessageMatcher.class, className);
            } catch (InstantiateInstanceException ex) {
                throw new ConfigException("Unable to load MessageMatcher from "
                    + className, ex);
            }
            theMatchers.put(className, matcher);
        }
        return matcher;
    }

    private MessageMerger loadMerger(ApplicationContainer applicationContainer,
        String className) throws ConfigException {
        MessageMerger merger = theMergers.get(className);
        if (merger == null) {
            try {
                merger = applicationContainer.instantiate(
                    MessageMerger.class, className);
            } catch (InstantiateInstanceException ex) {
                throw new ConfigException("Unable to load MessageMerger from "
                    + className, ex);
            }
            theMergers.put(className, merger);
        }
        return merger;
    }

    @Override
    public ConflationPolicyConfig addPolicy(String name,
        ConflationPolicyConfig.Mode mode) throws ConfigException {
        return addPolicy(name, mode, (MessageMatcher)null, (MessageMerger)null);
    }

    @Override
    public ConflationPolicyConfig addPolicy(String name,
        ConflationPolicyConfig.Mode mode, MessageMerger merger)
        throws ConfigException {
        return addPolicy(name, mode, (MessageMatcher)null, merger);
    }

    @Override
    public synchronized ConflationPolicyConfig addPolicy(String name,
        ConflationPolicyConfig.Mode mode, MessageMatcher matcher,
        MessageMerger merger) throws ConfigException {
        // Names are trimmed before the duplicate check, so "p" and " p" count as the same policy.
        String policyName = checkAndTrim("Conflation Policy name", name);
        ConflationPolicyConfig policy =
            theConflationPolicies.get(policyName);
        if (policy != null) {
            throw new ConfigException("Conflation Policy " + policyName
                + " is already defined");
        }
        policy = new ConflationPolicyConfigImpl(this, policyName, mode,
            matcher, merger);
        if (LOG.isTraceEnabled()) {
            LOG.trace("'{}': conflation policy set. Mode: '{}'", policyName,
                policy.getMode());
        }
        theConflationPolicies.put(policyName, policy);
        // Set so that getPolicyForTopic starts consulting the cache and the bindings.
        thisHasPolicies = true;
        theCache.clear();
        return policy;
    }

    @Override
    public synchronized ConflationPolicyConfig removePolicy(String name) {
        // Removal uses the trimmed name, matching how addPolicy stored it.
        ConflationPolicyConfig config = theConflationPolicies.remove(
            name == null ? null : name.trim());
        if (config != null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("'{}': conflation policy removed", name);
            }
            if (config == theDefaultConflationPolicy) {
                theDefaultConflationPolicy = null;
            }
            // Iterates over a copy so that entries can be removed from the live map without a
            // ConcurrentModificationException.
            Map<String, TopicConflationPolicyConfig> topicPolicies =
                new HashMap<>(theTopicConflationPolicies);
            Set<Map.Entry<String, TopicConflationPolicyConfig>> entries =
                topicPolicies.entrySet();
            for (Map.Entry<String, TopicConflationPolicyConfig> entry
                : entries) {
                // Identity comparison: only bindings that point at this exact policy object are
                // dropped.
                if (entry.getValue().getPolicy() == config) {
                    theTopicConflationPolicies.remove(entry.getKey());
                }
            }
            theCache.clear();
            // With no policies left, getPolicyForTopic skips the cache and returns the default
            // directly.
            if (theConflationPolicies.isEmpty()) {
                thisHasPolicies = false;
            }
        }
        return config;
    }

    @Override
    public synchronized void removeAllPolicies() {
        theConflationPolicies.clear();
        theDefaultConflationPolicy = null;
        theTopicConflationPolicies.clear();
        theCache.clear();
        thisHasPolicies = false;
    }

    @Override
    public synchronized List<TopicConflationPolicyConfig>
            getTopicPolicies() {
        return new ArrayList<>(theTopicConflationPolicies.values());
    }

    @Override
    public synchronized TopicConflationPolicyConfig
        setTopicPolicy(final String topic, final String policy)
        throws ConfigException {


        TopicConflationPolicyConfig config =
            new TopicConflationPolicyConfigImpl(this, topic, policy);

        // Removing first moves a rebound selector to the end of the insertion order, so it becomes
        // the last match, which wins in findPolicyForTopic; a plain put would keep its old
        // position.
        theTopicConflationPolicies.remove(topic);

        theTopicConflationPolicies.put(topic, config);
        if (LOG.isTraceEnabled()) {
            LOG.trace("Conflation policy '{}' set on topic:'{}' ", policy,
                topic);
        }
        theCache.clear();
        return config;
    }

    @Override
    public TopicConflationPolicyConfig getTopicPolicy(
            String topicSelector) {
        return theTopicConflationPolicies.get(topicSelector);
    }

    @Override
    public ConflationPolicyConfig getPolicyForTopic(String topicName) {

        // A volatile read with no lock; when no policies exist the default is returned, and it can
        // only be non-null while the policy it names is still registered.
        if (thisHasPolicies) {
            ConflationPolicyCacheEntry cacheEntry = theCache.get(topicName);
            if (cacheEntry == null) {
                synchronized (this) {
                    // Checked again under the lock because another thread may have filled the
                    // entry since the first lookup.
                    cacheEntry = theCache.get(topicName);
                    if (cacheEntry == null) {
                        ConflationPolicyConfig policy = findPolicyForTopic(
                            topicName);
                        cacheEntry = new ConflationPolicyCacheEntry(policy);
                        // The lock keeps the lookup and the store together, so no writer can
                        // clear the cache between them.
                        theCache.putIfAbsent(topicName, cacheEntry);
                    }
                }
            }
            return cacheEntry.getConflationPolicy();
        }
        return theDefaultConflationPolicy;
    }

    private synchronized ConflationPolicyConfig findPolicyForTopic(
        String topicName) {
        // The last matching binding in insertion order wins; for example, with selectors bound in
        // the order "a/.*" then "a/b", topic "a/b" gets the second policy, and a topic matching
        // neither gets the default.
        ConflationPolicyConfig lastFound = theDefaultConflationPolicy;
        for (TopicConflationPolicyConfig policyEntry
            : theTopicConflationPolicies.values()) {
            if (policyEntry.getTopicSelector().matches(topicName)) {
                lastFound = policyEntry.getPolicy();
            }
        }
        return lastFound;
    }

    @Override
    public synchronized TopicConflationPolicyConfig unsetTopicPolicy(
            String topicPattern) {
        TopicConflationPolicyConfig config =
                theTopicConflationPolicies.remove(topicPattern);
        if (config != null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Conflation policy '{}' unset on topic:'{}' ",
                       config.getPolicy().getName(), topicPattern);
            }
            theCache.clear();
        }
        return config;
    }

    private static class ConflationPolicyCacheEntry {

        private ConflationPolicyConfig theCachedConflationPolicy = null;

        private ConflationPolicyCacheEntry(ConflationPolicyConfig policy) {
            theCachedConflationPolicy = policy;
        }

        private ConflationPolicyConfig getConflationPolicy() {
            return theCachedConflationPolicy;
        }
    }
}
