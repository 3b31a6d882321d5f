package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.journal.Journable;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents a request sent to the core representing a registration or
 * deregistration request.
 */
@Immutable
public final class SessionEventListenerRegistrationRequest
    implements
    Journable {

    /** Is this request cluster aware? */
    private final boolean thisIsClusterAware;
    /** Session filter. */
    private final String theSessionFilter;
    /** Set of requested properties. */
    private final Set<String> theRequestedProperties;
    /** Start time to initialize state sync. */
    private final long theSessionStartTime;
    /** Conversation ID. */
    private final ConversationId theConversationId;

    /**
     * The Constructor.
     *
     * @param clusterAware Is this request cluster aware?
     * @param sessionFilter The session filter.
     * @param requestedProperties The set of requested properties, if any.
     * @param sessionStartTime Start time for state event synchronization.
     * @param conversationId The conversation ID.
     */
    public SessionEventListenerRegistrationRequest(
        boolean clusterAware,
        String sessionFilter,
        Set<String> requestedProperties,
        long sessionStartTime,
        ConversationId conversationId) {
        this.thisIsClusterAware = clusterAware;
        this.theSessionFilter = sessionFilter;
        this.theRequestedProperties = requestedProperties;
        this.theSessionStartTime = sessionStartTime;
        this.theConversationId = conversationId;
    }

    /**
     * @return {@code true} if this request is cluster aware.
     */
    public boolean isClusterAware() {
        return thisIsClusterAware;
    }

    /**
     * @return the session filter.
     */
    public String getSessionFilter() {
        return theSessionFilter;
    }

    /**
     * @return requested properties.
     */
    public Set<String> getRequestedProperties() {
        return theRequestedProperties;
    }

    /**
     * @return the session start time.
     */
    public long getSessionStartTime() {
        return theSessionStartTime;
    }

    /**
     * @return the conversation ID.
     */
    public ConversationId getConversationID() {
        return theConversationId;
    }

    @Override
    public int hashCode() {
        // Every field compared in equals is hashed here. The boolean and long are boxed for
        // Objects.hash.
        return Objects.hash(
            thisIsClusterAware,
            theSessionFilter,
            theRequestedProperties,
            theSessionStartTime,
            theConversationId
        );
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SessionEventListenerRegistrationRequest)) {
            return false;
        }
        final SessionEventListenerRegistrationRequest other =
            (SessionEventListenerRegistrationRequest) obj;
        // The conversation ID is dereferenced directly, so it must be non-null. The filter and
        // properties may be null and are compared null-tolerantly.
        return theConversationId.equals(other.theConversationId) &&
            thisIsClusterAware == other.thisIsClusterAware &&
            Objects.equals(theSessionFilter, other.theSessionFilter) &&
            Objects.equals(theRequestedProperties, other.theRequestedProperties)
                &&
            theSessionStartTime == other.theSessionStartTime;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(200);
        sb.append(getClass()
            .getSimpleName())
            .append(':')
            .append(theConversationId)
            .append(" [Cluster aware=")
            .append(thisIsClusterAware)
            .append(", Session filter=")
            .append(theSessionFilter)
            .append(", Requested properties=")
            .append(theRequestedProperties);
        // A start time of 0 means none was given, so it is left out. Any other value is read as
        // epoch milliseconds.
        if (theSessionStartTime != 0) {
            sb.append(", Session start time=")
                .append(Instant.ofEpochMilli(theSessionStartTime));
        }
        sb.append(']');
        return sb.toString();
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // Entries are added in a fixed order. Optional ones appear only when set, so a minimal
        // request journals just the conversation context.
        Map<String, Object> context = new LinkedHashMap<>(5);
        // The conversation's own context goes first, so its keys lead the journal entry.
        context.putAll(theConversationId.getJournableContext());
        if (theSessionFilter != null) {
            context.put("filter", theSessionFilter);
        }
        if (theRequestedProperties != null) {
            context.put("properties", theRequestedProperties);
        }
        // 0L marks an unset start time, the same marker toString uses.
        if (theSessionStartTime != 0L) {
            context.put("start", theSessionStartTime);
        }
        // The cluster-aware flag is journaled only when true. Its absence means false.
        if (thisIsClusterAware) {
            context.put("clustered", true);
        }
        return context;
    }

}
