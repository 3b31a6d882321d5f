/*
 * Keeps topic views attached to the source topics they select. When a view is added, removed or
 * replaced, it finds the topics the view's selector picks from the topic tree that the view's
 * principal may read. It then attaches, replaces or detaches a context per topic, and hands remote
 * views to the remote topic view management. Topics that start being monitored pick up contexts
 * from the views already defined that select them. The reference source mappings are told of each
 * topic and view change so they can pass unwanted reference topics to the caller's removal
 * consumer. `setServices` must run before any view event, since the services and the reevaluator
 * it builds stay null until then.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.servers.RemoteTopicViewManagement;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewTopicServices;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Topic view evaluation implementation.
 *
 */
@ThreadSafe
public final class TopicViewEvaluationImpl implements TopicViewEvaluation {

    /**
     * Permission set passed to the authorisation check in `viewCanRead`; a view sees a topic only
     * if its principal holds READ_TOPIC on the path or the topic authorises that principal itself.
     */
    private static final ImmutableEnumSet<PathPermission> READ_TOPIC_PERMISSIONS =
            ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    private final TopicTree theTopicTree;
    private final TopicViewStore theTopicViewStore;
    private final Authorisation theAuthorisation;
    private final ServerThreadPools theServerThreadPools;

    private final TopicViewContexts theContexts;

    private final ReferenceSourceMappings theReferenceSourceMappings;

    /**
     * Null until `setServices` runs; volatile so the references written there are seen by threads
     * that later handle view events.
     */
    @GuardedBy("Set in pico construction")
    private volatile TopicViewTopicServices theTopicViewTopicServices;
    @GuardedBy("Set in pico construction")
    private volatile TopicViewReevaluator theReevaluationService;
    @GuardedBy("Set in pico construction")
    private volatile RemoteTopicViewManagement theRemoteTopicViewManagement;

    /**
     * Constructor.
     *
     * @param topicTree the topic tree
     * @param topicViewStore the topic view store
     * @param authorisation the authorisation component
     * @param serverThreadPools the server thread pools
     * @param jsonPatcher the JSON patcher
     * @param referenceSourceMappings the topic source mappings
     */
    public TopicViewEvaluationImpl(
            TopicTree topicTree,
            TopicViewStore topicViewStore,
            Authorisation authorisation,
            ServerThreadPools serverThreadPools,
            JSONPatcher jsonPatcher,
            ReferenceSourceMappings referenceSourceMappings) {

        theTopicTree = topicTree;
        theTopicViewStore = topicViewStore;
        theAuthorisation = authorisation;
        theServerThreadPools = serverThreadPools;
        // Context cache shared by every view event: `getContext` fills it per view and topic, and
        // `viewRemoved` drops a view's entries after removal or replacement.
        theContexts = new TopicViewContexts(jsonPatcher);
        theReferenceSourceMappings = referenceSourceMappings;
    }

    /**
     * Set the topic view topic services for this evaluation.
     *
     * @param topicViewTopicServices the topic view topic services
     * @param topicViewServices the topic view services
     * @param remoteTopicViewManagement the remote topic view management
     */
    public void setServices(
            TopicViewTopicServices topicViewTopicServices,
            TopicViewServices topicViewServices,
            RemoteTopicViewManagement remoteTopicViewManagement) {

        theTopicViewTopicServices = topicViewTopicServices;
        // Built here rather than in the constructor because it needs the topic view services,
        // which only arrive with this call.
        theReevaluationService = new TopicViewReevaluator(
                topicViewServices, theTopicViewStore, theServerThreadPools);
        theRemoteTopicViewManagement = remoteTopicViewManagement;
    }

    @Override
    public void topicViewAdded(TopicViewModel topicView) {
        if (topicView.isRemote()) {
            theRemoteTopicViewManagement.onRemoteTopicViewAdded(topicView);
        }
        else {
            // Only topics that are topic-view-ready and readable by the view's principal are
            // selected, in the selector's order.
            findMatchedTopics(topicView)
                .forEach(topic -> addViewToTopic(topic, topicView));
        }
    }

    @Override
    public void addViewToTopic(ReferenceSource topic, TopicViewModel view) {
        TopicViewContext context = getContext(topic, view);
        // A null context means the view yields nothing for this topic, so the topic is left
        // unchanged.
        if (context != null) {
            topic.addTopicViews(Collections.singletonList(context));
        }
    }

