/*
 * Immutable reply that routes a subscription to a given target topic path and is tied to a
 * conversation id. isRouting always returns true, and the response serialiser tests that flag to
 * decide whether to write the target path. Equality and hashing use both fields after an exact
 * class check.
 */
package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

@Immutable
@ThreadSafe
public class RoutingSubscriptionRouteResponse implements RoutingSubscriptionResponse {

    private final ConversationId cid;
    private final String topicPath;

    /**
     * Package-private, so code outside this package cannot construct it. In the shown code it is
     * built by RoutingSubscriptionControlRequest.createRoutingResponse and by the response
     * serialiser.
     */
    RoutingSubscriptionRouteResponse(ConversationId cid, String topicPath) {
        this.cid = cid;
        this.topicPath = topicPath;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponse#isRouting()
     */
    @Override
    public boolean isRouting() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponse#getTargetTopicPath()
     */
    @Override
    public String getTargetTopicPath() {
        return topicPath;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponse#getConversationId()
     */
    @Override
    public ConversationId getConversationId() {
        return cid;
    }

    @Override
    public int hashCode() {
        // Both fields have hashCode called on them directly, so each must be non-null; equals
        // relies on the same.
        return 31 * cid.hashCode() +
                31 * topicPath.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (null == o || !getClass().equals(o.getClass())) {
            return false;
        } else {
            RoutingSubscriptionRouteResponse other = (RoutingSubscriptionRouteResponse) o;

            return cid.equals(other.cid) &&
                    topicPath.equals(other.topicPath);
        }
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s, %s]",
            getClass().getSimpleName(),
            cid,
            topicPath);
    }
}
