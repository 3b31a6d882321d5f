package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * Interface implemented by classes that provide a point of contact for
 * Usage Service services.
 *
 */
public interface UsageProviderLink {

    /**
     * Starts the link.
     */
    void start();

    /**
     * Sends a snapshot to the Usage Service.
     * <P>
     * If the snapshot has not been acknowledged before the grace period expires
     * a warning will be issued. If the snapshot has not been acknowledged on
     * shutdown a different warning will be issued.
     *
     * @param snapshot to send
     */
    CompletableFuture<Void> sendSnapshot(UsageSnapshot snapshot);

    /**
     * Closes the link. Sends a final snapshot and tidies up resources.
     *
     * @param snapshot to send
     */
    CompletableFuture<Void> close(UsageSnapshot snapshot);

}
