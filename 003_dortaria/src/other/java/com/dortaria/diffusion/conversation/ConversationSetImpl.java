/*
 * Tracks the open conversations of one set, mapping each ID taken from a shared generator to a
 * Conversation whose handler is wrapped in a ResponseHandlerBulkhead. The set reserves its first
 * generated ID as a low mark and raises a high mark with each new ID. respond uses these marks to
 * tell foreign IDs from unknown ones, and reports each kind differently to the error handler. Each
 * Conversation keeps an atomic state that lets one thread at a time deliver a response while
 * discard can finish it from any thread. Finished conversations are dropped from the map, and
 * after a whole-set discard new conversations are discarded at once.
 */
package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.conversation.ConversationSetFactory.ErrorHandler;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
final class ConversationSetImpl implements ConversationSet {

    /**
     * Set numbers feed only toString, to tell sets apart in logs.
     */
    private static final AtomicLong NEXT_SET_ID = new AtomicLong(0L);

    private final long conversationSetID;
    private final ConversationIdGenerator idGenerator;
    private final ErrorHandler errorHandler;

    private final ConcurrentMap<ConversationId, Conversation> byID = new ConcurrentHashMap<>();
    private final AtomicBoolean discarded = new AtomicBoolean(false);

    /**
     * Because the generator may be shared and only increases, every ID this set creates lies in
     * the range from lowMark (exclusive) to highMark (inclusive), but IDs other sets took inside
     * that range also pass the check.
     */
    private final long lowMark;
    private final AtomicLong highMark;

    public ConversationSetImpl(ConversationIdGenerator idGenerator, ErrorHandler errorHandler) {
        this(NEXT_SET_ID.incrementAndGet(), idGenerator, errorHandler);
    }

    private ConversationSetImpl(long id, ConversationIdGenerator idGenerator, ErrorHandler errorHandler) {
        // Exclusive lower bound of the range of valid conversation IDs
        this.lowMark = idGenerator.create().getId();
        // The current highest value in the range of valid conversation IDs
        this.highMark = new AtomicLong(lowMark);
        this.conversationSetID = id;
        this.idGenerator = idGenerator;
        this.errorHandler = errorHandler;
    }

    @Override
    public ConversationId newConversation(ResponseHandler responseHandler) {
        final ConversationId id = idGenerator.create();
        // Taking the maximum stops the high mark going backwards when two threads create IDs and
        // update it out of order.
        highMark.accumulateAndGet(id.getId(), Math::max);
        final Conversation ch =
            new Conversation(new ResponseHandlerBulkhead(this, responseHandler, errorHandler));
        // The entry is put before open, so a discard triggered during onOpen, as the bulkhead does
        // when the handler throws, finds and removes it.
        byID.put(id, ch);
        ch.open(id);
        // Checking after the put means that either this check or the loop in discard() catches a
        // conversation created during a whole-set discard; if both do, the second discard finds
        // the Conversation already finished and does nothing.
        if (discarded.get()) {
            discard(id);
        }
        return id;
    }

    @Override
    public void respond(final ConversationId id, final Object response) {
        // Since the low mark comes from the generator and is never negative, the one-way ID of -1
        // always lands here as foreign.
        if (!isConversationIdValidForSet(id)) {
            errorHandler.responseForForeignConversation(id, response);
            return;
        }
        // In range but absent means the conversation already finished or was discarded, or another
        // set sharing the generator created that ID.
        final Conversation ch = byID.get(id);
        if (ch == null) {
            errorHandler.responseForUnknownConversation(id, response);
            return;
        }
        final Result r = ch.respond(id, response);
        switch (r) {
            // A racing close or discard finished the conversation first; the thread that finished
            // it removes the map entry, so it is left alone here.
            case ALREADY_FINISHED:
                errorHandler.responseForUnknownConversation(id, response);
                break;
            case HANDLED_AND_ACTIVE:
                break;
            // Any result other than the two above drops the conversation from the map.
            case HANDLED_AND_FINISHED:
            default:
                byID.remove(id);
                break;
        }
    }

    /**
     * Same routing as the one-part form, with both parts passed to the error handler and the
     * conversation.
     */
    @Override
    public void respond(final ConversationId id, final Object response1, final Object response2) {
        if (!isConversationIdValidForSet(id)) {
            errorHandler.responseForForeignConversation(id, response1, response2);
            return;
        }

        final Conversation ch = byID.get(id);
        if (ch == null) {
            errorHandler.responseForUnknownConversation(id, response1, response2);
            return;
        }
        final Result r = ch.respond(id, response1, response2);
        switch (r) {
            case ALREADY_FINISHED:
                errorHandler.responseForUnknownConversation(id, response1, response2);
                break;
            case HANDLED_AND_ACTIVE:
                break;
            case HANDLED_AND_FINISHED:
            default:
                byID.remove(id);
                break;
        }
    }

    @Override
    public void discard(final ConversationId id) {
        // Removing first gives the Conversation to just one discarding caller; a concurrent
        // respond that already fetched it finds the DISCARDED state and reports ALREADY_FINISHED.
        final Conversation ch = byID.remove(id);
        if (ch != null) {
            ch.discard(id);
        }
    }

