/*
 * An immutable request that holds a single topic selector. Equality, hash code, the text form and
 * the journal context all come from that one string.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.journal.Journable;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Command used to remove all topic selections.
 *
 */
@Immutable
public final class UnsubscribeAllRequest implements Journable {

    /**
     * Must be non-null for hashCode and equals to work, because both call methods on it directly.
     */
    private final String theSelector;

    /**
     * Constructor.
     *
     * @param selector the topic selector
     */
    public UnsubscribeAllRequest(String selector) {
        theSelector = selector;
    }

    /**
     * Get the topic selector.
     *
     * @return selector
     */
    public String getSelector() {
        return theSelector;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because both use only the selector string.
        return theSelector.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test also returns false for a null argument, so null is never equal to a
        // request.
        if (!(obj instanceof UnsubscribeAllRequest)) {
            return false;
        }
        UnsubscribeAllRequest other = (UnsubscribeAllRequest) obj;
        return theSelector.equals(other.theSelector);
    }

    @Override
    public String toString() {
        StringBuilder sb =
            new StringBuilder("UnsubscribeAllRequest [Selector=");
        sb.append(theSelector);
        sb.append(']');
        return sb.toString();
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // The key "selector" matches the one TopicSelectionRequest uses, so journal entries for
        // both requests share a key name. The returned map cannot be modified.
        return Collections.singletonMap("selector", theSelector);
    }
}
