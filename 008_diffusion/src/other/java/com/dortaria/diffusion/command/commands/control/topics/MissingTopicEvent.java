package com.dortaria.diffusion.command.commands.control.topics;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An immutable event describing a missing topic.
 *
 */
@Immutable
public final class MissingTopicEvent {

    /**
     * Precondition: the selector must be non-null, because equals calls its equals method
     * directly.
     */
    private final String theSelector;
    private final Map<String, String> theSessionProperties;
    private final List<String> theServers;
    private final List<Long> theServerIds;

    /**
     * Constructor.
     *
     * @param selector
     *            the missing topic's selector
     * @param sessionProperties
     *            the properties for the session that sent the missing topic
     *            request
     * @param servers
     *            the names of the servers for which the topic is missing
     * @param serverIds
     *            the unique identifiers for the servers for which the topic is
     *            missing
     */
    public MissingTopicEvent(
            String selector,
            Map<String, String> sessionProperties,
            List<String> servers,
            List<Long> serverIds) {
        this.theSelector = selector;
        // Each collection is wrapped, not copied: null arguments throw, and later changes by the
        // caller still show through these read-only views.
        this.theSessionProperties = Collections.unmodifiableMap(sessionProperties);
        this.theServers = Collections.unmodifiableList(servers);
        this.theServerIds = Collections.unmodifiableList(serverIds);
    }

    /**
     * @return the missing topic's selector
     */
    public String getSelector() {
        return theSelector;
    }

    /**
     * @return the properties for the session that sent the missing topic request
     */
    public Map<String, String> getSessionProperties() {
        return theSessionProperties;
    }

    /**
     * @return the names of the servers for which the topic is missing
     */
    public List<String> getServers() {
        return theServers;
    }

    /**
     * @return the unique identifiers for the servers for which the topic is missing
     */
    public List<Long> getServerIds() {
        return theServerIds;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, keeping the two consistent.
        return Objects.hash(theSelector, theSessionProperties, theServers, theServerIds);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MissingTopicEvent)) {
            return false;
        }
        MissingTopicEvent other = (MissingTopicEvent) obj;
        // List equality is order-sensitive, so the same servers or IDs in a different order make
        // unequal events.
        return theSelector.equals(other.theSelector)
                && theSessionProperties.equals(other.theSessionProperties)
                && theServers.equals(other.theServers)
                && theServerIds.equals(other.theServerIds);
    }

    @Override
    public String toString() {
        // @formatter:off
        return "MissingTopicEvent ["
                + "Selector=" + theSelector
                + ", SessionProperties=" + theSessionProperties
                + ", Servers=" + theServers
                + ", ServerIds=" + theServerIds
                + "]";
        // @formatter:on
    }

}