    @Override
    public TopicViewContext getContext(ReferenceSource topic, TopicViewModel view) {
        return theContexts.getContext(
                view,
                topic,
                theTopicViewTopicServices,
                theReferenceSourceMappings);
    }

    @Override
    public void topicViewRemoved(
            TopicViewModel topicView,
            Consumer<ReferenceTopic> toRemove) {

        if (topicView.isRemote()) {
            theRemoteTopicViewManagement.onRemoteTopicViewRemoved(
                    topicView, theReferenceSourceMappings, toRemove);
        }
        else {
            String viewName = topicView.getName();

            // Each selected topic drops the view by name; the mappings then decide which reference
            // topics the view produced must go, passing them to `toRemove`.
            findMatchedTopics(topicView)
                .forEach(topic -> topic.onTopicViewRemoved(viewName));

            theReferenceSourceMappings.evaluateTopicViewRemoval(viewName, toRemove);
        }

        // Runs for remote and local views alike, so cached contexts never outlive the view.
        theContexts.viewRemoved(topicView);
    }

    @Override
    public void topicViewReplaced(
            TopicViewModel oldView,
            TopicViewModel newView,
            Consumer<ReferenceTopic> toRemove) {

        // The old view's name is used for every step below, including those driven by the new
        // view.
        String viewName = oldView.getName();

        // Four cases follow: both remote is delegated with this object as callback. Remote to
        // local removes the remote view and then builds contexts for the new selection. Local to
        // remote detaches as on removal and then inserts the remote view. Local to local diffs the
        // two selections by path.
        if (oldView.isRemote() && newView.isRemote()) {
            theRemoteTopicViewManagement.onRemoteTopicViewReplaced(
                    oldView,
                    newView,
                    toRemove,
                    theReferenceSourceMappings,
                    this);
        }
        else if (oldView.isRemote()) {
            theRemoteTopicViewManagement.onRemoteTopicViewRemoved(
                    oldView, theReferenceSourceMappings, toRemove);

            // Every topic the new view selects gets its context updated; `updateTopicContext`
            // skips topics the view itself created.
            findMatchedTopics(newView)
                .forEach(topic ->
                        updateTopicContext(topic, viewName, newView, toRemove));
        }
        else if (newView.isRemote()) {
            findMatchedTopics(oldView)
                .forEach(topic -> topic.onTopicViewRemoved(viewName));

            theReferenceSourceMappings.evaluateTopicViewRemoval(viewName, toRemove);

            theRemoteTopicViewManagement.onRemoteTopicViewInserted(newView, this);
        }
        else {
            Map<String, ReferenceSource> removals = findMatchedTopicsMap(oldView);
            Map<String, ReferenceSource> updates = findMatchedTopicsMap(newView);

            // Leaves in `removals` only the paths the new view no longer selects. Example: old
            // selects a and b, new selects b and c, so `removals` is {a} and `updates` is {b, c}.
            updates.keySet().forEach(removals::remove);

            removals.values()
                .forEach(topic -> {
                    // The mappings are consulted only when the topic reports that it actually
                    // dropped the view.
                    if (topic.onTopicViewRemoved(viewName)) {
                        theReferenceSourceMappings.evaluateRemovalOfTopicViewFromTopic(
                                topic, viewName, toRemove);
                    }
                });

            updates.values()
                .forEach(topic -> updateTopicContext(topic, viewName, newView, toRemove));
        }

        theContexts.viewRemoved(oldView);
    }

    @Override
    public void monitorLocalTopic(ReferenceSource topic) {
        String topicPath = topic.getPath();
        // Names of the views that produced this topic, directly or through a chain of reference
        // topics. A view in that chain is not applied to this topic, so a view is not evaluated
        // against a topic derived from its own output.
        Set<String> creatingViews = getCreatingViews(topic);

        List<TopicViewContext> contexts = new ArrayList<>();
        theTopicViewStore.forLocalViewsThatSelect(
                topicPath,
                view -> {
                    if (!creatingViews.contains(view.getName())) {
                        addContextForView(view, topic, topicPath, contexts);
                    }
                });

        topic.addTopicViews(contexts);

        // Called after the contexts are attached, so the mappings see the topic with its views in
        // place.
        theReferenceSourceMappings.topicAdded(topic);
    }

