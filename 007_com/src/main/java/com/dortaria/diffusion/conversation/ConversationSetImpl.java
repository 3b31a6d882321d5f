package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import java8.util.Objects;
import java8.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * An implementation of {@link ConversationSet}.
 *
 * This supports multiple simultaneous actions on the constituent conversations,
 * across multiple threads.
 *
 * These concurrent responses to different conversations are maintained by
 * locking around a conversation's state rather than on the set as an aggregate.
 *
 * See {@link ConversationIdGenerator} for details of the conversation IDs.
 *
 */
@ThreadSafe
public final class ConversationSetImpl implements ConversationSet {
    private static final Logger LOG = I18nLogger.getLogger(ConversationSetImpl.class);

    /**
     * Source of unique identifiers for sets of conversations
     */
    private static final AtomicLong NEXT_SET_ID = new AtomicLong(0L);

    /**
     * Unique identifiers to distinguish this set of conversations from others
     * for logging and debugging purposes.
     */
    private final long conversationSetID;

    /**
     * Generates identifiers for new conversations
     */
    private final ConversationIdGenerator idGenerator;

    /**
     * Map of open conversations, by their ID
     */
    private final ConcurrentMap<ConversationId, Conversation> byID = new ConcurrentHashMap<>(16, 0.75f, 1);

    /**
     * Whether the ConversationSet has been closed
     */
    private final AtomicReference<Throwable> setDiscardReason = new AtomicReference<>();

    /**
     * Create a new conversation set.
     *
     * @param idGenerator generator of IDs
     */
    ConversationSetImpl(ConversationIdGenerator idGenerator) {
        // Set IDs start at 1 and are used only in toString.
        this.conversationSetID = NEXT_SET_ID.incrementAndGet();
        this.idGenerator = idGenerator;
    }

    @Override
    public ConversationId newConversation(ResponseHandler responseHandler) {
        // A no-op onOpen: the caller only needs the generated ID returned.
        return newConversation(cid -> { }, responseHandler);
    }

    @Override
    public ConversationId newConversation(Consumer<ConversationId> onOpen, ResponseHandler responseHandler) {
        final ConversationId cid = idGenerator.create();
        final Conversation ch = new Conversation(responseHandler);
        // The conversation is registered before onOpen runs, so a response that arrives while
        // onOpen is still running can be routed.
        final Conversation old = byID.putIfAbsent(cid, ch);
        // The generator must not reuse an ID that is still live. This is only checked when
        // assertions are enabled.
        assert old == null : old;

        try {
            onOpen.accept(cid);
        } catch (Throwable t) {
            // If onOpen fails, the conversation is marked EXCEPTION and removed without calling
            // onDiscard. The throwable then goes back to the caller.
            completedExceptionally(cid, ch, t);
            throw t;
        }
        // This check comes after the insert. Either discardAll's iteration sees the new entry, or
        // this read sees its reason, so a racing discardAll never leaves the conversation open.
        final Throwable reason = setDiscardReason.get();
        if (null != reason) {
            discard(cid, reason);
        }
        return cid;
    }

    /**
     * The conversation's handler has thrown an exception. Tidy it up.
     *
     * @param cid conversation id
     * @param c conversation's handler
     * @param reason of exception
     */
    private void completedExceptionally(ConversationId cid, Conversation c, Throwable reason) {
        LOG.debug("CONVERSATION_APPLICATION_HANDLER_EXCEPTION", cid, reason);
        // setFinished keeps any earlier finished state.
        c.setFinished(State.EXCEPTION);
        byID.remove(cid);
    }

    @Override
    public void respond(ConversationId cid, Object response) throws NoSuchConversationException {
        final Conversation ch = byID.get(cid);
        if (null == ch) {
            LOG.debug("No conversation for cid={} response={}", cid, response);
            throw new NoSuchConversationException(cid);
        }
        final Result r = ch.respond(cid, response);
        switch (r) {
        case HANDLED_AND_ACTIVE:
            break;
        // Another thread or a reentrant call already finished the conversation, so it is reported
        // as unknown.
        case ALREADY_FINISHED:
            throw new NoSuchConversationException(cid);
        default:
            byID.remove(cid);
            break;
        }
    }

    @Override
    public void respondIfPresent(ConversationId cid, Object response) {
        final Conversation ch = byID.get(cid);
        if (null == ch) {
            LOG.debug("No conversation for cid={} response ={}", cid, response);
            return;
        }
        // Unlike respond, an already finished conversation is ignored here.
        if (ch.respond(cid, response) == Result.HANDLED_AND_FINISHED) {
            byID.remove(cid);
        }
    }

    @Override
    public void discard(ConversationId cid, Throwable reason) {
        // The entry is removed first, so later responses find nothing. A discard that arrives
        // during the handler's own call is deferred by the conversation.
        final Conversation ch = byID.remove(cid);
        if (null != ch) {
            ch.discard(cid, reason);
        }
    }

