/*
 * Routes usage provider sessions by forwarding only usage snapshots. Wiring obtains the remote
 * usage snapshot service, and sendSnapshot sends each snapshot through it. Every subscription,
 * value, delta and stream method has an empty body, so no topic state is kept.
 * wireSesssionServices must run before sendSnapshot, because the service reference is set only
 * there.
 */
package com.dortaria.diffusion.servers.routing;

import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.internal.routing.UsageProviderTopicRouting;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * The {@link UsageProviderTopicRouting} for usage provider sessions. It only sends usage snapshots; topic
 * notifications and streams are ignored.
 *
 */
public class UsageProviderTopicRoutingImpl implements UsageProviderTopicRouting {

    /**
     * Service for sending usage snapshots.
     */
    private ServiceReference<UsageSnapshot, Void> theSnapshotService;

    @Override
    public void wireSesssionServices(
            MutableServiceRegistry localServices,
            ServiceLocator remoteServices) {
        // No local services are registered for these sessions; only the outgoing snapshot
        // reference is kept.
        theSnapshotService = remoteServices.obtainService(CommonServices.USAGE_SNAPSHOT);
    }

    /**
     * This routing holds no topic values, so there is no cache to disable.
     */
    @Override
    public void disableValueCaching() {

        // Do nothing.
    }

    /**
     * Subscription and unsubscription notices are dropped, so interim topic ids are never tracked
     * here.
     */
    @Override
    public void notifySubscription(
            int interimTopicId,
            String path,
            TopicSpecification spec) {
    }

    @Override
    public void notifyUnsubscription(int interimTopicId, Topics.UnsubscribeReason reason) {
    }

    @Override
    public void notifyUnsubscriptionOfAllTopics() {
    }

    /**
     * Values and deltas are discarded because no stream is ever registered to receive them.
     */
    @Override
    public void notifyValue(InternalSession session, int interimTopicId, IBytes valueWithFormatId) {
    }

    @Override
    public void notifyDelta(InternalSession session, int interimTopicId, IBytes newValueWithFormatId) {
    }

    /**
     * Streams passed to any add method are not stored, so they never get events and removeStream
     * has nothing to remove.
     */
    @Override
    public void addStream(TopicSelector selector, InternalTopics.TopicStream stream) {

    }

    @Override
    public <V> void addStream(TopicSelector selector, Class<? extends V> valueClass, Topics.ValueStream<V> stream) {

    }

    @Override
    public <V> void addFallbackStream(Class<? extends V> valueClass, Topics.ValueStream<V> stream) {

    }

    @Override
    public <V> void addTimeSeriesStream(TopicSelector selector,
                                        Class<? extends V> eventValueClass,
                                        Topics.ValueStream<TimeSeries.Event<V>> stream) {

    }

    @Override
    public void removeStream(Stream stream) {

    }

    @Override
    public CompletableFuture<Void> sendSnapshot(UsageSnapshot snapshot) {
        // Returns the remote command's future directly, so callers see the send's completion or
        // failure.
        return theSnapshotService.sendCommand(snapshot);
    }
}
