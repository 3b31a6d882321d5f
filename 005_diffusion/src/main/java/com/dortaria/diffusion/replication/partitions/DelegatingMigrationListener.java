/*
 * Buffers Hazelcast migration callbacks in four per-kind lists until a real listener is supplied,
 * then replays them and forwards later callbacks directly. Every method is synchronized on this
 * instance, so a replay in setListener cannot interleave with a new callback; callbacks that
 * arrive during a replay wait and are forwarded after it. Replay goes by kind, not by arrival: all
 * starts, then finishes, failures and completions, so the relative order across kinds is lost.
 */
package com.dortaria.diffusion.replication.partitions;

import com.hazelcast.partition.MigrationListener;
import com.hazelcast.partition.MigrationState;
import com.hazelcast.partition.ReplicaMigrationEvent;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Registers as a {@link com.hazelcast.partition.MigrationListener} and
 * forwards all calls to a delegate that is assigned later.
 *
 */
@ThreadSafe
public final class DelegatingMigrationListener
        implements com.hazelcast.partition.MigrationListener {

    @GuardedBy("this")
    private List<MigrationState> startEvents = new ArrayList<>();
    @GuardedBy("this")
    private List<MigrationState> finishedEvents = new ArrayList<>();
    @GuardedBy("this")
    private List<ReplicaMigrationEvent> completedEvents = new ArrayList<>();
    @GuardedBy("this")
    private List<ReplicaMigrationEvent> failedEvents = new ArrayList<>();
    /**
     * Null until setListener runs, and each callback buffers only while it is null.
     */
    @GuardedBy("this")
    private MigrationListener delegate;

    /**
     * Sets the delegate and forwards all events that have been received
     * prior to its assignment.
     *
     * @param listener the delegate listener
     */
    public synchronized void setListener(MigrationListener listener) {
        startEvents.forEach(listener::migrationStarted);
        // setListener may be called only once: after replay the lists are null, so a second call
        // fails with a NullPointerException.
        startEvents = null;

        finishedEvents.forEach(listener::migrationFinished);
        finishedEvents = null;

        failedEvents.forEach(listener::replicaMigrationFailed);
        failedEvents = null;

        completedEvents.forEach(listener::replicaMigrationCompleted);
        completedEvents = null;

        delegate = listener;
    }

    @Override
    public synchronized void migrationStarted(MigrationState state) {
        // Once delegate is non-null the buffer lists are null, so this check must come before any
        // add.
        if (delegate != null) {
            delegate.migrationStarted(state);
        }
        else {
            startEvents.add(state);
        }
    }

    @Override
    public synchronized void migrationFinished(MigrationState state) {
        if (delegate != null) {
            delegate.migrationFinished(state);
        }
        else {
            finishedEvents.add(state);
        }
    }

    @Override
    public synchronized void replicaMigrationCompleted(
            ReplicaMigrationEvent event) {

        if (delegate != null) {
            delegate.replicaMigrationCompleted(event);
        }
        else {
            completedEvents.add(event);
        }
    }

    @Override
    public synchronized void replicaMigrationFailed(
            ReplicaMigrationEvent event) {

        if (delegate != null) {
            delegate.replicaMigrationFailed(event);
        }
        else {
            failedEvents.add(event);
        }
    }
}
