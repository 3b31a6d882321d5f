package com.dortaria.diffusion.hazelcast.sessionlocks;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.IMap;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.command.commands.sessionlocks.SessionLockDetailsImpl;
import com.dortaria.diffusion.replication.ClusterService;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.sessionlocks.GlobalSessionLocks;
import com.dortaria.diffusion.threads.ServerThreadPools;
import org.picocontainer.Startable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * {@link GlobalSessionLocks} held in a Hazelcast map of lock names to their
 * allocations, shared by the members of the cluster. A claim of a held lock
 * is retried when the lock is removed from the map: by its release, or when
 * the member of its holder leaves the cluster.
 */
@ThreadSafe
public final class HzGlobalSessionLocks
    implements GlobalSessionLocks, Startable, ClusterService.ClusterMembershipListener {

    private static final String SESSION_LOCKS_MAP = "df.hz.sessionlocks";

    private final ClusterService clusterService;
    private final ClusterMember localMember;
    private final Executor backgroundExecutor;
    private final IMap<String, ClusterLockAllocation> locks;

    @GuardedBy("this")
    private final Map<String, List<Runnable>> retries = new HashMap<>();

    /**
     * Constructor.
     *
     * @param clusterService the cluster service
     * @param hazelcastInstance the hazelcast instance
     * @param localMember the local member
     * @param serverThreadPools the thread pools to use for background work
     */
    public HzGlobalSessionLocks(
        ClusterService clusterService,
        HazelcastInstance hazelcastInstance,
        ClusterMember localMember,
        ServerThreadPools serverThreadPools) {
        this.clusterService = clusterService;
        this.localMember = localMember;
        this.backgroundExecutor = serverThreadPools.getBackgroundThreadPool();
        this.locks = hazelcastInstance.getMap(SESSION_LOCKS_MAP);
    }

    @Override
    public void start() {
        locks.addEntryListener((EntryRemovedListener<String, ClusterLockAllocation>) event -> {
            final List<Runnable> waiting;
            synchronized (this) {
                waiting = retries.remove(event.getKey());
            }
            if (waiting != null) {
                waiting.forEach(Runnable::run);
            }
        }, false);
        clusterService.addMasterOnlyMembershipListener(this);
    }

    @Override
    public void stop() {
        // unused
    }

    @Override
    public CompletableFuture<Long> lock(String name, InternalClient src) {
        final CompletableFuture<Long> result = new CompletableFuture<>();
        claim(name, src.getSessionId().toString(), result);
        return result;
    }

    private void claim(String name, String claimer, CompletableFuture<Long> result) {
        // The retry is registered before the claim, so a removal between a failed claim and its
        // registration is not missed. A request that completes or is cancelled claims no more.
        synchronized (this) {
            retries.computeIfAbsent(name, k -> new ArrayList<>()).add(() -> {
                if (!result.isDone()) {
                    claim(name, claimer, result);
                }
            });
        }
        locks.submitToKey(name, new ClaimSessionLock(localMember, claimer)).whenComplete((sequence, e) -> {
            if (e != null) {
                result.completeExceptionally(e);
            }
            else if (sequence != null && !result.complete(sequence)) {
                // The request was cancelled while its claim was made
                unlock(name, sequence);
            }
        });
    }

    @Override
    public void unlock(String name, long sequence) {
        locks.submitToKey(name, new RemoveSessionLock(sequence));
    }

    @Override
    public boolean isEmpty() {
        return locks.isEmpty();
    }

    @Override
    public ClientControl.SessionLockDetails getLockDetails(String name) {
        final ClusterLockAllocation allocation = locks.get(name);
        return allocation == null ? null : details(allocation);
    }

    @Override
    public Map<String, ClientControl.SessionLockDetails> getAllLockDetails() {
        final Map<String, ClientControl.SessionLockDetails> result = new HashMap<>();
        locks.forEach((name, allocation) -> result.put(name, details(allocation)));
        return result;
    }

    private ClientControl.SessionLockDetails details(ClusterLockAllocation allocation) {
        final String serverName = clusterService.getMembers().stream()
            .filter(member -> allocation.getServerUuid().equals(member.getUuid()))
            .map(ClusterMember::getServerName)
            .findFirst()
            .orElse(null);
        return new SessionLockDetailsImpl(
            serverName, SessionIdImpl.parseString(allocation.getOwner()), allocation.getSequence());
    }

    @Override
    public void onMemberJoin(ClusterMember clusterMember) {
        // unused
    }

    @Override
    public void onMemberLeave(ClusterMember clusterMember) {
        // The locks of the sessions of a departed member are released
        backgroundExecutor.execute(() -> {
            try {
                locks.removeAll(new IsSessionLockForUnknownServer());
            }
            catch (HazelcastInstanceNotActiveException e) {
                // ignore: the Hazelcast instance is no longer active
            }
        });
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
