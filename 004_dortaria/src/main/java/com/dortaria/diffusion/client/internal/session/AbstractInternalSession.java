/*
 * Holds the state shared by session implementations: lifecycle state, listeners, error handler,
 * principal and the current conversation set. Every state change goes through a compare-and-set
 * loop that refuses changes out of a closed state and changes to the same state, then tells every
 * listener the old and new state. A ClosedSessionListener registered in the constructor discards
 * all open conversations with SessionClosedException from its onClosed callback. Subclasses can
 * replace the conversation set, which fails the old conversations and points flow measurement at
 * the new set.
 */
package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.flowcontrol.ConversationSetFlowMeasurement;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract base class for implementations of {@link InternalSession}.
 *
 */
@ThreadSafe
public abstract class AbstractInternalSession implements InternalSession {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractInternalSession.class);

    /**
     * Must always measure the current conversation set, so replaceConversationSet updates it
     * together with the conversations field.
     */
    private final ConversationSetFlowMeasurement conversationFlowMeasurement;
    private final SessionConversationSetFactory conversationSetFactory;
    /**
     * Volatile so that getConversations returns a replacement set to other threads without
     * locking.
     */
    private volatile ConversationSet conversations;
    private final ListenerSupport<InternalSessionListener> listenerSupport =
        new COWListListenerSupport<>();
    /**
     * Starts in CONNECTING and changes only through the compare-and-set loop in setState.
     */
    private final AtomicReference<Session.State> state =
        new AtomicReference<>(Session.State.CONNECTING);
    /**
     * Null until setErrorHandler is called; getErrorHandler throws rather than return null.
     */
    private final AtomicReference<InternalErrorHandler> errorHandler =
        new AtomicReference<>();
    private volatile String principal;

    protected AbstractInternalSession(
            SessionConversationSetFactory conversationSetFactory,
            ConversationSet conversations,
            ConversationSetFlowMeasurement conversationFlowMeasurement) {

        this.conversationSetFactory = conversationSetFactory;
        this.conversations = conversations;
        this.conversationFlowMeasurement = conversationFlowMeasurement;
        addListener(
            new ClosedSessionListener() {

                @Override
                public void onClosed() {
                    LOG.trace("Discarding open conversations because of session close");
                    // Reads the set at close time, so after a replacement the current set, not the
                    // one given to the constructor, is discarded.
                    AbstractInternalSession.this.getConversations().discardAll(new SessionClosedException());
                }
            });
    }

    @Override
    public final void setErrorHandler(InternalErrorHandler h) {
        errorHandler.set(h);
    }

    @Override
    public final InternalErrorHandler getErrorHandler() {
        final InternalErrorHandler result = errorHandler.get();
        if (result == null) {
            throw new IllegalStateException("Error handler not set");
        }
        return result;
    }

    @Override
    public final void checkNotClosed() {
        if (getState().isClosed()) {
            throw new SessionClosedException();
        }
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
    public final void addListener(InternalSessionListener l) {
        listenerSupport.add(l);
    }

    @Override
    public final void removeListener(InternalSessionListener l) {
        listenerSupport.remove(l);
    }

    @Override
    public final Session.State getState() {
        return state.get();
    }

    @Override
    public final boolean close() {
        // Returns false if the session is already in any closed state; for example, a second close
        // after CLOSED_BY_CLIENT changes nothing and informs no listener.
        return setState(Session.State.CLOSED_BY_CLIENT);
    }

    public enum CurrentStateConstraint {

        /**
         * The state must not be
         * {@link Session.State#isClosed() closed}.
         */
        IS_NOT_CLOSED {

            @Override
            boolean acceptable(Session.State oldState) {
                return !oldState.isClosed();
            }
        };

        /**
         * @param oldState
         *            the state
         * @return <code>true</code> iff the state is acceptable given this
         *         constraint
         */
        abstract boolean acceptable(Session.State oldState);
    }

    /**
     * The new set is published before the old one is discarded, so work started by the discard
     * callbacks opens conversations in the new set.
     */
    protected void replaceConversationSet(Throwable reason) {
        final ConversationSet oldConversations = conversations;
        final ConversationSet newConversations =
            conversationSetFactory.newConversationSet();
        conversations = newConversations;
        conversationFlowMeasurement.setConversationSetToMeasure(
            newConversations);
        oldConversations.discardAll(reason);
        LOG.debug("Replaced {} with {} because '{}'",
            oldConversations, newConversations, reason);
    }

    /**
     * Sets the state, if the constraint is satisfied.
     * <P>
     * Note the state will only be set if it would have a different value and
     * the current state satisfies the constraint.
     *
     * @param constraint
     *            the constraint that must be satisfied by the current state
     * @param newState
     *            the new value
     *
     * @return {@code true} iff the state was set otherwise <code>false</code>
     */
    protected final boolean setState(
        CurrentStateConstraint constraint,
        final Session.State newState) {

        Session.State oldState;
        do {
            // If another thread changes the state between this read and compareAndSet, the loop
            // retries and checks the constraint again, so a concurrent close makes this call
            // return false.
            oldState = getState();
            if (!constraint.acceptable(oldState) ||
                oldState == newState) {
                return false;
            }
        } while (!state.compareAndSet(oldState, newState));
        LOG.trace("{}: {} -> {}", this, oldState, newState);
        // Listeners are told only after the compare-and-set succeeds, on the calling thread, so
        // each successful transition is reported once.
        informListeners(oldState, newState);
        return true;
    }

    /**
     * Sets the state, if the current state is not
     * {@link Session.State#isClosed() closed}.
     *
     * @param newState
     *            the new value
     *
     * @return {@code true} iff the state was set otherwise <code>false</code>
     */
    protected final boolean setState(Session.State newState) {
        return setState(CurrentStateConstraint.IS_NOT_CLOSED, newState);
    }

    private void informListeners(final Session.State oldState, final Session.State newState) {
        listenerSupport.apply(new ListenerSupport.Informer<InternalSessionListener>() {

            @Override
            public void inform(InternalSessionListener listener) {
                listener.onSessionEvent(AbstractInternalSession.this, oldState, newState);
            }
        });
    }
}
