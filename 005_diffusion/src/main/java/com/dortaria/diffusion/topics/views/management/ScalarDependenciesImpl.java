/*
 * Tracks scalar values that topic views read from other topics, so dependent topics are
 * re-evaluated when those values change or when their source topics leave and return. Value
 * dependencies are keyed by source topic ID and checked by a periodic background task that runs
 * only while any exist. Each check compares the source's retained value with the one last seen
 * and, if the pointed-to scalar changed, asks the view context to re-evaluate the dependent. When
 * a source is removed, its dependencies move to a path map keyed by server name and path until
 * topicAdded restores them; all map state is guarded by the instance lock.
 */
package com.dortaria.diffusion.topics.views.management;

import com.carrotsearch.hppc.IntHashSet;
import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.ObjectHashSet;
import com.carrotsearch.hppc.ObjectIdentityHashSet;
import com.carrotsearch.hppc.procedures.IntObjectProcedure;
import com.carrotsearch.hppc.procedures.ObjectProcedure;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The implementation for {@link ScalarDependencies}. Runs a scheduled
 * task to check for re-evaluations.
 *
 */
@ThreadSafe
final class ScalarDependenciesImpl implements ScalarDependencies, Runnable {

    /**
     * Default delay in seconds between task runs, used when the system property read in the
     * constructor is not set.
     */
    static final long TASK_FREQUENCY_IN_SECONDS = 10L;

    /**
     * The frequency of the task to check for re-evaluate updates.
     */
    private final long theTaskFrequency;

    /**
     * The executor for the periodic task.
     */
    private final ScheduledExecutorService theExecutor;

    /**
     * A map of topic ID in one view to all the scalars it effects
     * in another view.
     * The outer map is keyed by the topic id in one view.
     * The inner set contains {@link ScalarValueDependency}
     * that contain the dependent's view, topic and dependency path and
     * the previous and current value for the value in the view.
     * "View" is the view the input topic is for;
     * "Topic" is the topic the topic view belongs to;
     * "Path" is the dependency path removed;
     */
    @GuardedBy("this")
    private final IntObjectMap<ObjectHashSet<ScalarValueDependency>> theScalarValueDependencies
        = new IntObjectHashMap<>();

    /**
     * A map of topic paths that are removed from a view, to all the scalar dependencies
     * that refer to the scalar.
     * The outer map is keyed by the server name and path of the removed topic.
     * The inner set contains {@link ScalarPathDependency} that contain the dependent's view,
     * topic and dependency path .
     * "View" is the view the removed topic was for;
     * "Topic" is the topic the indexed topic a dependency from.
     * "Path" is the dependency path.
     */
    @GuardedBy("this")
    private final Map<Pair<String, String>, ObjectHashSet<ScalarPathDependency>> theScalarPathDependencies
        = new HashMap<>();

    /**
     * The scheduled periodic task, or null if not running.
     */
    @GuardedBy("this")
    private ScheduledFuture<?> thePeriodicTask;

    /**
     * Constructor.
     * @param serverThreadPools the thread pools.
     */
    ScalarDependenciesImpl(ServerThreadPools serverThreadPools) {
        thePeriodicTask = null;
        theExecutor = serverThreadPools.getBackgroundThreadPool();
        // Read once at construction, and used as both the initial delay and the delay between
        // runs; e.g. 10 gives a first check 10 seconds after the task starts, then 10 seconds
        // after each run ends.
        theTaskFrequency =
            ConfigurationUtils.getLongSystemProperty(
                "diffusion.scalar.dependency.task.frequency",
                TASK_FREQUENCY_IN_SECONDS);
    }

    @Override
    public synchronized void addValueDependency(
        ReferenceSource topic,
        ScalarValueDependency dependency) {
        final int topicId = topic.getTopicId();
        ObjectHashSet<ScalarValueDependency> dependencies =
            theScalarValueDependencies.get(topicId);
        // The first dependency for a source topic creates its set.
        if (dependencies == null) {
            dependencies = new ObjectHashSet<>();
            theScalarValueDependencies.put(topicId, dependencies);
        }

        dependencies.add(dependency);
        // startTask schedules only when no task is held, so each added value dependency keeps the
        // poller running without stacking extra tasks.
        startTask();
    }

