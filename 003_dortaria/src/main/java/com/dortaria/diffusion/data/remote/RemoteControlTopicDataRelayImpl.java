package com.dortaria.diffusion.data.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ClientDetails;
import com.dortaria.diffusion.api.ConnectionCategory;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.remote.RemoteControlTopicDataRelay;
import com.dortaria.diffusion.api.internal.remote.RemoteControl;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.DefaultClientListener;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.remote.RemoteServiceCloseReason;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicDetails;
import com.dortaria.diffusion.api.topic.TopicTreeNode;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.CommandMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A remote control topic data for a relay. Service registrations received from remote sources are relayed to the
 * edge, and client notifications received from the edge are passed on to the sources.
 */
public final class RemoteControlTopicDataRelayImpl extends RemoteControlTopicDataImpl
                                         implements RemoteControlTopicDataRelay {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteControlTopicDataRelayImpl.class);

    /** The connection to the edge - initially null */
    private ClientImpl theEdgeClient = null;

    /** True if the edge is connected - begins as false */
    private boolean theEdgeIsConnected = false;

    /** Cached client details - initially empty */
    private Map<String, ClientDetails> theClientDetails = new HashMap<>();

    /** The relay client listener - set when attached to a topic */
    private RelayClientListener theRelayClientListener;

    //
    // Trait methods.
    //

    /**
     * Constructor.
     * @throws APIException
     */
    public RemoteControlTopicDataRelayImpl() throws APIException {
        super();
    }

    @Override
    public final TopicDataType getType() {
        return TopicDataType.REMOTE_CONTROL_RELAY;
    }

    @Override
    public boolean isEdge() {
        return false;
    }

    @Override
    public boolean isRelay() {
        return true;
    }

    @Override
    public boolean isEdgeConnected() {
        return theEdgeIsConnected;
    }

    @Override
    public Client getEdgeConnection() {
        return theEdgeClient;
    }

    //
    // Lifecycle overrides.
    //

    @Override
    protected void attachedToTopic(String topicName, TopicTreeNode parent) throws APIException {
        super.attachedToTopic(topicName, parent);
        // The listener instance is kept so that topicRemoved can unregister the same object.
        Publishers.addEventListener(theRelayClientListener = new RelayClientListener(), 3);
    }

    @Override
    public void topicRemoved() {
        super.topicRemoved();
        // This runs after the base class has closed the services and removed its own event
        // listener.
        Publishers.removeEventListener(theRelayClientListener);
    }

    //
    // TopicData Interface Methods
    //

    @Override
    public synchronized void messageFromSource(CommandMessage command, MessageSource source) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("'{}' received '{}' from '{}'", this, command, source);
        }
        // The client notification preference is taken only from a source's first message. Later
        // registrations from the same source cannot change it.
        boolean setClientNotifications = false;

        // The first message from a source creates and records its remote source.
        RemoteSource remoteSource = getRemoteSource(source);
        if (null == remoteSource) {
            // New Source - no domains associated with it yet
            remoteSource = addSource(source);
            setClientNotifications = true;       // only set the client notifications on the source first time in
        }

        // Get the registration options for the source
        RemoteServiceRegisterOptions registerOptions = null;
        // A message that cannot be parsed is rejected with an empty domain name.
        try {
            registerOptions = new RemoteServiceRegisterOptions(command);
        } catch (APIException e1) {
            registrationFailed(remoteSource, "", "Invalid registration message " + command);
            return;
        }

        // Update the flag that indicates if the source does client notifications
        if (setClientNotifications) {
            remoteSource.setDoesClientNotifications(registerOptions.doesClientNotifications());
        }

        // What command have we received from the remote service source
        String commandName = command.getCommand();
        // Checks run in a fixed order: command, domain name, edge connection, then no existing
        // domain topic. The first check that fails sends the failure notice and stops.
        if (!"REG".equals(commandName)) {
            registrationFailed(remoteSource, registerOptions.getDomainTopicName(), "Invalid command " + commandName);
            return;
        }

        // Do we have a domain name and does the domain already exist in the topic tree
        if (!registerOptions.hasDomainTopicName()) {
            registrationFailed(remoteSource, "", "No domain Topic name provided for a service registration");
            return;
        }
        String domainName = registerOptions.getDomainTopicName();

        // Is edge connected ?
        if (!theEdgeIsConnected) {
            registrationFailed(remoteSource, domainName, "No edge connection available");
            return;
        }
        Topic theDomainTopic = Publishers.getTopicTree().getTopic(domainName);
        if (null != theDomainTopic) {
            registrationFailed(remoteSource, domainName, "Domain topic already exists");
            return;
        }

        // Create the RemoteServiceTopicData and add to domain topic
        RemoteServiceTopicDataRelayImpl remoteServiceTopicData;
        // If building the service data or adding the topic throws, the service is never added to
        // the source.
        try {
            remoteServiceTopicData = new RemoteServiceTopicDataRelayImpl(remoteSource, this, registerOptions);
            theDomainTopic = addTopic(domainName, new TopicDetails(remoteServiceTopicData));
        } catch (Exception e) {
            registrationFailed(remoteSource, domainName, "Unable to create domain topic : "+e.getLocalizedMessage());
            return;
        }

        // Add the service to the source
        remoteSource.addService(remoteServiceTopicData);

        // Relay REGISTER message to Edge
        TopicClient relayClient = theEdgeClient;      // To protect against it getting set to null on an asynch connection drop
        // The service has already been added at this point, so a missing edge closes the whole
        // source as well as reporting the failure.
        if (null == relayClient) {
            registrationFailed(remoteSource, domainName, "No edge connection");
            remoteSource.close(RemoteServiceCloseReason.RELAY_CONNECTION_LOST);
            return;
        }
        try {
            TopicMessage relayMessage = command;
            List<String> headers = command.getHeaders();
            // A header list with fewer than three entries makes this throw, and the catch below
            // turns that into a registration failure.
            headers.set(2, Boolean.toString(true));     // we are a Relay
            relayMessage = createCommandMessage("REG", headers);
            // relayMessage throws unless the send succeeded, so the edge is subscribed to the
            // domain topic only after a successful relay.
            relayMessage(relayMessage);

            // Subscribe the edge client to the domain topic
            relayClient.subscribe(theDomainTopic, true);
        } catch (Exception e) {
            registrationFailed(remoteSource, domainName, "Regsistration could not be relayed : "+e.getLocalizedMessage());
            // Any failure after the service was added closes the whole source with
            // RELAY_CONNECTION_LOST.
            remoteSource.close(RemoteServiceCloseReason.RELAY_CONNECTION_LOST);
            return;
        }
        LOG.info(I18nUtils.getText("DATA_REMOTE_RELAY_DOMAIN_REGISTERED"), domainName);
    }


    @Override
    public synchronized void messageFromClient(CommandMessage command, TopicClient client) {
        // Until an edge has connected, every client message is treated as a possible connection
        // request.
        if (theEdgeIsConnected) {
            handleCommandFromEdge(command, client);
        } else {
            handleConnectionFromEdge(command, client);
        }
    }

    /**
     * Given a message received from a client once the edge is connected, deal with it. Messages from clients other
     * than the edge are answered with a denial.
     * Expected commands are client connected, client disconnected and registration failure notifications.
     *
     * @param command - the command message
     * @param client - the client - not null and edge connection has been established already
     */
    private void handleCommandFromEdge(CommandMessage command, TopicClient client) {
        // Identity comparison: only the exact client object accepted as the edge is served. Any
        // other client is sent DEN, and its message is otherwise ignored.
        if (client != theEdgeClient) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("'{}'received a message from client '{}' which is not the known edge connection '{}' - the connection will be denied", this,
                        client, theEdgeClient);
            }
            try {
                client.send(createCommandMessage("DEN"));
            } catch (APIException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Unable to send remote connection denied to non Edge client {}", client, e);
                }
            }
            return;
        }
        String command_name = command.getCommand();
        if ("N_CON".equals(command_name)) {
            //
            // new clients connected to the edge
            //
            handleClientsConnected(command);
        } else if ("N_DIS".equals(command_name)) {
            //
            // A client has disconnected - pass on its clientID to the sources that know it
            //
            String clientID = command.getHeader(0);
            // The cache entry is dropped even when no source knows the client.
            theClientDetails.remove(clientID);
            for (RemoteSource source : getRemoteSources()) {
                // Only sources that were told about this client receive the disconnect, and they
                // forget the client before it is sent.
                if (source.knowsClient(clientID)) {
                    source.removeKnownClient(clientID);
                    source.send(command);
                }
            }
        } else if ("N_REG_ERR".equals(command_name)) {
            //
            // The Edge has notified us a service registration has failed - pass this back on to the associated source
            //
            String domainTopicName = command.getHeader(0);
            Topic domainTopic = Publishers.getTopicTree().getTopic(domainTopicName);
            if (null != domainTopic) {
                // Only a domain topic holding remote service data is acted on. The failure is
                // forwarded to the service before the service is closed.
                RemoteTopicDataImpl data = (RemoteTopicDataImpl)domainTopic.getRemoteData();
                if ((data != null) && data.isRemoteService()) {
                    RemoteServiceTopicDataImpl service = (RemoteServiceTopicDataImpl)data;
                    service.sendCommandToService(command);
                    service.closeService(null);
                }
            }
        } else {
            // Unknown command from the Edge - log it
            if (LOG.isDebugEnabled()) {
                LOG.debug("{} has receibed an unexpected message from the Edge : {}", this, command);
            }
        }
    }


    /**
     * Given a message received when not connected, accept it as an edge connection request if it is a valid
     * relay request from a Publisher client; otherwise ignore it.
     * @param command - the command message
     * @param client - the client - not null
     */
    private void handleConnectionFromEdge(CommandMessage command, TopicClient client) {
        String rawCommand = command.getCommand();
        // While unconnected, anything other than a relay request is dropped without a reply.
        if (!"N_REL".equals(rawCommand)) {
            // Not connect message - drop if we are not connected
            if (LOG.isTraceEnabled()) {
                LOG.trace("Message other than connect request received from '{}' when not connected - message ignored", client);
            }
            return;
        }
        // For any client to connect it must be a Publisher client
        if (!client.getConnectionType().isCategory(ConnectionCategory.PUBLISHER)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Client '{}' attempted to connect but is not a Publisher client", client);
            }
            return;
        }
        // Header 0 must be exactly "4". Any other value refuses the connection without a reply.
        String actualVsn = command.getHeader(0);
        if (!"4".equals(actualVsn)) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_PROTOCOL_VERSION_MISMATCH"), "4", actualVsn);
            }
            return;
        }

        // We have a newly connected edge - respond
        theEdgeClient = (ClientImpl)client;
        theEdgeClient.disableTopicSelections();
        // The edge is marked connected before the acknowledgement is sent. If sending fails, both
        // fields are reset so a later N_REL can try again.
        theEdgeIsConnected = true;
        try {
            theEdgeClient.send(createCommandMessage("REL"));
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_UNABLE_TO_SEND_CONNECTION_ACK_TO_EDGE"), this, theEdgeClient, e);
            }
            theEdgeClient = null;
            theEdgeIsConnected = false;
            return;
        }
    }

    /**
     * Update local cache and pass on clients as new CONNECTION notifications to all sources
     * Note, only called when edge connected, so no check required.
     * @param message
     */
    private void handleClientsConnected(CommandMessage message) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Processing connected clients notification");
        }
        List<ClientDetails> clients = null;
        try {
            // Any Throwable while unpacking drops the whole notification, leaving the cache and
            // the sources unchanged.
            clients = RemoteControl.getClientDetailsFromMessage(message);
        } catch (Throwable e) {
            if (LOG.isErrorEnabled()) {
                LOG.error( "Error Unpacking Client Details from Message", e);
            }
            return;
        }

        // Update the cache
        for (ClientDetails client : clients) {
            // The cache is keyed by client ID, so a repeated notification for a client replaces
            // its details.
            theClientDetails.put(client.getClientID(), client);
        }

        for (RemoteSource source : getRemoteSources()) {
            // Sources that asked for client notifications get the original message unchanged.
            if (source.doesClientNotifications()) {
                // The source wants all client notifications - forward the message as it is
                if (!source.send(message) && LOG.isTraceEnabled()) {
                    LOG.trace("Did not send message '{}' to '{}'", message, source );
                }
            } else {
                // Only pass on the clients that the source already knows
                try {
                    // Other sources get a rebuilt message holding only the clients they already
                    // know, sized at 200 per client. For example, two known clients give 400. If
                    // none are known, nothing is sent.
                    int lengthNeeded = 0;
                    List<ClientDetails> interesting = new ArrayList<>();
                    for (ClientDetails client : clients) {
                        if (source.knowsClient(client.getClientID())) {
                            interesting.add(client);
                            lengthNeeded += 200;
                        }
                    }

                    if (interesting.size() > 0) {
                        CommandMessage relayedMessage = createCommandMessage(message.getCommand(), lengthNeeded, new String[0]);
                        for (ClientDetails client : interesting) {
                            RemoteControl.writeClientDetailsToMessage(client, relayedMessage);
                        }

                        if (!source.send(relayedMessage) && LOG.isTraceEnabled()) {
                            LOG.trace("Did not send message '{}' to '{}'", relayedMessage, source );
                        }
                    }
                } catch (Exception e) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("DATA_REMOTE_ERROR_RELAYING_TO_SERVICE"), this, source, e);
                    }
                    // A failure closes that source, and later sources in the snapshot are still
                    // notified.
                    source.close(null);
                }
            }
        }
    }

    //
    // Package methods
    //

    /**
     * Check whether the edge is the specified client
     * @param client the client to test
     * @return true if they are the same
     */
    boolean isEdgeClient(TopicClient client) {
        // Identity comparison, so only the exact edge client object matches. While no edge is
        // connected, only null matches.
        return client == theEdgeClient;
    }

    /**
     * Relay the specified message on the edge connection
     * @param message
     * @throws APIException
     */
    final void relayMessage(TopicMessage message) throws APIException {
        // The field is read once, so the null check, the connection check and the send all use the
        // same client.
        TopicClient relayClient = theEdgeClient;      // To protect against it getting set to null on an asynch connection drop
        if (null == relayClient) {
            throw new APIException("No edge connection");
        }
        if (!relayClient.isConnected()) {
            throw new APIException("Edge client not connected");
        }
        // Every failure path throws, so callers continue only after a successful send.
        if (!relayClient.send(message)) {
            throw new APIException("Unable to relay message to edge");
        }
    }

    /**
     * Get the client details for the specified client ID
     * @param clientID
     * @return The details of the client, or null if there are none
     */
    final synchronized ClientDetails getClientDetails(String clientID) {
        return theClientDetails.get(clientID);
    }

    /**
     * Get all the client details from the cache
     * @return a snapshot of current clients details
     */
    final synchronized List<ClientDetails> getAllClientDetails() {
        // A new list is returned, and changes to it do not affect the cache.
        return new ArrayList<>(theClientDetails.values());
    }

    /**
     * A client listener that resets the relay when the edge connection closes.
     */
    private class RelayClientListener extends DefaultClientListener {

        @Override
        public void clientClosed(Client client) {
            synchronized (RemoteControlTopicDataRelayImpl.this) {
                // Only the edge client's closure resets the relay; other clients closing are ignored.
                if (client == theEdgeClient) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("DATA_REMOTE_RELAY_LOST_CONNECTION_TO_EDGE"), client, client.getCloseReason());
                    }
                    // We have to close any local service Sources and reset to look for a connect
                    for (RemoteSource source : getRemoteSources()) {
                        // Every source is closed and the client cache is cleared. The relay then
                        // treats client messages as connection requests again.
                        source.close(RemoteServiceCloseReason.RELAY_CONNECTION_LOST);
                    }
                    theClientDetails.clear();
                    theEdgeIsConnected = false;
                    theEdgeClient = null;
                }
            }
        }
    }

}
