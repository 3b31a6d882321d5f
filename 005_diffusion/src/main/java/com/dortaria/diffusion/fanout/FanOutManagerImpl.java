/*
 * Builds the fan-out clients and their links from the server configuration when constructed. An
 * unparsable or overlapping link selector throws ConfigException and aborts construction. If
 * remote connections are not licensed, configured connections are ignored and the client
 * collection is empty. As a container component, start hands startClients to the background pool,
 * and stop does nothing. Missing-topic notifier queries go to a helper built over the same client
 * collection, so both see the same clients.
 */
package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FanOutConfig;
import com.dortaria.diffusion.api.config.FanOutConnectionConfig;
import com.dortaria.diffusion.api.config.FanOutLinkConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.removal.TopicRemovalContext;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;
import org.picocontainer.Startable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Manages the configuration of the fan out client processing.
 * <p>
 * Responsible for starting client connections to the fan out servers.
 *
 */
@Immutable
public final class FanOutManagerImpl
    implements FanOutManager, Startable {

    private static final Logger LOG = I18nLogger.getLogger(FanOutManagerImpl.class);

    private final ServerConfig theServerConfig;
    private final FanOutFactory theFanOutFactory;
    private final ServerTopicSelectorParser theTopicSelectorParser;
    private final ScheduledExecutorService theExecutorService;

    /** The missing topic notifiers for all links from all clients. */
    private final FanOutMissingTopicNotifiers theMissingTopicNotifiers;
    /**
     * Either the value view of the map built in load or an empty list. Iteration order follows the
     * HashMap, not the configuration.
     */
    private final Collection<FanOutClient> theClients;

    /**
     * Constructor
     *
     * @param serverConfig The server configuration
     * @param serverThreadPools The server thread pools
     * @param topicTree The server's topic tree
     * @param topicServices The topic services
     * @param topicSelectorParser Parser for parsing topic selectors
     * @param sessionFactory Session factory
     * @param topicRemovalContext notification of topic removal
     * @throws ConfigException if the fan out configuration is invalid
     */
    public FanOutManagerImpl(
        ServerConfig serverConfig,
        ServerThreadPools serverThreadPools,
        TopicTree topicTree,
        TopicServices topicServices,
        ServerTopicSelectorParser topicSelectorParser,
        ExtendedSessionFactory sessionFactory,
        TopicRemovalContext topicRemovalContext,
        ReadinessConditions readinessConditions,
        LicenceQuery licence) throws ConfigException {
        // Builds the production factory from the WebSocket fan-out connection type, the background
        // pool, the server's maximum message size and the readiness conditions.
        this(
            serverConfig,
            serverThreadPools,
            new FanOutFactoryImpl(
                topicTree,
                    topicServices,
                sessionFactory.requestedConnectionType(InternalConnectionType.WEBSOCKET_FANOUT_CLIENT),
                serverThreadPools.getBackgroundThreadPool(),
                topicRemovalContext,
                serverConfig.getMaximumMessageSize(),
                readinessConditions),
            topicSelectorParser,
            licence);
    }

    /**
     * Constructor
     *
     * @param serverConfig The server configuration
     * @param serverThreadPools the server thread pools
     * @param fanOutFactory Factory for creating fan out components
     * @param topicSelectorParser Parser for parsing topic selectors
     * @param licence to check the server is licensed for remote connections
     * @throws ConfigException if the fan out configuration is invalid
     */
    FanOutManagerImpl(
            ServerConfig serverConfig,
            ServerThreadPools serverThreadPools,
            FanOutFactory fanOutFactory,
            ServerTopicSelectorParser topicSelectorParser,
            LicenceQuery licence) throws ConfigException {
        theServerConfig = serverConfig;
        theFanOutFactory = fanOutFactory;
        theTopicSelectorParser = topicSelectorParser;
        // The same background pool later runs startClients.
        theExecutorService = serverThreadPools.getBackgroundThreadPool();

        // The factory and parser must be assigned before this, because load uses both. The
        // notifiers are built after it, because they wrap the loaded clients.
        theClients = load(serverConfig.getFanOut(), licence);
        theMissingTopicNotifiers = new FanOutMissingTopicNotifiersImpl(theClients);
    }

    @Override
    public void start() {
        FanOutConfig config = theServerConfig.getFanOut();

        // No task is submitted when nothing is configured. If connections are configured but
        // unlicensed, startClients still runs over an empty collection and only logs.
        if (!config.getConnections().isEmpty()) {
            // Start all the fan out clients, on another thread
            theExecutorService.submit(this::startClients);
        }
    }

    /**
     * Nothing is stopped here. forceCloseClients is the only shutdown path in this class.
     */
    @Override
    public void stop() {
    }

    private Collection<FanOutClient> load(FanOutConfig config, LicenceQuery licence) throws ConfigException {

        List<FanOutConnectionConfig> connections = config.getConnections();
        if (!connections.isEmpty()) {
            // Unlicensed configuration is logged and dropped rather than treated as a
            // configuration error.
            if (!licence.isLicensed(LicenceQuery.ProductFeature.REMOTE_CONNECTIONS)) {
                // any configuration will be ignored
                LOG.error("LICENCE_NOT_LICENSED_FOR_FEATURE", LicenceQuery.ProductFeature.REMOTE_CONNECTIONS);
                return Collections.emptyList();
            }

            // Keyed by connection name, so a later connection with a repeated name replaces the
            // earlier client in the result. Its links are still checked against that earlier
            // client.
            Map<String, FanOutClient> map = new HashMap<>();

            for (FanOutConnectionConfig connectionConfig : connections) {
                String name = connectionConfig.getName();

                FanOutClient client = theFanOutFactory.createClient(
                    name,
                    connectionConfig.getUrl(),
                    connectionConfig.getPrincipal(),
                    connectionConfig.getPassword(),
                    new FanOutClientConnectionDetailsImpl(connectionConfig));

                // The current client is not yet in the map, so it is compared only with clients
                // loaded earlier, and its own links are checked separately.
                loadLinks(client, connectionConfig, map.values());

                map.put(name, client);
            }
            return map.values();
        }
        else {
            return Collections.emptyList();
        }
    }

    private void loadLinks(
        FanOutClient client,
        FanOutConnectionConfig config,
        Collection<FanOutClient> otherClients)
        throws ConfigException {

        for (FanOutLinkConfig linkConfig : config.getLinks()) {
            String linkName = linkConfig.getName();

            final String selectorString = linkConfig.getSelector();

            final InternalTopicSelector selector;
            try {
                // A parse failure becomes a ConfigException that names the selector, the
                // connection and the link.
                selector = theTopicSelectorParser.parse(selectorString);
            }
            catch (IllegalArgumentException ex) {
                throw new ConfigException(
                    "Invalid link selector "
                        + selectorString
                        + " for fan out connection "
                        + config.getName()
                        + " link '"
                        + linkName
                        + "'");
            }

            // Check this is not clashing with existing link
            checkForLinkClashes(client, selector, otherClients);

            // The link is added only after the clash check, so each later link of this connection
            // is compared with the earlier ones.
            client.addLink(
                theFanOutFactory.createLink(
                    linkName,
                    client,
                    selector));
        }
    }

    /**
     * Checks the client's own links first and then every earlier client's links. The first clash
     * throws and aborts the whole load.
     */
    private static void checkForLinkClashes(
        FanOutClient client,
        InternalTopicSelector selector,
        Collection<FanOutClient> otherClients) throws ConfigException {

        for (FanOutLink link : client.getLinks()) {
            if (selectorClash(selector, link.getSelector())) {
                throw new ConfigException(
                    "Fan out connection '"
                        + client
                        + "' has clashing links '"
                        + selector
                        + "' and '"
                        + link.getSelector()
                        + "'");
            }
        }

        for (FanOutClient existingClient : otherClients) {
            for (FanOutLink link : existingClient.getLinks()) {
                if (selectorClash(selector, link.getSelector())) {
                    throw new ConfigException(
                        "Fan out connection '"
                            + client
                            + "' has clashing link '"
                            + selector
                            + "' with '"
                            + existingClient
                            + "' selection of '"
                            + link.getSelector()
                            + "'");
                }
            }
        }
    }

    @Override
    public void startClients() {
        // Clients start one after another in collection order, and FANOUT_STARTED is logged after
        // all start calls return.
        theClients.forEach(FanOutClient::start);
        LOG.info("FANOUT_STARTED");
    }

    @Override
    public List<MissingTopicNotifier> missingTopicNotifiersFor(
        SessionId origin,
        InternalTopicSelector selector,
        List<? extends Topic> selectedTopics) {

        return theMissingTopicNotifiers.missingTopicNotifiersFor(
            origin,
            selector,
            selectedTopics);
    }

    @Override
    public boolean hasRegisteredMissingTopicNotifiers(SessionId origin, InternalTopicSelector selector) {
        return theMissingTopicNotifiers.hasRegisteredMissingTopicNotifiers(
            origin,
            selector);
    }

    /**
     * Every client is cast to FanOutClientImpl, so any other implementation would cause a
     * ClassCastException here.
     */
    void forceCloseClients() {
        LOG.error("Force closing FanOut clients");
        theClients.forEach(client -> ((FanOutClientImpl) client).forceClose());
    }

    /**
     * Return if there could be an overlap in the selected topics of the two selectors.
     *
     * @param s1 One topic selector to check
     * @param s2 The other topic selector to check
     * @return True if the selectors could overlap.
     */
    static boolean selectorClash(InternalTopicSelector s1, InternalTopicSelector s2) {
        // Conservative check on path prefixes only. A clash is reported for any pair of components
        // whose prefixes are equal or where either is a parent of the other. For example, two
        // components with prefix x/y always clash, whatever their patterns beyond the prefix.
        return 
            s1.someComponentSelectorMatches(c1 -> {
                String p1 = c1.getPathPrefix();
                return s2.someComponentSelectorMatches(c2 -> {
                    String p2 = c2.getPathPrefix();
                    return p1.equals(p2)
                        || ServerTopicPathUtilities.isParentOf(p1, p2)
                        || ServerTopicPathUtilities.isParentOf(p2, p1);
                });
            });
    }

}