    @Override
    public synchronized void addPathDependency(
        String serverName,
        String path,
        ScalarPathDependency dependency) {
        // Path dependencies are not polled, so no task is started here; they wait in this map
        // until topicAdded sees a topic with the same server name and path, and an equal entry
        // already present is not added twice.
        theScalarPathDependencies.computeIfAbsent(
            Pair.of(serverName, path), k -> new ObjectHashSet<>()).add(dependency);
    }

    @Override
    public synchronized void topicAdded(ReferenceSource topic) {
        // Local topics use a null server name, the same rule removeTopicFromValueMap uses when it
        // builds the key, so a topic removed and re-added at the same path finds its parked
        // entries.
        final Pair<String, String> key =
            Pair.of(
                topic instanceof RemoteTopic ? ((RemoteTopic) topic).getServerName() : null,
                topic.getPath());

        // Removing the entry converts each path dependency once; addValueDependency re-enters this
        // lock, which Java monitors allow, and starts the task.
        final ObjectHashSet<ScalarPathDependency> dependencies =
            theScalarPathDependencies.remove(key);
        if (dependencies != null) {
            // Converted dependencies carry a null previous value and scalar, so the next check
            // treats the source as changed unless its retained value is also null.
            ReferenceSourceMappingsImpl.forEach(
                dependencies,
                (ObjectProcedure<ScalarPathDependency>) dependency ->
                    addValueDependency(topic, dependency.asValueDependency()));
        }
    }

    @Override
    public synchronized Set<Pair<ReferenceSource, String>> topicsRemoved(
        ObjectHashSet<ReferenceSource> toRemove) {
        // Remove all associated topics from the value dependencies
        final Set<Pair<ReferenceSource, String>> toReevaluate = new HashSet<>();
        // Order matters: this step first parks dependencies whose source is removed, skipping any
        // whose dependent is also being removed, and the later steps then drop entries whose
        // dependent is removed.
        removeAllFromValueMap(toRemove, toReevaluate);

        // With no value dependencies left there is nothing to poll, so the task is cancelled
        // without interrupting a run in progress.
        if (!theScalarValueDependencies.isEmpty()) {
            removeTopicsFromValueDependencies(toRemove);
        }
        else {
            closeTask();
        }

        if (!theScalarPathDependencies.isEmpty()) {
            removeTopicsFromPathDependencies(toRemove);
        }

        // Each pair names a surviving dependent topic and the view name to re-evaluate; equal
        // pairs from several removed sources collapse into one.
        return toReevaluate;
    }

    @GuardedBy("caller")
    private void removeAllFromValueMap(
        ObjectHashSet<ReferenceSource> toRemove,
        Set<Pair<ReferenceSource, String>> toReevaluate) {
        ReferenceSourceMappingsImpl.forEach(
            toRemove,
            (ObjectProcedure<ReferenceSource>) topic -> {
                if (removeTopicFromValueMap(topic, toRemove, toReevaluate)) {
                    return;
                }
            });
    }

    @GuardedBy("caller")
    private boolean removeTopicFromValueMap(
        ReferenceSource topic, ObjectHashSet<ReferenceSource> toRemove,
        Set<Pair<ReferenceSource, String>> toReevaluate) {
        // Removing by ID clears the source's entry, so a later topic with the same ID starts
        // without old entries; a source with no dependencies returns false and nothing is parked.
        final ObjectHashSet<ScalarValueDependency> sds =
            theScalarValueDependencies.remove(topic.getTopicId());
        if (sds == null) {
            return false;
        }

        // Key for the path map, built the same way as in topicAdded.
        final String serverName =
            topic instanceof RemoteTopic ? ((RemoteTopic) topic).getServerName() : null;
        final String topicPath = topic.getPath();

        ReferenceSourceMappingsImpl.forEach(
            sds,
            (ObjectProcedure<ScalarValueDependency>) dependency -> {
                ScalarValueDependency valueDependency =
                    dependency;
                final ReferenceSource dependant = valueDependency.getDependentTopic();
                // Dependents that are themselves being removed are dropped rather than parked,
                // since nothing would remain to re-evaluate.
                if (!toRemove.contains(dependant)) {
                    addPathDependency(serverName, topicPath, valueDependency.asPathDependency());
                    toReevaluate.add(
                        Pair.of(dependant, valueDependency.getViewContext().getViewName()));
                }
            });

        return theScalarValueDependencies.isEmpty();
    }

