package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.journal.Journable;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Request identifies session events to receive and whether or not they should
 * include open and close events or only updates.
 */
@Immutable
public final class SessionEventListenerRegistrationRequest implements Journable {
  /** Flag controlling whether this listener will include all cluster events. */
  private final boolean thisIsClusterAware;
  /** Session filter to receive updates for. */
  private final String theSessionFilter;
  /** Set of session properties to notify changes to. */
  private final Set<String> theRequestedProperties;
  /** Lower bound on start time of client sessions to send close events for. */
  private final long theSessionStartTime;
  /** Conversation identifier that was specified at registration. */
  private final ConversationId theConversationId;

  /**
   * Constructor.
   *
   * @param clusterAware flag indicating whether full cluster events are required
   * @param sessionFilter filter to receive updates for
   * @param requestedProperties set of properties to receive notifications for updates
   * @param sessionStartTime milliseconds lower bound for request start time.
   * @param conversationId conversationId for this essentially constant request
   */
  public SessionEventListenerRegistrationRequest(
      boolean clusterAware,
      String sessionFilter,
      Set<String> requestedProperties,
      long sessionStartTime,
      ConversationId conversationId) {
    thisIsClusterAware = clusterAware;
    theSessionFilter = sessionFilter;
    // The set is stored by reference. Later changes to it by the caller alter the values used by
    // equals, hashCode and the journal.
    theRequestedProperties = requestedProperties;
    theSessionStartTime = sessionStartTime;
    theConversationId = conversationId;
  }

  /**
   * @return flag indicating if this request wants full cluster events.
   */
  public boolean isClusterAware() {
    return thisIsClusterAware;
  }

  /**
   * @return session filter to listen for updates.
   */
  public String getSessionFilter() {
    return theSessionFilter;
  }

  /**
   * @return request properties to receive notifications for.
   */
  public Set<String> getRequestedProperties() {
    return theRequestedProperties;
  }

  /**
   * @return milliseconds lower bound for start time.
   */
  public long getSessionStartTime() {
    return theSessionStartTime;
  }

  /**
   * @return conversation id for this registration.
   */
  public ConversationId getConversationID() {
    return theConversationId;
  }

  @Override
  public int hashCode() {
    // This hashes the same five fields that equals compares, so equal requests give equal hash
    // codes.
    return Objects.hash(
        thisIsClusterAware,
        theSessionFilter,
        theRequestedProperties,
        theSessionStartTime,
        theConversationId);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SessionEventListenerRegistrationRequest)) {
      return false;
    }
    final SessionEventListenerRegistrationRequest other = (SessionEventListenerRegistrationRequest) obj;
    // The conversation id must be non-null here, and again in getJournableContext. The filter and
    // properties may be null and are compared with Objects.equals.
    return theConversationId.equals(other.theConversationId)
        && thisIsClusterAware == other.thisIsClusterAware
        && Objects.equals(theSessionFilter, other.theSessionFilter)
        && Objects.equals(theRequestedProperties, other.theRequestedProperties)
        && theSessionStartTime == other.theSessionStartTime;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(200);

    sb.append(getClass().getSimpleName()).append(':');
    sb.append(theConversationId).append(" [");

    sb.append("Cluster aware=").append(thisIsClusterAware);
    sb.append(", Session filter=").append(theSessionFilter);
    sb.append(", Requested properties=").append(theRequestedProperties);

    // A start time of zero is treated as unset and omitted. Any other value is shown as an
    // instant; for example, 1000 prints as 1970-01-01T00:00:01Z.
    if (theSessionStartTime != 0L) {
      sb.append(", Session start time=").append(Instant.ofEpochMilli(theSessionStartTime));
    }

    sb.append(']');
    return sb.toString();
  }

  @Override
  public Map<String, Object> getJournableContext() {
    // LinkedHashMap keeps the journal entries in insertion order, with the conversation entries
    // first.
    final Map<String, Object> context = new LinkedHashMap<>(5);

    context.putAll(theConversationId.getJournableContext());
    if (theSessionFilter != null) {
      context.put("filter", theSessionFilter);
    }
    if (theRequestedProperties != null) {
      context.put("properties", theRequestedProperties);
    }
    // This uses the same zero-means-unset rule as toString.
    if (theSessionStartTime != 0L) {
      context.put("start", theSessionStartTime);
    }
    // Only a true flag is recorded. If the key is absent, the request is not cluster aware.
    if (thisIsClusterAware) {
      context.put("clustered", true);
    }

    return context;
  }
}
