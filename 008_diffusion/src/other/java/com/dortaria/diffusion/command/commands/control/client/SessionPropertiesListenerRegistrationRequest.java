package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.journal.Journable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Request identifying whether listener wishes to register or deregister. If
 * {@link #getRequestedProperties()} returns a null it is a deregistration
 * request otherwise it is a registration request.
 */
@Immutable
public final class SessionPropertiesListenerRegistrationRequest implements Journable {
  /** Set of session properties to notify changes to. */
  private final Set<String> theRequestedProperties;
  /** Conversation identifier that was specified at registration. */
  private final ConversationId theConversationId;

  /**
   * Create a registration request.
   *
   * @param requestedProperties the properties to register interest in.
   * @param conversationId the conversation id to use for responding.
   * @return the request.
   */
  public static SessionPropertiesListenerRegistrationRequest createRegistrationRequest(
      Set<String> requestedProperties, ConversationId conversationId) {
    // The caller's set is wrapped in an unmodifiable view, not copied, so later changes to it
    // still show through. A null set throws here. This keeps null reserved for deregistration.
    return new SessionPropertiesListenerRegistrationRequest(
        Collections.unmodifiableSet(requestedProperties), conversationId);
  }

  /**
   * Create a deregistration request for the given conversation id.
   *
   * @param conversationId the conversation id to cancel interest in.
   * @return the request.
   */
  public static SessionPropertiesListenerRegistrationRequest createDeregistrationRequest(
      ConversationId conversationId) {
    // Null properties are the deregistration marker. Only this factory produces them.
    return new SessionPropertiesListenerRegistrationRequest(null, conversationId);
  }

  /**
   * Private Constructor.
   *
   * @param requestedProperties set of properties to receive notifications for updates
   * @param conversationId conversationId for this essentially constant request
   */
  private SessionPropertiesListenerRegistrationRequest(
      Set<String> requestedProperties,
      ConversationId conversationId) {
    theRequestedProperties = requestedProperties;
    theConversationId = conversationId;
  }

  /**
   * @return request properties to receive notifications for.
   */
  public Set<String> getRequestedProperties() {
    return theRequestedProperties;
  }

  /**
   * @return conversation id for this registration.
   */
  public ConversationId getConversationId() {
    return theConversationId;
  }

  @Override
  public int hashCode() {
    return Objects.hash(
        theRequestedProperties,
        theConversationId);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SessionPropertiesListenerRegistrationRequest)) {
      return false;
    }
    final SessionPropertiesListenerRegistrationRequest other =
        (SessionPropertiesListenerRegistrationRequest) obj;
    // The conversation id must be non-null. A registration and a deregistration with the same
    // conversation id are unequal because their properties differ.
    return theConversationId.equals(other.theConversationId) &&
        Objects.equals(theRequestedProperties, other.theRequestedProperties);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(200);

    sb.append(getClass().getSimpleName()).append(':');
    sb.append(theConversationId).append(' ');

    // Null properties mean deregistration, so this prints "Deregister" with no property list.
    if (theRequestedProperties == null) {
      sb.append("Deregister");
    } else {
      sb.append("Register [");
      sb.append("Requested properties=").append(theRequestedProperties);

      sb.append(']');
    }
    return sb.toString();
  }

  @Override
  public Map<String, Object> getJournableContext() {
    final Map<String, Object> context = new LinkedHashMap<>(2);

    // Only the raw id is journalled, under "conversation".
    context.put("conversation", theConversationId.getId());
    // Deregistration requests journal just the conversation entry.
    if (theRequestedProperties != null) {
      context.put("properties", theRequestedProperties);
    }

    return context;
  }
}
