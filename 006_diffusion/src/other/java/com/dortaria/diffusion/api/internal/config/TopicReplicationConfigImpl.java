/*
 * Holds whether topic replication is on and the set of topic selector strings it covers, linked to
 * its replication configuration. It starts disabled with an empty set. The setter copies the given
 * set, and the getter returns a read-only view.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.TopicReplicationConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Topic replication configuration
 *
 */
public class TopicReplicationConfigImpl extends ConfigImpl implements TopicReplicationConfig {

    private final ReplicationConfigImpl replicationConfig;
    private boolean enabled;
    private Set<String> selectors;

    /**
     * Constructor
     */
    public TopicReplicationConfigImpl(final ReplicationConfigImpl replicationConfig) {
        this.replicationConfig = replicationConfig;
        this.enabled = false;
        this.selectors = Collections.emptySet();
    }

    @Override
    public ReplicationConfigImpl getReplication() {
        return replicationConfig;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Set<String> getTopicPaths() {
        return Collections.unmodifiableSet(selectors);
    }

    @Override
    public void setTopicSelectors(Set<String> selectors) {
        if (selectors != null) {
            // The set is copied so that later changes to the caller's set do not reach this
            // config; a null argument throws before any change, keeping the previous set.
            this.selectors = new HashSet<>(selectors);
        } else {
            throw new NullPointerException("The selectors cannot be null");
        }
    }
}
