package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * Implementation of {@link UsageProviderLink} that delivers snapshots to a
 * collection of collectors for the Usage service and the non-Diffusion Usage
 * consumer.
 *
 */
final class UsageProviderCollectorWithConsumerLink
    extends UsageProviderCollectorLink {

    private final UsageProviderConsumerLink theConsumer;

    /**
     * Constructor.
     *
     * @param collectorsFactory {@link UsageProviderCollectorsFactory}
     * @param cache {@link UsageProviderSnapshotCache}
     * @param graceChecker {@link UsageProviderGraceChecker}
     * @param backoffPolicy {@link UsageProviderBackoffPolicy}
     * @param consumer {@link UsageProviderConsumerLink}
     */
    UsageProviderCollectorWithConsumerLink(
        UsageProviderCollectorsFactory collectorsFactory,
        UsageProviderSnapshotCache cache,
        UsageProviderGraceChecker graceChecker,
        UsageProviderBackoffPolicy backoffPolicy,
        UsageProviderConsumerLink consumer) {

        super(collectorsFactory,
              cache,
              graceChecker,
              backoffPolicy);
        theConsumer = consumer;
    }

    @Override
    public CompletableFuture<Void> sendSnapshot(UsageSnapshot snapshot) {
        // The collector link runs before the consumer. The result completes only when both
        // complete, and it fails if either fails.
        final CompletableFuture<Void> f1 = super.sendSnapshot(snapshot);
        final CompletableFuture<Void> f2 = theConsumer.sendSnapshot(snapshot);
        return CompletableFuture.allOf(f1, f2)
            .thenApply(v -> f1.join());
    }

    @Override
    public CompletableFuture<Void> close(UsageSnapshot snapshot) {
        // The same ordering and failure rule apply to close: the collectors are closed first, then
        // the consumer.
        final CompletableFuture<Void> f1 = super.close(snapshot);
        final CompletableFuture<Void> f2 = theConsumer.close(snapshot);
        return CompletableFuture.allOf(f1, f2)
            .thenApply(v -> f1.join());
    }
}
