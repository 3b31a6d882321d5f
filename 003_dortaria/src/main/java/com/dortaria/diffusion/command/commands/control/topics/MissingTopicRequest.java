package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.List;
import java.util.Map;
import java.util.Objects;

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
  private final Map<String, String> sessionProperties;
  private final List<String> servers;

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
    this(sessionId, topicPath, null, null, conversationID);
  }

  /**
   * Construct the request from the selector that a session used, without the
   * session ID of the responder.
   *
   * @param selector the topic selector expression
   * @param sessionProperties the properties of the session that used the selector
   * @param servers the names of the servers that have been asked
   * @param conversationID conversation ID for the request
   */
  public MissingTopicRequest(
      String selector, Map<String, String> sessionProperties, List<String> servers,
      ConversationId conversationID) {
    this(null, selector, sessionProperties, servers, conversationID);
  }

  private MissingTopicRequest(
      SessionId sessionId, String topicPath, Map<String, String> sessionProperties,
      List<String> servers, ConversationId conversationID) {
    super(conversationID);
    this.sessionId = sessionId;
    this.topicPath = topicPath;
    this.sessionProperties = sessionProperties;
    this.servers = servers;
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

  /**
   * @return the topic selector expression: the topic path of a request built
   *         with a session ID
   */
  public String getSelector() {
    return topicPath;
  }

  /**
   * @return the session properties, or null for a request built with a
   *         session ID
   */
  public Map<String, String> getSessionProperties() {
    return sessionProperties;
  }

  /**
   * @return the server names, or null for a request built with a session ID
   */
  public List<String> getServers() {
    return servers;
  }

  @Override
  public int hashCode() {
    // Starts from the inherited hash, matching equals, which defers to super.equals first.
    int result = super.hashCode();
    result = result * 31 + Objects.hashCode(sessionId);
    result = result * 31 + topicPath.hashCode();
    result = result * 31 + Objects.hash(sessionProperties, servers);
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
    // topicPath must be non-null.
    return Objects.equals(sessionId, other.sessionId) &&
        topicPath.equals(other.topicPath) &&
        Objects.equals(sessionProperties, other.sessionProperties) &&
        Objects.equals(servers, other.servers);
  }

  @Override
  public String toString() {
    return String.format("%s(%s, %s, %s)", this.getClass().getSimpleName(), sessionId, topicPath,
                         super.getContextUnchecked());
  }

}
