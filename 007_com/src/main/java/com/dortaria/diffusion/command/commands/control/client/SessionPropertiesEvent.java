package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Collections;
import java.util.Map;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Session properties event.
 */
@Immutable
public final class SessionPropertiesEvent
    extends AbstractContextInjectable
    implements
    ClientControl.SessionEventStream.Event {

    /** The session ID. */
    private final InternalSessionId theSessionId;
    /** Open/Update/Close event. */
    private final Type theType;
    /** Update type. This is ignored in close event. */
    private final ClientControl.SessionPropertiesStream.EventType theUpdateType;
    /** Old properties or <code>null</code>. */
    private final Map<String, String> theOldProperties;
    /** New properties or <code>null</code>. */
    private final Map<String, String> theNewProperties;
    /** Close reason. */
    private final ClientControl.CloseReason theCloseReason;

    /**
     * Each type fills different fields. OPEN has only new properties. UPDATE has old, new and an
     * update type. CLOSE has old properties and a close reason.
     */
    public enum Type {
        OPEN,      // No old properties
        UPDATE,    // Both old and new properties, plus update type
        CLOSE      // Old properties plus close reason
    }

    /**
     * Open event factory method.
     *
     * @param sessionId The session ID.
     * @param properties The session properties.
     * @return The open event.
     */
    public static SessionPropertiesEvent createOpenEvent(
        InternalSessionId sessionId,
        Map<String, String> properties) {
        // Public factories create events with no conversation context. toString then leaves out
        // the conversation ID.
        return createOpenEvent(
            (ConversationId) null,
            sessionId,
            properties);
    }

    /**
     * Open event factory method.
     *
     * @param cid The conversation ID.
     * @param sessionId The session ID.
     * @param properties The session properties.
     * @return The open event.
     */
    static SessionPropertiesEvent createOpenEvent(
        ConversationId cid,
        InternalSessionId sessionId,
        Map<String, String> properties) {
        // Collections.unmodifiableMap throws on null, so properties must be non-null. The view
        // wraps the caller's map and does not copy it.
        return new SessionPropertiesEvent(
            cid,
            Type.OPEN,
            null,
            sessionId,
            null,
            Collections.unmodifiableMap(properties),
            null);
    }

    /**
     * Update event factory method.
     *
     * @param sessionId The session ID.
     * @param updateType The event type.
     * @param oldProperties The old properties.
     * @param newProperties The new properties.
     * @return The update event.
     */
    public static SessionPropertiesEvent createUpdateEvent(
        InternalSessionId sessionId,
        ClientControl.SessionPropertiesStream.EventType updateType,
        Map<String, String> oldProperties,
        Map<String, String> newProperties) {
        return createUpdateEvent(
            (ConversationId) null,
            sessionId,
            updateType,
            oldProperties,
            newProperties);
    }

    /**
     * Update event factory method.
     *
     * @param cid The conversation ID.
     * @param sessionId The session ID.
     * @param updateType The event type.
     * @param oldProperties The old properties.
     * @param newProperties The new properties.
     * @return The update event.
     */
    static SessionPropertiesEvent createUpdateEvent(
        ConversationId cid,
        InternalSessionId sessionId,
        ClientControl.SessionPropertiesStream.EventType updateType,
        Map<String, String> oldProperties,
        Map<String, String> newProperties) {
        // Both maps must be non-null here. The update type is the only thing that distinguishes
        // the kind of update.
        return new SessionPropertiesEvent(
            cid,
            Type.UPDATE,
            updateType,
            sessionId,
            Collections.unmodifiableMap(oldProperties),
            Collections.unmodifiableMap(newProperties),
            null);
    }

    /**
     * Close event factory method.
     *
     * @param sessionId The session ID.
     * @param closeReason The close reason.
     * @param properties The session properties.
     * @return The close event.
     */
    public static SessionPropertiesEvent createCloseEvent(
        InternalSessionId sessionId,
        ClientControl.CloseReason closeReason,
        Map<String, String> properties) {
        return createCloseEvent(
            (ConversationId) null,
            sessionId,
            closeReason,
            properties);
    }

    /**
     * Close event factory method.
     *
     * @param cid The conversation ID.
     * @param sessionId The session ID.
     * @param closeReason The close reason.
     * @param properties The session properties.
     * @return The close event.
     */
    static SessionPropertiesEvent createCloseEvent(
        ConversationId cid,
        InternalSessionId sessionId,
        ClientControl.CloseReason closeReason,
        Map<String, String> properties) {
        // A closed session has no new properties, so its last properties are held as the old ones
        // and newProperties is null.
        return new SessionPropertiesEvent(
            cid,
            Type.CLOSE,
            null,
            sessionId,
            Collections.unmodifiableMap(properties),
            null,
            closeReason);
    }

    /**
     * The Constructor.
     *
     * @param conversationId The requester's conversation ID.
     * @param type The trap type.
     * @param updateType The update type.
     * @param sessionId The session ID.
     * @param oldProperties The old properties (null for an open event).
     * @param newProperties The new properties (null for a close event).
     * @param closeReason The close reason.
     */
    private SessionPropertiesEvent(
        ConversationId conversationId,
        Type type,
        ClientControl.SessionPropertiesStream.EventType updateType,
        InternalSessionId sessionId,
        Map<String, String> oldProperties,
        Map<String, String> newProperties,
        ClientControl.CloseReason closeReason) {

        // The conversation ID may be null. toString reads it with getContextUnchecked and skips it
        // when absent.
        super(conversationId);
        this.theType = type;
        this.theUpdateType = updateType;
        this.theSessionId = sessionId;
        this.theOldProperties = oldProperties;
        this.theNewProperties = newProperties;
        this.theCloseReason = closeReason;
    }

    /**
     * Return the type of the trap.
     *
     * @return The type value.
     */
    public Type getType() {
        return theType;
    }

    /**
     * Return the update type of the trap. This should only be
     * called in Update traps.
     *
     * @return The update type value.
     */
    public ClientControl.SessionPropertiesStream.EventType getUpdateType() {
        return theUpdateType;
    }

    /**
     * @return The old session properties.
     */
    public Map<String, String> getOldProperties() {
        return theOldProperties;
    }

    /**
     * @return The new session properties.
     */
    public Map<String, String> getNewProperties() {
        return theNewProperties;
    }

    /**
     * @return The session ID.
     */
    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    /**
     * @return The close reason, or null if this is not a close event.
     */
    public ClientControl.CloseReason getCloseReason() {
        return theCloseReason;
    }

    @Override
    public InternalSessionId sessionId() {
        return theSessionId;
    }

    @Override
    public ClientControl.SessionEventStream.Event.Type type() {
        // Only the UPDATED update type makes this a PROPERTIES event. OPEN and CLOSE events carry
        // a null update type, so they report STATE.
        return theUpdateType == ClientControl.SessionPropertiesStream.EventType.UPDATED
            ? ClientControl.SessionEventStream.Event.Type.PROPERTIES
            : ClientControl.SessionEventStream.Event.Type.STATE;
    }

    @Override
    public State state() {
        // OPEN maps to ACTIVE and CLOSE to CLOSED. Only UPDATE events look at the update type.
        switch (theType) {
            case CLOSE: {
                return State.CLOSED;
            }
            case OPEN: {
                return State.ACTIVE;
            }
            case UPDATE:
            default: {
                // Switching on a null enum throws, so every UPDATE event must carry a non-null
                // update type.
                switch (theUpdateType) {
                    case DISCONNECTED: {
                        return State.DISCONNECTED;
                    }
                    case FAILED_OVER: {
                        return State.FAILED_OVER;
                    }
                    case RECONNECTED: {
                        return State.RECONNECTED;
                    }
                    // UPDATED and any other update type not listed above leave the session ACTIVE.
                    default: {
                        return State.ACTIVE;
                    }
                }
            }
        }
    }

    @Override
    public boolean isOpenEvent() {
        // This is true for OPEN events. It is also true for UPDATE events whose update type is
        // none of UPDATED, DISCONNECTED, FAILED_OVER or RECONNECTED.
        return type() == ClientControl.SessionEventStream.Event.Type.STATE
            && state() == State.ACTIVE;
    }

    @Override
    public Map<String, String> properties() {
        // A close event holds its last properties as the old map, so they are returned as the
        // current properties.
        return theType == Type.CLOSE
            ? theOldProperties
            : theNewProperties;
    }

    @Override
    public Map<String, String> changedProperties() {
        // For updates, the previous values are returned. OPEN and CLOSE report an empty map, never
        // null.
        return theType == Type.UPDATE
            ? theOldProperties
            : Collections.emptyMap();
    }

    @Override
    public ClientControl.CloseReason closeReason() {
        return theCloseReason;
    }

    @Override
    public int hashCode() {
        // Nullable fields are skipped when null rather than adding 0. Equal events have the same
        // nulls, so hashes still agree with equals.
        int result = super.hashCode();
        result = 31 * result + theType.hashCode();
        result = 31 * result + theSessionId.hashCode();
        if (theOldProperties != null) {
            result = 31 * result + theOldProperties.hashCode();
        }
        if (theNewProperties != null) {
            result = 31 * result + theNewProperties.hashCode();
        }
        if (theCloseReason != null) {
            result = 31 * result + theCloseReason.hashCode();
        }
        if (theUpdateType != null) {
            result = 31 * result + theUpdateType.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // The cast below relies on super.equals having returned false for objects of any other
        // type.
        if (!super.equals(obj)) {
            return false;
        }
        final SessionPropertiesEvent other = (SessionPropertiesEvent) obj;
        return theType == other.theType &&
            theSessionId.equals(other.theSessionId) &&
            Objects.equals(theOldProperties, other.theOldProperties) &&
            Objects.equals(theNewProperties, other.theNewProperties) &&
            Objects.equals(theCloseReason, other.theCloseReason) &&
            Objects.equals(theUpdateType, other.theUpdateType);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(200);
        sb.append("Event: ")
            .append(theType)
            .append('(')
            .append(theSessionId)
            .append(',');
        // Only the fields that belong to each type are printed. For example, an open event prints
        // as "Event: OPEN(<id>,{a=1})".
        switch (theType) {
            case CLOSE: {
                sb.append(theOldProperties)
                    .append(',')
                    .append(theCloseReason);
                break;
            }
            case OPEN: {
                sb.append(theNewProperties);
                break;
            }
            case UPDATE: {
                sb.append(theUpdateType)
                    .append(',')
                    .append(theOldProperties)
                    .append(',')
                    .append(theNewProperties);
                break;
            }
            default:
                break;
        }
        // The conversation ID is appended only when present. Events from the public factories
        // leave it out.
        ConversationId cid = getContextUnchecked();
        if (cid != null) {
            sb.append(',')
                .append(cid);
        }
        sb.append(')');
        return sb.toString();
    }

}
