package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.Session.SessionLockScope;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.manager.ClientSessionsListener;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.sessionlocks.SessionLockDetailsImpl;
import com.dortaria.diffusion.command.receiver.CommandService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The session lock registry of this server. A lock is granted to one session
 * at a time; other requests for it wait in the order they arrive. A lock is
 * released by its holder, when its holder closes, or, for
 * {@link SessionLockScope#UNLOCK_ON_CONNECTION_LOSS}, when its holder loses
 * its connection. Each grant has a new sequence number. In a cluster, the
 * lock is granted by the cluster's {@link GlobalSessionLocks}, to one session
 * of all the members at a time.
 */
@ThreadSafe
public final class ServerSessionLocksImpl implements ServerSessionLocks {

    private final String theServerName;
    private final GlobalSessionLocks theGlobalLocks;

    @GuardedBy("this")
    private final Map<String, Lock> theLocks = new HashMap<>();

    @GuardedBy("this")
    private long theLastSequence;

    /**
     * Constructor.
     *
     * @param clientSessions the sessions, whose losses release their locks
     * @param serverConfig the server configuration, naming this server
     */
    public ServerSessionLocksImpl(ClientSessions clientSessions, ServerConfig serverConfig) {
        this(clientSessions, serverConfig, null);
    }

    /**
     * Constructor of a cluster member's registry.
     *
     * @param clientSessions the sessions, whose losses release their locks
     * @param serverConfig the server configuration, naming this server
     * @param globalLocks the cluster's locks, which grant the locks and their sequences
     */
    public ServerSessionLocksImpl(
        ClientSessions clientSessions,
        ServerConfig serverConfig,
        GlobalSessionLocks globalLocks) {
        theGlobalLocks = globalLocks;
        theServerName = serverConfig.getServerName();
        clientSessions.addListener(new ClientSessionsListener() {
            @Override
            public void onSessionCreated(InternalClient client) {
            }

            @Override
            public void onSessionConnected(InternalClient client) {
            }

            @Override
            public void onSessionDisconnected(InternalClient client) {
                releaseAll(client, false);
            }

            @Override
            public void onSessionClosed(
                InternalClient client,
                ClientControl.CloseReason closeReason) {
                releaseAll(client, true);
            }
        });
    }

    @Override
    public synchronized void acquireLock(
        InternalClient session,
        SessionLockRequest request,
        CommandService.ServiceCallback<SessionLockAcquisition> callback) {

        final Lock lock = theLocks.computeIfAbsent(request.getLockName(), Lock::new);
        if (lock.theHolder == null && lock.theClaimant == null) {
            lock.grant(new Waiter(session, request, callback));
        }
        else if (lock.theHolder != null && lock.theHolder.getSessionId().equals(session.getSessionId())) {
            // The holder asking again is given the acquisition it holds.
            callback.respond(lock.theAcquisition);
        }
        else {
            lock.theWaiters.add(new Waiter(session, request, callback));
        }
    }

    @Override
    public synchronized void cancelRequest(
        InternalClient session,
        SessionLockRequestCancellation request) {

        final Lock lock = theLocks.get(request.getLockName());
        if (lock == null) {
            return;
        }
        final Iterator<Waiter> waiters = lock.theWaiters.iterator();
        while (waiters.hasNext()) {
            final Waiter waiter = waiters.next();
            if (waiter.theRequest.getRequestId() == request.getRequestId() &&
                waiter.theSession.getSessionId().equals(session.getSessionId())) {
                waiters.remove();
                waiter.theCallback.fail(
                    ErrorReason.INCOMPATIBLE_STATE, "Lock request cancelled");
            }
        }
        final Waiter claimant = lock.theClaimant;
        if (claimant != null &&
            claimant.theRequest.getRequestId() == request.getRequestId() &&
            claimant.theSession.getSessionId().equals(session.getSessionId())) {
            lock.cancelClaim();
            claimant.theCallback.fail(ErrorReason.INCOMPATIBLE_STATE, "Lock request cancelled");
        }
    }

    @Override
    public synchronized boolean releaseLock(
        InternalClient session,
        SessionLockAcquisition token) {

        final Lock lock = theLocks.get(token.getLockName());
        if (lock == null ||
            lock.theHolder == null ||
            lock.theAcquisition.getSequence() != token.getSequence() ||
            !lock.theHolder.getSessionId().equals(session.getSessionId())) {
            return false;
        }
        lock.release();
        return true;
    }

    @Override
    public synchronized boolean isEmpty() {
        return theLocks.isEmpty();
    }

    @Override
    public ClientControl.SessionLockDetails getLockDetails(String name) {
        // The cluster's locks are read without this registry's monitor, as they may be held by
        // the sessions of other members
        if (theGlobalLocks != null) {
            return theGlobalLocks.getLockDetails(name);
        }
        synchronized (this) {
            final Lock lock = theLocks.get(name);
            return lock == null || lock.theHolder == null ? null : lock.details();
        }
    }

    @Override
    public Map<String, ClientControl.SessionLockDetails> getAllLockDetails() {
        if (theGlobalLocks != null) {
            return theGlobalLocks.getAllLockDetails();
        }
        synchronized (this) {
            final Map<String, ClientControl.SessionLockDetails> result = new HashMap<>();
            for (Lock lock : theLocks.values()) {
                if (lock.theHolder != null) {
                    result.put(lock.theName, lock.details());
                }
            }
            return result;
        }
    }

    /**
     * Release the locks a session holds and drop its waiting requests.
     *
     * @param closed true if the session closed, false if it lost its
     *        connection, which releases only locks of connection scope
     */
    private synchronized void releaseAll(InternalClient session, boolean closed) {
        for (Lock lock : theLocks.values().toArray(new Lock[0])) {
            if (closed) {
                lock.theWaiters.removeIf(
                    w -> w.theSession.getSessionId().equals(session.getSessionId()));
                if (lock.theClaimant != null &&
                    lock.theClaimant.theSession.getSessionId().equals(session.getSessionId())) {
                    lock.cancelClaim();
                }
            }
            if (lock.theHolder != null &&
                lock.theHolder.getSessionId().equals(session.getSessionId()) &&
                (closed ||
                    lock.theAcquisition.getScope() == SessionLockScope.UNLOCK_ON_CONNECTION_LOSS)) {
                lock.release();
            }
            else if (lock.theHolder == null && lock.theClaimant == null && lock.theWaiters.isEmpty()) {
                theLocks.remove(lock.theName);
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * A request waiting for a lock.
     */
    private static final class Waiter {
        private final InternalClient theSession;
        private final SessionLockRequest theRequest;
        private final CommandService.ServiceCallback<SessionLockAcquisition> theCallback;

        Waiter(
            InternalClient session,
            SessionLockRequest request,
            CommandService.ServiceCallback<SessionLockAcquisition> callback) {
            theSession = session;
            theRequest = request;
            theCallback = callback;
        }
    }

    /**
     * A lock, with its holder and waiting requests.
     */
    private final class Lock {
        private final String theName;
        private final Deque<Waiter> theWaiters = new ArrayDeque<>();
        private InternalClient theHolder;
        private SessionLockAcquisition theAcquisition;
        private Waiter theClaimant;
        private CompletableFuture<Long> theClaim;

        Lock(String name) {
            theName = name;
        }

        void grant(Waiter waiter) {
            if (theGlobalLocks == null) {
                granted(waiter, ++theLastSequence);
                return;
            }
            // The cluster grants the lock when no session of any member holds it
            theClaimant = waiter;
            theClaim = theGlobalLocks.lock(theName, waiter.theSession);
            theClaim.whenComplete((sequence, e) -> claimed(waiter, sequence, e));
        }

        private void granted(Waiter waiter, long sequence) {
            theHolder = waiter.theSession;
            theAcquisition = new SessionLockAcquisition(
                theName, sequence, waiter.theRequest.getScope());
            waiter.theCallback.respond(theAcquisition);
        }

        private void claimed(Waiter waiter, Long sequence, Throwable e) {
            synchronized (ServerSessionLocksImpl.this) {
                if (theClaimant != waiter) {
                    // The claim was cancelled
                    if (sequence != null) {
                        theGlobalLocks.unlock(theName, sequence);
                    }
                    return;
                }
                theClaimant = null;
                if (e == null) {
                    granted(waiter, sequence);
                }
                else {
                    waiter.theCallback.fail(ErrorReasonException.localExceptionToErrorReason(e), e.getMessage());
                    release();
                }
            }
        }

        /**
         * Give up the claim of the cluster's lock, and pass the lock to the next waiting request.
         */
        void cancelClaim() {
            theClaimant = null;
            theClaim.cancel(false);
            release();
        }

        /**
         * Pass the lock to the next waiting request, or remove it if none waits.
         */
        void release() {
            if (theGlobalLocks != null && theAcquisition != null) {
                theGlobalLocks.unlock(theName, theAcquisition.getSequence());
            }
            theHolder = null;
            theAcquisition = null;
            final Waiter next = theWaiters.poll();
            if (next == null) {
                theLocks.remove(theName);
            }
            else {
                grant(next);
            }
        }

        ClientControl.SessionLockDetails details() {
            return new SessionLockDetailsImpl(
                theServerName, theHolder.getSessionId(), theAcquisition.getSequence());
        }
    }
}
