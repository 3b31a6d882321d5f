package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.features.control.topics.TopicControl.AddTopicResult;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.TimeSeriesTopicImpl;
import com.dortaria.diffusion.data.TopicFactory;
import com.dortaria.diffusion.data.TopicIdGenerator;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.server.Replicate;
import com.dortaria.diffusion.persistence.replication.logging.RecoveryLogger;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.ServerTopicCount;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsSource;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.IdentifiedTopicNode;
import com.dortaria.diffusion.topics.IdentifiedTopicNodeImpl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicNode;
import com.dortaria.diffusion.topics.TopicNodeImpl;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.TopicTreeNode;
import com.dortaria.diffusion.topics.delay.store.DelayQueueException;
import com.dortaria.diffusion.topics.delay.store.DelayStore;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicy;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;
import com.dortaria.diffusion.topics.views.DerivedTimeSeriesReferenceTopic;
import com.dortaria.diffusion.topics.views.Evaluator;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluation;
import com.dortaria.diffusion.topics.views.management.TopicViewPreservedAdds;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * The server's topic services: adds topics to the topic tree and removes them, logs them for
 * recovery and tells the multiplexers, and applies topic views, update streams, time series
 * operations and delayed topic view operations.
 * <p>
 * Changes to the structure of the topic tree are made under one lock; the recovery log decides
 * when a change is published to the multiplexers.
 */
@ThreadSafe
public class TopicManagerImpl implements TopicServices, DelayedTopicServices {

    private static final Logger LOG = I18nLogger.getLogger(TopicManagerImpl.class);

    protected static final ImmutableEnumSet<PathPermission> MODIFY_TOPIC =
        ImmutableEnumSet.of(PathPermission.MODIFY_TOPIC);

    private static final ImmutableEnumSet<PathPermission> READ_TOPIC =
        ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    private final TopicContext topicContext;
    private final TopicFactory topicFactory;
    private final InternalTopicSpecificationFactory topicSpecificationFactory;
    private final TopicRemovalManager topicRemovalManager;
    private final TopicRemovalPolicyServices topicRemovalPolicyServices;
    private final ServerTopicCount serverTopicCount;
    private final LicenceQuery licence;
    private final Authorisation authorisation;
    private final ConstraintEvaluator constraintEvaluator;
    private final TopicMetricsSource topicMetricsSource;
    private final TopicViewEvaluation topicViewEvaluation;
    private final DelayStore delayStore;
    private final TopicIdGenerator topicIdGenerator;
    private final BranchMappingQuery branchMappings;
    private final TopicViewPreservedAdds preservedAdds;
    /**
     * The topics that a delayed view's reevaluation on this thread removes unless its new value
     * maps their paths again.
     */
    private final ThreadLocal<List<ReferenceTopic>> reevaluatedTopics = new ThreadLocal<>();
    /**
     * A delayed view's topics whose removal from their source waits in the view's delay queue.
     */
    private final Set<ReferenceTopic> queuedRemovals = ConcurrentHashMap.newKeySet();
    /**
     * By path, a delayed view's topics whose add waits in the view's delay queue behind the queued
     * removal of the topic that holds their path; they take the path when their add is applied.
     */
    private final Map<String, ReferenceTopic> queuedAdds = new ConcurrentHashMap<>();

    /**
     * Guards the structure of the topic tree: the nodes, their parents and children.
     */
    private final Object treeLock = new Object();

    /**
     * Constructor.
     *
     * @param topicContext               the topic context
     * @param topicFactory               creates the topics
     * @param topicSpecificationFactory  specification factory
     * @param topicRemovalManager        removal manager for setting up removal policies
     * @param topicRemovalPolicyServices policy services for setting up removal policies
     * @param serverTopicCount           topic count metric collector
     * @param licence                    licence query
     * @param authorisation              the authorisation model
     * @param constraintEvaluator        evaluates update constraints
     * @param topicMetricsSource         the metrics of each topic
     * @param topicViewEvaluation        evaluates the topic views
     * @param delayStore                 queues the operations of delayed topic views
     * @param threadPools                the common thread pools
     * @param topicIdGenerator           topic identifiers
     * @param branchMappings             the session tree branch mappings
     */
    public TopicManagerImpl(
        TopicContext topicContext,
        TopicFactory topicFactory,
        InternalTopicSpecificationFactory topicSpecificationFactory,
        TopicRemovalManager topicRemovalManager,
        TopicRemovalPolicyServices topicRemovalPolicyServices,
        ServerTopicCount serverTopicCount,
        LicenceQuery licence,
        Authorisation authorisation,
        ConstraintEvaluator constraintEvaluator,
        TopicMetricsSource topicMetricsSource,
        TopicViewEvaluation topicViewEvaluation,
        DelayStore delayStore,
        CommonThreadPools threadPools,
        TopicIdGenerator topicIdGenerator,
        BranchMappingQuery branchMappings) {

        this.topicContext = topicContext;
        this.topicFactory = topicFactory;
        this.topicSpecificationFactory = topicSpecificationFactory;
        this.topicRemovalManager = topicRemovalManager;
        this.topicRemovalPolicyServices = topicRemovalPolicyServices;
        this.serverTopicCount = serverTopicCount;
        this.licence = licence;
        this.authorisation = authorisation;
        this.constraintEvaluator = constraintEvaluator;
        this.topicMetricsSource = topicMetricsSource;
        this.topicViewEvaluation = topicViewEvaluation;
        this.delayStore = delayStore;
        this.topicIdGenerator = topicIdGenerator;
        this.branchMappings = branchMappings;
        this.preservedAdds =
            topicViewEvaluation.createTopicViewPreservedAdds(this, threadPools.getBackgroundThreadPool());
    }

    /**
     * @return the topic tree
     */
    public final TopicTree getTopicTree() {
        return topicContext.getTopicTree();
    }

    /**
     * @return the recovery logger
     */
    public final RecoveryLogger getRecoveryLogger() {
        return topicContext.getRecoveryLogger();
    }

    /**
     * @return the multiplexer manager
     */
    public final MultiplexerManager getMultiplexerManager() {
        return topicContext.getMultiplexerManager();
    }

