/*
 * Hands out conversation IDs in increasing order from one atomic counter, so concurrent callers
 * each get a distinct value. Once the counter has passed Long.MAX_VALUE and wrapped to negative
 * values, create throws instead of returning an ID.
 */
package com.dortaria.diffusion.conversation;

import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class ConversationIdGenerator {

    //
    // FIELDS
    // ------------------------------

    private final AtomicLong next;

    //
    // CONSTRUCTORS
    // ------------------------------

    public ConversationIdGenerator() {
        this(0L);
    }

    /* package */ ConversationIdGenerator(final long seed) {
        this.next = new AtomicLong(seed);
    }

    //
    // METHODS
    // ------------------------------

    public ConversationId create() {
        // getAndIncrement returns the old value, so after Long.MAX_VALUE is handed out the counter
        // wraps to Long.MIN_VALUE and later calls see negative values.
        final long id = next.getAndIncrement();
        if (id < 0) {
            throw new ConversationIdsExhausted(this);
        }
        return new ConversationId(id);
    }

    @Override
    public String toString() {
        final long nextId = next.get();
        if (nextId < 0L) {
            return "ConversationIdGenerator (values exhausted)";
        } else {
            return "ConversationIdGenerator (next value: " + nextId + ")";
        }
    }
}
