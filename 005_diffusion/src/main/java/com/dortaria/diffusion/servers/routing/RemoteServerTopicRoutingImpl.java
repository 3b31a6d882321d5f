/*
 * Extends the general topic routing for sessions with remote servers and keeps a reverse index
 * from topic path to topic id beside the inherited cache. Wiring registers a local service that
 * answers topic removal state queries and obtains the remote service for sending removal state
 * change events. Queries map a cached id to its path and delegate to a handler supplied from
 * outside. Outgoing notifications map a path back to its id through the index.
 * wireSesssionServices must run before notifyTopicRemovalState, and
 * setTopicRemovalStateQueryHandler before any query for a cached id, because both paths
 * dereference what those calls set.
 */
package com.dortaria.diffusion.servers.routing;

import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.dortaria.diffusion.client.internal.routing.InternedTopicSpecifications;
import com.dortaria.diffusion.client.internal.routing.RemoteServerTopicRouting;
import com.dortaria.diffusion.client.internal.routing.TopicCacheEntry;
import com.dortaria.diffusion.client.internal.routing.TopicRoutingImpl;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.services.QueryTopicRemovalStateService;
import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateChangeEvent;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Topic routing for remote server sessions.
 *
 */
@ThreadSafe
final class RemoteServerTopicRoutingImpl extends TopicRoutingImpl implements RemoteServerTopicRouting {

    /**
     * Mapping from path to topic id.
     */
    @GuardedBy("this")
    private final ObjectIntMap<String> byPath = new ObjectIntHashMap<>();

    /**
     * Current {@link TopicRemovalStateQueryHandler}.
     */
    private volatile TopicRemovalStateQueryHandler topicRemovalStateQueryHandler;

    /**
     * Service reference for sending notifications to remotes.
     */
    private ServiceReference<TopicRemovalStateChangeEvent, Void> notifyTopicRemovalStateService;

    RemoteServerTopicRoutingImpl(
            DataTypes dataTypes,
            TopicTypeToDataType topicTypeToDataType,
            CommonThreadPools threadPools,
            InternedTopicSpecifications internedSpecifications) {
        super(dataTypes, topicTypeToDataType, threadPools, internedSpecifications);
    }

    /**
     * Makes this routing the target of incoming removal state queries and keeps the outgoing
     * service reference, which is UNSUPPORTED_SERVICE when the remote does not offer it.
     */
    @Override
    public void wireSesssionServices(
            MutableServiceRegistry localServices,
            ServiceLocator remoteServices) {
        localServices.add(
                ServerServices.QUERY_TOPIC_REMOVAL_STATE,
                new QueryTopicRemovalStateService(this));

        notifyTopicRemovalStateService =
                remoteServices.obtainService(ServerServices.NOTIFY_TOPIC_REMOVAL_STATE_CHANGE);
    }

    /**
     * Runs on the inbound thread, but byPath is also read by notifyTopicRemovalState on other
     * threads, hence the lock on this around the index update.
     */
    @Override
    @InboundThreadOnly
    protected TopicCacheEntry putCached(int topicId, TopicCacheEntry cacheEntry) {
        final TopicCacheEntry result = super.putCached(topicId, cacheEntry);
        // The superclass returns the previous entry, so null means the id is new; replacing an
        // entry for an id already cached leaves byPath untouched.
        if (result == null) {
            // Added
            synchronized (this) {
                byPath.put(cacheEntry.getTopicPath(), topicId);
            }
        }
        return result;
    }

    @Override
    @InboundThreadOnly
    protected TopicCacheEntry removeCached(int topicId) {
        final TopicCacheEntry result = super.removeCached(topicId);
        // A non-null result means the id was cached, and the removed entry's path is the key to
        // drop from the index.
        if (result != null) {
            // Removed
            synchronized (this) {
                byPath.remove(result.getTopicPath());
            }
        }
        return result;
    }

    @Override
    public void setTopicRemovalStateQueryHandler(TopicRemovalStateQueryHandler handler) {
        this.topicRemovalStateQueryHandler = handler;
    }

    /**
     * Returns the handler's future for a cached id; for example, an id never cached or already
     * removed completes at once as SATISFIED_NO_SUBSCRIPTIONS without calling the handler.
     */
    @Override
    @InboundThreadOnly
    public CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(int topicId) {
        final TopicCacheEntry entry = getCached(topicId);
        if (entry != null) {
            return topicRemovalStateQueryHandler.queryTopicRemovalState(entry.getTopicPath());
        }
        else {
            // An unknown topic id is treated as having no subscriptions
            return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
        }
    }

    @Override
    public CompletableFuture<Void> notifyTopicRemovalState(String path, boolean satisfied) {
        // Not supported by remote - no need to spend effort resolving path to topic id
        if (notifyTopicRemovalStateService != ServiceLocator.UNSUPPORTED_SERVICE) {
            final int topicId;

            synchronized (this) {
                // -1 is the default for a path absent from the index, and topic ids are taken as
                // non-negative. An unknown path therefore yields -1 and skips the send.
                topicId = byPath.getOrDefault(path, -1);
            }

            if (topicId >= 0) {
                // The caller gets the remote command's future, so it observes the remote's
                // completion rather than the local lookup.
                return notifyTopicRemovalStateService.sendCommand(
                        new TopicRemovalStateChangeEvent(topicId, satisfied));
            }
        }

        // Nothing to send if the path can't be resolved to a topic id
        return CompletableFuture.completedFuture(null);
    }
}
