package com.dortaria.diffusion.hazelcast.sessions;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;

import net.jcip.annotations.NotThreadSafe;

/**
 * Specific information about a session.
 */
@NotThreadSafe
public final class SessionData {
    private ClientInfo clientInfo;
    private String serverUuid;
    /**
     * This is the only final field. getSelections hands out this same reference, so changes made
     * through it are seen by equals and hashCode.
     */
    private final ScopedTopicSelections selections;

    /**
     * Creates a new instance of {@link SessionData}.
     *
     * @param clientInfo a reference to the raw client info for the session
     * @param serverUuid the member UUID to which the session is assigned.
     */
    public SessionData(ClientInfo clientInfo, String serverUuid) {
        // Each session created this way gets its own new selections object, not a shared one.
        this(clientInfo, serverUuid, new ScopedTopicSelections());
    }

    /**
     * Creates a new instance of {@link SessionData}.
     *
     * @param clientInfo a reference to the raw client info for the session
     * @param serverUuid the member UUID to which the session is assigned.
     * @param selections sets of selections applied to the session,
     */
    public SessionData(ClientInfo clientInfo, String serverUuid, ScopedTopicSelections selections) {
        this.clientInfo = clientInfo;
        this.serverUuid = serverUuid;
        this.selections = selections;
    }

    /**
     * @return a reference to the client info held for this session.
     */
    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    /**
     * @param newClientInfo the raw client info to associate with the session.
     */
    public void setClientInfo(ClientInfo newClientInfo) {
        clientInfo = newClientInfo;
    }

    /**
     * Assigns this session to another Hazelcast member.
     *
     * @param newServerUUid the member UUID to assign to
     */
    public void assign(String newServerUUid) {
        // This is not synchronized. Because the class is not thread safe, callers must guard
        // reassignment that may run concurrently.
        serverUuid = newServerUUid;
    }

    /**
     * Determines if a session is assigned to a given server.
     *
     * @param currentServerUUid the member UUID of the assignee requested
     * @return {@code true} if the session is assigned to that assignee.
     */
    public boolean isAssignedTo(String currentServerUUid) {
        // not using +""- so a null will emit a NullPointerException.
        return serverUuid.equals(currentServerUUid);
    }

    /**
     * @return The member UUID that this session is currently assigned to; this may return a stale value if session
     *         migrations are taking place.
     */
    public String getAssignedServer() {
        return serverUuid;
    }

    /**
     * @return A reference to the selections applied to the session.
     */
    public ScopedTopicSelections getSelections() {
        return selections;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // The classes must match exactly. A null field in either object makes the comparisons
        // below throw NullPointerException rather than return false.
        if (o == null || !o.getClass().equals(getClass())) {
            return false;
        }

        SessionData other = (SessionData) o;
        return clientInfo.equals(other.clientInfo) &&
            serverUuid.equals(other.serverUuid) &&
            selections.equals(other.selections);
    }

    @Override
    public int hashCode() {
        // Result is (clientInfo * 31 + selections) * 31 + serverUuid, and int overflow wraps. A
        // null field throws NullPointerException.
        int hash = clientInfo.hashCode();
        hash *= 31;
        hash += selections.hashCode();
        hash *= 31;
        hash += serverUuid.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // Only the client info is printed; the assigned server and selections are left out.
        return String.format("%s[%s]", getClass().getSimpleName(), clientInfo);
    }

}
