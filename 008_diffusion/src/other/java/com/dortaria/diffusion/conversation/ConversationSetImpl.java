package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Concrete implementation of {@link ConversationSet}.
 *
 */
@ThreadSafe
public final class ConversationSetImpl implements ConversationSet {

    /**
     * The logger for this class.
     */
    private static final Logger LOG = I18nLogger.getLogger(ConversationSetImpl.class);

    /**
     * Internal counter to provide instance-specific IDs.
     */
    private static final AtomicLong NEXT_SET_ID = new AtomicLong(0);

    /**
     * Internal instance ID. Used for toString.
     */
    private final long conversationSetID;

    /**
     * The {@link ConversationIdGenerator}.
     */
    private final ConversationIdGenerator idGenerator;

    /**
     * The {@link ConcurrentMap} that maps {@link ConversationId} to a {@link Conversation}.
     */
    private final ConcurrentMap<ConversationId, Conversation> byID = new ConcurrentHashMap<>(
        16,
        0.75f,
        1);

    /**
     * If all conversations are de-registered and discarded, and any conversations in the state of being created are
     * immediately discarded, this field is non-null with the reason those conversations were discarded, and no new
     * conversations should be created.
     */
    private final AtomicReference<Throwable> setDiscardReason = new AtomicReference<>();

    /**
     * Constructor
     *
     * @param idGenerator the {@link ConversationIdGenerator}.
     */
    /* package */ ConversationSetImpl(ConversationIdGenerator idGenerator) {
        // IDs start at 1 and are shared across all instances. They are used only by toString.
        this.conversationSetID = NEXT_SET_ID.incrementAndGet();
        this.idGenerator = idGenerator;
    }

    @Override
    public ConversationId newConversation(ResponseHandler responseHandler) {
        return newConversation(cid -> {
            // Do nothing
        }, responseHandler);
    }

    @Override
    public ConversationId newConversation(Consumer<ConversationId> onOpen, ResponseHandler responseHandler) {
        ConversationId id = idGenerator.create();
        Conversation ch = new Conversation(responseHandler);
        // Registered before onOpen runs, so a respond made during onOpen finds the conversation.
        Conversation old = byID.putIfAbsent(id, ch);
        // Assumes the generator never repeats an ID within this set.
        assert old == null : old;
        try {
            onOpen.accept(id);
        } catch (Throwable t) {
            // Marks the conversation EXCEPTION, removes it and rethrows to the caller. The
            // handler's onDiscard is not called.
            completedExceptionally(id, ch, t);
            throw t;
        }

        // In case the set was discarded while the conversation was being created, destroy the conversation. onOpen
        // has already been called at this point.
        Throwable reason = setDiscardReason.get();
        // Checked after the insert, so a discardAll that cleared the map before the put still has
        // this conversation discarded here.
        if (reason != null) {
            byID.remove(id);
            ch.discard(id, reason);
        }
        return id;
    }

    /**
     * Application threw an exception, so remove the conversation and log.
     * 
     * @param id The {@link ConversationId}.
     * @param c The {@link Conversation}.
     * @param t The exception.
     */
    private void completedExceptionally(ConversationId id, Conversation c, Throwable t) {
        LOG.debug("CONVERSATION_APPLICATION_HANDLER_EXCEPTION", id, t);
        c.setFinished(State.EXCEPTION);
        byID.remove(id);
    }

    @Override
    public void respond(ConversationId id, Object response) throws NoSuchConversationException {
        Conversation ch = byID.get(id);
        if (ch == null) {
            LOG.debug("No conversation for cid={} response={}", id, response);
            throw new NoSuchConversationException(id);
        }
        // Runs the handler under the conversation's lock, so responses to one conversation never
        // overlap.
        Result r = ch.respond(id, response);
        switch (r) {
            case ALREADY_FINISHED:
                // Race to discard it between the get above and respond here.
                throw new NoSuchConversationException(id);
            case HANDLED_AND_ACTIVE:
                break;
            // HANDLED_AND_FINISHED: the conversation is closed or discarded, so it leaves the map.
            default:
                byID.remove(id);
                break;
        }
    }

    @Override
    public void respondIfPresent(ConversationId id, Object response) {
        Conversation ch = byID.get(id);
        if (ch == null) {
            LOG.debug("No conversation for cid={} response ={}", id, response);
            return;
        }
        // Unlike respond, an already finished conversation is ignored without an exception.
        if (ch.respond(id, response) == Result.HANDLED_AND_FINISHED) {
            byID.remove(id);
        }
    }

    @Override
    public void discard(ConversationId id, Throwable reason) {
        // Removed first, so later lookups miss it even while a discard waits for an in-progress
        // response.
        Conversation ch = byID.remove(id);
        if (ch != null) {
            ch.discard(id, reason);
        }
    }

    @Override
    public void discardAll(Throwable reason) {
        // Only the first call takes effect; later calls return without notifying anyone. A null
        // reason throws NullPointerException before any state changes.
        if (!setDiscardReason.compareAndSet(null, Objects.requireNonNull(reason))) {
            return;
        }
        // Iteration is weakly consistent, so a conversation added concurrently may be missed.
        // newConversation covers that case by checking setDiscardReason after its insert. Each
        // entry is removed as it is discarded, so those later entries stay for that check to find.
        for (Map.Entry<ConversationId, Conversation> e : byID.entrySet()) {
            Conversation ch = e.getValue();
            if (ch != null && byID.remove(e.getKey(), ch)) {
                ch.discard(e.getKey(), reason);
            }
        }
    }

    @Override
    public String toString() {
        return "ConversationSetImpl<" + conversationSetID + ">";
    }

