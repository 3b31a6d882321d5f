package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.ThreadSafe;

/**
 * Represents a missing topic notification where an attempt was made to route a subscription message but either
 * no topic exists with the specified name or the routing data isn't available at the time.
 *
 */
@ThreadSafe
public final class MissingTopicRequest extends AbstractContextInjectable {

  private final SessionId sessionId;
  private final String topicPath;

  /**
   * Construct the request
   *
   * @param sessionId the SessionId of the responder for the topic/branch
   * @param topicPath topic path
   */
  public MissingTopicRequest(SessionId sessionId, String topicPath) {
    // The context conversation id is left null.
    this(sessionId, topicPath, null);
  }

  /**
   * Construct the request
   *
   *
   * @param sessionId the SessionId of the responder for the topic/branch
   * @param topicPath topic path
   * @param conversationID conversation ID for the request
   */
  public MissingTopicRequest(SessionId sessionId, String topicPath, ConversationId conversationID) {
    super(conversationID);
    this.sessionId = sessionId;
    this.topicPath = topicPath;
  }

  /**
   * @return the session ID
   */
  public SessionId getSessionId() {
    return sessionId;
  }

  /**
   * @return the topic path
   */
  public String getTopicPath() {
    return topicPath;
  }

  @Override
  public int hashCode() {
    // Starts from the inherited hash, matching equals, which defers to super.equals first.
    int result = super.hashCode();
    result = result * 31 + sessionId.hashCode();
    result = result * 31 + topicPath.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!super.equals(o)) {
      return false;
    }
    // The cast assumes super.equals has already returned false for null and for objects of other
    // classes, since nothing here checks.
    MissingTopicRequest other = (MissingTopicRequest) o;
    // sessionId and topicPath must be non-null.
    return sessionId.equals(other.sessionId) &&
        topicPath.equals(other.topicPath);
  }

  @Override
  public String toString() {
    return String.format("%s(%s, %s, %s)", this.getClass().getSimpleName(), sessionId, topicPath,
                         super.getContextUnchecked());
  }

}
