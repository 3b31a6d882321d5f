package com.dortaria.diffusion.usage.config;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.Objects;

/**
 * A data structure to store collector information.
 *
 */
public final class UsageCollectorDetail {
    /**
     * All three fields are fixed at construction and all take part in equality and hashing.
     */
    private final String theUrl;
    private final String thePrincipal;
    private final Credentials theCredentials;

    /**
     * Constructor.
     *
     * @param url collector URL
     * @param principal principal
     * @param credentials collector credentials
     */
    public UsageCollectorDetail(String url, String principal, Credentials credentials) {
        theUrl = url;
        thePrincipal = principal;
        theCredentials = credentials;
    }

    /**
     * Return collector principal.
     *
     * @return collector principal
     */
    public String getPrincipal() {
        return thePrincipal;
    }

    /**
     * Return collector credentials.
     *
     * @return collector credentials
     */
    public Credentials getCredentials() {
        return theCredentials;
    }

    /**
     * Return collector URL.
     *
     * @return collector URL
     */
    public String getUrl() {
        return theUrl;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, keeping hash and equality
        // consistent.
        return Objects.hash(theUrl, thePrincipal, theCredentials);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        else if (!(obj instanceof UsageCollectorDetail)) {
            return false;
        }
        UsageCollectorDetail other = (UsageCollectorDetail) obj;
        return theUrl.equals(other.theUrl) &&
            thePrincipal.equals(other.thePrincipal) &&
            theCredentials.equals(other.theCredentials);
    }

    @Override
    public String toString() {
        // Only the URL is returned, so principal and credentials stay out of any string form such
        // as UsageProviderConfig.toString.
        return theUrl;
    }
}
