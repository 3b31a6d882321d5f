package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.util.Objects;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of a {@link ConversationSet}.
 * <p>Used to manage outstanding conversations.
 */
@ThreadSafe
final class ConversationSetImpl
        implements ConversationSet {

    /**
     * Shared by all sets. The first set created gets number 1, because incrementAndGet runs before
     * the value is used. The number appears only in toString.
     */
    private static final AtomicLong NEXT_SET_ID = new AtomicLong(0);

    private final long conversationSetID;

    private final ConversationIdGenerator idGenerator;

    private final ConversationSetFactory.ErrorHandler errorHandler;

    private final ConcurrentMap<ConversationId, Conversation> byID =
            new ConcurrentHashMap<ConversationId, Conversation>(
                    16, 0.75f, 1 /* one writer by default */);

    /** Number of elements in the set
    *
    * <p>Note: For performance we estimate the size using semantics similar
    * to java.util.concurrent.ConcurrentHashMap.#size().
    *
    * <p>This is reasonable because there is no method that lists the available
    * conversations. Externally perceivable side effects of handlers executing
    * as a result of an API call can be used to obtain a consistent view.
    */
    private final AtomicInteger size = new AtomicInteger();

    /**
     * Set once by the first discardAll and never cleared. From then on, every new conversation is
     * discarded as soon as it is opened.
     */
    private final AtomicReference<Throwable> setDiscardReason =
            new AtomicReference<Throwable>();

    /**
     * Constructor for creating a conversation set implementation
     *
     * @param idGenerator the generator used for conversation IDs
     * @param errorHandler control the handling of any errors in handling
     * of the conversation
     */
    ConversationSetImpl(
        ConversationIdGenerator idGenerator,
        ConversationSetFactory.ErrorHandler errorHandler) {
        this(
            NEXT_SET_ID.incrementAndGet(), idGenerator, errorHandler);
    }

    private ConversationSetImpl(
        long id, ConversationIdGenerator idGenerator,
        ConversationSetFactory.ErrorHandler errorHandler) {
        this.conversationSetID = id;
        this.idGenerator = idGenerator;
        this.errorHandler = errorHandler;
    }

    @Override
    public ConversationId newConversation(ResponseHandler responseHandler) {
        // Create new conversation.
        ConversationId id = idGenerator.create();
        final Conversation ch = new Conversation(
            new ResponseHandlerBulkhead(
                this, responseHandler, errorHandler));

        // Add the new conversation to the set.
        final Conversation old = byID.putIfAbsent(id, ch);
        // IDs from the generator must be unique within the set. putIfAbsent never replaces an
        // existing conversation.
        assert old == null : old; // Should not already exist.

        // Open the conversation.
        ch.open(id);
        // Counted after onOpen. If onOpen throws, the bulkhead discards the conversation first, so
        // the size briefly drops to -1 before returning to 0.
        size.incrementAndGet();

        // If we were in the middle of shutting the set down, we may have
        // missed this. Defer the discard of the conversation to its own
        // handling.
        final Throwable reason = setDiscardReason.get();
        if (reason != null) {
            discard(id, reason);
        }

        return id;
    }

    /**
     * Remove the conversation from the set
     *
     * @param id the ID of the  conversation
     * @return Conversation
     */
    private Conversation remove(ConversationId id) {
        // Decrement only when an entry was actually removed, so repeated discards or removes
        // cannot drive the size below the true count.
        final Conversation result = byID.remove(id);
        if (result != null) {
            size.decrementAndGet();
        }
        return result;
    }

    @Override
    public void respond(ConversationId id, Object response) {
        Conversation ch = byID.get(id);
        if (ch == null) {
            errorHandler.responseForUnknownConversation(id, response);
            return;
        }

        Result r = ch.respond(id, response);
        switch (r) {
            // The conversation ended, but it had not yet left the map. The response is reported
            // exactly like one for an unknown ID.
            case ALREADY_FINISHED:
                errorHandler.responseForUnknownConversation(id, response);
                break;

            case HANDLED_AND_FINISHED:
                // May find nothing if the handler already discarded the conversation through the
                // set.
                remove(id);
                break;

            case HANDLED_AND_ACTIVE:
                // Nothing to do.
                break;
        }
    }

    @Override
    public void respond(ConversationId id, Object response1,
            Object response2) {
        Conversation ch = byID.get(id);
        if (ch == null) {
            errorHandler.responseForUnknownConversation(id, response1, response2);
            return;
        }

        Result r = ch.respond(id, response1, response2);
        switch (r) {
            case ALREADY_FINISHED:
                errorHandler.responseForUnknownConversation(id, response1, response2);
                break;

            case HANDLED_AND_FINISHED:
                remove(id);
                break;

            case HANDLED_AND_ACTIVE:
                // Nothing to do.
                break;
        }
    }

    @Override
    public void discard(ConversationId id, Throwable reason) {
        // Removing first means only one caller gets the conversation back. A respond that fetched
        // it earlier is settled by the conversation's own state.
        Conversation ch = remove(id);
        if (ch != null) {
            ch.discard(id, reason);
        }
    }

    @Override
    public void discardAll(Throwable reason) {
        // Needed so concurrent additions discard.
        if (!setDiscardReason.compareAndSet(null, Objects.requireNonNull(reason))) {
            return; // We aren't interested in handling multiple discardAll.
        }

        // ConcurrentHashMap iteration may miss conversations added during the loop.
        // newConversation catches those through setDiscardReason. Each entry is removed as it is
        // discarded, so those later entries stay for that check to find.
        for (ConversationId id : byID.keySet()) {
            Conversation ch = remove(id);
            if (ch != null) {
                ch.discard(id, reason);
            }
        }
    }

    @Override
    public String toString() {
        return "ConversationSetImpl<" + conversationSetID + ">";
    }

    /**
     * ALREADY_FINISHED means the conversation was closed or discarded before this response
     * arrived. HANDLED_AND_ACTIVE means more responses are expected. HANDLED_AND_FINISHED means
     * the caller should remove the conversation.
     */
    enum Result {
        ALREADY_FINISHED,

        HANDLED_AND_ACTIVE,

        HANDLED_AND_FINISHED
    }

    /**
     * Runs at most one handler call at a time across threads. The same thread may re-enter from
     * inside its own handler.
     */
    static final class Conversation {

        /**
         * RESERVED means a thread is inside a response handler. VALID means the conversation is
         * open and idle. CLOSED and DISCARDED are terminal.
         */
        enum State {
            RESERVED,
            VALID,
            CLOSED,
            DISCARDED;

            boolean isFinished() {
                return this == CLOSED || this == DISCARDED;
            }
        }

        /**
         * Pairs the state with the thread holding a reservation. It starts VALID with no thread,
         * so open runs unreserved.
         */
        private final AtomicReference<Pair<State, Thread>> state
        = new AtomicReference<Pair<State, Thread>>(
            newState(State.VALID, null));

        /**
         * Written only by the reserving thread from inside its handler, and read by that same
         * thread in result.
         */
        private Throwable pendingDiscard;

        private final ResponseHandler handler;

        Conversation(ResponseHandler handler) {
            this.handler = handler;
        }

        /**
         * Returns the previous pair so the caller can restore it. A finished state is never left.
         * The reserving thread itself passes straight through.
         */
        private Pair<State, Thread> setState(State target) {
            Thread current = Thread.currentThread();

            for (;;) {
                Pair<State, Thread> p = state.get();
                State s = p.getFirst();

                if (s.isFinished()) {
                    return p;
                }

                // Spin while another thread holds the reservation.
                if (State.RESERVED == s && p.getSecond() != current) {
                    // Busy-waits with no sleep. A slow handler holds every other thread that
                    // responds to or discards this conversation.
                    continue;
                }

                if (state.compareAndSet(p, newState(target, current))) {
                    return p;
                }
            }
        }

        /**
         * Opens the conversation.
         *
         * @param id {@link ConversationId}
         */
        public void open(ConversationId id) {
            assert State.VALID.equals(state.get().getFirst()) : state;
            handler.onOpen(id);
        }

        /**
         * Runs in finally while the reservation is held. Only the outermost call, whose old state
         * was VALID, applies a pending discard. Nested calls restore the reservation and leave the
         * discard to the outer call.
         */
        private Result result(
            ConversationId id,
            Pair<State, Thread> oldState,
            boolean close) {

            if (state.get().getFirst().isFinished()) {
                return Result.HANDLED_AND_FINISHED;
            }

            if (close) {
                this.state.set(newState(State.CLOSED, null));
                return Result.HANDLED_AND_FINISHED;
            }

            else if (
                oldState.getFirst() == State.VALID
                && pendingDiscard != null) {
                // The state is set before onDiscard, so a re-entrant call sees the conversation as
                // finished.
                this.state.set(newState(State.DISCARDED, null));
                handler.onDiscard(id, pendingDiscard);
                return Result.HANDLED_AND_FINISHED;
            }

            else {
                // Restores VALID, or the same thread's outer reservation for a nested call.
                this.state.set(oldState);
                return Result.HANDLED_AND_ACTIVE;
            }
        }

        /**
         * Passes a single response to the handler.
         *
         * @param id {@link ConversationId}
         * @param response the single response
         * @return Result
         */
        public Result respond(ConversationId id, Object response) {

            Pair<State, Thread> oldState = setState(State.RESERVED);

            if (oldState.getFirst().isFinished()) {
                return Result.ALREADY_FINISHED;
            }

            // Defaults to true so an escaping throwable closes the conversation. Errors rethrown
            // by the bulkhead therefore end in CLOSED without onDiscard.
            boolean close = true;
            Result r;
            try {
                close = handler.onResponse(id, response);
            }
            finally {
                r = result(id, oldState, close);
            }
            return r;
        }

        /**
         * Passes a two parameter response to the handler.
         *
         * @param id {@link ConversationId}
         * @param response1 first response
         * @param response2 second response
         * @return Result
         */
        public Result respond(ConversationId id,
                Object response1, Object response2) {

            Pair<State, Thread> oldState = setState(State.RESERVED);

            if (oldState.getFirst().isFinished()) {
                return Result.ALREADY_FINISHED;
            }

            boolean close = true;
            Result r;
            try {
                close = handler.onResponse(id, response1, response2);
            }
            finally {
                r = result(id, oldState, close);
            }
            return r;
        }

        /**
         * Discards the conversation.
         *
         * @param id {@link ConversationId}
         * @param reason {@link Throwable}
         */
        public void discard(ConversationId id, Throwable reason) {
            // A handler that fails under the bulkhead lands here on its own thread and only
            // records the discard. result then applies it after the handler returns false.
            Pair<State, Thread> entryState = state.get();

            if (entryState.getFirst() == State.RESERVED
                && entryState.getSecond() == Thread.currentThread()) {
                // We are called from a handler. Set a pending discard.
                pendingDiscard = reason;
                return;
            }

            Pair<State, Thread> oldState = setState(State.DISCARDED);
            // onDiscard runs at most once. Discards after close or a prior discard are ignored.
            if (!oldState.getFirst().isFinished()) {
                handler.onDiscard(id, reason);
            }
        }

        @Override
        public String
            toString() {
            return String.format(
                "%s[state=%s handler=%s]",
                getClass().getSimpleName(), state, handler);
        }
    }

    private static Pair<Conversation.State, Thread> newState(
        Conversation.State state, Thread lastThread) {

        return Pair.of(state, lastThread);
    }

    @Override
    public int size() {
        // Only an estimate while other threads add or remove conversations.
        return size.get();
    }
}
