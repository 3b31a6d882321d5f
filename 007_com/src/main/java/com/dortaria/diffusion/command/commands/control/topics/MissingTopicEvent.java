package com.dortaria.diffusion.command.commands.control.topics;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Encapsulates the details of a MISSING TOPIC notification. Has the selector path that generated the topic, the
 * properties of the session that current has the MISSING TOPIC state for that selector and the roots list of all
 * servers.
 *
 */
@Immutable
public final class MissingTopicEvent {

    private final String theSelector;
    private final Map<String, String> theSessionProperties;
    private final List<String> theServers;
    private final List<Long> theServerIds;

    /**
     * Class constructor.
     *
     * @param selector The selector for which the topic is missing.
     * @param sessionProperties The properties of the session that encountered a missing topic event.
     * @param servers roots list of all servers.
     * @param serverIds The IDs of the servers.
     */
    public MissingTopicEvent(
            String selector,
            Map<String, String> sessionProperties,
            List<String> servers,
            List<Long> serverIds) {

        theSelector = selector;
        // These are read-only views over the caller's collections, not copies. Later changes to
        // the originals show through here. A null collection is rejected by Collections with a
        // NullPointerException.
        theSessionProperties = Collections.unmodifiableMap(sessionProperties);
        // The servers list and serverIds list are kept as separate views. Nothing here checks that
        // they have the same length.
        theServers = Collections.unmodifiableList(servers);
        theServerIds = Collections.unmodifiableList(serverIds);
    }

    public String getSelector() {
        return theSelector;
    }

    public Map<String, String> getSessionProperties() {
        return theSessionProperties;
    }

    public List<String> getServers() {
        return theServers;
    }

    public List<Long> getServerIds() {
        return theServerIds;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theSelector, theSessionProperties, theServers, theServerIds);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MissingTopicEvent)) {
            return false;
        }
        MissingTopicEvent other = (MissingTopicEvent) obj;
        // The selector is dereferenced directly and must not be null. Map equality ignores entry
        // order, but both lists are compared element by element in order.
        return theSelector.equals(other.theSelector)
            && theSessionProperties.equals(other.theSessionProperties)
                && theServers.equals(other.theServers)
                && theServerIds.equals(other.theServerIds);
    }

    @Override
    public String toString() {
        return "MissingTopicEvent [Selector=" + theSelector + ", SessionProperties=" + theSessionProperties
                + ", Servers=" + theServers + ", ServerIds=" + theServerIds + "]";
    }

}
