/*
 * Tracks, under the lock on this object, the reference topics filed against each source and the
 * foreign scalars each view stored for a source. Scalar dependencies are handed to a separate
 * ScalarDependenciesImpl, which is called outside that lock. Adding a reference topic files it
 * under its matched topic and also under its value topic when that is a different object. Removing
 * a source drops both of its entries and, for a reference topic, unlinks it from the sets of its
 * two topics. The evaluation methods copy the matching reference topics while holding the lock and
 * pass them to the caller's consumer only after releasing it.
 */
package com.dortaria.diffusion.topics.views.management;

import com.carrotsearch.hppc.IntObjectAssociativeContainer;
import com.carrotsearch.hppc.ObjectContainer;
import com.carrotsearch.hppc.ObjectHashSet;
import com.carrotsearch.hppc.procedures.IntObjectProcedure;
import com.carrotsearch.hppc.procedures.ObjectProcedure;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link ReferenceSourceMappings}: the reference topics of
 * each source topic, the foreign scalars each view used for a source topic,
 * and the scalar dependencies between topics.
 * <P>
 * A reference topic is held against the topic a view matched and, when its
 * value comes from another topic, against that topic too. The consumers are
 * called outside the lock.
 */
@ThreadSafe
public final class ReferenceSourceMappingsImpl implements ReferenceSourceMappings {

    /**
     * A LinkedHashSet keeps the reference topics in the order they were added, so consumers
     * receive them in that order. A reference topic filed under both its matched and its value
     * topic appears in two sets.
     */
    @GuardedBy("this")
    private final Map<ReferenceSource, Set<ReferenceTopic>> theReferenceTopics = new HashMap<>();

    /**
     * Keyed by source, then by topic view name. Removing a view empties inner maps but leaves them
     * in place; an inner map goes only when its source is removed.
     */
    @GuardedBy("this")
    private final Map<ReferenceSource, Map<String, CborScalar[]>> theForeignScalars = new HashMap<>();

    /**
     * Not guarded by the lock on this object: topicAdded, the dependency adders and the tail of
     * topicRemoved call it without holding that lock.
     */
    private final ScalarDependencies theScalarDependencies;

    /**
     * Constructor.
     *
     * @param serverThreadPools runs the checks of the scalar dependencies
     */
    public ReferenceSourceMappingsImpl(ServerThreadPools serverThreadPools) {
        theScalarDependencies = new ScalarDependenciesImpl(serverThreadPools);
    }

    /**
     * Applies a procedure to each element of an HPPC container.
     *
     * @param container the container
     * @param procedure the procedure
     * @param <T> the type of the elements
     */
    static <T> void forEach(ObjectContainer<T> container, ObjectProcedure<? super T> procedure) {
        // Only delegates to the container's own forEach, without taking the lock on this object.
        container.forEach(procedure);
    }

    /**
     * Applies a procedure to each entry of an HPPC map with int keys.
     *
     * @param container the map
     * @param procedure the procedure
     * @param <T> the type of the values
     */
    static <T> void forEach(IntObjectAssociativeContainer<T> container, IntObjectProcedure<? super T> procedure) {
        container.forEach(procedure);
    }

    @Override
    public synchronized void referenceTopicAdded(ReferenceTopic referenceTopic) {
        final ReferenceSource matched = referenceTopic.getMatchedTopic();
        theReferenceTopics.computeIfAbsent(matched, k -> new LinkedHashSet<>()).add(referenceTopic);
        final ReferenceSource valueTopic = referenceTopic.getValueTopic();
        // The check is by identity. A null value topic, or one that is the same object as the
        // matched topic, adds no second entry.
        if (valueTopic != null && valueTopic != matched) {
            theReferenceTopics.computeIfAbsent(valueTopic, k -> new LinkedHashSet<>()).add(referenceTopic);
        }
    }

    @Override
    public void referenceTopicsCreatedByView(
        ReferenceSource source,
        TopicViewContext viewContext,
        Consumer<ReferenceTopic> fnAddReferenceTopic) {
        // The list is filtered and copied under the lock; the consumer runs after the lock is
        // released.
        referenceTopics(source, rt -> rt.wasCreatedBy(source, viewContext.getView()))
            .forEach(fnAddReferenceTopic);
    }

    @Override
    public void topicAdded(ReferenceSource source) {
        theScalarDependencies.topicAdded(source);
    }

