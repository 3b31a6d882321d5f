package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConflationConfig;
import com.dortaria.diffusion.api.config.ConflationPolicyConfig;
import com.dortaria.diffusion.api.config.RootConfig;
import com.dortaria.diffusion.api.config.TopicConflationPolicyConfig;
import com.dortaria.diffusion.api.conflation.MessageMatcher;
import com.dortaria.diffusion.api.conflation.MessageMerger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the ConflationConfig interface.
 *
 * @see com.dortaria.diffusion.api.config.ConflationConfig
 */
public class ConflationConfigImpl extends ConfigImpl implements ConflationConfig {

    /** The logger used. */
    private static final Logger LOG = LoggerFactory.getLogger(ConflationConfigImpl.class);
    
     /** The root config. */
    private final RootConfig theOwner;

    /** The default policy, or null. */
    private ConflationPolicyConfig theDefaultConflationPolicy = null;

    /** The conflation policies by name. */
    private final Map<String, ConflationPolicyConfig> theConflationPolicies = new LinkedHashMap<String, ConflationPolicyConfig>();

    /**
     * Keyed by topic selector. Insertion order matters because findPolicyForTopic picks the last
     * matching entry.
     */
    private final Map<String, TopicConflationPolicyConfig> theTopicConflationPolicies = new LinkedHashMap<String, TopicConflationPolicyConfig>();

    /**
     * Read without the lock by getPolicyForTopic. Kept true exactly while theConflationPolicies is
     * non-empty, by addPolicy, removePolicy and removeAllPolicies.
     */
    private volatile boolean thisHasPolicies = false;


    /**
     * Resolved policy per topic name. Every change to policies, topic policies or the default
     * clears it.
     */
    private final ConcurrentHashMap<String, ConflationPolicyCacheEntry> theCache = new ConcurrentHashMap<String, ConflationPolicyCacheEntry>();


    /**
     * One instance per class name is shared by every policy that names that class.
     */
    private final ConcurrentHashMap<String, MessageMatcher> theMatchers = new ConcurrentHashMap<String, MessageMatcher>();
    private final ConcurrentHashMap<String, MessageMerger> theMergers = new ConcurrentHashMap<String, MessageMerger>();

    /**
     * Constructor. Refers to parent.
     *
     * @param owner the root config().
     */
    public ConflationConfigImpl(final RootConfig owner) {
        theOwner = owner;
    }

    /**
     * Locks descendants of this object in addition to this ConfigImpl wrapper.
     *
     * @param locked state flag to be set
     * @see com.dortaria.diffusion.api.internal.config.ConfigImpl#setLocked(boolean)
     */
    @Override
    public void setLocked(final boolean locked) {
        super.setLocked(locked);
        // The casts hold because addPolicy and setTopicPolicy only ever store Impl instances.
        for (final Iterator<? extends ConflationPolicyConfig> iter = theConflationPolicies.values().iterator(); iter.hasNext();) {
            ((ConflationPolicyConfigImpl) iter.next()).setLocked(locked);
        }
        for (final Iterator<? extends TopicConflationPolicyConfig> iter = theTopicConflationPolicies.values().iterator(); iter.hasNext();) {
            ((TopicConflationPolicyConfigImpl) iter.next()).setLocked(locked);
        }
    }

    /**
     * Return the actual RootConfig that is the root ancestor of this object.
     *
     * @return RootConfig
     * @see com.dortaria.diffusion.api.internal.config.ConfigImpl#getRoot()
     * {@inheritDoc}
     */
    public RootConfig getRoot() {
        return theOwner;
    }

