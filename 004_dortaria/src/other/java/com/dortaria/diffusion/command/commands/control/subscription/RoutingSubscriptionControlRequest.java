/*
 * Carries a subscription control request for one session and topic path. It also holds the
 * callback conversation id used for the reply and an optional context conversation id kept by
 * AbstractContextInjectable. Two factory methods build the reply for that callback: a deferred
 * reply, or a routing reply that names a target path. Equality, hashing and toString cover the
 * three fields plus the inherited context.
 */
package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class RoutingSubscriptionControlRequest extends AbstractContextInjectable {
    private final ConversationId callbackId;
    private final InternalSessionId sessionId;
    private final String topicPath;

    public RoutingSubscriptionControlRequest(
        ConversationId callbackId,
        InternalSessionId sessionId,
        String topicPath) {

        // The three-argument form passes a null context to the full constructor.
        this(callbackId, sessionId, topicPath, null);
    }

    public RoutingSubscriptionControlRequest(
        ConversationId callbackId,
        InternalSessionId sessionId,
        String topicPath,
        ConversationId context) {
        super(context);
        this.callbackId = callbackId;
        this.sessionId = sessionId;
        this.topicPath = topicPath;
    }

    /**
     * @return the sessionId
     */
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    /**
     * @return the topicPath
     */
    public String getTopicPath() {
        return topicPath;
    }

    /**
     * @return the callbackId
     */
    public ConversationId getCallbackId() {
        return callbackId;
    }

    /**
     * Both factory methods put this request's callback id into the reply as its conversation id.
     */
    public RoutingSubscriptionResponse createDeferredResponse() {
        return new RoutingSubscriptionDeferResponse(callbackId);
    }

    public RoutingSubscriptionResponse createRoutingResponse(String targetPath) {
        return new RoutingSubscriptionRouteResponse(callbackId, targetPath);
    }

    @Override
    public int hashCode() {
        // Each of the four hashes is multiplied by 31 and the results are summed. callbackId,
        // sessionId and topicPath must be non-null, or this throws NullPointerException; equals
        // dereferences the same fields.
        return 31 * callbackId.hashCode() +
                31 * sessionId.hashCode() +
                31 * topicPath.hashCode() +
            31 * super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (null == o || !getClass().equals(o.getClass())) {
            return false;
        } else if (!super.equals(o)) {
            return false;
        } else {
            RoutingSubscriptionControlRequest other = (RoutingSubscriptionControlRequest) o;
            return callbackId.equals(other.callbackId) &&
                    sessionId.equals(other.sessionId) &&
                    topicPath.equals(other.topicPath);
        }
    }

    @Override
    public String toString() {
        // Prints the session id before the callback id, the reverse of the constructor's argument
        // order, and prints the context last.
        return String.format(
            "%s[%s, %s, %s, %s]",
            getClass().getSimpleName(),
            sessionId,
            callbackId,
            topicPath,
            getContextUnchecked());
    }
}
