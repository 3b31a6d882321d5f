package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A conversation ID is a token allowing responses to future messages to be
 * correlated with the original message, and therefore with the original sending entity.
 */
@Immutable
public final class ConversationId implements Journable {

    /**
     * The conversation ID of every one-way message, which has no response. The
     * {@link ConversationIdGenerator} never creates a negative ID, so this
     * ID is never that of a conversation.
     */
    public static final ConversationId ONEWAY_CID = new ConversationId(-1L);

    private final long id;

    public ConversationId(final long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32, the same scheme as Long.hashCode, so ids that
        // differ only in the upper half still hash differently.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final ConversationId other = (ConversationId) o;
        return id == other.id;
    }

    @Override
    public String toString() {
        return String.format("<%d>", id);
    }

    @Deprecated
    public String getStringRepresentation() {
        return Long.toString(id);
    }

    /**
     * Accepts only what Long.parseLong accepts, e.g. "42". A null or non-numeric string is
     * rethrown as IllegalArgumentException.
     */
    @Deprecated
    public static ConversationId fromStringRepresentation(final String s) {
        try {
            final long id = Long.parseLong(s);
            return new ConversationId(id);
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("Not a ConversationID: " + s, e);
        }
    }

    /**
     * A new map is built on each call, so callers may add entries to it.
     */
    @Override
    public Map<String, Object> getJournableContext() {
        final Map<String, Object> context = new LinkedHashMap<>(2);
        context.put("cid", id);
        return context;
    }
}
