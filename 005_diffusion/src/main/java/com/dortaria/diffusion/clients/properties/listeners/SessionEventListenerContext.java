package com.dortaria.diffusion.clients.properties.listeners;

import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;

/**
 * Holder for the context of a session event listener.
 * Records the session selection criteria and properties of interest.
 * <P>
 * This class is deeply immutable, <b>provided</b> that the provided {@link Query}
 * is also deeply immutable when it is passed into this class.
 */
@Immutable
public final class SessionEventListenerContext {
    /**
     * One options instance is shared by every query match.
     */
    private final static QueryOptions QUERY_OPTIONS = new QueryOptions();

    private final boolean thisIsClusterAware;
    private final String theFilterString;
    private final Query<SessionProperties> theSessionQuery;
    private final Set<String> theProperties;
    private final long theSessionStartTime;

    /**
     * Decides per property key whether it is of interest. It is built in the constructor from the
     * requested set and used only by filterPropertyMap.
     */
    private Predicate<String> propertiesFilter;

    /**
     * Construct a {@link SessionEventListenerContext}.
     *
     * @param clusterAware does this registration (optionally) require
     *   confirmation from all the other cluster peers?
     * @param filterString copy of the original string used to create
     *   the session query
     * @param sessionQuery the query to apply to session properties
     *   in order to determine selected sessions
     * @param properties properties of interest to listener
     * @param sessionStartTime Only report sessions that were opened
     *  after the specified time. 0 for no restriction.
     */
    public SessionEventListenerContext(
            boolean clusterAware,
            String filterString,
            Query<SessionProperties> sessionQuery,
            Set<String> properties,
            long sessionStartTime) {

        this.thisIsClusterAware = clusterAware;
        this.theFilterString = filterString;
        this.theSessionQuery = sessionQuery;
        this.theProperties = properties;
        // A null set means no properties of interest: every key is rejected, and both filter
        // methods return an empty map.
        if (properties == null) {
            propertiesFilter = k -> false;
        } else {
            // "*F" passes every fixed property and "*U" every user property; otherwise a key must
            // be named in the set. Example: {"*F", "Colour"} passes every fixed property plus
            // "Colour".
            boolean requiresAllFixed = properties.contains("*F");
            boolean requiresAllUser = properties.contains("*U");

            propertiesFilter = k -> {
                if (PropertyUtils.isFixedSessionProperty(k)) {
                    return requiresAllFixed || theProperties.contains(k);
                } else {
                    return requiresAllUser || theProperties.contains(k);
                }
            };
        }
        this.theSessionStartTime = sessionStartTime;
    }

    /**
     * Is this cluster aware?
     *
     * @return true if this is a cluster aware listener, false otherwise
     */
    public boolean isClusterAware() {
        return thisIsClusterAware;
    }

    /**
     * The session query.
     *
     * @return the query to apply to session properties
     *  in order to determine selected sessions
     */
    public Query<SessionProperties> getSessionQuery() {
        return theSessionQuery;
    }

    /**
     * The session filter string.
     *
     * @return the filter string applied to the session properties
     *  in order to determine selected sessions
     */
    public String getSessionFilter() {
        return theFilterString;
    }

    /**
     * The properties of interest to this listener.
     *
     * @return the set of properties of interest
     */
    public Set<String> getRequestedProperties() {
        return theProperties;
    }

    /**
     * Get the start time filter for this context.
     *
     * @return session start time
     */
    public long getSessionStartTime() {
        return theSessionStartTime;
    }

    /**
     * Does the given property set satisfy this context?
     *
     * @param sessionProperties the session properties to test
     * @return true if the session properties satisfy this context
     */
    boolean selects(SessionProperties sessionProperties) {
        // Both tests must pass. A null query selects every session, and a start time of 0 disables
        // the time test. Otherwise the session's $StartTime property must parse as a long and be
        // strictly later than theSessionStartTime; an equal time is not selected.
        return (theSessionQuery == null ||
                theSessionQuery.matches(
                    sessionProperties,
                    QUERY_OPTIONS)) && (theSessionStartTime == 0 ||
                Long.parseLong(
                    sessionProperties.getProperty("$StartTime")) > theSessionStartTime);
    }

    /**
     * Apply the property filter in this context to a set of properties.
     *
     * @param properties the set of properties to filter
     * @return the filtered map of properties and values
     */
    Map<String, String> filterProperties(SessionProperties properties) {
        if (theProperties == null) {
            return Collections.emptyMap();
        }

        // The requested set is passed to getProperties as it is, wildcard entries included.
        return properties.getProperties(theProperties);
    }

    /**
     * Apply the property filter in this context to a map of property values.
     *
     * @param propertyValues a map of property names to values
     * @return the filtered map of properties and values
     */
    Map<String, String> filterPropertyMap(Map<String, String> propertyValues) {
        if (theProperties == null) {
            return Collections.emptyMap();
        }

        // Collected into a new mutable HashMap. Unlike Collectors.toMap, this form of collect
        // accepts null values.
        return propertyValues.entrySet().stream()
            .filter(e -> propertiesFilter.test(e.getKey()))
            .collect(HashMap::new,
                (m,e)->m.put(e.getKey(), e.getValue()),
                HashMap::putAll);
    }

    /**
     * Hash and equality cover every field except propertiesFilter, which is derived from
     * theProperties.
     */
    @Override
    public int hashCode() {
        return Objects.hash(thisIsClusterAware,
                            theFilterString,
                            theSessionQuery, theProperties, theSessionStartTime);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof SessionEventListenerContext)) {
            return false;
        }

        SessionEventListenerContext other = (SessionEventListenerContext) obj;
        return thisIsClusterAware == other.thisIsClusterAware &&
               Objects.equals(theFilterString, other.theFilterString) &&
               Objects.equals(theSessionQuery, other.theSessionQuery) &&
               Objects.equals(theProperties, other.theProperties) && (theSessionStartTime == other.theSessionStartTime);
    }

    @Override
    public String toString() {
        return "SessionEventListenerContext ["
                + "Cluster Aware=" + thisIsClusterAware
                + ", Session Query=" + theFilterString
                + ", Properties=" + theProperties +
               ",  Session Start Time=" + theSessionStartTime + "]";
    }
}
