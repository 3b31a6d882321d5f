/*
 * Holds one session's principal, roles, connection type, protocol version and internal session ID
 * in final fields set once by the constructor. It answers SessionDescription's getters and gives
 * these fields value equality and a hash code. It also builds the map that describes the session
 * in the journal. SessionDescriptionSerialiser creates instances when reading a description from a
 * stream.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SessionDescription}
 *
 */
@Immutable
public final class SessionDescriptionImpl implements SessionDescription {

    private final String principal;
    /**
     * Kept as the set the caller passes. SessionDescriptionSerialiser passes a set built with
     * ImmutableSet.from.
     */
    private final Set<String> roles;
    private final InternalConnectionType connectionType;
    private final ProtocolVersion protocolVersion;
    private final InternalSessionId sessionId;

    /**
     * Creates an instance of this class.
     * @param principal for this session
     * @param roles for this session
     * @param connectionType of this session
     * @param protocolVersion of this session
     * @param sessionId of this session
     */
    public SessionDescriptionImpl(String principal, Set<String> roles,
                                  InternalConnectionType connectionType, ProtocolVersion protocolVersion,
                                  InternalSessionId sessionId) {
        // No argument is checked. A null field later makes equals or hashCode throw
        // NullPointerException, because both call methods on every field except, in equals, the
        // two fields compared with ==.
        this.principal = principal;
        this.roles = roles;
        this.connectionType = connectionType;
        this.protocolVersion = protocolVersion;
        this.sessionId = sessionId;
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public Set<String> getAssignedRoles() {
        return roles;
    }

    @Override
    public InternalConnectionType getConnectionType() {
        return connectionType;
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SessionDescriptionImpl that = (SessionDescriptionImpl) o;
        // Connection type and protocol version are compared with ==, so two descriptions match
        // only when they hold the same instances of these. Principal, roles and session ID are
        // compared with equals.
        return connectionType == that.connectionType &&
               protocolVersion == that.protocolVersion &&
               principal.equals(that.principal) &&
               roles.equals(that.roles) &&
               sessionId.equals(that.sessionId);
    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, each step multiplying the running
        // value by 31. Equal descriptions therefore always hash alike.
        int result = principal.hashCode();
        result = 31 * result + roles.hashCode();
        result = 31 * result + connectionType.hashCode();
        result = 31 * result + protocolVersion.hashCode();
        result = 31 * result + sessionId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Prints the session ID first, then principal, roles, connection type and protocol
        // version, separated by spaces.
        return "SessionDescription[" +
               sessionId + " " + principal + " " + roles + " " + connectionType + " " + protocolVersion + "]";
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // A LinkedHashMap keeps the entries in insertion order, and its size of five matches the
        // entries added. Roles are not included in the journal context.
        Map<String, Object> journableContext = new LinkedHashMap<>(5);
        journableContext.put("principal", principal);
        // The session ID is stored as its string form rather than as the object.
        journableContext.put("id", sessionId.toString());
        journableContext.put("type", getConnectionType());
        // The protocol is recorded as the same byte that the serialiser writes.
        journableContext.put("protocol", getProtocolVersion().asByte());
        // Always marks the session as forwarded, since every instance of this class describes a
        // session passed between servers.
        journableContext.put("forwarded", Boolean.TRUE);
        return journableContext;
    }
}
