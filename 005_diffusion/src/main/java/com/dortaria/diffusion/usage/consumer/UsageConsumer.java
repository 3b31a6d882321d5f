package com.dortaria.diffusion.usage.consumer;

import java.util.concurrent.CompletableFuture;

/**
 * Interface for handling usage snapshot consumption.
 */
public interface UsageConsumer {

    /**
     * Name of the property that selects the usage consumer used by the usage provider.
     */
    String USAGE_PROVIDER_CONSUMER_PROPERTY = "diffusion.usage.provider.consumer";

    /**
     * Name of the property that selects the usage consumer used by the usage collector.
     */
    String USAGE_COLLECTOR_CONSUMER_PROPERTY = "diffusion.usage.collector.consumer";

    /**
     * Name of the property that specifies (true|false) whether the usage collector's consumer persists the usage
     * data it receives.
     */
    String USAGE_COLLECTOR_CONSUMER_PERSISTS_PROPERTY = "diffusion.usage.collector.consumer.persists";

    /**
     * Consume the usage snapshot.
     *
     * @param usageSnapshot {@link String} containing the usage snapshot in JSON format.
     *
     * @return a {@link CompletableFuture} that will complete successfully when the usage snapshot has been consumed.
     */
    CompletableFuture<Void> snapshot(String usageSnapshot);
}
