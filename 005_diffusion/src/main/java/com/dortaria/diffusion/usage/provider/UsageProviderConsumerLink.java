/*
 * Passes each snapshot to a pluggable UsageConsumer as a JSON string and returns the consumer's
 * own future, so the caller can wait on the consumer's work. start does nothing, and close takes
 * the same path as sendSnapshot, so the final snapshot reaches the consumer like any other.
 */
package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.usage.consumer.UsageConsumer;
import com.dortaria.diffusion.usage.json.UsageCommonJsonObjectMapperUtils;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link UsageProviderLink} that notifies a non-Diffusion
 * Usage consumer.
 *
 */
final class UsageProviderConsumerLink implements UsageProviderLink {

    private static final Logger LOG =
        LoggerFactory.getLogger(UsageProviderConsumerLink.class);

    private final UsageConsumer theConsumer;

    /**
     * Constructor.
     *
     * @param consumer {@link UsageConsumer}
     */
    UsageProviderConsumerLink(UsageConsumer consumer) {
        theConsumer = consumer;
    }

    @Override
    public void start() {
        //nothing to do
    }

    @Override
    public CompletableFuture<Void> sendSnapshot(UsageSnapshot snapshot) {
        return notify(snapshot);
    }

    @Override
    public CompletableFuture<Void> close(UsageSnapshot snapshot) {
        return notify(snapshot);
    }

    /**
     * Any Throwable, whether from JSON mapping or from the consumer call, is logged and turned
     * into a failed future, so callers always see failure through the returned future instead of
     * an exception.
     */
    private CompletableFuture<Void> notify(Object jsonObject) {
        try {
            return theConsumer.snapshot(
                UsageCommonJsonObjectMapperUtils.getObjectToJsonStringMapper()
                    .apply(jsonObject));
        } catch (Throwable ex) {
            LOG.error("Call to " + theConsumer.getClass().getSimpleName()
                + " failed", ex);
            return CompletableFutures.failedFuture(ex);
        }
    }
}
