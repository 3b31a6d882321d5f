/*
 * Holds one immutable remote server definition of any of three kinds (primary initiator, secondary
 * acceptor or secondary initiator) and exposes it through all three interfaces. Factory methods
 * build a primary with a single retry delay option, a secondary from one host name, or a copy of a
 * RemoteServerDefinitionImpl. All of them go through the one constructor, which wraps the URL list
 * and copies the options map. The type field then decides which fields toString and
 * getJournableContext report: primaries show URLs, connector and retry delay, while secondaries
 * show host, principal, options and filter.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.journal.Journable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation entity.
 *
 */
@Immutable
public class RemoteServerImpl
    implements RemoteServers.PrimaryInitiator,
        RemoteServers.SecondaryAcceptor,
        RemoteServers.SecondaryInitiator,
        Journable {

    private final RemoteServers.RemoteServer.Type theType;
    private final String theName;
    /**
     * URLs are kept in order, and getUrl and getPrimaryHostName both read element 0, so they
     * expect at least one entry.
     */
    private final List<String> theUrls;
    private final String thePrincipal;
    /**
     * Option values are stored as strings, and RETRY_DELAY holds a decimal integer written as
     * text.
     */
    private final Map<RemoteServers.RemoteServer.ConnectionOption, String> theConnectionOptions;
    private final String theMissingTopicNotificationFilter;
    private final String theConnector;

    /**
     * Create a new primary remote server definition.
     *
     * @param name The primary remote server name.
     * @param urls The primary remote server URLs
     * @param retryDelay The primary remote server retry delay
     * @param connector The connector used for connecting to the remote server.
     *
     * @return A new remote server definition.
     */
    static RemoteServerImpl createPrimary(
        final String name,
        final List<String> urls,
        final int retryDelay,
        final String connector) {

        // The principal is the empty string and the options hold only RETRY_DELAY, with no filter
        // set. For example, a delay of 2000 is stored as "2000" and read back as 2000 by
        // getRetryDelay.
        return new RemoteServerImpl(
            RemoteServers.RemoteServer.Type.PRIMARY_INITIATOR,
            name,
            urls,
            "",
            Collections.singletonMap(
                RemoteServers.RemoteServer.ConnectionOption.RETRY_DELAY,
                Integer.toString(retryDelay)),
            null,
            connector);
    }

    /**
     * Create a new secondary remote server definition.
     *
     * @param type The type of the secondary remote server.
     * @param name The secondary remote server name.
     * @param hostname The hostname of the secondary remote server
     * @param principal The principal
     * @param connectionOptions The connection options
     * @param filter The MTN filter
     *
     * @return A new remote server definition.
     */
    static RemoteServerImpl createSecondary(
        final RemoteServers.RemoteServer.Type type,
        final String name,
        final String hostname,
        final String principal,
        final Map<RemoteServers.RemoteServer.ConnectionOption, String> connectionOptions,
        final String filter) {

        // The host name becomes a one-element URL list and the connector is always null, so getUrl
        // returns the host name.
        return new RemoteServerImpl(type, name, Arrays.asList(hostname), principal, connectionOptions, filter, null);
    }

    /**
     * Create a remote server definition from an existing definition.
     *
     * @param definition The existing remote server definition.
     *
     * @return A new remote server definition.
     */
    static RemoteServerImpl create(final RemoteServerDefinition definition) {
        // The cast requires the definition to be a RemoteServerDefinitionImpl, and any other
        // implementation fails with a ClassCastException.
        final RemoteServerDefinitionImpl defn = (RemoteServerDefinitionImpl) definition;
        return new RemoteServerImpl(
            defn.getType(),
            defn.getName(),
            defn.getUrls(),
            defn.getPrincipal(),
            defn.getConnectionOptions(),
            defn.getMissingTopicNotificationFilter(),
            defn.getConnector());
    }

    RemoteServerImpl(
        RemoteServers.RemoteServer.Type type,
        String name,
        List<String> urls,
        String principal,
        Map<RemoteServers.RemoteServer.ConnectionOption, String> connectionOptions,
        final String filter,
        final String connector) {

        theType = type;
        theName = name;
        // The URL list is wrapped, not copied, so later changes made through the caller's list
        // still show through. A null list stays null.
        theUrls = urls == null ? null : Collections.unmodifiableList(urls);
        thePrincipal = principal;
        // The options are copied into a new HashMap before wrapping, so the caller's map can
        // change afterwards without affecting this object.
        theConnectionOptions = connectionOptions == null
            ? null
            : Collections.unmodifiableMap(new HashMap<>(connectionOptions));
        theMissingTopicNotificationFilter = filter;
        theConnector = connector;
    }

    @Override
    public final RemoteServers.RemoteServer.Type getType() {
        return theType;
    }

    @Override
    public final String getName() {
        return theName;
    }

    @Override
    public final String getUrl() {
        return theUrls.get(0);
    }

    @Override
    public final String getPrimaryHostName() {
        return theUrls.get(0);
    }

    @Override
    public final List<String> getUrls() {
        return theUrls;
    }

    @Override
    public final String getPrincipal() {
        return thePrincipal;
    }

    @Override
    public final Map<RemoteServers.RemoteServer.ConnectionOption, String> getConnectionOptions() {
        return theConnectionOptions;
    }

    @Override
    public final int getRetryDelay() {
        // Falls back to 1000 when no RETRY_DELAY option is set. A value that is not a decimal
        // integer makes parseInt throw NumberFormatException.
        final String option = theConnectionOptions.get(RemoteServers.RemoteServer.ConnectionOption.RETRY_DELAY);
        return option == null
            ? 1000
            : Integer.parseInt(option);
    }

    @Override
    public final String getMissingTopicNotificationFilter() {
        return theMissingTopicNotificationFilter;
    }

    @Override
    public final String getConnector() {
        return theConnector;
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal servers hash alike.
        return Objects.hash(
            theType,
            theName,
            theUrls,
            thePrincipal,
            theConnectionOptions,
            theMissingTopicNotificationFilter,
            theConnector);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteServerImpl)) {
            return false;
        }
        final RemoteServerImpl other = (RemoteServerImpl) obj;
        // The name is compared with equals directly, so it is expected to be non-null. The other
        // fields may be null and go through Objects.equals.
        return theType == other.theType
            && theName.equals(other.theName)
            && Objects.equals(theUrls, other.theUrls)
            && Objects.equals(thePrincipal, other.thePrincipal)
            && Objects.equals(theConnectionOptions, other.theConnectionOptions)
            && Objects.equals(theMissingTopicNotificationFilter, other.theMissingTopicNotificationFilter)
            && Objects.equals(theConnector, other.theConnector);
    }

    @Override
    public final String toString() {
        // Primaries print the whole URL list, the connector and the derived retry delay, with no
        // principal or filter.
        if (theType == RemoteServers.RemoteServer.Type.PRIMARY_INITIATOR) {
            return theType
                + " [Name="
                + theName
                + ", URLs="
                + theUrls
                + ", Connector="
                + theConnector
                + ", Retry Delay="
                + getRetryDelay()
                + "]";
        }

        // Secondary acceptors label the first URL as a host name and print null when the list is
        // empty. Every other type falls through to the same fields, labelled URL.
        if (theType == RemoteServers.RemoteServer.Type.SECONDARY_ACCEPTOR) {
            return theType
                + " [Name="
                + theName
                + ", Host Name="
                + (theUrls.isEmpty() ? null : theUrls.get(0))
                + ", Principal="
                + thePrincipal
                + ", Connection Options="
                + theConnectionOptions
                + ", Missing Topic Notification Filter="
                + theMissingTopicNotificationFilter
                + "]";
        }

        return theType
            + " [Name="
            + theName
            + ", URL="
            + (theUrls.isEmpty() ? null : theUrls.get(0))
            + ", Principal="
            + thePrincipal
            + ", Connection Options="
            + theConnectionOptions
            + ", Missing Topic Notification Filter="
            + theMissingTopicNotificationFilter
            + "]";
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // An insertion-ordered map keeps name and type first in journal output.
        final Map<String, Object> result = new LinkedHashMap<>(6); //NOSONAR

        result.put("name", theName);
        result.put("type", theType);

        // Primaries return early with URLs, connector and retry delay, so the secondary fields
        // below are never added for them.
        if (theType == RemoteServers.RemoteServer.Type.PRIMARY_INITIATOR) {
            result.put("urls", theUrls);
            result.put("connector", theConnector);
            result.put("retryDelay", getRetryDelay());
            return result;
        }

        if (!theUrls.isEmpty()) {
            result.put("host", theUrls.get(0));
        }
        result.put("principal", thePrincipal);
        // Empty or absent options and a null filter are left out rather than recorded, so the map
        // for a secondary holds between three and six entries.
        if (theConnectionOptions != null && !theConnectionOptions.isEmpty()) {
            result.put("connectionOptions", theConnectionOptions);
        }
        if (theMissingTopicNotificationFilter != null) {
            result.put("missingTopicNotificationFilter", theMissingTopicNotificationFilter);
        }
        return result;
    }
}