    @Override
    public void monitorRemoteTopic(RemoteTopic topic, String serverName) {
        String topicPath = topic.getPath();
        List<TopicViewContext> contexts = new ArrayList<>();
        // Unlike local topics, no creating-view filter is applied to remote topics.
        theTopicViewStore.forRemoteViewsThatSelect(
                topicPath,
                serverName,
                view -> addContextForView(view, topic, topicPath, contexts));

        topic.addTopicViews(contexts);

        theReferenceSourceMappings.topicAdded(topic);
    }

    private void addContextForView(
            TopicViewModel view,
            ReferenceSource topic,
            String path,
            List<TopicViewContext> contexts) {

        // A view without read access, or one whose context is null, adds nothing to `contexts`.
        if (viewCanRead(view, topic, path)) {
            TopicViewContext context = getContext(topic, view);
            if (context != null) {
                contexts.add(context);
            }
        }
    }

    @Override
    public void requestReevaluationForRemovedTopics(
            Collection<? extends PathBinding> removedPaths,
            String replacedView,
            Set<String> subsequentViews) {

        // Nothing is done if no paths were removed, or if the caller named an empty set of
        // subsequent views and no replaced view. A null `subsequentViews` means every candidate
        // view is considered.
        if (removedPaths.isEmpty()
                || (subsequentViews != null
                    && subsequentViews.isEmpty()
                    && replacedView == null)) {
            return;
        }

        Set<String> candidates = theTopicViewStore.getViewsThatMayMapTo(removedPaths);

        final Set<String> viewsToProcess;
        if (subsequentViews != null) {
            // Keeps only subsequent views that may map to the removed paths. Example: candidates
            // {A, B}, subsequent {B, C} and replaced view R give {B, R}.
            viewsToProcess =
                    subsequentViews
                    .stream()
                    .filter(candidates::contains)
                    .collect(Collectors.toSet());
        }
        else {
            viewsToProcess = candidates;
        }

        if (replacedView != null) {
            // The replaced view is added whether or not it is a candidate.
            viewsToProcess.add(replacedView);
        }

        if (!viewsToProcess.isEmpty()) {
            // The reevaluator batches these names and processes them later on a background thread,
            // after a delay.
            theReevaluationService.reevaluateViews(viewsToProcess);
        }
    }

    @Override
    public void requestReevaluationOfTopicAgainstView(
            ReferenceSource topic,
            String topicViewName,
            IBytes oldValue) {

        theReevaluationService.reevaluateTopicAgainstView(topic, topicViewName, oldValue);
    }

    @Override
    public void reevaluateViewForAdds(String viewName) {
        TopicViewModel view = theTopicViewStore.getView(viewName);
        // The view may have been removed since reevaluation was requested; then there is nothing
        // to do.
        if (view == null) {
            // No longer defined
            return;
        }
        if (view.isRemote()) {
            theRemoteTopicViewManagement.reevaluateRemoteTopicViewForAdds(view);
        }
        else {
            // Only ready, readable topics the view currently selects are asked to reevaluate the
            // view for adds.
            findMatchedTopics(view)
                .forEach(topic -> topic.reevaluateTopicViewForAdds(viewName));
        }
    }

    @Override
    public boolean precedes(
            TopicViewModel view1,
            TopicViewModel view2) {

        return theTopicViewStore.precedes(view1, view2);
    }

    @Override
    public TopicViewPreservedAdds createTopicViewPreservedAdds(
            TopicViewTopicServices topicViewTopicServices,
            ScheduledExecutorService executorService) {

        // Each call returns a new, independent queue bound to the given services and executor.
        return new TopicViewPreservedAddsImpl(topicViewTopicServices, executorService);
    }

    @Override
    public void referenceTopicAdded(ReferenceTopic newTopic) {
        theReferenceSourceMappings.referenceTopicAdded(newTopic);
    }

    @Override
    public Set<Pair<ReferenceSource, String>> topicRemoved(ReferenceSource removedTopic) {
        return theReferenceSourceMappings.topicRemoved(removedTopic);
    }

