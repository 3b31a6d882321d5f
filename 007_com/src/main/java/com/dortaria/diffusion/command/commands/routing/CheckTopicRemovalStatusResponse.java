package com.dortaria.diffusion.command.commands.routing;

import net.jcip.annotations.Immutable;

/**
 * A check topic removal status response.
 *
 */
@Immutable
public final class CheckTopicRemovalStatusResponse {

    /**
     * Singleton used to save object allocations on the common case.
     */
    public static final CheckTopicRemovalStatusResponse NOT_SATISFIED =
            new CheckTopicRemovalStatusResponse(false, 0);

    /**
     * NOT_SATISFIED is (false, 0); equals compares by value, so a freshly built (false, 0) is
     * equal to it but is not the same instance.
     */
    private final boolean isSatisfied;
    private final int theNumberOfSubscribers;

    /**
     * Constructor.
     *
     * @param satisfied whether the condition was satisfied
     * @param numSubs the number of subscribers
     */
    public CheckTopicRemovalStatusResponse(
            boolean satisfied,
            int numSubs) {
        // No range check: any int, including a negative one, is stored and serialised as given.
        isSatisfied = satisfied;
        theNumberOfSubscribers = numSubs;
    }

    /**
     * Determines whether this response's condition was satisfied.
     *
     * @return true if so, false otherwise
     */
    public boolean isSatisfied() {
        return isSatisfied;
    }

    /**
     * Provides the number of subscribers associated with this response's
     * condition.
     *
     * @return the number of subscribers
     */
    public int getNumberOfSubscribers() {
        return theNumberOfSubscribers;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Boolean.hashCode(isSatisfied);
        // The subscriber count is used directly as its own hash; e.g. (true, 3) gives 31 * (31 +
        // 1231) + 3 = 39125.
        result = prime * result + theNumberOfSubscribers;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CheckTopicRemovalStatusResponse other = (CheckTopicRemovalStatusResponse) obj;
        // Compare responses with equals rather than ==, since deserialised ones are never the
        // shared NOT_SATISFIED instance.
        return isSatisfied == other.isSatisfied
            && theNumberOfSubscribers == other.theNumberOfSubscribers;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " : " + isSatisfied + ", "
                + theNumberOfSubscribers;
    }
}
