/*
 * Handles a usage snapshot command by handing the snapshot to the usage collector manager to be
 * saved.
 */
package com.dortaria.diffusion.usage.command;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.usage.manager.UsageCollectorManager;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Usage Snapshot command service.
 *
 */
@Immutable
public final class UsageSnapshotCommandService implements CommandService<UsageSnapshot, Void, SessionDescription> {

    private final UsageCollectorManager usageCollectorManager;

    /**
     * Constructor.
     *
     * @param usageCollectorManager the usage collector manager
     */
    public UsageSnapshotCommandService(UsageCollectorManager usageCollectorManager) {
        // A null manager fails at construction with NullPointerException rather than on the first
        // request.
        this.usageCollectorManager = Objects.requireNonNull(usageCollectorManager);
    }

    @Override
    public void onRequest(SessionDescription session, UsageSnapshot usageSnapshot, ServiceCallback<Void> callback) {
        // The callback is bound to the value returned by saveCollectedUsageSnapshot; the session
        // description is not used.
        callback.bind(usageCollectorManager.saveCollectedUsageSnapshot(usageSnapshot));
    }
}