    @Override
    public void evaluateSourceTopicRemoval(
            ReferenceSource topic,
            Consumer<ReferenceTopic> toRemove) {

        theReferenceSourceMappings.evaluateSourceTopicRemoval(topic, toRemove);
    }

    @Override
    public RemoteTopic getRemoteTopic(String serverName, String path) {
        return theRemoteTopicViewManagement.getRemoteTopic(serverName, path);
    }

    @Override
    public RemoteTopic getRemoteTopic(String serverName, int topicId) {
        return theRemoteTopicViewManagement.getRemoteTopic(serverName, topicId);
    }

    /**
     * Uses the selector's ordered traversal and includes only topics that are topic-view-ready and
     * readable by the view.
     */
    private List<ReferenceSource> findMatchedTopics(TopicViewModel view) {
        List<ReferenceSource> matchedTopics = new ArrayList<>();
        view.getSourceSelector()
            .selectFrom(
                theTopicTree,
                ReferenceSource.class,
                node -> {
                    if (node.isTopicViewReady() && viewCanRead(view, node, node.getPath())) {
                        matchedTopics.add(node);
                    }
                });
        return matchedTopics;
    }

    /**
     * Keyed by path so two selections can be diffed. It uses the unordered traversal and, unlike
     * `findMatchedTopics`, does not require topics to be topic-view-ready.
     */
    private Map<String, ReferenceSource> findMatchedTopicsMap(TopicViewModel view) {
        Map<String, ReferenceSource> matchedTopics = new HashMap<>();
        view.getSourceSelector()
            .selectFromUnordered(
                theTopicTree,
                ReferenceSource.class,
                node -> {
                    String path = node.getPath();
                    if (viewCanRead(view, node, path)) {
                        matchedTopics.put(path, node);
                    }
                });
        return matchedTopics;
    }

    private boolean viewCanRead(
            TopicViewModel topicView,
            ReferenceSource topic,
            String topicPath) {

        AuthenticatedPrincipal topicViewPrincipal = topicView.getAuthenticatedPrincipal();
        // Access holds either through the principal's READ_TOPIC permission on the path or through
        // the topic authorising the principal directly.
        return theAuthorisation
                .hasPathAccess(topicViewPrincipal, READ_TOPIC_PERMISSIONS, topicPath)
                || topic.isPrincipalAuthorised(topicViewPrincipal);
    }

    private void updateTopicContext(
            ReferenceSource topic,
            String viewName,
            TopicViewModel newView,
            Consumer<ReferenceTopic> toRemove) {

        // A view is not reapplied to a topic that it created through the reference chain.
        if (!getCreatingViews(topic).contains(viewName)) {
            TopicViewContext context = getContext(topic, newView);
            if (context == null) {
                // A null context means the new view yields nothing here. If the topic did not hold
                // the view, there is nothing for the mappings to reconsider.
                if (!topic.onTopicViewRemoved(viewName)) {
                    return;
                }
            }
            else {
                // Replaces the existing context for the view, passing the store, which can order
                // views.
                topic.replaceTopicView(context, theTopicViewStore);
            }

            // Reached after a removal or a replacement; the mappings decide which reference topics
            // the view formerly produced from this topic must go.
            theReferenceSourceMappings.evaluateRemovalOfTopicViewFromTopic(
                    topic, viewName, toRemove);
        }
    }

    /**
     * Walks from a reference topic back through each topic it was made from. It collects the name
     * of each creating view and stops at the first topic that is not a reference topic. Example:
     * T3 made by V2 from T2, and T2 made by V1 from plain T1, gives {V2, V1}. A topic that is not
     * a reference topic gives an empty set.
     */
    private static Set<String> getCreatingViews(ReferenceSource selectedTopic) {
        if (selectedTopic instanceof ReferenceTopic) {
            Set<String> viewsVisited = new HashSet<>();
            ReferenceTopic referenceTopic = (ReferenceTopic) selectedTopic;
            while (true) {
                TopicViewModel creatingTopicView = referenceTopic.getTopicView();

                viewsVisited.add(creatingTopicView.getName());

                ReferenceSource matchedTopic = referenceTopic.getMatchedTopic();
                if (matchedTopic instanceof ReferenceTopic) {
                    referenceTopic = (ReferenceTopic) matchedTopic;
                }
                else {
                    return viewsVisited;
                }
            }
        }
        return Collections.emptySet();
    }
}
