/*
 * Coordinates topic view changes across a cluster. Create and remove requests go through the
 * partition 0 router. The code that runs there locks the delegate, then logs, applies the change
 * locally and broadcasts it, in that order. Changes arriving from the cluster are applied to the
 * delegate only, without logging, routing or broadcasting, and reads and re-evaluations pass
 * straight through. Recovery replaces the local views with the cluster's set and removes local
 * views the cluster lacks.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.persistence.serialisers.TopicViewPersistenceSerialiser;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Serialised object cluster services for topic views, and the topic view
 * services of a cluster member: the owner of partition 0 logs each view
 * created or removed there and broadcasts it to the other members. The views
 * are held by the server's {@link TopicViewServicesImpl}, which starts on its
 * own, and stored in its file store.
 */
@ThreadSafe
public final class ReplicationTopicViewServicesImpl implements SerialisedObjectClusterServices, TopicViewServices {

    private static final Logger LOG = I18nLogger.getLogger(ReplicationTopicViewServicesImpl.class);

    private final TopicViewServicesImpl theDelegate;
    private final TopicViewFileStore theFileStore;
    private final MultiplexerManager theMultiplexerManager;
    private final TopicViewPersistenceSerialiser theSerialiser;
    private final Partition0ServiceRouter thePartition0ServiceRouter;
    private final SerialisedObjectReplicationLogger theReplicationLogger;

