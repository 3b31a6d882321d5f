/*
 * Runs the edge side of remote control topic data. It takes REG, REL and DEN commands from remote
 * sources, creates domain service topics or adds a source to an existing one, and can connect out
 * to a relay server. attachedToTopic connects to the relay if relay details were set and then
 * registers EdgeClientListener. RelayConnectionListener turns relay connection events into an
 * N_REL handshake guarded by a timer, which REL or DEN ends. EdgeClientListener forwards local
 * client events to the remote sources as N_CON and N_DIS notifications and as subscription or
 * fetch requests. The relay connection, its ack timer, the metadata map and the listener set are
 * instance state shared by both inner classes.
 */
package com.dortaria.diffusion.data.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ClientDetails;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.remote.RemoteControlRelayDetails;
import com.dortaria.diffusion.api.data.remote.RemoteControlTopicDataEdge;
import com.dortaria.diffusion.api.data.remote.RemoteControlTopicDataListener;
import com.dortaria.diffusion.api.data.remote.RemoteServiceTopicData;
import com.dortaria.diffusion.api.data.remote.RemoteTopicData;
import com.dortaria.diffusion.api.internal.remote.RemoteControl;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.DefaultClientListener;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.PublisherServerConnection;
import com.dortaria.diffusion.api.publisher.PublisherServerConnectionFailPolicy;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.remote.RemoteServiceCloseReason;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicDetails;
import com.dortaria.diffusion.api.topic.TopicStatus;
import com.dortaria.diffusion.api.topic.TopicTreeNode;
import com.dortaria.diffusion.clients.manager.ClientManagerInstance;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.publisher.PublisherServerConnectionImpl;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the version of Remote Control TopicData that goes on an Edge
 */
public final class RemoteControlTopicDataEdgeImpl extends RemoteControlTopicDataImpl implements RemoteControlTopicDataEdge {
    
    /**
     * Is set as the listener on the relay connection by connectToRelay. Each successful connect
     * starts the N_REL handshake. A disconnect, or the removal of this edge's own topic from the
     * relay, closes the relay source with RELAY_CONNECTION_LOST. The removal of any other topic is
     * passed to each service of that source.
     */
    private class RelayConnectionListener implements ServerConnectionListener {

        @Override
        public void serverConnected(ServerConnection serverConnection) {
            if(LOG.isTraceEnabled()) {
                LOG.trace("Remote Control Relay '{}' connected", serverConnection);
            }
            // This runs on every connect, including reconnects after relayNotAcknowledged. Each
            // run resends N_REL and restarts the ack timer.
            acceptRelayConnection();
        }

        @Override
        public void serverDisconnected(ServerConnection serverConnection) {
            if(LOG.isInfoEnabled()) {
                LOG.info(I18nUtils.getText("DATA_REMOTE_RELAY_DISCONNECTED"), this, serverConnection);
            }
            
            // The connection is looked up as a remote source. A null result means no source was
            // ever added for this connection, so the disconnect is only logged.
            RemoteSource relaySource = getRemoteSource(serverConnection);
            if(relaySource != null) {
                relaySource.close(RemoteServiceCloseReason.RELAY_CONNECTION_LOST);
            } else {
                if(LOG.isDebugEnabled()) {
                    LOG.debug("Server {} disconnection notified to {} but there is no corresponding known source", serverConnection, this);
                }
            }
        }

        @Override
        public void serverRejectedCredentials(ServerConnection serverConnection, Credentials credentials) {
            // Only logs. Rejected credentials do not close the relay source or change any state
            // here.
            if(LOG.isTraceEnabled()) {
                LOG.trace("Relay connection '{}' rejected credentials '{}'", serverConnection, credentials);
            }
        }

