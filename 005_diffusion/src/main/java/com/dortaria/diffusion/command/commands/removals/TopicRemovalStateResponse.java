package com.dortaria.diffusion.command.commands.removals;

import net.jcip.annotations.Immutable;

/**
 * Response for whether a removal is satisfied
 *
 */
@Immutable
public final class TopicRemovalStateResponse {

    /**
     * These shared instances compare by value, so a new (false, 0) response equals UNSATISFIED;
     * test with equals rather than ==.
     */
    public static final TopicRemovalStateResponse UNSATISFIED = new TopicRemovalStateResponse(false, 0);
    public static final TopicRemovalStateResponse SATISFIED_NO_SUBSCRIPTIONS = new TopicRemovalStateResponse(true, 0);

    private final boolean isSatisfied;
    private final int theSubscriptionCount;

    /**
     * Constructor for satisfied with subscriptions
     * @param count the subscription count
     */
    public TopicRemovalStateResponse(int count) {
        // This constructor always marks the response satisfied; a count of 0 gives a value equal
        // to SATISFIED_NO_SUBSCRIPTIONS.
        this(true, count);
    }

    /**
     * Constructor
     * @param successful whether the removal state was satisfied
     * @param count the subscriptions count
     */
    public TopicRemovalStateResponse(boolean successful, int count) {
        this.isSatisfied = successful;
        theSubscriptionCount = count;
    }

    /**
     * @return whether the removal state was satisfied
     */
    public boolean isSatisfied() {
        return isSatisfied;
    }

    /**
     * @return the subscription count
     */
    public int getSubscriptionCount() {
        return theSubscriptionCount;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Boolean.hashCode(isSatisfied);
        // The count is added after the flag, so (true, 0) and (false, 0) differ only through the
        // flag's hash.
        result = prime * result + theSubscriptionCount;
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (null == other) return false;
        if (getClass() != other.getClass()) return false;
        TopicRemovalStateResponse that = (TopicRemovalStateResponse) other;
        return isSatisfied == that.isSatisfied &&
               theSubscriptionCount == that.theSubscriptionCount;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " : " + isSatisfied + " " + theSubscriptionCount;
    }
}
