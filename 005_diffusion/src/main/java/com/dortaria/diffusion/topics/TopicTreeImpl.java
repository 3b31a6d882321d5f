/*
 * Root of the topic tree, keeping two indexes beside the child structure it inherits: a concurrent
 * map from path to node, and a map from topic ID to topic guarded by its own lock. Callers keep
 * the indexes in step through the add and remove methods; nothing here updates them when nodes are
 * attached or detached. Path lookups read the concurrent map without locking, while ID lookups
 * synchronise on the ID map.
 */
package com.dortaria.diffusion.topics;

import com.carrotsearch.hppc.IntObjectMap;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.tree.ExtendedTreeRoot;
import com.dortaria.diffusion.topics.tree.TreeRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.jcip.annotations.GuardedBy;

/**
 * Topic tree implementation.
 * <p>
 * Fast lookup is provided through a map keyed by the topic path.
 */
public final class TopicTreeImpl extends TopicTreeNodeImpl implements TopicTree {

    private final Map<String, TopicNode> theTopicNodes = new ConcurrentHashMap<>(256, 0.75f, 4);

    /**
     * HPPC maps are not thread-safe, so every read and write of this one synchronises on the map
     * itself.
     */
    @GuardedBy("theTopicsById")
    private final IntObjectMap<Topic> theTopicsById = HPPCFactory.createIntObjectMap();

    @Override
    public Topic findTopic(String path) {
        // Non-Topic nodes in the index give null here, as do unknown paths.
        TopicNode node = theTopicNodes.get(path);
        return (node instanceof Topic) ? (Topic)node : null;
    }

    @Override
    public <E extends TopicNode> Stream<E> streamOf(Class<? extends E> nodeClass) {
        // Streams a weakly consistent view of the path index, so nodes added or removed while the
        // stream runs may or may not appear.
        return theTopicNodes.values()
                .stream()
                .filter(nodeClass::isInstance)
                .map(nodeClass::cast);
    }

    @Override
    public Topic getTopicById(int topicId) {
        synchronized (theTopicsById) {
            return theTopicsById.get(topicId);
        }
    }

    @Override
    public TopicNode findDescendant(final String topicPath) {
        return theTopicNodes.get(topicPath);
    }

    @Override
    public void addTopicNodeToIndex(TopicNode topicNode) {
        // A second node with the same path replaces the first in the index.
        theTopicNodes.put(topicNode.getPath(), topicNode);
    }

    @Override
    public void removeTopicNodeFromIndex(TopicNode topicNode) {
        // Removes whatever node is indexed at this node's path, even if it is a different
        // instance.
        theTopicNodes.remove(topicNode.getPath());
    }

    @Override
    public void addTopicToIdIndex(Topic topic) {
        synchronized (theTopicsById) {
            // A topic whose ID is already present replaces the earlier entry.
            theTopicsById.put(topic.getTopicId(), topic);
        }
    }

    @Override
    public void removeTopicFromIdIndex(Topic topic) {
        synchronized (theTopicsById) {
            theTopicsById.remove(topic.getTopicId());
        }
    }

    @Override
    public List<Topic> selectTopicsUnordered(InternalTopicSelector selector) {
        List<Topic> selected = new ArrayList<Topic>();
        // The selector adds each matching Topic to the list in no set order.
        selector.selectFromUnordered(this, Topic.class, selected::add);

        return selected;
    }

    @Override
    public void visitDescendants(
            ExtendedTreeRoot.TreeRangeVisitor<TopicNode> visitor,
            int fromLevel,
            TreeRange treeRange) {
        // The root has no path of its own, so the root variant of the range visit is used rather
        // than the per-node one.
        treeRange.visitRootDescendants(visitor, children(), fromLevel);
    }

    @Override
    public void reverseVisitDescendants(
            ExtendedTreeRoot.ReverseTreeRangeVisitor<TopicNode> visitor,
            int fromLevel,
            TreeRange treeRange) {
        treeRange.reverseVisitRootDescendants(visitor, children(), fromLevel);
    }
}
