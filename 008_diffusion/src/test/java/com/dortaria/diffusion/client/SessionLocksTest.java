/*
 * Checks that a lock taken twice by the session that holds it is counted once. Each client session
 * is a ClientSessionLocksImpl whose commands go through a stubbed service straight into one shared
 * ServerSessionLocksImpl. Lock requests reach the server's acquireLock together with a callback
 * that completes the client's future when the server responds. Any other command is treated as a
 * release. The test has one session take a lock twice and a second session wait for it, then
 * checks that one unlock hands the lock over.
 */
package com.dortaria.diffusion.client;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.internal.session.ClientSessionLocksImpl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session.SessionLock;
import com.dortaria.diffusion.client.session.Session.SessionLockScope;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.impl.ClientSessionsImpl;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.sessionlocks.ServerSessionLocksImpl;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Session locks of the session client, acquired and released through the server's lock registry.
 */
class SessionLocksTest {

    /**
     * One server registry is shared by every session the helper builds, so their requests contend
     * for the same lock names.
     */
    private final ServerSessionLocksImpl server = new ServerSessionLocksImpl(new ClientSessionsImpl(),
        stub(ServerConfig.class, Map.of("getServerName", "server")));

    /**
     * The locks of a session whose lock requests reach the server's registry.
     */
    private ClientSessionLocksImpl session(long id) {
        // Every client's session id has 1 as its first part and the given id as its second, so
        // sessions built with different ids have different session ids.
        final InternalClient client = stub(InternalClient.class, Map.of("getSessionId", new SessionIdImpl(1, id)));
        final ServiceReference<?, ?> service = stub(ServiceReference.class, Map.of("sendCommand", (Answer) args -> {
            final CompletableFuture<Object> result = new CompletableFuture<>();
            if (args[0] instanceof SessionLockRequest) {
                // The future is completed only when the server invokes respond on the callback, so
                // a request for a held lock leaves the client's future pending until a release
                // lets the server answer.
                server.acquireLock(client, (SessionLockRequest) args[0], stub(CommandService.ServiceCallback.class,
                    Map.of("respond", (Answer) response -> result.complete(response[0]))));
            }
            else {
                // Anything other than a lock request is cast to an acquisition and released
                // synchronously, and the release result completes the future at once.
                result.complete(server.releaseLock(client, (SessionLockAcquisition) args[0]));
            }
            return result;
        }));
        return new ClientSessionLocksImpl(stub(InternalSession.class, Map.of(
            "getServiceLocator", stub(ServiceLocator.class, Map.of("obtainService", service)))));
    }

    @Test
    void aLockAskedForAgainByItsHolderIsReleasedByOneUnlock() throws Exception {
        final ClientSessionLocksImpl holder = session(1);
        final SessionLock first = holder.lock("a", SessionLockScope.UNLOCK_ON_SESSION_LOSS).get(10, TimeUnit.SECONDS);
        holder.lock("a", SessionLockScope.UNLOCK_ON_SESSION_LOSS).get(10, TimeUnit.SECONDS);
        // A second session asks for the same name while session 1 holds it, so its future must
        // still be pending here.
        final CompletableFuture<SessionLock> waiting = session(2).lock("a", SessionLockScope.UNLOCK_ON_SESSION_LOSS);
        assertFalse(waiting.isDone());

        // A single unlock of the first acquisition is enough: the repeated lock by the same holder
        // did not add a second hold, so the waiting session is granted the lock.
        assertTrue(first.unlock().get(10, TimeUnit.SECONDS));
        assertTrue(waiting.get(10, TimeUnit.SECONDS).isOwned());
    }
}