        @Override
        public void messageFromServer(ServerConnection serverConnection, TopicMessage message) {
            if(LOG.isTraceEnabled()) {
                LOG.trace("Relay Listener received '{}'", message);
            }
            // Retry briefly in case the topic is not known yet
            int maxTries = 10;
            // Ten tries with a 10 ms sleep after each failed try means up to about 100 ms of
            // blocking on the calling thread. After that the message is dropped with a debug log.
            int retryDelayMS = 10;
            int count = 0;
            
            String topicName = message.getTopicName();
            // A subdomain topic, a command message whose topic has remote data, and a topic load
            // each end the loop with return. Every other case sleeps and retries: an unknown
            // topic, a command message with no remote data, or a known topic with any other kind
            // of message.
            do {
                // The cast requires the topic provider to return TopicImpl instances.
                TopicImpl topic = (TopicImpl) getTopicProvider().getTopic(topicName);
                if(topic != null) {
                    // A subdomain message returns after one try whether or not a domain service
                    // exists. Without a domain service it is only logged.
                    if(topic.isSubdomain()) {
                        // Messages on subdomain topics are directed to that subdomain's domain service
                        RemoteServiceTopicDataImpl serviceData = topic.getDomainService();
                        if(serviceData != null) {
                            serviceData.messageFromSourceOnSubdomain(serverConnection, topic, message);
                        } else {
                            if(LOG.isDebugEnabled()) {
                                LOG.debug("{} has received a message from {} for a subdomain topic {} that has no domain service", this, serverConnection, topic);
                            }
                        }
                        return;
                    } else {
                        // The cast requires every message from the relay to be a TopicMessageImpl.
                        // Any other implementation throws ClassCastException here.
                        if(((TopicMessageImpl)message).isCommand()) {
                            RemoteTopicDataImpl topicData = (RemoteTopicDataImpl) topic.getRemoteData();
                            if(topicData != null) {
                                // The command goes to the topic's remote data together with the
                                // relay connection as its source.
                                topicData.receivedMessageFromSource((CommandMessage) message, serverConnection);
                                return;
                            }
                        }
                        else if (message.isTopicLoad()) {
                            if (LOG.isTraceEnabled()) {
                                LOG.trace("Topic load discarded");
                            }  
                            return;
                        }
                    }
                }
                try {
                    Thread.sleep(retryDelayMS);
                }
                catch(InterruptedException ex) {
                    // The interrupt flag is restored and the method returns. The message is
                    // dropped without the debug log at the end.
                    Thread.currentThread().interrupt();
                    return;
                }
                catch(Exception ex) {
                    // Any other failure while sleeping is printed and the loop goes on to its next
                    // try.
                    ex.printStackTrace();
                }
                
            } while(++count < maxTries);
            
            if(LOG.isDebugEnabled()) {
                LOG.debug("{} has receieved a message from {} for an unknown or unmanaged Topic {} : {}", this, serverConnection, topicName, message);
            }
        }

        @Override
        public void serverTopicStatusChanged(ServerConnection serverConnection, String topicName, TopicStatus status) {
            // Only REMOVED has an effect. Every other status change is ignored.
            if(status == TopicStatus.REMOVED) {
                // Find the RemoteSource that corresponds to this
                RemoteSource relaySource = getRemoteSource(serverConnection);
                // A null source means this connection has no remote source, so the removal is only
                // traced.
                if(relaySource != null) {
                    // This Topic was removed from the Relay connection
                    // Now see if this is the Topic that this RemoteControl TopicData Edge is attached to
                    // or whether it is one of the domain topics managed by this edge
                    if(topicName.equals(getTopic().getName())) {
                        if(LOG.isWarnEnabled()) {
                            LOG.warn(I18nUtils.getText("DATA_REMOTE_RELAY_TOPIC_REMOVED"), serverConnection);
                        }
                        // Close the Relay Source
                        relaySource.close(RemoteServiceCloseReason.RELAY_CONNECTION_LOST);
                        
                    }
                    else {
                        // This was a domain topic being managed by this edge
                        for(RemoteServiceTopicData service : relaySource.getServices()) {
                            ((RemoteServiceTopicDataEdgeImpl) service).remoteTopicDeleted(topicName);
                        }
                    }
                }
                else {
                    if(LOG.isTraceEnabled()) {
                        LOG.trace("'{}' is not a known source", serverConnection);
                    }
                }
            }
        }
    }
    
    /**
     * Is registered with Publishers in attachedToTopic and removed in topicRemoved. It turns local
     * client events into messages to the remote sources that manage domain topics.
     */
    private class EdgeClientListener extends DefaultClientListener {
        
