package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.ThreadSafe;

/**
 * A request object to be passed to routing services in order for them to select the appropriate target to which to
 * route a subscription request.
 *
 */
@ThreadSafe
public final class RoutingSubscriptionControlRequest extends AbstractContextInjectable {

  /**
   * Every response this request creates carries callbackId. The inherited context conversation id
   * is a separate value.
   */
  private final ConversationId callbackId;
  private final SessionId sessionId;
  private final String topicPath;

  /**
   * The first argument becomes the callback id, and the context conversation id is left null.
   */
  public RoutingSubscriptionControlRequest(ConversationId cid, SessionId sessionId, String topicPath) {
    this(cid, sessionId, topicPath, null);
  }

  /**
   * The context id comes last here, although the serialiser writes it second on the wire.
   */
  public RoutingSubscriptionControlRequest(ConversationId callbackId, SessionId sessionId, String topicPath, ConversationId cid) {
    super(cid);
    this.callbackId = callbackId;
    this.sessionId = sessionId;
    this.topicPath = topicPath;
  }

  /**
   * @return the {@link SessionId} where the routing request originated
   */
  public SessionId getSessionId() {
    return sessionId;
  }

  /**
   * @return the topic path being routed
   */
  public String getTopicPath() {
    return topicPath;
  }

  /**
   * @return the ConversationId created for this request
   */
  public ConversationId getCallbackId() {
    return callbackId;
  }

  /**
   * Create a response to this routing request that indicates that the target is not currently known and this request
   * should be replayed later.
   */
  public RoutingSubscriptionResponse createDeferredResponse() {
    // The callback id lets the deferred reply be matched to this request.
    return new RoutingSubscriptionDeferResponse(callbackId);
  }

  /**
   * Create a response to this routing request that indicates an appropriate routing target to use.
   *
   * @param targetPath the path of topic in the remote branch to subscribe to instead
   */
  public RoutingSubscriptionResponse createRoutingResponse(String targetPath) {
    return new RoutingSubscriptionRouteResponse(callbackId, targetPath);
  }

  /**
   * hashCode and equals call methods on callbackId, sessionId and topicPath, so none of them may
   * be null.
   */
  @Override
  public int hashCode() {
    return 31 * callbackId.hashCode() +
        31 * sessionId.hashCode() +
        31 * topicPath.hashCode() +
        31 * super.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    else if (null == o || !getClass().equals(o.getClass()) || !super.equals(o)) {
      return false;
    }
    else {
      RoutingSubscriptionControlRequest other = (RoutingSubscriptionControlRequest) o;
      return
          callbackId.equals(other.callbackId) &&
          sessionId.equals(other.sessionId) &&
          topicPath.equals(other.topicPath);
    }
  }
}
