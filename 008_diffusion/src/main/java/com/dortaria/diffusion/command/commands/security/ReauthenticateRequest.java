/*
 * Immutable value holding a principal, credentials and proposed session properties for
 * re-authenticating a session, with value equality over all three fields. The properties map is
 * exposed only as a read-only view, and the journal context built from the request carries the
 * principal and properties but leaves the credentials out.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.journal.Journable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to a re-authenticate another session.
 *
 */
@Immutable
public final class ReauthenticateRequest implements Journable {
    private final String thePrincipal;
    private final Credentials theCredentials;
    /**
     * Read-only view of the map passed to the constructor, not a copy, so later changes to that
     * map show through here and callers should leave it unchanged.
     */
    private final Map<String, String> theProposedSessionProperties;

    /**
     * Constructor.
     *
     * @param principal
     * @param credentials
     * @param proposedSessionProperties
     */
    public ReauthenticateRequest(
        String principal,
        Credentials credentials,
        Map<String, String> proposedSessionProperties) {
        this.thePrincipal = principal;
        this.theCredentials = credentials;
        // Collections.unmodifiableMap throws NullPointerException on a null map, so a properties
        // map is required even when it is empty.
        this.theProposedSessionProperties = Collections.unmodifiableMap(proposedSessionProperties);
    }

    /**
     * @return the principal
     */
    public String getPrincipal() {
        return thePrincipal;
    }

    /**
     * @return the credentials
     */
    public Credentials getCredentials() {
        return theCredentials;
    }

    /**
     * @return the proposed properties
     */
    public Map<String, String> getProposedSessionProperties() {
        return theProposedSessionProperties;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            thePrincipal,
            theCredentials,
            theProposedSessionProperties);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ReauthenticateRequest)) {
            return false;
        }

        final ReauthenticateRequest other = (ReauthenticateRequest) obj;

        // This side's principal and credentials must be non-null, since equals is called on them
        // directly.
        return thePrincipal.equals(other.thePrincipal)
            && theCredentials.equals(other.theCredentials)
            && theProposedSessionProperties.equals(other.theProposedSessionProperties);
    }

    @Override
    public String toString() {
        return "ReauthenticateRequest [Principal=" + thePrincipal +
                   ", Credentials=" + theCredentials +
                   ", ProposedSessionProperties=" + theProposedSessionProperties +
                   "]";
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // Capacity 2 matches the two entries put, and LinkedHashMap keeps principal before
        // properties in the context.
        final Map<String, Object> context = new LinkedHashMap<>(2);
        context.put("principal", thePrincipal);
        context.put("properties", theProposedSessionProperties);
        return context;
    }
}