    @Override
    public void discardAll(final Throwable reason) {
        // Only the first reason wins, and later calls do nothing. The reason must be non-null
        // because null means the set is still open.
        if (!setDiscardReason.compareAndSet(null, Objects.requireNonNull(reason))) {
            return;
        }
        // Each entry is removed as it is discarded. Entries added after the iteration are left for
        // newConversation's own reason check to discard.
        for (Map.Entry<ConversationId, Conversation> e : byID.entrySet()) {
            final Conversation ch = e.getValue();
            if (null != ch && byID.remove(e.getKey(), ch)) {
                ch.discard(e.getKey(), reason);
            }
        }
    }

    @Override
    public String toString() {
        return "ConversationSetImpl<" + conversationSetID + ">";
    }

    @Override
    public int estimatedSize() {
        // A concurrent map size, which may already be stale when read.
        return byID.size();
    }

    /**
     * Possible results of calling {@link Conversation#respond(ConversationId, Object)}.
     */
    enum Result {
        ALREADY_FINISHED,
        HANDLED_AND_ACTIVE,
        HANDLED_AND_FINISHED
    }

    /**
     * Possible states of a {@link Conversation}.
     */
    enum State {
        UNRESERVED, RESERVED, CLOSED, DISCARDED, EXCEPTION;

        /**
         * @return whether the conversation is finished
         */
        boolean isFinished() {
            // UNRESERVED and RESERVED are open. The other three states are terminal and never
            // change.
            return this != UNRESERVED && this != RESERVED;
        }
    }

    /**
     * State of a conversation.
     */
    final class Conversation {
        private final ResponseHandler handler;
        @GuardedBy("this")
        private State state = State.UNRESERVED;
        @GuardedBy("this")
        private Throwable pendingDiscard;

        /**
         * Create a new conversation, without reference to the ID or other state.
         *
         * @param handler for responses
         */
        Conversation(ResponseHandler handler) {
            this.handler = handler;
        }

        /**
         * {@link State#isFinished Finish} the conversation.
         *
         * @param target state to permanently set
         */
        synchronized void setFinished(State target) {
            // Whichever terminal state is set first stays.
            if (!state.isFinished()) {
                state = target;
            }
        }

        /**
         * Respond to the conversation.
         *
         * @param cid conversation id
         * @param response to some request
         * @return relevant outcome
         */
        synchronized Result respond(ConversationId cid, Object response) {
            final State oldState = state;
            if (oldState.isFinished()) {
                return Result.ALREADY_FINISHED;
            }
            // Both respond and discard hold this monitor. So discard sees RESERVED only when the
            // handler calls back into it on this thread, and it then defers through
            // pendingDiscard.
            state = State.RESERVED;
            final boolean close;
            try {
                close = handler.onResponse(cid, response);
            } catch (Throwable t) {
                // The conversation becomes EXCEPTION, its entry is removed and the throwable is
                // rethrown; onDiscard is not called.
                completedExceptionally(cid, this, t);
                throw t;
            }
            // A reentrant respond from the handler may already have closed the conversation.
            if (state.isFinished()) {
                return Result.HANDLED_AND_FINISHED;
            }
            // Closing takes priority over a pending discard, and onDiscard is then not called.
            if (close) {
                state = State.CLOSED;
                return Result.HANDLED_AND_FINISHED;
            }
            // Only the outermost call delivers a pending discard. A nested call leaves it for the
            // outer one.
            if (oldState == State.UNRESERVED && null != pendingDiscard) {
                state = State.DISCARDED;
                notifyDiscard(cid, pendingDiscard);
                return Result.HANDLED_AND_FINISHED;
            }

            /* could be able to tell conversationSet to close before we tell conversation */
            state = oldState;
            return Result.HANDLED_AND_ACTIVE;
        }

        /**
         * Discard the conversation.
         *
         * @param cid conversation id
         * @param reason for discarding
         */
        synchronized void discard(ConversationId cid, Throwable reason) {
            final State oldState = state;
            if (oldState == State.RESERVED) {
                this.pendingDiscard = reason;
            } else {
                // Only a conversation that was still open gets notified, so onDiscard is called at
                // most once.
                state = State.DISCARDED;
                if (oldState == State.UNRESERVED) {
                    notifyDiscard(cid, reason);
                }
            }
        }

        @Override
        public String toString() {
            return String.format("%s[state=%s handler=%s]",
                getClass().getSimpleName(),
                state,
                handler);
        }

        /**
         * Delegate to the handler a protected call to the discard method.
         *
         * @param cid conversation id
         * @param reason for discarding
         */
        private void notifyDiscard(ConversationId cid, Throwable reason) {
            try {
                handler.onDiscard(cid, reason);
            } catch (Exception e) {
                // Exceptions are logged and swallowed so discardAll can continue with the other
                // conversations. Errors and other throwables are logged and rethrown.
                LOG.error("CONVERSATION_APPLICATION_HANDLER_EXCEPTION", cid, e);
            } catch (Throwable t) {
                LOG.error("CONVERSATION_APPLICATION_HANDLER_EXCEPTION", cid, t);
                throw t;
            }
        }
    }
}