    @GuardedBy("caller")
    private void removeTopicsFromValueDependencies(
        ObjectHashSet<ReferenceSource> toRemove) {
        // Remove the released topics from the value dependencies
        final IntHashSet dependenciesToRemove = new IntHashSet();
        // Emptied topic IDs are collected and removed after the walk, so the map is not changed
        // while it is being iterated.
        ReferenceSourceMappingsImpl.forEach(
            theScalarValueDependencies,
            (IntObjectProcedure<ObjectHashSet<ScalarValueDependency>>) (topicId, dependencies) -> {
                ObjectHashSet<ScalarValueDependency> valueDependencies =
                    dependencies;
                // The entries to drop are the exact objects found in this set, so an identity set
                // is enough to mark them.
                final ObjectIdentityHashSet<ScalarDependency> sdsToRemove =
                    new ObjectIdentityHashSet<>();

                ReferenceSourceMappingsImpl.forEach(
                    valueDependencies,
                    (ObjectProcedure<ScalarValueDependency>) dependency -> {
                        ScalarValueDependency valueDependency =
                            dependency;
                        if (toRemove.contains(valueDependency.getDependentTopic())) {
                            sdsToRemove.add(valueDependency);
                        }
                    });

                // E.g. a set of three with two removed dependents keeps one entry; if all three
                // go, the topic ID is queued for removal.
                if (!sdsToRemove.isEmpty()) {
                    valueDependencies.removeAll(sdsToRemove);
                    if (valueDependencies.isEmpty()) {
                        dependenciesToRemove.add(topicId);
                    }
                }
            });

        theScalarValueDependencies.removeAll(dependenciesToRemove);
    }

