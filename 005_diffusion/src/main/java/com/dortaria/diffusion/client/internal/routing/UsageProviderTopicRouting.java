package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * {@link TopicRouting} operations required by usage provider.
 */
public interface UsageProviderTopicRouting extends TopicRouting {

    /**
     * Send a usage snapshot.
     *
     * @param usageSnapshot usage snapshot to publish
     *
     * @return completion stage that completes once the update has been sent
     */
    CompletableFuture<Void> sendSnapshot(UsageSnapshot usageSnapshot);

}
