/*
 * Checks that a session lock held through one member's lock service is withheld from another until
 * it is released, and is then granted to the other. Two ServerSessionLocksImpl instances, each
 * over its own HzGlobalSessionLocks with a random member id, share one Hazelcast node.
 * acquire(...) turns the lock callback into a future, and both the pending state and the sequence
 * in each member's lock details are compared.
 */
package com.dortaria.diffusion.clustering;

import static com.dortaria.diffusion.Stubs.stub;
import static com.dortaria.diffusion.clustering.ClusterNodes.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.Session.SessionLockScope;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.impl.ClientSessionsImpl;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.hazelcast.sessionlocks.HzGlobalSessionLocks;
import com.dortaria.diffusion.replication.ClusterService;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.sessionlocks.ServerSessionLocksImpl;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.hazelcast.core.HazelcastInstance;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Session locks across the members of a cluster.
 */
class ClusterSessionLocksTest {

    @Test
    void aLockHeldThroughOneMemberIsGrantedThroughTheOtherWhenReleased() throws Exception {
        final HazelcastInstance node = node("locks", 5940);
        try {
            // Each call gives a service its own random member id and its own sessions, over the
            // same node.
            final ServerSessionLocksImpl a = locks(node);
            final ServerSessionLocksImpl b = locks(node);
            // The two session ids differ, so the lock sees two holders.
            final InternalClient sessionA = session(1);
            final InternalClient sessionB = session(2);

            // With the lock free, A's request is granted at once.
            final SessionLockAcquisition heldByA = acquire(a, sessionA).get(10, TimeUnit.SECONDS);
            final CompletableFuture<SessionLockAcquisition> waitingOnB = acquire(b, sessionB);
            // Gives B's request time to be granted by mistake before checking that it is still
            // pending.
            Thread.sleep(500);
            assertFalse(waitingOnB.isDone(), "granted while held through the other member");
            // B's lock details for "l1" already carry the sequence of A's acquisition.
            assertEquals(heldByA.getSequence(), b.getLockDetails("l1").sequence());

            // Only the holding session's release returns true, and that release is what lets B's
            // waiting request go ahead.
            assertTrue(a.releaseLock(sessionA, heldByA));
            final SessionLockAcquisition heldByB = waitingOnB.get(10, TimeUnit.SECONDS);
            // The new grant gets a different sequence, which A then sees in its own lock details.
            assertNotEquals(heldByA.getSequence(), heldByB.getSequence());
            assertEquals(heldByB.getSequence(), a.getLockDetails("l1").sequence());
        }
        finally {
            node.shutdown();
        }
    }

    private static CompletableFuture<SessionLockAcquisition> acquire(
        ServerSessionLocksImpl locks,
        InternalClient session) {
        final CompletableFuture<SessionLockAcquisition> result = new CompletableFuture<>();
        // Every caller asks for the same lock "l1", with a scope that releases it on session loss.
        locks.acquireLock(session, new SessionLockRequest("l1", 1, SessionLockScope.UNLOCK_ON_SESSION_LOSS),
            new CommandService.ServiceCallback<SessionLockAcquisition>() {
                @Override
                public void respond(SessionLockAcquisition response) {
                    result.complete(response);
                }

                @Override
                public void fail(ErrorReason errorReason, String description) {
                    // The error reason is dropped; only the description reaches the exception.
                    result.completeExceptionally(new IllegalStateException(description));
                }
            });
        return result;
    }

    private static InternalClient session(long id) {
        // The stub answers only getSessionId, the one thing these lock calls are given here.
        return stub(InternalClient.class, Map.of("getSessionId", new SessionIdImpl(1, id)));
    }

    /**
     * The session locks of a member of the cluster.
     */
    private static ServerSessionLocksImpl locks(HazelcastInstance node) {
        // The ClusterService reports no members, and the pool's execute drops each task, so no
        // background task of the global locks runs.
        final HzGlobalSessionLocks global = new HzGlobalSessionLocks(
            stub(ClusterService.class, Map.of("getMembers", Set.of())), node,
            stub(ClusterMember.class, Map.of("getUuid", UUID.randomUUID().toString())),
            stub(ServerThreadPools.class, Map.of("getBackgroundThreadPool", stub(ScheduledExecutorService.class,
                Map.of("execute", (Answer) args -> null)))));
        // Started before the service is built on it, so the shared lock state is ready for the
        // first acquire.
        global.start();
        return new ServerSessionLocksImpl(new ClientSessionsImpl(),
            stub(ServerConfig.class, Map.of("getServerName", "server")), global);
    }

}