    @GuardedBy("caller")
    private void removeTopicsFromPathDependencies(ObjectHashSet<ReferenceSource> toRemove) {
        // Remove the released topics from the path dependencies
        final Iterator<Map.Entry<Pair<String, String>, ObjectHashSet<ScalarPathDependency>>>
            iterator = theScalarPathDependencies.entrySet().iterator();
        // An explicit iterator lets emptied keys be removed during the walk through
        // iterator.remove.
        while (iterator.hasNext()) {
            final Map.Entry<Pair<String, String>,
                ObjectHashSet<ScalarPathDependency>> entry =
                    iterator.next();

            final ObjectIdentityHashSet<ScalarDependency> sdsToRemove = new ObjectIdentityHashSet<>();
            final ObjectHashSet<ScalarPathDependency> sds = entry.getValue();
            ReferenceSourceMappingsImpl.forEach(
                sds,
                (ObjectProcedure<ScalarPathDependency>) dependency -> {
                    ScalarPathDependency pathDependency =
                        dependency;
                    if (toRemove.contains(pathDependency.getDependentTopic())) {
                        sdsToRemove.add(pathDependency);
                    }
                });

            if (!sdsToRemove.isEmpty()) {
                sds.removeAll(sdsToRemove);
                if (sds.isEmpty()) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public synchronized boolean isEmpty() {
        // Empty only when nothing is tracked in either map, whether polled or parked.
        return theScalarValueDependencies.isEmpty() && theScalarPathDependencies.isEmpty();
    }

    @GuardedBy("caller")
    private void closeTask() {
        // cancel(false) lets a running check finish; clearing the field lets startTask schedule a
        // new task later.
        if (thePeriodicTask != null) {
            thePeriodicTask.cancel(false);
            thePeriodicTask = null;
        }
    }

    @GuardedBy("caller")
    private void startTask() {
        // At most one periodic task is held at a time; callers hold the lock, so two adders cannot
        // both see null.
        if (thePeriodicTask == null) {
            thePeriodicTask = theExecutor.scheduleWithFixedDelay(
                this, theTaskFrequency, theTaskFrequency, TimeUnit.SECONDS);
        }
    }

    @SuppressWarnings("PMD.NullAssignment")
    @Override
    public void run() {
        final IntObjectMap<ObjectHashSet<ScalarValueDependency>> dependencies;
        synchronized (this) {
            // The task stops itself when nothing is left to poll, cancelling its own future and
            // returning.
            if (theScalarValueDependencies.isEmpty()) {
                if (thePeriodicTask != null) {
                    thePeriodicTask.cancel(true);
                    thePeriodicTask = null;
                }
                return;
            }

            // Take a copy, of each topic's set too, because we don't want to pause value
            // updates across the entire task
            final IntObjectMap<ObjectHashSet<ScalarValueDependency>> copy = new IntObjectHashMap<>();
            // The copied sets hold the same dependency objects, so modify in needsReevaluate
            // updates the live entries; only membership is snapshotted, letting adds and removals
            // proceed while the check runs unlocked.
            ReferenceSourceMappingsImpl.forEach(
                theScalarValueDependencies,
                (IntObjectProcedure<ObjectHashSet<ScalarValueDependency>>) (topicId, topicDependencies) ->
                    copy.put(topicId, new ObjectHashSet<>(topicDependencies)));
            dependencies = copy;
        }

        // Check the dependencies for re-evaluates
        final Set<Pair<ReferenceSource, TopicViewContext>> toReevaluate = new HashSet<>();
        // Collected into a set, so a dependent named by several changed sources in one view is
        // requested once per run.
        checkValueDependencies(dependencies, toReevaluate::add);

        // Re-evaluate outside the lock
        toReevaluate.forEach(
            p -> p.getSecond().requestReevaluateUpdate(p.getFirst(), null));

        synchronized (this) {
            // Checked again under the lock because dependencies may have been removed while the
            // check ran unlocked.
            if (theScalarValueDependencies.isEmpty()) {
                closeTask();
            }
        }
    }

    private static void checkValueDependencies(
        IntObjectMap<ObjectHashSet<ScalarValueDependency>> dependencies,
        Consumer<Pair<ReferenceSource, TopicViewContext>> toReevaluate) {
        ReferenceSourceMappingsImpl.forEach(
            dependencies,
            (IntObjectProcedure<ObjectHashSet<ScalarValueDependency>>) (topicId, topicDependencies) -> {

                ObjectHashSet<ScalarValueDependency> valueDependencies =
                    topicDependencies;

                ReferenceSourceMappingsImpl.forEach(
                    valueDependencies,
                    (ObjectProcedure<ScalarValueDependency>) dependency -> {
                        ScalarValueDependency valueDependency =
                            dependency;

                        // The source is looked up by ID through the dependency's own view context;
                        // null means that context has no topic for the ID, and the dependency is
                        // skipped this run.
                        ReferenceSource sourceTopic =
                            valueDependency.getViewContext().getTopicForView(topicId);
                        if (sourceTopic != null &&
                            needsReevaluate(sourceTopic, valueDependency)) {
                            toReevaluate.accept(
                                Pair.of(
                                    valueDependency.getDependentTopic(),
                                    valueDependency.getViewContext()));
                        }
                    });
            });
    }

    /**
     * Returns a list copied under the lock that later map changes do not affect; a topic with no
     * entry gets an empty list.
     */
    synchronized List<ScalarValueDependency> getValueDependencies(ReferenceSource source) {
        final ObjectHashSet<ScalarValueDependency> dependencies =
            theScalarValueDependencies.get(source.getTopicId());
        if (dependencies != null) {
            final List<ScalarValueDependency> dependencyList = new ArrayList<>(dependencies.size());
            ReferenceSourceMappingsImpl.forEach(
                dependencies,
                (ObjectProcedure<ScalarValueDependency>) dependencyList::add);
            return dependencyList;
        }
        return Collections.emptyList();
    }

    /**
     * Same copying as getValueDependencies, keyed by server name (null for local topics) and path.
     */
    synchronized List<ScalarPathDependency> getPathDependencies(String serverName, String path) {
        final ObjectHashSet<ScalarPathDependency> dependencies =
            theScalarPathDependencies.get(Pair.of(serverName, path));

        if (dependencies != null) {
            final List<ScalarPathDependency> dependencyList = new ArrayList<>(dependencies.size());
            ReferenceSourceMappingsImpl.forEach(
                dependencies,
                (ObjectProcedure<ScalarPathDependency>) dependencyList::add);
            return dependencyList;
        }
        return Collections.emptyList();
    }

    private static boolean needsReevaluate(
        ReferenceSource topic,
        ScalarValueDependency sd) {
        // Retained values are compared by reference, not content: a new value object counts as a
        // possible change even with equal bytes, and the scalar comparison then decides.
        final IBytes topicValue = topic.getRetainedBinaryValue();
        if (topicValue != sd.getPreviousValue()) {
            final CborScalar topicScalarValue = sd.getViewContext().readForeignScalar(topic, sd.getPointer());
            final CborScalar dependencyValue = sd.getScalarValue();
            // The new value and scalar are recorded before comparing, so the next run compares
            // against this state; e.g. stored scalar 5 and read scalar 5 gives false yet still
            // records the value, while read scalar 6 gives true.
            sd.modify(topicValue, topicScalarValue);
            return !Objects.equals(topicScalarValue, dependencyValue);
        }

        return false;
    }
}