    /**
     * Constructor.
     *
     * @param delegate                the topic view services holding the views
     * @param fileStore               {@link TopicViewFileStore}
     * @param multiplexerManager      {@link MultiplexerManager}
     * @param serialiser              {@link TopicViewPersistenceSerialiser}
     * @param partition0ServiceRouter {@link Partition0ServiceRouter}
     * @param replicationLogger       {@link SerialisedObjectReplicationLogger}
     */
    public ReplicationTopicViewServicesImpl(
        TopicViewServicesImpl delegate,
        TopicViewFileStore fileStore,
        MultiplexerManager multiplexerManager,
        TopicViewPersistenceSerialiser serialiser,
        Partition0ServiceRouter partition0ServiceRouter,
        SerialisedObjectReplicationLogger replicationLogger) {
        theDelegate = delegate;
        theFileStore = fileStore;
        theMultiplexerManager = multiplexerManager;
        theSerialiser = serialiser;
        thePartition0ServiceRouter = partition0ServiceRouter;
        theReplicationLogger = replicationLogger;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public CompletableFuture<CreateTopicViewResult> createTopicView(
        SessionDescription session,
        String name,
        String specification) {

        // The name and specification travel as a NamedTopicViewSpecification with
        // CREATE_TOPIC_VIEW, and the lambda does the create wherever the router runs it.
        return thePartition0ServiceRouter.callOrRoute(
            session,
            CommonServices.CREATE_TOPIC_VIEW,
            new NamedTopicViewSpecification(name, specification),
            () -> {
                // Create, remove and recovery all lock the delegate, so parsing, logging, storing
                // and broadcasting form one step that none of them can interleave with.
                synchronized (theDelegate) {
                    final TopicViewModel view;
                    try {
                        view = theDelegate.parseView(name, specification);
                    }
                    catch (ParserException ex) {
                        // A parse failure completes the future normally with an error result.
                        // Access denial, by contrast, fails the future exceptionally.
                        return CompletableFuture.completedFuture(TopicViewServicesImpl.parseErrorResult(ex));
                    }
                    catch (AccessDeniedException ex) {
                        final CompletableFuture<CreateTopicViewResult> cf = new CompletableFuture<>();
                        cf.completeExceptionally(ex);
                        return cf;
                    }
                    // The view is serialised once and the same object is used for the log and the
                    // broadcast. It is logged before it is stored locally or sent to other
                    // members.
                    final SerialisedObject serialised = theSerialiser.serialise(view);
                    theReplicationLogger.logSerialisedObject(serialised);
                    theDelegate.putLocal(view);
                    theMultiplexerManager.broadcast(state -> state.serialisedObject(serialised));
                    return CompletableFuture.completedFuture(TopicViewServicesImpl.createResult(view));
                }
            });
    }

    @Override
    public CompletableFuture<Void> removeTopicView(SessionDescription session, String name) {
        return thePartition0ServiceRouter.callOrRoute(
            session,
            CommonServices.REMOVE_TOPIC_VIEW,
            name,
            () -> {
                synchronized (theDelegate) {
                    // Removing an unknown name changes nothing and still completes with null, so
                    // repeated removals succeed quietly.
                    if (theDelegate.getTopicView(name) != null) {
                        // One key, built from the type and the name, names the view both in the
                        // log removal and in the broadcast.
                        final SerialisedKey key = new SerialisedKey(SerialisedKey.Type.TOPIC_VIEW, name);
                        theReplicationLogger.removeSerialisedObject(key);
                        theDelegate.removeLocal(name);
                        theMultiplexerManager.broadcast(state -> state.removeSerialisedObject(key));
                    }
                    return CompletableFuture.completedFuture(null);
                }
            });
    }

    @Override
    public List<TopicViewModel> getTopicViews() {
        return theDelegate.getTopicViews();
    }

    @Override
    public TopicViewModel getTopicView(String name) {
        return theDelegate.getTopicView(name);
    }

    @Override
    public boolean tryReevaluateTopicAgainstTopicView(ReferenceSource topic, String topicViewName, IBytes oldValue) {
        return theDelegate.tryReevaluateTopicAgainstTopicView(topic, topicViewName, oldValue);
    }

    @Override
    public boolean tryReevaluateTopicViewForAdds(String viewName) {
        return theDelegate.tryReevaluateTopicViewForAdds(viewName);
    }

    @Override
    public void replaceFromCluster(SerialisedObject serialisedObject) throws SerialisedObjectException {
        // Runs without the delegate lock, unlike recovery. A SerialisedObjectException from
        // deserialise reaches the caller before the delegate is touched.
        theDelegate.replaceLocal(theSerialiser.deserialise(serialisedObject));
    }

    @Override
    public void recoverFromCluster(List<SerialisedObject> clusterViews) {
        synchronized (theDelegate) {
            // Starts with every local view name and strikes off each cluster view that is
            // restored; whatever is left gets removed. Example: local {a, b} and cluster {b, c}
            // gives b replaced, c added and a removed.
            final Set<String> localNames = theDelegate.getTopicViews().stream()
                .map(TopicViewModel::getName)
                .collect(Collectors.toSet());
            for (SerialisedObject clusterView : clusterViews) {
                try {
                    final TopicViewModel view = theSerialiser.deserialise(clusterView);
                    theDelegate.replaceLocal(view);
                    localNames.remove(view.getName());
                    // Each restored view is broadcast again to the other members. A view that
                    // fails to deserialise is logged and skipped, and no name is struck off for
                    // it.
                    theMultiplexerManager.broadcast(state -> state.serialisedObject(clusterView));
                }
                catch (SerialisedObjectException ex) {
                    LOG.error("CLUSTERING_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", clusterView.getKey(), ex); //NON-NLS
                }
            }
            // Views absent from the cluster are removed locally only
            localNames.forEach(theDelegate::removeLocal);
        }
    }

    @Override
    public void removeFromCluster(String name) {
        // Applies the removal to the delegate only: nothing is logged or broadcast here.
        theDelegate.removeLocal(name);
    }

    @Override
    public List<SerialisedObject> getLocalObjects() {
        // Taken from the file store's snapshot, not from the delegate's views.
        return theFileStore.getObjectsSnapshot();
    }

    @Override
    public List<SerialisedKey.Type> getTypes() {
        // Topic views are the only serialised object type this service handles.
        return Collections.singletonList(SerialisedKey.Type.TOPIC_VIEW);
    }
}
