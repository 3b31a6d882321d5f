/*
 * Builds the routing table for the topic replication cluster and hands it to the abstract router
 * along with the partition-owner dispatcher. Eleven services are routed by topic path: the path
 * extracted from the request is resolved against the replication path mapping and dispatched to
 * the cluster owning it. Three update-stream services are routed by stream id instead, through the
 * update-stream dispatcher.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.server.dispatch.DispatchToPartitionOwner;
import com.dortaria.diffusion.command.server.dispatch.DispatchToPathOwner;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.replication.topic.paths.ReplicationPaths;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequest;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * Service router for the Topic Replication cluster.
 *
 */
@Immutable
public final class TopicReplicationClusterServiceRouter extends AbstractClusterServiceRouter {

    /**
     * Construction.
     *
     * @param replicationPaths the replication paths cluster mapping service
     * @param clusterDispatcher the dispatcher to the cluster owning a path
     * @param serverDispatcher the dispatcher to the server owning a path
     * @param updateStreamIdDispatcher the dispatcher to the use to route to update streams
     */
    public TopicReplicationClusterServiceRouter(
        ReplicationPaths replicationPaths,
        DispatchToPathOwner clusterDispatcher,
        DispatchToPartitionOwner serverDispatcher,
        DispatchToUpdateStreamId updateStreamIdDispatcher) {
        // The map is built by a static helper because nothing may run before the super call; the
        // update-stream dispatcher is only captured by the handlers and is not passed to the base.
        super(handlers(replicationPaths, clusterDispatcher, updateStreamIdDispatcher), serverDispatcher);
    }

    private static Map<ServiceDefinition<?, ?>, ServiceRoutingHandler<?, ?>> handlers(
        ReplicationPaths replicationPaths,
        DispatchToPathOwner clusterDispatcher,
        DispatchToUpdateStreamId updateStreamIdDispatcher) {

        // A fresh map per router; each of the fourteen service definitions below is put exactly
        // once, so no entry overwrites another.
        Map<ServiceDefinition<?, ?>, ServiceRoutingHandler<?,?>> handlers = new HashMap<>();

        // Each path handler takes a getter that extracts the path from the decoded request; it is
        // getTopicPath on the topic-add and time-series requests and getPath on the rest.
        handlers.put(CommonServices.TOPIC_ADD,
            new RouteToPathOwner<>(clusterDispatcher, replicationPaths, TopicAddRequest::getTopicPath));
        handlers.put(CommonServices.TIME_SERIES_APPEND,
            new RouteToPathOwner<>(clusterDispatcher, replicationPaths, TimeSeriesAppendRequest::getTopicPath));
        handlers.put(CommonServices.TIME_SERIES_EDIT,
            new RouteToPathOwner<>(clusterDispatcher, replicationPaths, TimeSeriesEditRequest::getTopicPath));

        handlers.put(CommonServices.SET_TOPIC,
            new RouteToPathOwner<>(clusterDispatcher, replicationPaths, SetTopicRequest::getPath));
        handlers.put(CommonServices.ADD_AND_SET_TOPIC,
            new RouteToPathOwner<>(clusterDispatcher, replicationPaths, AddAndSetTopicRequest::getPath));

        handlers.put(CommonServices.CREATE_UPDATE_STREAM,
            new RouteToPathOwner<>(clusterDispatcher, replicationPaths, CreateUpdateStreamRequest::getPath));
        handlers.put(CommonServices.CREATE_UPDATE_STREAM_AND_SET,
            new RouteToPathOwner<>(clusterDispatcher, replicationPaths, CreateUpdateStreamAndSetRequest::getPath));
        // Function.identity() treats the whole request as the stream id, whereas the two stream
        // updates below extract it with UpdateStreamRequest::getStreamId.
        handlers.put(CommonServices.CHECK_UPDATE_STREAM,
            new RouteToUpdateStreamId<>(updateStreamIdDispatcher, Function.identity()));
        handlers.put(CommonServices.STREAM_SET_TOPIC,
            new RouteToUpdateStreamId<>(updateStreamIdDispatcher, UpdateStreamRequest::getStreamId));
        handlers.put(CommonServices.STREAM_APPLY_DELTA,
            new RouteToUpdateStreamId<>(updateStreamIdDispatcher, UpdateStreamRequest::getStreamId));
        handlers.put(CommonServices.STREAM_ADD_TOPIC,
            new RouteToPathOwner<>(clusterDispatcher, replicationPaths, UpdateStreamAddTopicRequest::getPath));
        // Reuses AddAndSetTopicRequest::getPath, the same extractor as ADD_AND_SET_TOPIC, so both
        // services route by the path carried in that request type.
        handlers.put(
            CommonServices.STREAM_ADD_AND_SET_TOPIC,
            new RouteToPathOwner<>(clusterDispatcher, replicationPaths, AddAndSetTopicRequest::getPath));
        handlers.put(CommonServices.APPLY_JSON_PATCH,
            new RouteToPathOwner<>(clusterDispatcher, replicationPaths, ApplyJSONPatchRequest::getPath));

        // Timestamped appends reuse the TimeSeriesAppendRequest path getter, so for a given path
        // they go to the same owner as plain time series appends.
        handlers.put(
            CommonServices.TIME_SERIES_TIMESTAMP_APPEND,
            new RouteToPathOwner<>(clusterDispatcher, replicationPaths, TimeSeriesAppendRequest::getTopicPath));

        return handlers;
    }

}
