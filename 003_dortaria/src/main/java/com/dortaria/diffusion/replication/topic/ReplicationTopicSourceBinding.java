/*
 * Registration handle and callback for one interest path's topic source. It shares the strategy's
 * bindings map and puts itself under its path only when registration succeeds, which is what lets
 * releaseSource find and remove it; a failed registration is only logged and never enters the map.
 * State changes are only logged.
 */
package com.dortaria.diffusion.replication.topic;

import com.dortaria.diffusion.sources.TopicSourceState;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReplicationTopicSourceBinding implements TopicSourceRegistry.SessionBinding,
        TopicSourceRegistry.Callback {
    private static final Logger LOG = LoggerFactory.getLogger(ReplicationTopicSourceBinding.class);

    private final String topicPath;
    private final Map<String, ReplicationTopicSourceBinding> bindings;

    public ReplicationTopicSourceBinding(String topicPath, Map<String, ReplicationTopicSourceBinding> bindings) {
        this.topicPath = topicPath;
        this.bindings = bindings;
    }

    @Override
    public void onStateChange(TopicSourceState oldState, TopicSourceState newState) {
        if (newState.equals(TopicSourceState.CLOSED)) {
            LOG.trace("Replication topic source for {} removed", topicPath);
        }
    }

    @Override
    public void onSuccess(TopicSourceState state) {
        bindings.put(topicPath, this);
        LOG.trace("Created replication topic source for '{}'", topicPath);
    }

    @Override
    public void onFailure(TopicSourceRegistry.RegistrationException reason) {
        LOG.debug("Problem setting up topic source for '{}': {}", topicPath, reason);
    }
}
