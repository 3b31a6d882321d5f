package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Reply to a {@link RoutingSubscriptionControlRequest} indicating that the routing logic does not have sufficient
 * information to make a routing decision at the current time.
 *
 */
@Immutable
@ThreadSafe
public final class RoutingSubscriptionDeferResponse implements RoutingSubscriptionResponse {

  /**
   * Only the conversation id is kept, because a deferral carries no target.
   */
  private final ConversationId cid;

  RoutingSubscriptionDeferResponse(ConversationId cid) {
    this.cid = cid;
  }

  @Override
  public boolean isRouting() {
    return false;
  }

  @Override
  public String getTargetTopicPath() {
    // A deferral has no target, so check isRouting before using the path.
    return null;
  }

  @Override
  public ConversationId getConversationId() {
    return cid;
  }

  /**
   * Equality and hash depend only on cid, which must be non-null.
   */
  @Override
  public int hashCode() {
    return cid.hashCode();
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
      RoutingSubscriptionDeferResponse other = (RoutingSubscriptionDeferResponse) o;
      return cid.equals(other.cid);
    }
  }
}
