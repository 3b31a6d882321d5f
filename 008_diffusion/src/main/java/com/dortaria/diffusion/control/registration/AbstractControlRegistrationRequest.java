/*
 * Pairs a registration parameters object with a conversation ID as one immutable request.
 * Equality, hashing and text form are built from both values, and the journal context merges the
 * entries from both. Concrete subclasses only fix the parameters type.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.journal.Journable;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Base implementation of {@link ControlRegistrationRequest}.
 *
 */
@Immutable
/* package */ abstract class AbstractControlRegistrationRequest<K extends ControlRegistrationParameters>
    implements ControlRegistrationRequest<K>, Journable {

    /**
     * The registration parameters.
     */
    private final K key;

    /**
     * The {@link ConversationId} of the request.
     */
    private final ConversationId cid;

    /**
     * Constructor.
     *
     * @param parameters the {@link ControlRegistrationParameters} for this request.
     * @param cid the {@link ConversationId} of the request.
     */
    /* package */ AbstractControlRegistrationRequest(K parameters, ConversationId cid) {
        this.key = parameters;
        this.cid = cid;
    }

    @Override
    public K getParameters() {
        return key;
    }

    @Override
    public ConversationId getConversationID() {
        return cid;
    }

    @Override
    public int hashCode() {
        // Both fields are dereferenced here, so a null parameters object or conversation ID makes
        // hashing throw.
        return cid.hashCode() * 31 + key.hashCode();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means instances of two different subclasses never compare equal,
        // even with the same fields, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The class check above fixes the runtime class, but the type argument itself is
        // unchecked.
        AbstractControlRegistrationRequest<? super K> other = (AbstractControlRegistrationRequest<? super K>) o;
        return cid.equals(other.cid)
            && key.equals(other.key);
    }

    @Override
    public String toString() {
        return String.format("%s(%s, %s)", getClass().getSimpleName(), key, cid);
    }

    @Override
    public final Map<String, Object> getJournableContext() {
        // The parameters build a fresh map on each call, so adding to it changes nothing stored.
        Map<String, Object> context = getParameters().getJournableContext();
        // Conversation ID entries are added last, so they replace any parameter entry with the
        // same key.
        context.putAll(cid.getJournableContext());
        return context;
    }

}