    @Override
    public Set<Pair<ReferenceSource, String>> topicRemoved(ReferenceSource source) {
        // The lock covers only the two maps. A reference topic is also taken out of its matched
        // topic's set and its value topic's set, and each of those sets is dropped once it becomes
        // empty.
        synchronized (this) {
            theReferenceTopics.remove(source);
            theForeignScalars.remove(source);
            if (source instanceof ReferenceTopic) {
                final ReferenceTopic referenceTopic = (ReferenceTopic) source;
                removeReferenceTopic(referenceTopic.getMatchedTopic(), referenceTopic);
                removeReferenceTopic(referenceTopic.getValueTopic(), referenceTopic);
            }
        }
        // The single source goes into a set because topicsRemoved takes a set. The pairs it
        // returns are passed straight back to the caller.
        final ObjectHashSet<ReferenceSource> removed = new ObjectHashSet<>();
        removed.add(source);
        return theScalarDependencies.topicsRemoved(removed);
    }

    @GuardedBy("this")
    private void removeReferenceTopic(ReferenceSource source, ReferenceTopic referenceTopic) {
        final Set<ReferenceTopic> topics = theReferenceTopics.get(source);
        // The source's entry is dropped only when this call actually removed the topic and left
        // the set empty. A source with no set is skipped.
        if (topics != null && topics.remove(referenceTopic) && topics.isEmpty()) {
            theReferenceTopics.remove(source);
        }
    }

    @Override
    public void evaluateSourceTopicRemoval(
        ReferenceSource source,
        Consumer<ReferenceTopic> fnReferenceTopicRemoved) {
        // Every reference topic filed under the source passes the test and is handed on after the
        // lock is released.
        referenceTopics(source, rt -> true).forEach(fnReferenceTopicRemoved);
    }

    @Override
    public void evaluateTopicViewRemoval(
        String viewName,
        Consumer<ReferenceTopic> fnReferenceTopicRemoved) {
        // All the sets are scanned, so a reference topic filed under two sources is collected only
        // once by the LinkedHashSet. The view's foreign scalars are dropped for every source in
        // the same locked pass.
        final Set<ReferenceTopic> result = new LinkedHashSet<>();
        synchronized (this) {
            for (Set<ReferenceTopic> topics : theReferenceTopics.values()) {
                for (ReferenceTopic rt : topics) {
                    if (viewName.equals(rt.getTopicView().getName())) {
                        result.add(rt);
                    }
                }
            }
            for (Map<String, CborScalar[]> scalars : theForeignScalars.values()) {
                scalars.remove(viewName);
            }
        }
        result.forEach(fnReferenceTopicRemoved);
    }

    @Override
    public void evaluateRemovalOfTopicViewFromTopic(
        ReferenceSource source,
        String viewName,
        Consumer<ReferenceTopic> fnReferenceTopicRemoved) {
        // Only this source's scalars for the view are dropped. The test then keeps reference
        // topics whose matched topic is this exact object, so ones filed here only as a value
        // topic stay.
        synchronized (this) {
            final Map<String, CborScalar[]> scalars = theForeignScalars.get(source);
            if (scalars != null) {
                scalars.remove(viewName);
            }
        }
        referenceTopics(
            source,
            rt -> rt.getMatchedTopic() == source && viewName.equals(rt.getTopicView().getName()))
            .forEach(fnReferenceTopicRemoved);
    }

    @Override
    public void addScalarValueDependency(
        ReferenceSource source,
        ScalarValueDependency scalarValueDependency) {
        theScalarDependencies.addValueDependency(source, scalarValueDependency);
    }

    @Override
    public void addScalarPathDependency(
        String serverName,
        String path,
        ScalarPathDependency scalarPathDependency) {
        theScalarDependencies.addPathDependency(serverName, path, scalarPathDependency);
    }

    @Override
    public synchronized void storeForeignScalars(ReferenceSource source, String topicViewName, CborScalar[] scalars) {
        // A null array clears the view's entry for the source rather than storing null. A non-null
        // array replaces any earlier one as given.
        if (scalars == null) {
            final Map<String, CborScalar[]> stored = theForeignScalars.get(source);
            if (stored != null) {
                stored.remove(topicViewName);
            }
        }
        else {
            theForeignScalars.computeIfAbsent(source, k -> new HashMap<>()).put(topicViewName, scalars);
        }
    }

    @Override
    public synchronized CborScalar[] getForeignScalars(ReferenceSource source, String topicViewName) {
        final Map<String, CborScalar[]> stored = theForeignScalars.get(source);
        // Returns null when nothing is stored for either the source or the view.
        return stored == null ? null : stored.get(topicViewName);
    }

    /**
     * @return a copy of the reference topics held against a source that pass a test
     */
    private synchronized List<ReferenceTopic> referenceTopics(
        ReferenceSource source,
        Predicate<ReferenceTopic> test) {
        // The result is built inside this synchronized method. Callers can therefore iterate it
        // and run consumers after the lock is released, while the sets keep changing.
        final List<ReferenceTopic> result = new ArrayList<>();
        final Set<ReferenceTopic> topics = theReferenceTopics.get(source);
        if (topics != null) {
            for (ReferenceTopic rt : topics) {
                if (test.test(rt)) {
                    result.add(rt);
                }
            }
        }
        return result;
    }
}
