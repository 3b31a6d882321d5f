/*
 * Holds the topic selector that picks out the topics a remove request applies to, and gives it
 * value semantics. Two requests are equal exactly when their selectors are equal, and hashCode and
 * toString are built from the selector alone.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import net.jcip.annotations.Immutable;

/**
 * RemoveTopicsRequest details selection of topics to remove.
 *
 *
 */
@Immutable
public final class RemoveTopicsRequest {

    /** topic selector expression */
    private final InternalTopicSelector theTopicSelector;


    /**
     * Constructor.
     *
     * @param topicSelector
     *            - selector used to identify the topics for removal
     */
    public RemoveTopicsRequest(final InternalTopicSelector topicSelector) {

        this.theTopicSelector = topicSelector;
    }


    /**
     * @return InternalTopicSelector #RemoveTopicsRequestSerialiser
     */
    public InternalTopicSelector getTopicSelector() {

        return theTopicSelector;
    }


    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        // Comparing exact classes rather than using instanceof means an object of any other class
        // is never equal, even if it carries an equal selector.
        if (obj != null && getClass().equals(obj.getClass())) {
            final RemoveTopicsRequest other = (RemoveTopicsRequest) obj;
            return theTopicSelector.equals(other.theTopicSelector);

        }

        return false;

    }


    @Override
    public int hashCode() {
        int result = 17;
        // With the seed 17, the result is 527 plus the selector's hash, so equal selectors give
        // equal hashes, as equals requires.
        result = 31 * result + theTopicSelector.hashCode();
        return result;
    }


    @Override
    public String toString() {
        return "Remove Topics :" + theTopicSelector;
    }

}
