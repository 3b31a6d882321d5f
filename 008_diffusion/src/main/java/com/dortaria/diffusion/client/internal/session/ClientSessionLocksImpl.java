/*
 * Acquires session locks from the server, keeps each granted acquisition in a concurrent map, and
 * hands the caller a lock whose ownership is just whether the map still maps that acquisition to
 * it. Each request carries a fresh request id, so that cancelling the caller's future can withdraw
 * the request with the same name and id. Session state events drop entries from the map without
 * contacting the server. Unlocking removes the entry first and only then asks the server to
 * release it.
 */
package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.Session.SessionLock;
import com.dortaria.diffusion.client.session.Session.SessionLockScope;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.command.services.definition.CommonServices;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Acquires, tracks and releases the session locks of one session. A lock stops being owned when
 * it is released, when the session closes, or, for {@link SessionLockScope#UNLOCK_ON_CONNECTION_LOSS},
 * when the connection is lost.
 */
public final class ClientSessionLocksImpl
    implements ClientSessionLocks, InternalSession.InternalSessionListener {

    private final InternalSession theSession;
    /**
     * Request ids start at 1 because of incrementAndGet, and are unique only within this instance.
     */
    private final AtomicLong theNextRequestId = new AtomicLong();
    /**
     * The value's identity decides ownership, so removing an entry makes the lock unowned at once.
     */
    private final Map<SessionLockAcquisition, LockImpl> theLocks = new ConcurrentHashMap<>();

    /**
     * Constructor.
     *
     * @param session the session the locks belong to
     */
    public ClientSessionLocksImpl(InternalSession session) {
        theSession = session;
        // Registered here so that every later state change of the session reaches onSessionEvent.
        session.addListener(this);
    }

    @Override
    public CompletableFuture<SessionLock> lock(String lockName, SessionLockScope scope) {
        final long requestId = theNextRequestId.incrementAndGet();

        final CompletableFuture<SessionLock> result = new CompletableFuture<>();

        theSession.getServiceLocator()
            .obtainService(CommonServices.ACQUIRE_SESSION_LOCK)
            .sendCommand(new SessionLockRequest(lockName, requestId, scope))
            .whenComplete((acquisition, t) -> {
                if (t != null) {
                    result.completeExceptionally(t);
                    return;
                }
                final LockImpl lock = new LockImpl(acquisition);
                // The holder asking again is given the acquisition it holds: complete with its lock
                final LockImpl held = theLocks.putIfAbsent(acquisition, lock);
                // complete fails once the caller's future is already done, for example cancelled.
                // When held is not null, the lock belongs to an earlier caller and is kept even
                // then.
                if (!result.complete(held != null ? held : lock) && held == null) {
                    // The caller no longer waits for it: give it back
                    lock.unlock();
                }
            });

        result.whenComplete((v, t) -> {
            // A future that failed because the server refused the request sends no cancellation;
            // only a cancelled one does. If it is cancelled before the reply, both the
            // cancellation and the later unlock of the late lock are sent.
            if (result.isCancelled()) {
                theSession.getServiceLocator()
                    .obtainService(CommonServices.CANCEL_ACQUIRE_SESSION_LOCK)
                    .sendCommand(new SessionLockRequestCancellation(lockName, requestId));
            }
        });

        return result;
    }

    @Override
    public void onSessionEvent(
        InternalSession session,
        Session.State oldState,
        Session.State newState) {

        // Closing drops every lock. Losing the connection drops only the UNLOCK_ON_CONNECTION_LOSS
        // locks, and the other locks stay owned.
        if (newState.isClosed()) {
            theLocks.clear();
        }
        else if (!newState.isConnected()) {
            theLocks.keySet().removeIf(
                a -> a.getScope() == SessionLockScope.UNLOCK_ON_CONNECTION_LOSS);
        }
    }

    /**
     * A lock held by this session while it is in the map of locks.
     */
    private final class LockImpl implements SessionLock {
        private final SessionLockAcquisition theAcquisition;

        private LockImpl(SessionLockAcquisition acquisition) {
            theAcquisition = acquisition;
        }

        @Override
        public String getName() {
            return theAcquisition.getLockName();
        }

        @Override
        public long getSequence() {
            return theAcquisition.getSequence();
        }

        @Override
        public boolean isOwned() {
            // Compares by identity, so a lock dropped by a session event, or already unlocked,
            // reports false.
            return theLocks.get(theAcquisition) == this;
        }

        @Override
        public SessionLockScope getScope() {
            return theAcquisition.getScope();
        }

        @Override
        public CompletableFuture<Boolean> unlock() {
            // The two-argument remove is atomic, so the release is sent only once: a second
            // unlock, or an unlock after a session event dropped the lock, returns a future
            // already completed with false.
            if (!theLocks.remove(theAcquisition, this)) {
                return CompletableFuture.completedFuture(false);
            }
            return theSession.getServiceLocator()
                .obtainService(CommonServices.RELEASE_SESSION_LOCK)
                .sendCommand(theAcquisition);
        }

        @Override
        public String toString() {
            return "SessionLock[" + getName() + ", " + getSequence() + ", " + getScope() + "]";
        }
    }
}
