/*
 * Stores remote topics in two indexes, one keyed by path and one by topic id, and keeps them in
 * step under this object's monitor. Every method is synchronized, so lookups, puts, removals and
 * iterations see both maps together. Actions passed to the iteration methods run while that lock
 * is held.
 */
package com.dortaria.diffusion.servers;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.views.RemoteTopic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link RemoteTopics}.
 */
@ThreadSafe
final class RemoteTopicsImpl implements RemoteTopics {

    private final Map<String, RemoteTopic> theTopics = new HashMap<>();

    private final IntObjectMap<RemoteTopic> theTopicsById = new IntObjectHashMap<>();

    @Override
    public synchronized RemoteTopic findTopic(String path) {
        return theTopics.get(path);
    }

    @Override
    public synchronized RemoteTopic findTopic(int topicId) {
        return theTopicsById.get(topicId);
    }

    @Override
    public synchronized void putTopic(RemoteTopic topic) {
        theTopics.put(topic.getPath(), topic);
        // The id index is written alongside the path index so that findTopic(int) can answer
        // without scanning the path map.
        theTopicsById.put(topic.getTopicId(), topic);
    }

    @Override
    public synchronized RemoteTopic removeTopic(String path) {
        final RemoteTopic remoteTopic = theTopics.remove(path);
        if (remoteTopic != null) {
            // The id entry is removed only when the path was present, using the removed topic's
            // own id.
            theTopicsById.remove(remoteTopic.getTopicId());
        }
        return remoteTopic;
    }

    @Override
    public synchronized void forEach(Consumer<RemoteTopic> action) {
        theTopics.values().forEach(topic -> action.accept(topic));
    }

    @Override
    public synchronized void forEachSelectedBy(InternalTopicSelector selector, Consumer<RemoteTopic> action) {
        theTopics.values().forEach(topic -> {
            if (selector.selects(topic.getPath())) {
                action.accept(topic);
            }
        });
    }

    @Override
    public synchronized List<RemoteTopic> clear() {
        // The values are copied before both maps are cleared, so the caller still receives every
        // topic that was removed.
        final List<RemoteTopic> topics = new ArrayList<>(theTopics.values());
        theTopics.clear();
        theTopicsById.clear();
        return topics;
    }

}