        @Override
        public void clientConnected(Client client) {
            // Send an N_CON notification to the remote sources that know this client
            notifyClientConnection(client);
        }
        
        @Override
        public void clientCredentials(Client client, Credentials credentials) {
            // Credentials changed; notify again
            notifyClientConnection(client);
        }
        
        @Override
        public void clientSubscriptionInvalid(Client client, String topic) {
            // Select the relevant service for this remote topic and send a subscription request
            RemoteServiceTopicDataEdgeImpl dTopicData = getServiceForTopic(topic);
            // A null result means no registered service claims the topic as a subdomain. The event
            // is then ignored.
            if(dTopicData != null) {
                boolean OK = dTopicData.sendSubscriptionRequest(client,topic);
                // A failed request is only logged. Nothing further is done for the client here.
                if(!OK) {
                    if(LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("DATA_REMOTE_SUBSCRIPTION_REQUEST_FAILED"), dTopicData, client, topic);
                    }
                }
            }
        }
        
        @Override
        public void clientFetchInvalid(Client client, String topic, List<String> headers) {
            // Select the relevant service for this remote topic and send a fetch request
            RemoteServiceTopicDataEdgeImpl dTopicData = getServiceForTopic(topic);
            // As for subscriptions, a topic that no service claims is ignored and a failed fetch
            // request is only logged.
            if(dTopicData != null) {
                boolean OK = dTopicData.sendFetchRequest(client, topic, headers);
                if(!OK) {
                    if(LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("DATA_REMOTE_FETCH_REQUEST_FAILED"), dTopicData, client, topic);
                    }
                }
            }
        }
        
        @Override
        public void clientClosed(Client client) {
            // Send an N_DIS (disconnect notification) to all sources that know this client
            try {
                // The client ID decides which sources get the notice through knowsClient.
                String cid = client.getClientID();
                CommandMessage cmd = null;
                for(RemoteSource source : getRemoteSources() ) {
                    if(source.knowsClient(cid)) {
                        // The N_DIS command is built once, and only if at least one source knows
                        // the client. The same instance is then sent to each matching source.
                        if(cmd == null) {
                            cmd = createCommandMessage("N_DIS", new String[] {cid});
                        }
                        source.send(cmd);
                    }
                }
            }
            catch(Exception ex) {
                if(LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DATA_REMOTE_FAILED_TO_NOTIFY_CLIENT_DISCONNECT"), this, client, ex);
                }
            }
        }
    }
    
    /**
     * Shared by this class and both inner listener classes.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RemoteControlTopicDataEdgeImpl.class);
    
    /**
     * Created in attachedToTopic and removed from Publishers in topicRemoved.
     */
    private EdgeClientListener theEdgeClientListener;
    /**
     * Can only be set before attachment. A null value means this edge never connects to a relay.
     */
    private RemoteControlRelayDetails theRelayDetails;
    /**
     * Created by connectToRelay. It stays null when no relay details were set.
     */
    private PublisherServerConnection theRelayConnection;
    /**
     * Pending timeout for the relay's REL acknowledgement. acceptRelayConnection cancels and
     * replaces it on each connect; REL and DEN cancel it.
     */
    private ScheduledFuture<?> theRelayAckTimer;
    
    /**
     * Keyed by non-blank name. addMetadata rejects a name that is already present instead of
     * replacing it.
     */
    private Map<String, MNode> theMetadata = new HashMap<String, MNode>();
    /**
     * The LinkedHashSet calls listeners in the order they were added and ignores a repeat add of
     * the same listener.
     */
    private Set<RemoteControlTopicDataListener> theListeners = new LinkedHashSet<RemoteControlTopicDataListener>();
    
    /**
     * Construct an instance with default settings.
     * @throws APIException 
     */
    public RemoteControlTopicDataEdgeImpl() throws APIException  {
        // Relay details and metadata start empty. setRelay must be called before the data is
        // attached if a relay is wanted.
        super();
    }
    
    @Override
    public final TopicDataType getType() {
        return TopicDataType.REMOTE_CONTROL;
    }
    
    @Override
    public boolean isEdge() {
        return true;
    }
    
    @Override
    public boolean isRelay() {
        return false;
    }
    
    @Override
    public void setRelay(RemoteControlRelayDetails details) throws APIException {
        // attachedToTopic reads the relay details once to decide whether to connect. Changing them
        // afterwards would have no effect, so it is refused.
        if(hasTopic()) {
            throw new APIException("Can not set relay details after TopicData has been attached to a Topic");
        }
        // Null clears the relay. A non-null value must carry server details, because
        // connectToRelay needs them.
        if(details != null) {
            ServerDetails serverDetails = details.getServerDetails();
            if(serverDetails == null) {
                throw new APIException("Specified relay details has no server details");
            }
        }
        
        theRelayDetails = details;
    }
    
    @Override
    public boolean hasRelay() {
        return theRelayDetails != null;
    }
    
    @Override
    public RemoteControlRelayDetails getRelayDetails() {
        return theRelayDetails;
    }

    @Override
    public PublisherServerConnection getRelayConnection() {
        return theRelayConnection;
    }
    
    @Override
    public void addMetadata(String name, MNode metaData) throws APIException {
        
        // Null, empty and whitespace-only names are rejected. Names are stored untrimmed, so "a"
        // and " a" are different keys.
        if(name == null || name.trim().length() == 0) {
            throw new APIException("name must be specified");
        }
        
        if(metaData == null) {
            throw new APIException("metadata must be specified");
        }
        
        // Only field or message nodes are accepted. Any other kind of MNode raises APIException.
        if(!metaData.isField() && !metaData.isMessage()) {
            throw new APIException("metadata must be field or message");
        }
        
        // A duplicate name fails instead of overwriting. Call removeMetadata first to replace an
        // entry.
        if(theMetadata.containsKey(name)) {
            throw new APIException("Metadata with name " + name + " already declared");
        }
        
        theMetadata.put(name,  metaData);
    }
    
    @Override
    public MNode getMetadata(String name) {
        // Returns null when no metadata has that name.
        return theMetadata.get(name);
    }
    
    @Override
    public MNode removeMetadata(String name) {
        // Returns the removed node, or null if the name was not present.
        return theMetadata.remove(name);
    }
    
    @Override
    public void addListener(RemoteControlTopicDataListener listener) {
        theListeners.add(listener);
    }
    
    @Override
    public boolean removeListener(RemoteControlTopicDataListener listener) {
        // Returns false when the listener was not registered.
        return theListeners.remove(listener);
    }
    
    /**
     * Passes a service's message to every listener in order. A Throwable from one listener is
     * logged, and the remaining listeners are still called.
     */
    void messageFromService(RemoteServiceTopicData data, TopicMessage msg) {
        if(!theListeners.isEmpty()) {
            for(RemoteControlTopicDataListener listener : theListeners) {
                try {
                    listener.messageFromService(data, msg);
                }
                catch(Throwable th) {
                    if(LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("DATA_REMOTE_REMOTECONTROLTOPICDATALISTENER_ERROR"), this, "messageFromService", listener, th);
                    }
                }
            }
        }
    }
    
    /**
     * Tells every listener that a service went away. Failures are isolated per listener in the
     * same way as in messageFromService.
     */
    void serviceUnregistered(RemoteServiceTopicData data) {
        for(RemoteControlTopicDataListener listener : theListeners) {
            try {
                listener.serviceUnregistered(data);
            }
            catch(Throwable th) {
                if(LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DATA_REMOTE_REMOTECONTROLTOPICDATALISTENER_ERROR"), this, "serviceUnregistered", listener, th);
                }
            }
        }
    }

    /**
     * The superclass attaches first so that getTopic and getTopicProvider work in connectToRelay.
     * An APIException from connectToRelay propagates, and the client listener is then never
     * registered.
     */
    @Override
    protected void attachedToTopic(String topicName, TopicTreeNode topicNode) throws APIException {
        super.attachedToTopic(topicName, topicNode);
        
        if(theRelayDetails != null) {
            connectToRelay();
        }
        
        // This should be called after the Super class is done attaching
        theEdgeClientListener = new EdgeClientListener();
        Publishers.addEventListener(theEdgeClientListener, 211);
    }
    
    /**
     * Opens a publisher server connection named after this edge's topic. It sets the relay
     * listener, retry interval, fail policy and outbound queue definition from the relay details,
     * then calls connect. The connect itself is reported later through
     * RelayConnectionListener.serverConnected.
     */
    private void connectToRelay() throws APIException {
        
        ServerDetails serverDetails = theRelayDetails.getServerDetails();
        // This check throws APIException out of attachedToTopic if the details have no server
        // details at connect time.
        if(serverDetails == null) {
            throw new APIException("Specified Relay details have no server details");
        }
        
        // The cast requires the topic provider to be a Publisher, because only a Publisher can add
        // server connections.
        Publisher publisher = (Publisher) getTopicProvider();
        String thisTopic = getTopic().getName();
        theRelayConnection = publisher.addServerConnection(thisTopic, serverDetails);
        ((PublisherServerConnectionImpl)theRelayConnection).setListener(new RelayConnectionListener());
        theRelayConnection.setRetryInterval(theRelayDetails.getRetryInterval());
        theRelayConnection.setFailPolicy(theRelayDetails.getFailPolicy());
        theRelayConnection.setOutboundMessageQueueDefinition(theRelayDetails.getOutboundMessageQueueDefinition());
        theRelayConnection.connect(thisTopic);
    }
    
    @Override
    public void topicRemoved() {
        // The superclass detaches first. After that, local client events are no longer forwarded
        // to remote sources.
        super.topicRemoved();
        
        Publishers.removeEventListener(theEdgeClientListener);
    }
    
    @Override
    public void messageFromSource(CommandMessage msg, MessageSource source) {
        
        // REG registers a service, REL confirms the relay handshake and DEN refuses it. Any other
        // command is logged at debug and ignored.
        String command = msg.getCommand();
        if("REG".equals(command)) {
            handleRegister(msg, source);
        }
        else if("REL".equals(command)) {
            relayAcknowledged(source);
        }
        else if("DEN".equals(command)) {
            relayDenied(source);
        }
        else {
            if(LOG.isDebugEnabled()) {
                LOG.debug("Invalid command {} received by {}", command, this);
            }
        }
    }
    
    /**
     * Handles one service registration. A single source may send several REGs, each for a
     * different domain topic or for a duplicate of an existing one.
     */
    private void handleRegister(CommandMessage msg, MessageSource source) {
        boolean doClientNotifications = false;
        RemoteSource remoteSource = getRemoteSource(source);
        // The first REG from a source adds it. Later REGs reuse the existing source, and only the
        // first sets its client notification flag.
        if(remoteSource == null) {
            remoteSource = addSource(source);
            // The client notification setting is only taken when the source is first added
            doClientNotifications = true;
        }
        
        RemoteServiceRegisterOptions options;
        try {
            // A message that cannot be parsed fails registration with an empty domain topic name,
            // since none could be read.
            options = new RemoteServiceRegisterOptions(msg);
        }
        catch(APIException e) {
            // Malformed registration message
            registrationFailed(remoteSource, "", "Invalid registration message " + msg);
            return;
        }

        if(doClientNotifications) {
            remoteSource.setDoesClientNotifications(options.doesClientNotifications());
        }
        
        if(!options.hasDomainTopicName()) {
            registrationFailed(remoteSource, "", "No domain Topic name provided for a service registration");
            return;
        }
        
        String domainTopicName = options.getDomainTopicName();
        // The domain topic is looked up in the whole topic tree, not only under this edge's topic.
        Topic topic = Publishers.getTopicTree().getTopic(domainTopicName);
        // A missing topic leads to a new service. An existing topic is refused for a relay source;
        // any other source may join it only in duplicate service mode.
        if(topic == null) {
            if(!registerNewService(remoteSource, options)) {
                return;
            }
        }
        else {
            if(remoteSource.isRelay()) {
                registrationFailed(remoteSource, domainTopicName, "Domain topic already exists");
                return;
            }
            else {
                if(!registerDuplicateService(topic, remoteSource, options)) {
                    return;
                }
            }
        }
        
        // Relay sources get the client list only after their REL, in relayAcknowledged. A
        // non-relay source with client notifications gets N_CON for every current client right
        // after its N_REG.
        if(!remoteSource.isRelay()) {
            if(options.doesClientNotifications()) {
                // Now send notifications about each existing client to this Source
                notifyClientsToSource(remoteSource, ClientManagerInstance.INSTANCE.getClientDetails()); 
            }
        }
    }
    
    /**
     * Steps, in order: create the service, add its domain topic, register it with
     * RemoteServiceManager, build N_REG, add the service to the source, send, and notify
     * listeners. The method returns false on the first failure.
     */
    private boolean registerNewService(RemoteSource remoteSource, RemoteServiceRegisterOptions options) {
        String domainTopicName = options.getDomainTopicName();
        // Create the remote service
        RemoteServiceTopicDataEdgeImpl service;
        try {
            service = new RemoteServiceTopicDataEdgeImpl(remoteSource, this, options);
            // The domain topic is created with the new service as its topic data. Any exception
            // from either step fails the registration before the service is registered anywhere.
            addTopic(domainTopicName, new TopicDetails(service));
        }
        catch(Exception ex) {
            registrationFailed(remoteSource, domainTopicName, "Unable to create domain topic : " + ex.getLocalizedMessage());
            return false;
        }
        
        // Register the service
        RemoteServiceManager.addService(domainTopicName, service);
        
        // Send it to the source
        CommandMessage cmd;
        try {
            cmd = service.createCommandMessage("N_REG", new String[] {"4"});
        }
        catch(Exception ex) {
            registrationFailed(remoteSource, domainTopicName, "Unable to notify registration of domain Topic to source " + remoteSource);
            return false;
        }

        // Add the service to the source and send the registered message
        remoteSource.addService(service);
        
        // A failed send closes the whole source with REGISTER_FAILED and skips the listener
        // notification and the info log.
        boolean OK = remoteSource.send(cmd);
        if(!OK) {
            // Registration could not be confirmed, so close the source
            if(LOG.isTraceEnabled()) {
                LOG.trace("Did not send registered message '{}'", cmd);
            }
            remoteSource.close(RemoteServiceCloseReason.REGISTER_FAILED);
            return false;
        }
        
        // Notify interested parties
        for(RemoteControlTopicDataListener listener : theListeners) {
            // Listener failures are logged per listener and do not undo the registration.
            try {
                listener.serviceRegistered(service);
            }
            catch(Throwable th) {
                if(LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DATA_REMOTE_REMOTECONTROLTOPICDATALISTENER_ERROR"), this, "serviceRegistered", listener, th);
                }
            }
        }
        
        if(LOG.isInfoEnabled()) {
            LOG.info(I18nUtils.getText("DATA_REMOTE_SERVICE_REGISTERED"), service, this);
        }
        
        return true;
    }
    
    /**
     * Lets an extra source serve an existing domain topic. Both the new REG and the existing
     * topic's service must be in duplicate service mode, and the source is added to the service's
     * router.
     */
    private boolean registerDuplicateService(Topic topic, RemoteSource remoteSource, RemoteServiceRegisterOptions options) {
        // A REG that does not ask for duplicate mode is refused when the topic exists, whatever
        // mode the existing service is in.
        if(!options.isDuplicateServiceMode()) {
            registrationFailed(remoteSource, topic.getName(), "Domain topic already exists");
            return false;
        }
        
        // Check that the Topic is in duplicate service mode as well
        RemoteTopicData topicData = topic.getRemoteData();
        // Existing topics with no remote data, or with remote data that is not a remote service,
        // are refused in the final else branch.
        if(topicData != null && topicData.isRemoteService()) {
            RemoteServiceTopicDataImpl serviceData = (RemoteServiceTopicDataImpl) topicData;
            if(!serviceData.isDuplicateServiceMode()) {
                registrationFailed(remoteSource, topic.getName(), "Existing domain Topic is not in duplicate service mode");
                return false;
            }
            
            // Add the new source to the router
            RemoteServiceMultipleRouter router = (RemoteServiceMultipleRouter) serviceData.getRouter();
            // The cast requires duplicate-mode services to use a RemoteServiceMultipleRouter. An
            // APIException here is reported as the source already being registered.
            try {
                router.addSource(remoteSource);
            }
            catch(APIException ex) {
                registrationFailed(remoteSource, topic.getName(), "Source already registered for service");
                return false;
            }
            
            CommandMessage cmd;
            try {
                // N_REG is built from the existing service, so the source gets the same service's
                // registration details.
                cmd = serviceData.createCommandMessage("N_REG", new String[] {"4"});
            }
            catch(Exception ex) {
                registrationFailed(remoteSource, topic.getName(), "Unable to notify registration of domain Topic to source " + remoteSource);
                return false;
            }
            
            // Add the service to the source and send the registered message
            remoteSource.addService(serviceData);
            
            // As in registerNewService, a failed send closes the source with REGISTER_FAILED. The
            // source has already been added to the router by this point.
            boolean OK = remoteSource.send(cmd);
            if(!OK) {
                // Registration could not be confirmed, so close the source
                if(LOG.isTraceEnabled()) {
                    LOG.trace("Did not send registered message '{}'", cmd);
                }
                remoteSource.close(RemoteServiceCloseReason.REGISTER_FAILED);
                return false;
            }
            
            // Notify interested parties
            for(RemoteControlTopicDataListener listener : theListeners) {
                try {
                    listener.serviceRegistered(serviceData);
                }
                catch(Throwable th) {
                    if(LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("DATA_REMOTE_REMOTECONTROLTOPICDATALISTENER_ERROR"), this, "serviceRegistered", listener, th);
                    }
                }
            }
            
            // Duplicate registrations log at debug, whereas new services log at info.
            if(LOG.isDebugEnabled()) {
                LOG.debug("{} has registered a duplicate service {}", RemoteControlTopicDataEdgeImpl.this, serviceData);
            }
            
            return true;
        }
        else {
            registrationFailed(remoteSource, topic.getName(), "Domain Topic exists but is not a Remote Service Topic");
            return false;
        }
    }
    
    /**
     * Client command messages are only logged at debug. No reply is sent and no state changes.
     */
    @Override
    public void messageFromClient(CommandMessage msg, TopicClient source) {
        // There should be no messages received from clients because this Topic does not support data
        if(LOG.isDebugEnabled()) {
            LOG.debug("{} has received an unexpected command message from {} : {}", RemoteControlTopicDataEdgeImpl.this, source, msg);
        }
    }
    
    /**
     * Scans every source and every one of its services in order and returns the first that reports
     * the topic as a subdomain. The cost grows with the total number of services, and null means
     * none matched.
     */
    private RemoteServiceTopicDataEdgeImpl getServiceForTopic(String topic) {
        for(RemoteSource remoteSource : getRemoteSources()) {
            for(RemoteServiceTopicData serviceData : remoteSource.getServices()) {
                if(((RemoteServiceTopicDataImpl) serviceData).isSubdomain(topic)) {
                    return (RemoteServiceTopicDataEdgeImpl) serviceData;
                }
            }
        }
    
        return null;
    }
    
    /**
     * Builds one N_CON message holding the client's details and sends it only to sources whose
     * knowsClient is true for that client ID.
     */
    private void notifyClientConnection(Client client) {
        // With no sources there is no one to notify. handleRegister and relayAcknowledged send
        // existing clients when a source registers or a relay acknowledges.
        if(!hasSources()) {
            // No remote sources yet; they are told about existing clients when they register
            return;
        }
        
        CommandMessage msg;
        try {
            msg = createCommandMessage("N_CON", 200, new String[0]);
            // The cast requires Client implementations to also be ClientDetails. Any failure here
            // aborts the whole notification with an error log.
            RemoteControl.writeClientDetailsToMessage((ClientDetails) client, msg);
        }
        catch(Exception ex) {
            if(LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("DATA_REMOTE_FAILED_TO_NOTIFY_CLIENT"), this, client, ex);
            }
            return;
        }
        
        String cid = client.getClientID();
        for(RemoteSource source : getRemoteSources() ) {
            if(source.knowsClient(cid)) {
                // The result of send is ignored, so a failed delivery to one source does not stop
                // the others.
                source.send(msg);
            }
        }
    }
    
    /**
     * Example: with a retry interval of 5000 ms, if no REL arrives within 5000 ms then
     * relayNotAcknowledged closes the connection. Under RETRY it reconnects, which calls this
     * method again and repeats the handshake.
     */
    private void acceptRelayConnection() {
        try {
            // The server has told us there is an active connection
            CommandMessage msg = createCommandMessage("N_REL", new String[] {"4"});
            
            // Set the timer in case the source doesn't acknowledge with a REL
            if(theRelayAckTimer != null) {
                // cancel(false) lets a timeout that is already running finish instead of
                // interrupting it.
                theRelayAckTimer.cancel(false);
            }
            // The timer is scheduled before N_REL is sent. A REL arriving straight after the send
            // therefore finds this timer, not an old one, to cancel.
            theRelayAckTimer = ThreadService.schedule(new RunnableTask() {
                    @Override
                    public void run() {
                        relayNotAcknowledged();
                    }
               }, 
               theRelayDetails.getRetryInterval(),
               TimeUnit.MILLISECONDS
            );
            
            // If the RemoteSource is already known, we do not add it again
            // We just send the N_REL again and wait for the REL
            RemoteSource relaySource = getRemoteSource(theRelayConnection);
            // The relay source is created only once per connection and always gets client
            // notifications, which relayAcknowledged relies on.
            if(relaySource == null) {
                relaySource = addSource(theRelayConnection);
                relaySource.setDoesClientNotifications(true);
            }
            
            relaySource.send(msg);
        }
        catch(Exception ex) {
            if(LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("DATA_REMOTE_EDGE_UNABLE_TO_CONNECT_TO_RELAY"), this, theRelayConnection, ex);
                if(LOG.isDebugEnabled()) {
                    LOG.debug("Exception stacktrace follows ..", ex);
                }
            }
            // Close the relay source
            RemoteSource removedSource = getRemoteSource(theRelayConnection);
            if(removedSource != null) {
                removedSource.close(RemoteServiceCloseReason.RELAY_CONNECTION_LOST);
            }
        }
    }
    
    /**
     * Accepts REL only from the relay connection's own source. It then stops the timeout and sends
     * N_CON for every current client.
     */
    private void relayAcknowledged(MessageSource source) {
        if(LOG.isTraceEnabled()) {
            LOG.trace("Relay connection acknowledgement received");
        }
        
        // Check the message was actually from the connection we expect
        RemoteSource relaySource = getRemoteSource(theRelayConnection);
        // The check compares object identity with the relay source's message source. A REL from
        // any other source is logged and ignored.
        if(source != relaySource.getMessageSource()) {
            if(LOG.isDebugEnabled()) {
                LOG.debug("Received unexpected relay ack from '{}'", source);
            }
            return;
        }
        
        // Cancel the REL timer
        theRelayAckTimer.cancel(true);
        
        // Notify the relay of all current clients
        notifyClientsToSource(relaySource, ClientManagerInstance.INSTANCE.getClientDetails());        
    }
    
    /**
     * Closes the relay connection and stops the timeout. Unlike a missed acknowledgement, a denial
     * never triggers a reconnect.
     */
    private void relayDenied(MessageSource source) {
        if(LOG.isTraceEnabled()) {
            LOG.trace("Relay connection denied");
        }
        theRelayConnection.close();
        theRelayAckTimer.cancel(true);
    }
    
    /**
     * Runs on a ThreadService thread when the ack timer fires after the retry interval.
     */
    private void relayNotAcknowledged() {
        if(LOG.isTraceEnabled()) {
            LOG.trace("No acknowledgement from Relay Connection");
        }
        theRelayConnection.close();
        // Only the RETRY fail policy reconnects. Under any other policy the connection stays
        // closed.
        if(theRelayDetails.getFailPolicy() == PublisherServerConnectionFailPolicy.RETRY) {
            if(LOG.isTraceEnabled()) {
                LOG.trace("Retrying Relay Connection");
            }
            try {
                // The same connection object is reused with this edge's topic name. A successful
                // connect reaches serverConnected again and restarts the handshake, while a
                // failure is only logged.
                theRelayConnection.connect(getTopic().getName());
            }
            catch(Exception ex) {
                if(LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("DATA_REMOTE_RECONNECT_TO_RELAY_FAILED"), this, ex);
                }
            }
        }
    }
}
