/*
 * Stands in for topic replication when it is switched off and keeps no state between calls. Every
 * mutating call and listener registration is dropped. bind and hasBinding always answer false, and
 * getBindings and getTopicDetails always return null. As a result, no TopicReplicationListener,
 * TopicUpdateListener or SnapshotRequestHandler passed in is ever called back.
 */
package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.client.topics.details.TopicDetails;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * No-Op implementation of TopicReplicationService for use when
 * replication is not enabled.
 *
 */

@Immutable
public final class DisabledTopicReplicationService implements TopicReplicationService {

    @Override
    public void update(String name, byte messageType, List<String> userHeaders, ByteBuffer data, int priority) {
        //Ignore
    }

    @Override
    public void remove(String name) {
        //Ignore
    }

    @Override
    public void add(String name, TopicDetails details) {
        //Ignore
    }

    @Override
    public boolean bind(String topic) {
        // A false result tells the caller that the topic was not bound to this server.
        return false;
    }

    @Override
    public boolean hasBinding(String topicID) {
        // Reports every topic as unbound, including topics that were passed to bind or forceBind.
        return false;
    }

    @Override
    public void forceBind(String topic) {
        // Ignore
    }

    @Override
    public Collection<String> getBindings(String other) {
        // Returns null rather than an empty collection, so a caller that loops over the bindings
        // needs a null check.
        return null;
    }

    @Override
    public void addReplicationListener(TopicReplicationListener listener) {
        //Ignore
    }

    @Override
    public void removeReplicationListener(TopicReplicationListener listener) {
        //Ignore
    }

    /**
     * The listener is not kept, so its onUpdate is never invoked.
     */
    @Override
    public void setUpdateListener(String topicName, TopicUpdateListener updateListener) {
        //Ignore
    }

    @Override
    public void removeUpdateListener(String topicName) {
        //Ignore
    }

    @Override
    public void requestSnapshot(String topicName) {
        //Ignore
    }

    @Override
    public TopicDetails getTopicDetails(String topicName) {
        return null;
    }

    /**
     * The handler is not kept, so its triggerSnapshot is never invoked through this service.
     */
    @Override
    public void provideSnapshots(String topicName, SnapshotRequestHandler reqHandler) {
    }
}