    /**
     * Returns the current number of conversations in {@link #byID}. The value may race with concurrent changes made
     * by other threads.
     *
     * @return estimated size of conversation set.
     */
    @Override
    public int estimatedSize() {
        return byID.size();
    }

    /**
     * Return value from {@link Conversation#respond(ConversationId, Object)}.
     *
     */
    enum Result {
        /** The conversation was already in a finished state. */
        ALREADY_FINISHED,
        /** The handler was called and the conversation is still active. */
        HANDLED_AND_ACTIVE,
        /** The handler was called and this resulted in the conversation becoming finished. */
        HANDLED_AND_FINISHED;
    }

    /**
     * Conversation lifecycle.
     *
     */
    enum State {
        /** The conversation is not being responded to. */
        UNRESERVED,
        /** The conversation is being responded to. */
        RESERVED,
        /** The conversation was closed because the response handler closed it. */
        CLOSED,
        /** The conversation was discarded. */
        DISCARDED,
        /** The responder threw an exception into our code. */
        EXCEPTION;

        boolean isFinished() {
            // CLOSED, DISCARDED and EXCEPTION are final. Every transition method checks for these
            // before changing state.
            return this != UNRESERVED && this != RESERVED;
        }
    }

    /**
     * State for a single response handler and its response control.
     */
    final class Conversation {

        /**
         * Handler for responses. Calls to this handler are serialised.
         */
        private final ResponseHandler handler;

        /** State of the conversation. */
        @GuardedBy("this")
        private State state = State.UNRESERVED;

        /**
         * Reason for discarding. Set when the conversation is discarded while in the response callback. If the value
         * is non-null at the end of the callback, calls {@link #notifyDiscard(ConversationId, Throwable)}.
         */
        @GuardedBy("this")
        private Throwable pendingDiscard;

        /**
         * Constructor.
         */
        /* package */ Conversation(ResponseHandler handler) {
            this.handler = handler;
        }

        /**
         * Set the state of the conversation to finished. If it is already in a finished state, this call is ignored.
         *
         * @param target Target finished state.
         */
        /* package */ synchronized void setFinished(State target) {
            // The first finished state wins. For example, EXCEPTION after DISCARDED leaves the
            // state DISCARDED.
            if (!state.isFinished()) {
                state = target;
            }
        }

        /**
         * Call {@link ResponseHandler#onResponse(ConversationId, Object)} on underlying handler.
         *
         * @param id Conversation ID.
         * @param response Response to pass onto {@link ResponseHandler#onResponse(ConversationId, Object)} on.
         *
         * @return {@link Result#ALREADY_FINISHED} if the conversation was already finished,
         *         {@link Result#HANDLED_AND_FINISHED} if conversation is now finished. Else
         *         {@link Result#HANDLED_AND_ACTIVE}.
         */
        /* package */ synchronized Result respond(ConversationId id, Object response) {
            State oldState = state;
            if (oldState.isFinished()) {
                return Result.ALREADY_FINISHED;
            }
            // RESERVED marks a response in progress, so discard only records a pendingDiscard
            // instead of notifying during the callback. The lock is reentrant, so the handler's
            // own thread can reach discard or respond here.
            state = State.RESERVED;

            boolean close;
            try {
                close = handler.onResponse(id, response);
            } catch (Throwable t) {
                // Marks EXCEPTION and removes the conversation, then rethrows. Any pending discard
                // is not notified.
                completedExceptionally(id, this, t);
                throw t;
            }

            // A nested call from within the handler on this thread has already finished it. That
            // state is kept and reported as finished.
            if (state.isFinished()) {
                // Discarded in the callback. Do not update
            } else if (close) {
                state = State.CLOSED;
                return Result.HANDLED_AND_FINISHED;
            } else if (oldState == State.UNRESERVED && pendingDiscard != null) {
                state = State.DISCARDED;
                notifyDiscard(id, pendingDiscard);
                return Result.HANDLED_AND_FINISHED;
            } else {
                // Ready for the next response. A nested call restores RESERVED, so a pending discard
                // is handled when the outer call returns.
                state = oldState;
                return Result.HANDLED_AND_ACTIVE;
            }
            return Result.HANDLED_AND_FINISHED;
        }

        /**
         * Discard the conversation.
         *
         * @param id the {@link ConversationId}
         * @param reason the reason for discarding this conversation
         */
        /* package */ synchronized void discard(ConversationId id, Throwable reason) {
            State oldState = state;
            // A response is in progress, so only the reason is recorded, and respond notifies once
            // the handler returns. A later discard overwrites an earlier reason.
            if (oldState == State.RESERVED) {
                pendingDiscard = reason;
            } else {
                state = State.DISCARDED;
                // Only an active conversation is notified. A finished one is marked DISCARDED
                // without calling the handler again.
                if (oldState == State.UNRESERVED) {
                    notifyDiscard(id, reason);
                }
            }
        }

        @Override
        public String toString() {
            return String.format("%s[state=%s handler=%s]", getClass().getSimpleName(), state, handler);
        }

        /**
         * Inform the handler that it has been discarded.
         *
         * @param id The {@link ConversationId}.
         * @param reason reason for discarding.
         */
        private void notifyDiscard(ConversationId id, Throwable reason) {
            try {
                // Always called while the conversation's lock is held.
                handler.onDiscard(id, reason);
            } catch (Exception e) {
                // Exceptions are logged and swallowed so that discard and discardAll carry on.
                // Other Throwables, such as Errors, are logged and rethrown.
                LOG.error("CONVERSATION_APPLICATION_HANDLER_EXCEPTION", id, e);
            } catch (Throwable t) {
                LOG.error("CONVERSATION_APPLICATION_HANDLER_EXCEPTION", id, t);
                throw t;
            }
        }

    }
}