    @Override
    public void discard() {
        // getAndSet lets only the first whole-set discard walk the map; later calls return at
        // once.
        if (discarded.getAndSet(true)) {
            return;
        }

        // The ConcurrentHashMap key set is weakly consistent, and an entry may be removed between
        // keySet and remove, hence the null check.
        for (final ConversationId id : byID.keySet()) {
            final Conversation ch = byID.remove(id);
            if (ch != null) {
                ch.discard(id);
            }
        }
    }

    @Override
    public Cancellable createCancellable(final ConversationId id) {
        return new Cancellable() {
            @Override
            public void cancel() {
                discard(id);
            }
        };
    }

    /* package */ boolean isConversationIdValidForSet(final ConversationId id) {
        // For example, with lowMark 10 and highMark 14, ID 10 is rejected, 11 to 14 pass, and 15
        // is rejected until some newConversation raises the high mark.
        final long longId = id.getId();
        return (longId > lowMark) && (longId <= highMark.get());
    }

    @Override
    public String toString() {
        return "ConversationSetImpl " + conversationSetID;
    }

    /**
     * ALREADY_FINISHED means the conversation was closed or discarded before delivery.
     * HANDLED_AND_ACTIVE means the handler wants more responses. HANDLED_AND_FINISHED means it
     * closed, or was discarded while being handled.
     */
    enum Result {
        ALREADY_FINISHED, HANDLED_AND_ACTIVE, HANDLED_AND_FINISHED
    }

    static final class Conversation {

        enum State {

            /**
             * VALID is the idle open state, RESERVED marks a delivery in progress by the thread
             * paired with it, and CLOSED and DISCARDED are final.
             */
            RESERVED(false), VALID(false), CLOSED(true), DISCARDED(true);

            private boolean finished;

            private State(final boolean finished) {
                this.finished = finished;
            }

            boolean isFinished() {
                return finished;
            }
        }

        private final ResponseHandler handler;
        /**
         * Pairing the state with the thread that set it lets the reserving thread be recognised;
         * starting at VALID means open needs no transition.
         */
        private final AtomicReference<Pair<State, Thread>> state = new AtomicReference<>(newState(State.VALID, null));

        /* package */ Conversation(final ResponseHandler handler) {
            this.handler = handler;
        }

        /**
         * Spins until it can swap in the target. It returns the current pair at once if already
         * finished, and waits while another thread holds RESERVED. The reserving thread itself may
         * pass, so a handler that discards its own conversation does not deadlock. It returns the
         * prior pair so callers can tell whether their change took effect.
         */
        private Pair<State, Thread> setState(final State target) {
            final Thread current = Thread.currentThread();
            for (;;) {
                final Pair<State, Thread> p = state.get();
                final State s = p.getFirst();
                if (s.isFinished()) {
                    return p;
                }
                if ((State.RESERVED == s) && (p.getSecond() != current)) {
                    continue;
                }
                if (state.compareAndSet(p, newState(target, current))) {
                    return p;
                }
            }
        }

        public void open(final ConversationId id) {
            assert State.VALID.equals(state.get().getFirst()) : state;
            handler.onOpen(id);
        }

        /**
         * If the state became final during the handler, for instance through the bulkhead's
         * discard on the same thread, the conversation is reported finished. Otherwise it is
         * closed or restored to its pre-reservation state. A plain set is enough because other
         * threads wait while this thread holds RESERVED.
         */
        private Result result(final Pair<State, Thread> oldState, final boolean close) {
            if (state.get().getFirst().isFinished()) {
                return Result.HANDLED_AND_FINISHED;
            }
            if (close) {
                state.set(newState(State.CLOSED, null));
                return Result.HANDLED_AND_FINISHED;
            }
            state.set(oldState);
            return Result.HANDLED_AND_ACTIVE;
        }

        public Result respond(final ConversationId id, final Object response) {
            final Pair<State, Thread> oldState = setState(State.RESERVED);
            if (oldState.getFirst().isFinished()) {
                return Result.ALREADY_FINISHED;
            }
            // close starts true so that if the handler throws, the finally block closes the
            // conversation before the exception propagates.
            boolean close = true;
            final Result r;
            try {
                close = handler.onResponse(id, response);
            } finally {
                r = result(oldState, close);
            }
            return r;
        }

        public Result respond(final ConversationId id, final Object response1, final Object response2) {
            final Pair<State, Thread> oldState = setState(State.RESERVED);
            if (oldState.getFirst().isFinished()) {
                return Result.ALREADY_FINISHED;
            }
            boolean close = true;
            Result r;
            try {
                close = handler.onResponse(id, response1, response2);
            } finally {
                r = result(oldState, close);
            }
            return r;
        }

        public void discard(final ConversationId id) {
            // onDiscard runs only when this call moved the conversation out of an unfinished
            // state, so a closed or already discarded conversation is never notified.
            final Pair<State, Thread> oldState = setState(State.DISCARDED);
            if (!oldState.getFirst().isFinished()) {
                handler.onDiscard(id);
            }
        }

        @Override
        public String toString() {
            return String.format("%s[state=%s handler=%s]", getClass().getSimpleName(), state, handler);
        }

    }

    private static Pair<Conversation.State, Thread> newState(final Conversation.State state, final Thread lastThread) {
        return Pair.of(state, lastThread);
    }

}
