package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.topics.TopicSelector;

import net.jcip.annotations.Immutable;

/**
 * A command to request topic removal using a particular selector to a remote
 * server.
 *
 */
@Immutable
public final class RemoveTopicsRequest {

    private final TopicSelector theTopicSelector;

    /**
     * Constructor.
     *
     * @param selector
     *            a TopicSelector corresponding to the topics to remove
     */
    public RemoveTopicsRequest(TopicSelector selector) {
        theTopicSelector = selector;
    }

    /**
     * Answers the selector to use on the server side to select topics to
     * remove.
     *
     * @return
     *        the selector
     */
    public TopicSelector getTopicSelector() {
        return theTopicSelector;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Only an object of exactly this class can be equal; equality then rests on the selector
        // alone.
        if (!getClass().equals(obj.getClass())) {
            return false;
        }
        final RemoveTopicsRequest other = (RemoveTopicsRequest) obj;
        // The selector must not be null, since both equals and hashCode call methods on it.
        return theTopicSelector.equals(other.theTopicSelector);
    }

    @Override
    public int hashCode() {
        // The hash depends only on the selector, matching equals; for example a selector hash of 1
        // gives 17 * 31 + 1 = 528.
        int result = 17;
        result = result * 31 + theTopicSelector.hashCode();
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Remove Topics :"); //$NON-NLS-1$
        sb.append(theTopicSelector);
        return sb.toString();
    }

}
