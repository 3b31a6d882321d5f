/*
 * Holds the immutable reply that names the topic path a routed subscription should use, together
 * with the conversation ID of the request it answers. isRouting is always true, and
 * RoutingSubscriptionResponseSerialiser relies on that to write the target path.
 */
package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Reply to a {@link RoutingSubscriptionControlRequest} indicating the topic path it should be routed to
 */
@Immutable
@ThreadSafe
public class RoutingSubscriptionRouteResponse implements RoutingSubscriptionResponse {

  private final ConversationId cid;
  private final String topicPath;

  RoutingSubscriptionRouteResponse(ConversationId cid, String topicPath) {
    this.cid = cid;
    this.topicPath = topicPath;
  }

  @Override
  public boolean isRouting() {
    return true;
  }

  @Override
  public String getTargetTopicPath() {
    return this.topicPath;
  }

  @Override
  public ConversationId getConversationId() {
    return cid;
  }

  @Override
  public int hashCode() {
    // Both hashes get the same weight: a cid hash of 2 and a path hash of 3 give 31*2 + 31*3 =
    // 155. Both fields must be non-null, as equals also requires.
    return 31 * cid.hashCode() + 31 * topicPath.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    else if (null == o || !getClass().equals(o.getClass())) {
      return false;
    }
    else {
      // The getClass equality check above means only exact instances of this class reach this
      // line, so the cast cannot fail.
      RoutingSubscriptionRouteResponse other = (RoutingSubscriptionRouteResponse) o;
      return cid.equals(other.cid) && topicPath.equals(other.topicPath);
    }
  }
}