    /**
     * @param policyName
     *            the policy name or null
     * @throws ConfigException
     *             when the conflation policy does not exist
     * @see com.dortaria.diffusion.api.config.ConflationConfig#setDefaultPolicy(java.lang.String)
     * {@inheritDoc}
     */
    public synchronized void setDefaultPolicy(final String policyName) throws ConfigException {

        // A null name clears the default policy.
        if (policyName == null) {
            theDefaultConflationPolicy = null;
        } else {
            // check the policy name
            final String policyTrimmed = checkAndTrim("Default Conflation Policy name", policyName);

            // The lookup uses the trimmed name, but the error message reports the name as given.
            final ConflationPolicyConfig conflationPolicy = getPolicy(policyTrimmed);
            if (conflationPolicy == null) {
                throw new ConfigException("Conflation Policy named " + policyName + " does not exist");
            }

            if (LOG.isTraceEnabled()) {
                LOG.trace("Default conflation policy set. Mode: '{}'", conflationPolicy.getMode());
            }

            // The cache is cleared afterwards because entries may still hold the previous default.
            theDefaultConflationPolicy = conflationPolicy;
        }

        //Invalidate the cache
        theCache.clear();
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConflationConfig#getDefaultPolicy()
     * {@inheritDoc}
     */
    public synchronized ConflationPolicyConfig getDefaultPolicy() {
        return theDefaultConflationPolicy;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConflationConfig#getPolicies()
     * {@inheritDoc}
     */
    public synchronized List<ConflationPolicyConfig> getPolicies() {
        return new ArrayList<ConflationPolicyConfig>(theConflationPolicies.values());
    }

    /**
     * Return the named policy or null.
     *
     * @param name of the policy
     * @return the named ConflationPolicy or null
     */
    public synchronized ConflationPolicyConfig getPolicy(final String name) {
        return theConflationPolicies.get(name);
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConflationConfig#addPolicy(java.lang.String, ConflationPolicyConfig.Mode, java.lang.String, java.lang.String)
     * {@inheritDoc}
     */
    @Override
    public synchronized ConflationPolicyConfig addPolicy(final String name,
                                                         final ConflationPolicyConfig.Mode mode,
                                                         final String matcherClass,
                                                         final String mergerClass) throws ConfigException {
        MessageMatcher matcher = null;
        // A null class name means the policy has no matcher; mergers are handled the same way.
        if(matcherClass != null) {
            matcher = loadMatcher(matcherClass);
        }       
        MessageMerger merger = null;
        if(mergerClass != null) {
            merger =  loadMerger(mergerClass);
        } 

        return addPolicy(name, mode, matcher, merger);
    }

    private MessageMatcher loadMatcher(String className) throws ConfigException {

        // Called only from the synchronized addPolicy, so the get and the put cannot interleave. A
        // class that fails to load is not cached, so it is retried on the next call.
        MessageMatcher matcher = theMatchers.get(className);
        if(matcher == null) {

            try {
                // The class needs an accessible no-argument constructor. A failed cast is wrapped
                // in a ConfigException like any other failure.
                matcher = (MessageMatcher) Class.forName(className).newInstance();
                theMatchers.put(className, matcher);
            } catch (Exception ex) {
                throw new ConfigException("Unable to load MessageMatcher from " + className, ex);
            } 

        }
        return matcher;
    }

    private MessageMerger loadMerger(String className) throws ConfigException {
        MessageMerger merger = theMergers.get(className);
        if(merger == null) {
            try {
                merger = (MessageMerger) Class.forName(className).newInstance();
                theMergers.put(className, merger);
            } catch (Exception ex) {
                throw new ConfigException("Unable to load MessageMerger from " + className, ex);
            }
        }
        return merger;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConflationConfig#addPolicy(java.lang.String, ConflationPolicyConfig.Mode)
     * {@inheritDoc}
     */
    public ConflationPolicyConfig addPolicy(final String name,
                                            final ConflationPolicyConfig.Mode mode) throws ConfigException {
        return addPolicy(name, mode, (MessageMatcher)null, (MessageMerger) null);
    }


    /**
     * @see com.dortaria.diffusion.api.config.ConflationConfig#addPolicy(java.lang.String, ConflationPolicyConfig.Mode, com.dortaria.diffusion.api.conflation.MessageMerger)
     * {@inheritDoc}
     */
    public ConflationPolicyConfig addPolicy(final String name,
                                            final ConflationPolicyConfig.Mode mode,
                                            final MessageMerger merger) throws ConfigException {
        return addPolicy(name, mode, (MessageMatcher) null, merger);
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConflationConfig#addPolicy(java.lang.String, ConflationPolicyConfig.Mode, com.dortaria.diffusion.api.conflation.MessageMatcher, com.dortaria.diffusion.api.conflation.MessageMerger)
     * {@inheritDoc}
     */
    @Override
    public synchronized ConflationPolicyConfig addPolicy(final String name,
                                                         final ConflationPolicyConfig.Mode mode,
                                                         final MessageMatcher matcher,
                                                         final MessageMerger merger) throws ConfigException {
        // Names are trimmed before the duplicate check, so " a" and "a" collide.
        final String policyName = checkAndTrim("Conflation Policy name", name);

        ConflationPolicyConfig policy = theConflationPolicies.get(policyName);
        if (policy != null) {
            throw new ConfigException("Conflation Policy " + policyName + " is already defined");
        }

        policy = new ConflationPolicyConfigImpl(this, policyName, mode, matcher, merger);

        if(LOG.isTraceEnabled()) {
            LOG.trace("'{}': conflation policy set. Mode: '{}'",
                    policyName,
                    policy.getMode());
        }

        // The flag is set before the cache is cleared, so the unlocked reader never skips a newly
        // added policy.
        theConflationPolicies.put(policyName, policy);

        //Signal that there is at least one policy in this Conflation Configuration
        thisHasPolicies = true;

        //Invalidate cache entries
        theCache.clear();

        return policy;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConflationConfig#removePolicy(java.lang.String)
     * {@inheritDoc}
     */
    public synchronized ConflationPolicyConfig removePolicy(final String name) {

        final ConflationPolicyConfig config = theConflationPolicies.remove(name == null ? null : name.trim());

        if (config != null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("'{}': conflation policy removed", name);   
            }

            if (config == theDefaultConflationPolicy) {
                theDefaultConflationPolicy = null;
            }

            //remove from topic policies
            Map<String, TopicConflationPolicyConfig> topicPolicies = new HashMap<String, TopicConflationPolicyConfig>(theTopicConflationPolicies);
            Set<Map.Entry<String, TopicConflationPolicyConfig>> entries = topicPolicies.entrySet();

            for (Map.Entry<String, TopicConflationPolicyConfig> entry : entries){
                // Compared by identity: only topic policies bound to this exact policy object are
                // dropped.
                if (entry.getValue().getPolicy() == config){
                    theTopicConflationPolicies.remove(entry.getKey());
                }
            }

            //Invalidate cache entries
            theCache.clear();

            // The flag is reset only once the last policy is gone.
            if(theConflationPolicies.isEmpty()) {
                thisHasPolicies = false;
            }
        }

        return config;
    }

    /**
     * Clear all policies and topic policies
     */
    @Override
    public synchronized void removeAllPolicies() {
        theConflationPolicies.clear();
        theTopicConflationPolicies.clear();
        theDefaultConflationPolicy = null;
        theCache.clear();
        thisHasPolicies = false;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConflationConfig#getTopicPolicies()
     * {@inheritDoc}
     */
    @Override
    public synchronized List<TopicConflationPolicyConfig> getTopicPolicies() {
        return new ArrayList<TopicConflationPolicyConfig>(theTopicConflationPolicies.values());
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConflationConfig#setTopicPolicy(java.lang.String, java.lang.String)
     * {@inheritDoc}
     */
    @Override
    public synchronized TopicConflationPolicyConfig setTopicPolicy(String topic, String policy) throws ConfigException {
        // Built before the map is touched, so a constructor failure leaves any existing mapping in
        // place.
        TopicConflationPolicyConfig config = new TopicConflationPolicyConfigImpl(this, topic, policy);
        // Removing first moves a re-set selector to the end of insertion order, making it the last
        // match and so the winner. A plain put would keep its old position.
        theTopicConflationPolicies.remove(topic);
        theTopicConflationPolicies.put(topic, config);

        if(LOG.isTraceEnabled()) {
            LOG.trace("Conflation policy '{}' set on topic:'{}' ", policy, topic);
        }

        //Invalidate the cache
        theCache.clear();

        return config;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConflationConfig#getTopicPolicy(java.lang.String)
     * {@inheritDoc}
     */
    @Override
    public TopicConflationPolicyConfig getTopicPolicy(String topicSelector) {
        return theTopicConflationPolicies.get(topicSelector);
    }

    /**
     * Gets the policy for a given topic.<br/>
     * It will use a cached value in Map<String,T> theCache to avoid calculating the value every time.<br/>
     * This Map<String,T> theCache will contain the conflation policy by default if the topic is either not specifically set or the topic is unknown.
     * @param topicName The name of the topic to find the conflation policy
     * @return The specific policy if set, else default.
     */
    @Override
    public ConflationPolicyConfig getPolicyForTopic(String topicName) {

        // Without any policies the cache is bypassed and the default is returned directly.
        if(thisHasPolicies) {
            //If this configuration has policies

            ConflationPolicyCacheEntry cacheEntry = theCache.get(topicName);

            if(cacheEntry == null) {
                synchronized (this) {
                    cacheEntry = theCache.get(topicName);

                    if(cacheEntry == null) {
                        //Find the policy and put it in the cache
                        ConflationPolicyConfig policy = findPolicyForTopic(topicName);
                        // The entry wrapper lets a null policy be cached, since ConcurrentHashMap
                        // rejects null values. The lock keeps the lookup and the store together, so
                        // no writer can clear the cache between them.
                        cacheEntry = new ConflationPolicyCacheEntry(policy);
                        theCache.putIfAbsent(topicName, cacheEntry);            
                    }
                }

            }

            //Return the cache value (whether we had it or we generated a new one
            return cacheEntry.getConflationPolicy(); 
        }
        return theDefaultConflationPolicy;
    }

    /**
     * Synchronized so iteration does not overlap mutators. If two selectors match, the one
     * inserted or re-set later wins. With no match the default, possibly null, is returned.
     */
    private synchronized ConflationPolicyConfig findPolicyForTopic(String topicName){
        //If no topic is found, return the default policy
        ConflationPolicyConfig lastFound = theDefaultConflationPolicy;

        //Iterate over the list of topic policies and return the last found
        for(TopicConflationPolicyConfig policyEntry : theTopicConflationPolicies.values()) {
            if(policyEntry.getTopicSelector().matches(topicName)) {
                lastFound = policyEntry.getPolicy();
            }
        }

        return lastFound;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConflationConfig#unsetTopicPolicy(java.lang.String)
     * {@inheritDoc}
     */
    @Override
    public synchronized TopicConflationPolicyConfig unsetTopicPolicy(String topicPattern) {
        TopicConflationPolicyConfig config = theTopicConflationPolicies.remove(topicPattern);
        // The cache is cleared only if a mapping was actually removed.
        if(config != null){
            if(LOG.isTraceEnabled()) {
                LOG.trace("Conflation policy '{}' unset on topic:'{}' ",config.getPolicy().getName(), topicPattern);
            }
            //Invalidate the cache
            theCache.clear();
        }

        return config;
    }


    /**
     * Internal class to encapsulate the cached conflation policy for a given topic.
     *
     */
    private static class ConflationPolicyCacheEntry{
        /**
         * Null here means the topic resolved to a null default policy.
         */
        private ConflationPolicyConfig theCachedConflationPolicy = null;

        /**
         * Stores the policy for the cached topic
         * @param policy
         */
        private ConflationPolicyCacheEntry(ConflationPolicyConfig policy){
            theCachedConflationPolicy = policy;
        }

        /**
         * Get the cached conflation policy
         * @return The cached conflation policy
         */
        private ConflationPolicyConfig getConflationPolicy(){
            return theCachedConflationPolicy;
        }

        /*
         * This cache does not need to be invalidated (cleaned) periodically as it is using direct conflation policies.
         * The cache is invalidated when policies are being disassociated or modified.
         */
    }


}