    /**
     * Waits for a change to be logged.
     *
     * @param logged completes when the change is logged
     * @throws NotPartitionOwnerException if the change failed because the partition moved away
     */
    protected final void waitForLogging(CompletableFuture<?> logged) throws NotPartitionOwnerException {
        try {
            logged.join();
        }
        catch (CompletionException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof ClusterRepartitionException) {
                throw new NotPartitionOwnerException(cause.getMessage(), cause);
            }
            throw e;
        }
    }

    // ---------------------------------------------------------------------
    // Adding topics
    // ---------------------------------------------------------------------

    @Override
    public CompletionStage<Pair<UniversalTopic, AddTopicResult>> addTopicAsync(
        String topicPath,
        OperationType operationType,
        TopicSpecification specification,
        UpdateConstraint constraint,
        IBytes value) throws AccessDeniedException {

        return addTopicAsync(topicPath, operationType, specification, constraint, value, false);
    }

    /**
     * Adds a topic, or finds the topic already bound to the path.
     *
     * @param topicPath the path of the topic
     * @param operationType the operation type
     * @param specification the specification of the topic
     * @param constraint the constraint the current topic must satisfy
     * @param value the initial value, or null
     * @param isReplicated whether the topic is replicated in the cluster
     * @return completes with the topic and whether it was created
     */
    protected final CompletionStage<Pair<UniversalTopic, AddTopicResult>> addTopicAsync(
        String topicPath,
        OperationType operationType,
        TopicSpecification specification,
        UpdateConstraint constraint,
        IBytes value,
        boolean isReplicated) {

        if (operationType == OperationType.APPLICATION) {
            AccessControl.check(MODIFY_TOPIC, topicPath);
        }

        final UniversalTopic topic;
        final IBytes initialValue;
        ReferenceTopic replaced = null;
        final CompletableFuture<Void> treeUnlocked = new CompletableFuture<>();
        try {
            if (!TopicPathUtilities.isValidPath(topicPath)) {
                throw new TopicAddInvalidPathException("Invalid topic path " + topicPath);
            }
            final InternalTopicSpecification<?> internSpecification = topicSpecificationFactory.intern(specification);
            final TopicRemovalDetails removalDetails =
                getTopicRemovalDetails(topicPath, specification.getProperties(), null);

            synchronized (treeLock) {
                final Topic existing = getTopicTree().findTopic(topicPath);

                // A topic whose removal has begun is taken for absent
                if (existing != null && !existing.isRemoved() &&
                    !(existing instanceof ReferenceTopic && existing.getTopicState().isReference())) {
                    return addExisting(
                        existing, operationType, internSpecification, constraint, value, isReplicated, treeUnlocked);
                }

                if (!constraintEvaluator.isSatisfied(constraint, null)) {
                    throw new TopicAddConstraintFailureException(constraint, topicPath);
                }

                final int topicLimit = licence.getTopicLimit();
                if (topicLimit > 0 && serverTopicCount.getTopicCount() >= topicLimit) {
                    throw new TopicAddLicenseLimitException();
                }

                final TopicState initialState =
                    TopicState.initialTopicState(operationType, internSpecification.getType(), isReplicated);
                // A session's value for a new time series topic is the value of its first event
                initialValue = operationType == OperationType.APPLICATION && value != null &&
                    internSpecification.getType() == TopicType.TIME_SERIES ? TimeSeriesTopicImpl.firstEvent(value) : value;
                final int id = topicIdGenerator.nextTopicId();
                topic = initialValue == null ?
                    topicFactory.newTopic(
                        id, topicPath, initialState, isReplicated, internSpecification, removalDetails.createMonitor()) :
                    topicFactory.newTopicWithUnpublishedValue(
                        id, topicPath, initialState, isReplicated, internSpecification,
                        removalDetails.createMonitor(), initialValue);

                if (existing != null && existing.isRemoved()) {
                    // The subscribers learn of the removal before the new topic, in the order of the removed
                    // topic's updates, and it leaves the tree with its removal from the multiplexers: a topic
                    // added at the path after the new one is removed reaches them after it. With topic
                    // replication the add holds the partition's lock, which the removal takes
                    getRecoveryLogger().executeInAfterActionOrderAsync(operationType, existing, () -> unpublishTopic(existing));
                }
                else if (existing != null) {
                    // An application topic takes the place of a reference topic of a view, which is
                    // removed once the tree's lock is released: that takes the lock of the view's
                    // source, which a view's evaluation holds while it takes the tree's lock
                    replaced = (ReferenceTopic) existing;
                }
                addToTree(topic);
                removalDetails.addToRemovalManager(topicRemovalManager, topic);
            }
        }
        catch (TopicAddException | IllegalArgumentException | IllegalStateException e) {
            return CompletableFutures.failedFuture(e);
        }
        finally {
            treeUnlocked.complete(null);
        }
        if (replaced != null) {
            removeReferenceTopic(replaced);
        }

        final CompletableFuture<Pair<UniversalTopic, AddTopicResult>> result = new CompletableFuture<>();
        getRecoveryLogger()
            .addTopicAsync(operationType, topic, initialValue, () -> {
                // A topic that does not retain its value gives its initial value to its first subscribers only.
                // The topic is published with the value it holds then: a set of the topic found in the tree
                // before is published to multiplexers that do not have the topic yet. A topic whose removal
                // has begun is not published: its removal reaches the multiplexers under the tree's lock,
                // after the initial value, as an update of the topic under its lock does
                synchronized (topic.lock()) {
                    synchronized (treeLock) {
                        if (!topic.isRemoved()) {
                            publishTopic(topic, topic.createLoadMessageFactory(topic.getRetainedBinaryValue()));
                            if (initialValue != null && topic.getRetainedBinaryValue() == null) {
                                topic.publishInitialStatelessValue(initialValue);
                            }
                        }
                    }
                }
            })
            .whenComplete((x, e) -> {
                if (e == null) {
                    // A topic removed before its add completes makes no topics of views, which its
                    // removal may already have missed. It is ready before it reads the views, under
                    // its lock, so that a view added or removed meanwhile reaches it afterwards
                    synchronized (topic.lock()) {
                        topic.setTopicViewReady();
                        if (!topic.isRemoved()) {
                            topicViewEvaluation.monitorLocalTopic(topic);
                        }
                    }
                    result.complete(Pair.of(topic, AddTopicResult.CREATED));
                }
                else {
                    LOG.debug("Failed to add topic {}", topic, e);
                    synchronized (treeLock) {
                        if (topic.markRemoved()) {
                            removeFromTree(topic);
                            topicRemovalManager.topicRemoved(topic.getTopicId());
                        }
                    }
                    result.completeExceptionally(e instanceof CompletionException ? e.getCause() : e);
                }
            });
        return result;
    }

    @GuardedBy("treeLock")
    private CompletionStage<Pair<UniversalTopic, AddTopicResult>> addExisting(
        Topic existing,
        OperationType operationType,
        InternalTopicSpecification<?> specification,
        UpdateConstraint constraint,
        IBytes value,
        boolean isReplicated,
        CompletionStage<?> treeUnlocked) throws TopicAddException {

        final String path = existing.getPath();
        if (!(existing instanceof UniversalTopic) || existing.getTopicType() != specification.getType()) {
            throw new TopicAddExistsIncompatibleException(
                "Topic " + path + " already exists with type " + existing.getTopicType());
        }
        if (!existing.getTopicSpecification().equals(specification)) {
            throw new TopicAddExistsMismatchException(
                "Topic " + path + " already exists with a different specification");
        }
        final UniversalTopic topic = (UniversalTopic) existing;
        if (!constraintEvaluator.isSatisfied(constraint, topic)) {
            throw new TopicAddConstraintFailureException(constraint, path);
        }

        final TopicState oldState = topic.getTopicState();
        final TopicState newState = oldState.nextOnAddExists(operationType, topic.getTopicType(), isReplicated);
        if (newState == null) {
            throw new TopicAddExistsIncompatibleException(
                "Topic " + path + " already exists in state " + oldState + " and cannot be added by " + operationType);
        }

        CompletionStage<?> done = CompletableFuture.completedFuture(null);
        if (newState != oldState && topic.casState(oldState, newState)) {
            done = getRecoveryLogger().addMappingRecord(operationType, oldState, topic);
        }
        if (value != null) {
            // Adding with a value sets the value of the existing topic, as the caller, once the tree's lock is
            // left: the set takes the topic's lock, which a view's evaluation holds while it takes the tree's
            // lock. The set is logged after the mapping record, and comes before the caller's next updates
            final CompletionStage<?> mapped = done;
            final AuthenticatedPrincipal caller = CurrentPrincipal.currentPrincipal();
            done = treeUnlocked.thenCompose(x -> {
                try (CurrentPrincipal.RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(caller)) {
                    return topic.setAsync(operationType, value);
                }
            }).thenCombine(mapped, (x, y) -> x);
            // A set refused because the topic's removal has begun after the lookup adds the topic anew, as
            // the caller would add it (with topic replication, under the partition's lock, which a set takes
            // before the topic's): the add takes the removed topic for absent
            return done.thenApply(x -> Pair.of(topic, AddTopicResult.EXISTS)).exceptionallyCompose(e -> {
                if (!topic.isRemoved()) {
                    return CompletableFuture.failedFuture(e);
                }
                try (CurrentPrincipal.RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(caller)) {
                    return addTopicAsync(path, operationType, specification, constraint, value);
                }
            });
        }
        return done.thenApply(x -> Pair.of(topic, AddTopicResult.EXISTS));
    }

    @Override
    public Pair<UniversalTopic, AddTopicResult> addFanOutTopic(
        String topicPath,
        TopicSpecification specification,
        RemoteTopicOrigin origin) throws TopicAddException, AccessDeniedException {

        try {
            return addTopicAsync(topicPath, OperationType.FANOUT, specification, Unconstrained.get(), null, false)
                .toCompletableFuture().join();
        }
        catch (CompletionException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof TopicAddException) {
                throw (TopicAddException) cause;
            }
            throw e;
        }
    }

    @Override
    public CompletionStage<UpdateStreamAddTopicResponse> addTopicAndCreateUpdateStream(
        String topicPath,
        TopicSpecification specification,
        UpdateConstraint constraint,
        IBytes value) throws AccessDeniedException {

        return addTopicAndCreateUpdateStream(topicPath, specification, constraint, value, false, -1, -1);
    }

    /**
     * Adds a topic, or finds the topic bound to the path, and creates an update stream for it.
     *
     * @param topicPath the path of the topic
     * @param specification the specification of the topic
     * @param constraint the constraint the current topic must satisfy
     * @param value the initial value, or null
     * @param isReplicated whether the topic is replicated in the cluster
     * @param partitionId the cluster partition of the stream, or -1
     * @param generation the generation of the partition, or -1
     * @return completes with the response once the topic can take updates
     */
    protected final CompletionStage<UpdateStreamAddTopicResponse> addTopicAndCreateUpdateStream(
        String topicPath,
        TopicSpecification specification,
        UpdateConstraint constraint,
        IBytes value,
        boolean isReplicated,
        int partitionId,
        int generation) {

        return addTopicAsync(topicPath, OperationType.APPLICATION, specification, constraint, value, isReplicated)
            .thenApply(added -> {
                final UniversalTopic topic = added.getFirst();
                final UpdateStreamId streamId;
                synchronized (topic) {
                    streamId = topic.createUpdateStream(partitionId, generation);
                }
                final InternalTopicSpecification<?> topicSpecification = topic.getTopicSpecification();
                return new UpdateStreamAddTopicResponse(
                    added.getSecond() == AddTopicResult.CREATED ? TopicCreationResult.CREATED : TopicCreationResult.EXISTS,
                    streamId,
                    topicSpecification.retainsValue() && !(topic instanceof TimeSeriesTopic),
                    topicSpecification.getConflationPolicy() != InternalTopicSpecification.ConflationPolicy.OFF);
            });
    }

    private void publishTopic(UniversalTopic topic, LoadMessageFactory valueFactory) {
        topic.initialiseTopicMetrics(topicMetricsSource.metricsFor(topic));
        final List<String> sessionPaths = sessionPathsFor(topic.getPath());
        final Replicate replicate = replicateFor(topic);
        getMultiplexerManager().broadcast(
            state -> state.addTopic(topic, topic.getTopicMetrics(), sessionPaths, replicate, valueFactory));
    }

    private static Replicate replicateFor(Topic topic) {
        if (!topic.isReplicated()) {
            return Replicate.UNREPLICATED;
        }
        switch (topic.getTopicState()) {
        case REPLICA:
        case REPLICA_UPDATED:
            return Replicate.REPLICA;
        case FILE_BLOCKED:
        case STALE:
            return Replicate.RECOVERING;
        default:
            return Replicate.ORIGIN;
        }
    }

    private List<String> sessionPathsFor(String path) {
        final Set<String> sessionPaths = branchMappings.sessionPathsFor(path);
        return sessionPaths == null ? Collections.emptyList() : new ArrayList<>(sessionPaths);
    }

    // ---------------------------------------------------------------------
    // The tree
    // ---------------------------------------------------------------------

    /**
     * Binds a topic to its path, creating the nodes of the path that are missing.
     */
    @GuardedBy("treeLock")
    private void addToTree(IdentifiedTopicNode topic) {
        final TopicTree tree = getTopicTree();
        final String path = topic.getPath();
        TopicTreeNode parent = tree;
        int end = path.indexOf(TopicPathUtilities.PATH_SEPARATOR);
        while (end >= 0) {
            final String prefix = path.substring(0, end);
            TopicNode node = tree.findDescendant(prefix);
            if (node == null) {
                node = new TopicNodeImpl(prefix, topicContext);
                parent.putChild(node);
                node.setParent(parent);
                tree.addTopicNodeToIndex(node);
            }
            parent = node;
            end = path.indexOf(TopicPathUtilities.PATH_SEPARATOR, end + 1);
        }

        final TopicNode existing = tree.findDescendant(path);
        if (existing == null) {
            parent.putChild(topic);
            topic.setParent(parent);
        }
        else {
            // A node without a topic holds the children of the path
            parent.replaceChild(existing, topic);
        }
        tree.addTopicNodeToIndex(topic);
        if (topic instanceof Topic) {
            ((Topic) topic).setIsPotentialSessionPath(branchMappings.belongsToSourceBranch(path));
            tree.addTopicToIdIndex((Topic) topic);
            addSessionPathNodes(sessionPathsFor(path));
        }
    }

    /**
     * Binds a node with a topic ID to each session path that has none, so that selectors select
     * the session path and the sessions that subscribe to it find its target topic.
     */
    @GuardedBy("treeLock")
    private void addSessionPathNodes(Collection<String> sessionPaths) {
        for (String sessionPath : sessionPaths) {
            if (!(getTopicTree().findDescendant(sessionPath) instanceof IdentifiedTopicNode)) {
                addToTree(new IdentifiedTopicNodeImpl(sessionPath, topicContext, topicIdGenerator.nextTopicId()));
            }
        }
    }

    /**
     * Unbinds a topic from its path, and removes the nodes above it left without topics below.
     */
    @GuardedBy("treeLock")
    private void removeFromTree(Topic topic) {
        final TopicTree tree = getTopicTree();
        tree.removeTopicFromIdIndex(topic);
        if (tree.findDescendant(topic.getPath()) != topic) {
            return;
        }
        final TopicTreeNode parent = topic.getParent();
        if (topic.getNumberOfChildren() > 0) {
            final TopicNode node = new TopicNodeImpl(topic.getPath(), topicContext);
            parent.replaceChild(topic, node);
            tree.addTopicNodeToIndex(node);
            return;
        }
        parent.detachChild(topic);
        topic.setParent(null);
        tree.removeTopicNodeFromIndex(topic);

        TopicTreeNode node = parent;
        while (node instanceof TopicNode && !(node instanceof Topic) && node.getNumberOfChildren() == 0) {
            final TopicTreeNode above = node.getParent();
            above.detachChild((TopicNode) node);
            node.setParent(null);
            tree.removeTopicNodeFromIndex((TopicNode) node);
            node = above;
        }
    }

    // ---------------------------------------------------------------------
    // Removing topics
    // ---------------------------------------------------------------------

    @Override
    public CompletionStage<Boolean> removeTopicAsync(Topic topic, OperationType operationType) {
        if (!topic.getTopicState().canBeRemovedBy(operationType) || !topic.markRemoved()) {
            return CompletableFuture.completedFuture(Boolean.FALSE);
        }
        return getRecoveryLogger()
            .removeTopicAsync(operationType, topic, () -> unpublishTopic(topic))
            .thenApply(x -> {
                afterRemoval(Collections.singletonList(topic));
                return Boolean.TRUE;
            });
    }

    @Override
    public CompletionStage<Integer> removeTopicsAsync(Collection<? extends Topic> topics, OperationType operationType) {
        final List<CompletableFuture<Boolean>> results = topics.stream()
            .map(t -> removeTopicAsync(t, operationType).toCompletableFuture())
            .collect(Collectors.toList());
        return CompletableFuture.allOf(results.toArray(new CompletableFuture[0]))
            .thenApply(x -> (int) results.stream().filter(CompletableFuture::join).count());
    }

    @Override
    public int removeNonReplicatedNonReferenceTopics(
        Collection<? extends Topic> topics,
        OperationType operationType) {

        final List<Topic> removed = new ArrayList<>();
        for (Topic topic : topics) {
            if (!topic.isReplicated() &&
                !topic.getTopicState().isReference() &&
                topic.getTopicState().canBeRemovedBy(operationType) &&
                topic.markRemoved()) {
                removed.add(topic);
            }
        }
        if (!removed.isEmpty()) {
            getRecoveryLogger().removeNonReplicatedTopics(operationType, removed);
            removed.forEach(this::unpublishTopic);
            afterRemoval(removed);
        }
        return removed.size();
    }

    @Override
    public int removeNonReplicatedNonReferenceTopics(InternalTopicSelector selector, OperationType operationType) {
        if (operationType == OperationType.APPLICATION) {
            AccessControl.check(MODIFY_TOPIC, selector);
        }
        return removeNonReplicatedNonReferenceTopics(getTopicTree().selectTopicsUnordered(selector), operationType);
    }

    /**
     * Takes a topic marked removed out of the tree and the multiplexers (again, if a topic added
     * in its place has done so already). The multiplexers are told under the tree's lock, so
     * before any topic added at the path afterwards.
     */
    private void unpublishTopic(Topic topic) {
        synchronized (treeLock) {
            removeFromTree(topic);
            final List<String> sessionPaths = sessionPathsFor(topic.getPath());
            getMultiplexerManager().broadcast(state -> state.removeTopic(topic, sessionPaths));
        }
    }

    /**
     * Tells the removal manager and the topic views of removed topics.
     */
    private void afterRemoval(List<? extends Topic> removed) {
        for (Topic topic : removed) {
            queuedRemovals.remove(topic);
            queuedAdds.remove(topic.getPath(), topic);
            topic.onRemoved();
            topicRemovalManager.topicRemoved(topic.getTopicId());
            if (topic instanceof ReferenceSource) {
                final ReferenceSource source = (ReferenceSource) topic;
                topicViewEvaluation.evaluateSourceTopicRemoval(source, this::removeReferenceTopicOfSource);
                final Set<Pair<ReferenceSource, String>> dependents = topicViewEvaluation.topicRemoved(source);
                for (Pair<ReferenceSource, String> dependent : dependents) {
                    final ReferenceSource other = dependent.getFirst();
                    topicViewEvaluation.requestReevaluationOfTopicAgainstView(
                        other, dependent.getSecond(), other.getRetainedBinaryValue());
                }
            }
        }
        topicViewEvaluation.requestReevaluationForRemovedTopics(removed, null, null);
    }

    private void removeReferenceTopic(ReferenceTopic topic) {
        // Published or not, it goes at once: a delayed add still queued finds it gone
        topic.casState(TopicState.UNPUBLISHED_REFERENCE, TopicState.REFERENCE);
        removeTopicAsync(topic, OperationType.TOPIC_VIEW);
    }

    /**
     * Removes a reference topic for its source's removal or change: a delayed view's topic goes
     * in its place among the view's delayed updates, published or not.
     */
    private void removeReferenceTopicOfSource(ReferenceTopic topic) {
        final long delay = topic.getTopicView().getDelayBy();
        if (delay > 0 && topic instanceof DerivedReferenceTopic) {
            // Under the tree's lock, under which an add behind the removal finds it queued: the
            // add is queued after it
            synchronized (treeLock) {
                queuedRemovals.add(topic);
                delayed(delay, queue -> queue.remove(topic.getTopicId()));
            }
            // A source that the topic kept from its path takes the path behind the removal, as it
            // would at once without the delay
            topicViewEvaluation.requestReevaluationForRemovedTopics(Collections.singletonList(topic), null, null);
        }
        else {
            removeTopicAsync(topic, OperationType.TOPIC_VIEW);
        }
    }

    @Override
    public void onFileRecoveryComplete() {
        // Non-replicated topics recovered from file take updates from now on
        getTopicTree().streamOf(UniversalTopic.class)
            .filter(t -> !t.isReplicated() && t.getTopicState() == TopicState.FILE_BLOCKED)
            .forEach(t -> {
                if (t.casState(TopicState.FILE_BLOCKED, TopicState.FILE)) {
                    getRecoveryLogger().addMappingRecord(OperationType.FILE_RECOVERY, TopicState.FILE_BLOCKED, t);
                }
            });
    }

    // ---------------------------------------------------------------------
    // Update streams
    // ---------------------------------------------------------------------

    private UniversalTopic streamTopic(UpdateStreamId streamId) {
        final Topic topic = getTopicTree().getTopicById(streamId.getTopicId());
        if (topic instanceof UniversalTopic && ((UniversalTopic) topic).isStreamValid(streamId)) {
            return (UniversalTopic) topic;
        }
        return null;
    }

    @Override
    public CompletionStage<Void> isUpdateStreamValid(UpdateStreamId streamId) {
        if (streamTopic(streamId) == null) {
            return CompletableFutures.failedFuture(new InvalidUpdateStreamException("The update stream is not valid"));
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<?> streamSetValue(UpdateStreamId streamId, IBytes value) {
        final UniversalTopic topic = streamTopic(streamId);
        if (topic == null) {
            return CompletableFutures.failedFuture(new InvalidUpdateStreamException("The update stream is not valid"));
        }
        return topic.internalStreamSetValue(OperationType.APPLICATION, streamId, value);
    }

    @Override
    public CompletionStage<?> streamApplyDelta(UpdateStreamId streamId, IBytes delta) {
        final UniversalTopic topic = streamTopic(streamId);
        if (topic == null) {
            return CompletableFutures.failedFuture(new InvalidUpdateStreamException("The update stream is not valid"));
        }
        return topic.internalStreamApplyDelta(OperationType.APPLICATION, streamId, delta);
    }

    // ---------------------------------------------------------------------
    // Time series
    // ---------------------------------------------------------------------

    @Override
    public CompletionStage<TimeSeries.EventMetadata> append(
        TimeSeriesTopic topic,
        String valueEncoding,
        DataType<?> valueSchema,
        IBytes value) {
        return topic.append(valueEncoding, valueSchema, value);
    }

    @Override
    public CompletionStage<TimeSeries.EventMetadata> append(
        TimeSeriesTopic topic,
        String valueEncoding,
        DataType<?> valueSchema,
        IBytes value,
        long sequence) {
        return topic.append(valueEncoding, valueSchema, value, sequence);
    }

    @Override
    public CompletionStage<TimeSeries.EventMetadata> edit(
        TimeSeriesTopic topic,
        String valueEncoding,
        DataType<?> valueSchema,
        IBytes value,
        long sequence,
        Consumer<TimeSeries.EventMetadata> locked) {
        return topic.edit(valueEncoding, valueSchema, value, sequence, locked);
    }

    @Override
    public final CompletionStage<RangeQueryResult> rangeQuery(Topic topic, RangeQueryParameters parameters) {
        // A topic of a delayed view is queried once it is published, as it is fetched
        if (topic == null || topic.isRemoved() || topic.getTopicState().isUnpublishedReference()) {
            return CompletableFutures.failedFuture(new NoSuchTopicException("Topic does not exist"));
        }
        if (!(topic instanceof TimeSeriesQueryable)) {
            return CompletableFutures.failedFuture(new IncompatibleTopicException(
                "Topic " + topic.getPath() + " is not a time series topic"));
        }
        return rangeQuery(topic, (TimeSeriesQueryable) topic, parameters);
    }

    /**
     * Runs a range query on a time series topic.
     *
     * @param topic the topic
     * @param queryable the topic's events
     * @param parameters the query
     * @return completes with the result
     */
    protected CompletionStage<RangeQueryResult> rangeQuery(
        Topic topic, TimeSeriesQueryable queryable, RangeQueryParameters parameters) {
        return CompletableFuture.completedFuture(queryable.query(parameters));
    }

    // ---------------------------------------------------------------------
    // Topic views
    // ---------------------------------------------------------------------

    @Override
    public void addReferenceTopic(
        String name,
        ReferenceSource source,
        TopicSpecification topicSpecification,
        TopicViewModel evaluator,
        IBytes resum) {

        final ReferenceTopic topic;
        final long delay = evaluator.getDelayBy();
        final Topic existing = viewTopicAt(name);
        final List<ReferenceTopic> reevaluated = reevaluatedTopics.get();
        if (existing != null && reevaluated != null && reevaluated.remove(existing)) {
            // A delayed view's topic that the new value maps again stays, and takes the value in
            // its place among the view's delayed updates
            delayed(delay, queue -> queue.update(existing.getTopicId(), resum));
            return;
        }
        final boolean behindRemoval;
        synchronized (treeLock) {
            final Topic held = viewTopicAt(name);
            // The view's topic whose removal waits in its delay queue holds the path until then
            behindRemoval = held != null && queuedRemovals.contains(held) &&
                ((ReferenceTopic) held).getTopicView().equals(evaluator);
            if (held != null && !behindRemoval) {
                LOG.debug("Topic view {} cannot bind {}: the path is in use", evaluator.getName(), name);
                return;
            }
            try {
                topic = topicFactory.newReferenceTopic(
                    topicIdGenerator.nextTopicId(),
                    name,
                    source,
                    delay > 0 ? TopicState.UNPUBLISHED_REFERENCE : TopicState.REFERENCE,
                    topicSpecification,
                    evaluator);
            }
            catch (TopicAddSpecificationException e) {
                LOG.warn("Topic view {} cannot create {}: {}", evaluator.getName(), name, e.getMessage());
                return;
            }
            if (topic instanceof DerivedTimeSeriesReferenceTopic) {
                ((DerivedTimeSeriesReferenceTopic) topic).initialiseFromValue(source.getPath(), resum);
            }
            else if (resum != null) {
                topic.initialiseValue(resum);
            }
            if (behindRemoval) {
                getTopicTree().addTopicToIdIndex(topic);
                queuedAdds.put(name, topic);
            }
            else {
                addToTree(topic);
            }
        }

        if (delay > 0 && topic instanceof DerivedReferenceTopic) {
            delayed(delay, queue -> queue.add(topic.getTopicId()));
        }
        else {
            publishReferenceTopic(topic);
        }
        topicViewEvaluation.referenceTopicAdded(topic);
    }

    private void publishReferenceTopic(ReferenceTopic topic) {
        topic.initialiseTopicMetrics(topicMetricsSource.metricsFor(topic));
        final List<String> sessionPaths = sessionPathsFor(topic.getPath());
        if (topic instanceof DerivedReferenceTopic) {
            final LoadMessageFactory valueFactory = ((DerivedReferenceTopic) topic).getLoadMessagesFactory();
            getMultiplexerManager().broadcast(state -> state.addDerivedTopic(
                topic, topic.getTopicRemovalMonitor(), topic.getTopicMetrics(), sessionPaths, valueFactory));
        }
        else {
            final ReferenceSource valueTopic = topic.getValueTopic();
            final Topic referenced = valueTopic instanceof Topic ? (Topic) valueTopic : topic;
            getMultiplexerManager().broadcast(state -> state.addReferenceTopic(
                topic, referenced, topic.getTopicMetrics(), sessionPaths));
        }
        // Views of views: a published reference topic is monitored as a session's topic is
        topicViewEvaluation.monitorLocalTopic(topic);
    }

    @Override
    public void updateReferenceTopic(
        String name,
        ReferenceSource source,
        TopicViewModel topicView,
        TopicViewEvaluationContextUpdate update,
        IBytes oldValue,
        IBytes newValue,
        IBytes delta) {

        final Topic topic = viewTopicAt(name);
        if (topicView.preservesTopics() &&
            !(topic instanceof ReferenceTopic && ((ReferenceTopic) topic).getTopicView().equals(topicView))) {
            // The view's add that waits for the path takes the value
            preservedAdds.queueUpdateIfPending(name, source,
                topicView.getTopicSpecificationMapping().mapSpecification(source.getTopicSpecification(), this),
                topicView, update, newValue);
            return;
        }
        if (!(topic instanceof ReferenceTopic)) {
            return;
        }
        final ReferenceTopic referenceTopic = (ReferenceTopic) topic;
        // A preserved topic takes the values of each source of its view that maps to its path
        if (!topicView.preservesTopics() && !referenceTopic.wasCreatedBy(source, topicView)) {
            return;
        }
        final long delay = topicView.getDelayBy();
        if (delay > 0 && referenceTopic instanceof DerivedReferenceTopic) {
            delayed(delay, queue -> queue.update(referenceTopic.getTopicId(), newValue));
        }
        else if (referenceTopic.canBeUpdatedBy(update)) {
            referenceTopic.newValue(update, oldValue, newValue);
        }
    }

    @Override
    public void requestReevaluationOfTopicAgainstTopicView(ReferenceSource source, String name, IBytes value) {
        topicViewEvaluation.requestReevaluationOfTopicAgainstView(source, name, value);
    }

    @Override
    public boolean principalCanRead(String topicName, AuthenticatedPrincipal principal) {
        return authorisation.hasPathAccess(principal, READ_TOPIC, topicName);
    }

    @Override
    public ReferenceSource getTopic(String fromPath, String path) {
        if (fromPath != null) {
            return topicViewEvaluation.getRemoteTopic(fromPath, path);
        }
        final Topic topic = getTopicTree().findTopic(path);
        return topic instanceof ReferenceSource ? (ReferenceSource) topic : null;
    }

    @Override
    public ReferenceSource getTopic(String fromPath, int topicId) {
        if (fromPath != null) {
            return topicViewEvaluation.getRemoteTopic(fromPath, topicId);
        }
        final Topic topic = getTopicTree().getTopicById(topicId);
        return topic instanceof ReferenceSource ? (ReferenceSource) topic : null;
    }

    @Override
    public void updateOrAddPreservedReferenceTopic(
        String path,
        ReferenceSource referenceSource,
        TopicViewModel topicView,
        TopicSpecification topicSpecification,
        TopicViewEvaluationContextUpdate specificationUpdate,
        IBytes resum) {

        if (preservedAdds.queueUpdateIfPending(
            path, referenceSource, topicSpecification, topicView, specificationUpdate, resum)) {
            return;
        }
        if (!tryAddOrUpdatePreservedReferenceTopic(
            path, referenceSource, topicView, topicSpecification, specificationUpdate, resum)) {
            // The path is still held by another topic: try again later
            preservedAdds.queueAddOrUpdate(
                path, referenceSource, topicSpecification, topicView, specificationUpdate, resum);
        }
    }

    @Override
    public boolean tryAddOrUpdatePreservedReferenceTopic(
        String path,
        ReferenceSource referenceSource,
        TopicViewModel topicView,
        TopicSpecification topicSpecification,
        TopicViewEvaluationContextUpdate specificationUpdate,
        IBytes resum) {

        final Topic existing = viewTopicAt(path);
        if (existing == null || queuedRemovals.contains(existing)) {
            // A topic whose removal waits in the view's delay queue takes no more values
            addReferenceTopic(path, referenceSource, topicSpecification, topicView, resum);
            return viewTopicAt(path) != existing;
        }
        if (existing instanceof ReferenceTopic && ((ReferenceTopic) existing).getTopicView().equals(topicView)) {
            final ReferenceTopic referenceTopic = (ReferenceTopic) existing;
            final long delay = topicView.getDelayBy();
            if (delay > 0 && referenceTopic instanceof DerivedReferenceTopic) {
                // A delayed view's preserved topic takes the value in its place among the view's delayed updates
                delayed(delay, queue -> queue.update(referenceTopic.getTopicId(), resum));
            }
            else {
                referenceTopic.newValue(specificationUpdate, referenceTopic.getRetainedBinaryValue(), resum);
            }
            return true;
        }
        return false;
    }

    @Override
    public InternalTopicSpecification<?> newInternalTopicSpecification(
        TopicType topicType, Map<String, String> properties) throws IllegalArgumentException {
        return topicSpecificationFactory.newInternalTopicSpecification(topicType, properties);
    }

    @Override
    public void logSingleValueToTimeSeriesMappingMessage(String topic) {
        LOG.debug("Topic view {} maps a single value topic to a time series topic", topic);
    }

    @Override
    public void onViewCreated(TopicViewModel view) {
        topicViewEvaluation.topicViewAdded(view);
    }

    @Override
    public void onViewReplaced(TopicViewModel oldView, TopicViewModel newView, Set<String> subsequentViews) {
        final Set<ReferenceTopic> removed = new LinkedHashSet<>();
        topicViewEvaluation.topicViewReplaced(oldView, newView, removed::add);
        removed.addAll(topicsOfView(oldView));
        removed.forEach(this::removeReferenceTopic);
        topicViewEvaluation.requestReevaluationForRemovedTopics(removed, newView.getName(), subsequentViews);
    }

    @Override
    public void onViewRemoved(TopicViewModel view, Set<String> subsequentViews) {
        final Set<ReferenceTopic> removed = new LinkedHashSet<>();
        topicViewEvaluation.topicViewRemoved(view, removed::add);
        removed.addAll(topicsOfView(view));
        removed.forEach(this::removeReferenceTopic);
        topicViewEvaluation.requestReevaluationForRemovedTopics(removed, null, subsequentViews);
    }

    /**
     * The topics of a view in the tree, queued behind a removal or waiting for their own removal,
     * with those that the source mappings no longer hold: a delayed view's topics whose sources
     * have gone wait for their removal in its delay queue, among them a topic queued behind a
     * removal whose place in queuedAdds a later topic has taken. Read once the view is detached
     * from its sources, so that a topic a source made of it meanwhile, whose removal a removal of
     * the source then queued, is among them.
     */
    private List<ReferenceTopic> topicsOfView(TopicViewModel view) {
        return Stream.of(getTopicTree().streamOf(ReferenceTopic.class), queuedAdds.values().stream(), queuedRemovals.stream())
            .flatMap(s -> s)
            .filter(t -> view.equals(t.getTopicView()))
            .collect(Collectors.toList());
    }

    @Override
    public boolean tryReevaluateTopicAgainstTopicView(ReferenceSource topic, String viewName, IBytes oldValue) {
        if (topic instanceof Topic && ((Topic) topic).isRemoved()) {
            // Nothing is left to reevaluate; a false answer would keep the request queued
            return true;
        }
        // The reference topics of the old value go, then those of the current value are added. A
        // delayed view's topic whose removal is queued is not one the new value can keep: an add at
        // its path goes behind the removal. The topic queued there is found twice, and counts once
        final List<ReferenceTopic> removed = new ArrayList<>();
        final Evaluator.EvaluateAdds adds = topic.reevaluateTopicViewForUpdate(viewName, oldValue, (path, context, source) -> {
            final Topic referenceTopic = viewTopicAt(path);
            if (referenceTopic instanceof ReferenceTopic &&
                ((ReferenceTopic) referenceTopic).wasCreatedBy(source, context.getView()) &&
                !queuedRemovals.contains(referenceTopic) && !removed.contains(referenceTopic)) {
                removed.add((ReferenceTopic) referenceTopic);
            }
        });
        if (removed.isEmpty() || !(removed.get(0) instanceof DerivedReferenceTopic) ||
            removed.get(0).getTopicView().getDelayBy() == 0) {
            removed.forEach(this::removeReferenceTopicOfSource);
            adds.evaluate();
            return true;
        }
        reevaluatedTopics.set(removed);
        try {
            adds.evaluate();
        }
        finally {
            reevaluatedTopics.remove();
        }
        removed.forEach(this::removeReferenceTopicOfSource);
        return true;
    }

    @Override
    public boolean tryReevaluateTopicViewForAdds(String viewName) {
        topicViewEvaluation.reevaluateViewForAdds(viewName);
        return true;
    }

    // ---------------------------------------------------------------------
    // Delayed topic views
    // ---------------------------------------------------------------------

    @FunctionalInterface
    private interface DelayedOperation {
        void apply(com.dortaria.diffusion.topics.delay.store.DelayQueueConsumer queue) throws DelayQueueException;
    }

    private void delayed(long delay, DelayedOperation operation) {
        try {
            operation.apply(delayStore.delayQueueFor(delay));
        }
        catch (DelayQueueException e) {
            LOG.warn("Failed to queue a delayed topic view operation", e);
        }
    }

    @Override
    public void delayedPublish(DerivedReferenceTopic topic) {
        if (!topic.casState(TopicState.UNPUBLISHED_REFERENCE, TopicState.REFERENCE)) {
            return;
        }
        final boolean taken;
        synchronized (treeLock) {
            // A topic queued behind the removal of the topic at its path takes the path now,
            // unless a session's topic has taken it meanwhile
            final Topic held = getTopicTree().findTopic(topic.getPath());
            taken = held != topic && held != null && !held.getTopicState().isReference();
            if (held != topic && !taken) {
                addToTree(topic);
            }
        }
        queuedAdds.remove(topic.getPath(), topic);
        if (taken) {
            removeTopicAsync(topic, OperationType.TOPIC_VIEW);
        }
        else {
            publishReferenceTopic(topic);
        }
    }

    /**
     * The topic of a view at a path: one whose add waits behind the queued removal of the topic
     * there, or else the topic there.
     */
    private Topic viewTopicAt(String path) {
        final Topic queued = queuedAdds.get(path);
        return queued != null ? queued : getTopicTree().findTopic(path);
    }

    @Override
    public void delayedRemove(List<DerivedReferenceTopic> topics) {
        removeTopicsAsync(new ArrayList<>(topics), OperationType.TOPIC_VIEW);
    }

    @Override
    public void delayedUpdate(DerivedReferenceTopic topic, IBytes content) {
        topic.newValue(null, content);
    }

    @Override
    public void delayedApplyDelta(DerivedReferenceTopic topic, IBytes delta) {
        topic.newDelta(delta);
    }

    // ---------------------------------------------------------------------
    // Remote topics
    // ---------------------------------------------------------------------

    @Override
    public TopicRemovalDetails getTopicRemovalDetails(
        String path,
        Map<String, String> properties,
        RemoteTopicOrigin topicRemovalOrigin) throws TopicAddSpecificationException {

        final TopicRemovalPolicy policy = topicRemovalPolicyServices.parsePolicy(path, properties);
        return new TopicRemovalDetails(topicRemovalPolicyServices, policy, topicRemovalOrigin);
    }

    @Override
    public void newRemoteTopic(RemoteTopic topic, TopicRemovalDetails topicRemovalDetails) {
        topicRemovalDetails.addToRemovalManager(topicRemovalManager, topic);
        topicViewEvaluation.monitorRemoteTopic(topic, topic.getServerName());
    }

    @Override
    public void monitorRemoteTopicForView(RemoteTopic topic, TopicViewModel view) {
        topicViewEvaluation.addViewToTopic(topic, view);
    }

    @Override
    public void removeRemoteTopics(List<RemoteTopic> topics) {
        topics.forEach(this::removeRemoteTopic);
    }

    @Override
    public void removeRemoteTopic(RemoteTopic remoteTopic) {
        remoteTopic.onRemoved();
        topicRemovalManager.topicRemoved(remoteTopic.getTopicId());
        topicViewEvaluation.evaluateSourceTopicRemoval(remoteTopic, this::removeReferenceTopicOfSource);
        topicViewEvaluation.topicRemoved(remoteTopic);
    }

    // ---------------------------------------------------------------------
    // Session trees and authorisation
    // ---------------------------------------------------------------------

    @Override
    public void updatePotentialSessionPaths(
        String sessionTreeBranch,
        List<? extends SessionTrees.BranchMapping> mappings) {

        // The branch mappings already hold the new table of the branch
        getTopicTree().streamOf(Topic.class)
            .filter(t -> ServerTopicPathUtilities.isEqualToOrParentOf(sessionTreeBranch, t.getPath()))
            .forEach(t -> t.setIsPotentialSessionPath(branchMappings.belongsToSourceBranch(t.getPath())));
        synchronized (treeLock) {
            final List<Topic> topics = getTopicTree().streamOf(Topic.class).collect(Collectors.toList());
            topics.forEach(t -> addSessionPathNodes(sessionPathsFor(t.getPath())));
        }
        getMultiplexerManager().broadcast(state -> state.reevaluateSubscriptions(
            path -> ServerTopicPathUtilities.isEqualToOrParentOf(sessionTreeBranch, path)));
    }

    @Override
    public boolean isOwnerOrHasPermissions(
        AuthenticatedPrincipal caller,
        String path,
        ImmutableEnumSet<PathPermission> permissions) {

        final Topic topic = getTopicTree().findTopic(path);
        return (topic != null && topic.isPrincipalAuthorised(caller)) ||
            authorisation.hasPathAccess(caller, permissions, path);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
