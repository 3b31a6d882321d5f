/*
 * Removes the topics that match a selector by first removing the matching local topics and then
 * sending removal of replicated topics to the partitions that own them. The total reported to the
 * callback is the local count plus the remote counts. A PATH selector on a replicated path goes to
 * that path's single owner, and any other selector type is broadcast to every partition. Both
 * dispatchers stay null until initialise runs, so it must be called before either remote branch is
 * taken.
 */
package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResult;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.server.dispatch.DispatchToAllPartitions;
import com.dortaria.diffusion.command.server.dispatch.DispatchToPathOwner;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.replication.topic.paths.ReplicationPaths;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Extension of {@link TopicRemovalServicesImpl} that also forwards the removal of replicated topics to the owning
 * partitions.
 *
 */
public final class ReplicationTopicRemovalServices extends TopicRemovalServicesImpl {

    private final ReplicationPaths replicationPaths;

    /**
     * Volatile so dispatchers assigned in initialise on one thread are visible to removeTopics
     * running on another.
     */
    private volatile DispatchToPathOwner ownerDispatcher;
    private volatile DispatchToAllPartitions dispatcher;

    /**
     * Constructor.
     */
    public ReplicationTopicRemovalServices(
        TopicServices topicServices,
        ReplicationPaths replicationPaths) {
        super(topicServices);
        this.replicationPaths = replicationPaths;
    }

    /**
     * Initialisation.
     *
     * @param dispatchToPathOwner The service to dispatch requests to the owner of a path.
     * @param dispatchToAllPartitions The service to dispatch requests to every partition.
     */
    public void initialise(
        DispatchToPathOwner dispatchToPathOwner,
        DispatchToAllPartitions dispatchToAllPartitions) {

        ownerDispatcher = dispatchToPathOwner;
        dispatcher = dispatchToAllPartitions;
    }

    @Override
    public void removeTopics(
        AuthenticatedPrincipal authenticatedPrincipal,
        InternalTopicSelector selector,
        CommandService.ServiceCallback<Integer> callback) {

        // The superclass removes only non-replicated, non-reference topics, under the given
        // principal; replicated topics are left to the remote requests below.
        int local = super.removeTopics(authenticatedPrincipal, selector);

        if (TopicSelector.Type.PATH.equals(selector.getType())) {
            String path = selector.getPathPrefix();

            // A path that is not replicated has no remote owner, so the local count is the whole
            // answer.
            if (!replicationPaths.isReplicated(path)) {
                callback.respond(local);
            } else {
                // The owner replies true if it removed a topic, which adds one: for example, 3
                // local removals plus a true reply gives 4.
                callback.bind(
                    ownerDispatcher
                        .sendToPathOwner(
                            ServerServices.OWNED_TOPIC_REMOVAL,
                            new RemoveOwnedTopicsRequest(authenticatedPrincipal, path),
                            path)
                        .thenApply(r -> (r ? 1 : 0) + local));
            }
        } else {
            // Partition results are summed starting from the local count: local 2 with partition
            // removals of 1 and 0 gives 3, and with no partition results the total stays 2.
            callback.bind(
                dispatcher
                    .broadcastToAllPartitions(
                        ServerServices.OWNED_TOPICS_REMOVAL,
                        new RemoveOwnedTopicsRequest(authenticatedPrincipal, selector.getExpression()))
                    .thenApply(r -> r
                        .stream()
                        .map(OwnedTopicRemovalServiceResult::getRemovals)
                        .reduce(local, Integer::sum)));
        }
    }
}
