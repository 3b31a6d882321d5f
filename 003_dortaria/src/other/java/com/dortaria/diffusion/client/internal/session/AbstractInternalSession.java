/*
 * Holds the state that concrete internal sessions share: server URL, principal, conversation set,
 * error handler and listener list. Session state changes happen atomically. State starts at
 * CONNECTING and changes only through setState, which tests a constraint on the current state,
 * swaps by compare-and-set and then tells each registered listener the old and new state. A
 * listener added in the constructor discards the conversation set whenever a change lands on a
 * closed state, so pending conversations end with the session. The error handler must be set
 * before getErrorHandler is called, or that call throws.
 */
package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A partial implementation of an internal session.
 *
 */
@ThreadSafe
public abstract class AbstractInternalSession implements InternalSession {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractInternalSession.class);
    private final String serverURL;
    private final ConversationSet conversations;
    private final ListenerSupport<InternalSessionListener> listenerSupport = new COWListListenerSupport<>();
    /**
     * Only setState writes this, and its compare-and-set keeps concurrent transitions from
     * silently overwriting each other.
     */
    private final AtomicReference<Session.State> state = new AtomicReference<>(Session.State.CONNECTING);
    /**
     * Null until setErrorHandler is called; getErrorHandler treats null as a misuse and throws.
     */
    private final AtomicReference<InternalErrorHandler> errorHandler = new AtomicReference<>();

    /**
     * Volatile so a principal set on one thread is visible to reads on other threads; it is not
     * coordinated with the session state.
     */
    private volatile String principal;

    /**
     * Main constructor.
     *
     * @param serverURL
     *            the URL of the server.
     * @param initialPrincipal
     *            the initial principal.
     * @param conversations
     *            the conversatons for this session.
     */
    protected AbstractInternalSession(String serverURL, String initialPrincipal, ConversationSet conversations) {
        this.serverURL = serverURL;
        this.principal = initialPrincipal;
        this.conversations = conversations;
        // Registered during construction, so the discard listener is in place before any state
        // change can be reported.
        addListener(new InternalSessionListener() {
            @Override
            public void onSessionEvent(InternalSession session, Session.State oldState, Session.State newState) {
                // Runs on every transition whose new state is closed, for example CLOSED_BY_CLIENT
                // reached through close().
                if (newState.isClosed()) {
                    conversations.discard();
                }
            }
        });
    }

    @Override
    public final void setErrorHandler(InternalErrorHandler handler) {
        errorHandler.set(handler);
    }

    @Override
    public final InternalErrorHandler getErrorHandler() {
        InternalErrorHandler result = errorHandler.get();
        // Fails instead of returning null, so callers can invoke the result directly.
        if (result == null) {
            throw new IllegalStateException("Error handler not set");
        }
        return result;
    }

    @Override
    public final void checkNotClosed() {
        // Reads the state once, so a close on another thread can still happen just after this
        // check passes.
        if (getState().isClosed()) {
            throw new SessionClosedException();
        }
    }

    @Override
    public final String getServerURL() {
        return serverURL;
    }

    @Override
    public final String getPrincipal() {
        return principal;
    }

    @Override
    public final void setPrincipal(String principal) {
        this.principal = principal;
    }

    @Override
    public final ConversationSet getConversations() {
        return conversations;
    }

    @Override
    public final void addListener(InternalSessionListener listener) {
        listenerSupport.add(listener);
    }

    @Override
    public final void removeListener(InternalSessionListener listener) {
        listenerSupport.remove(listener);
    }

    @Override
    public final Session.State getState() {
        return state.get();
    }

    @Override
    public final boolean close() {
        // Goes through the IS_NOT_CLOSED constraint, so closing a session that is already in any
        // closed state returns false and informs no listener.
        return setState(Session.State.CLOSED_BY_CLIENT);
    }

    /**
     * Constraint on the current state.
     */
    public enum CurrentStateConstraint {
        /**
         * The session has not closed.
         */
        IS_NOT_CLOSED {
            @Override
            boolean acceptable(Session.State oldState) {
                // This is the default guard, used by setState(newState) and therefore by close().
                return !oldState.isClosed();
            }
        },
        /**
         * The session is initialising.
         */
        IS_INITIALISING {
            @Override
            boolean acceptable(Session.State oldState) {
                // Accepts only CONNECTED_INITIALISING, so a transition out of initialisation does
                // not override a state that another thread reached in the meantime.
                return oldState.equals(Session.State.CONNECTED_INITIALISING);
            }
        };

        abstract boolean acceptable(Session.State oldState);
    }

    /**
     * Sets the state if the current state is acceptable.
     *
     * @param constraint
     *            the state constraint.
     * @param newState
     *            the new state.
     *
     * @return {@code true} iff the state was changed.
     */
    protected final boolean setState(CurrentStateConstraint constraint, Session.State newState) {
        // Loops until the constraint rejects the current state, the state already equals the
        // target, or this thread's compare-and-set wins; a lost race rereads the state and
        // re-checks the constraint.
        while (true) {
            Session.State oldState = getState();
            if (constraint.acceptable(oldState)) {
                // A change to the same state returns false without informing listeners, e.g.
                // setState(CONNECTING) while the state is CONNECTING.
                if (oldState == newState) {
                    return false;
                }
                if (state.compareAndSet(oldState, newState)) {
                    LOG.trace("{}: {} -> {}", this, oldState, newState);
                    // Listeners run on the winning thread after the state has changed, so a
                    // getState() call inside a listener may already show a later state set by
                    // another thread.
                    informListeners(oldState, newState);
                    return true;
                }
            }
            else {
                return false;
            }
        }
    }

    /**
     * Set the state of the session.
     *
     * @param newState
     *            the new state.
     *
     * @return {@code true} iff the state was changed.
     */
    protected final boolean setState(Session.State newState) {
        return setState(CurrentStateConstraint.IS_NOT_CLOSED, newState);
    }

    /**
     * Each listener receives this session and the exact old and new states from the
     * compare-and-set, not a fresh read.
     */
    private void informListeners(final Session.State oldState, final Session.State newState) {
        listenerSupport.apply(new ListenerSupport.Informer<InternalSessionListener>() {
            @Override
            public void inform(InternalSessionListener listener) {
                listener.onSessionEvent(AbstractInternalSession.this, oldState, newState);
            }
        });
    }
}
