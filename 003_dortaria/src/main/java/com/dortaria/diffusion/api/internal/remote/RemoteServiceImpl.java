package com.dortaria.diffusion.api.internal.remote;

import com.dortaria.diffusion.DiffusionRuntimeException;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ClientDetails;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MetadataFactory;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.remote.RemoteRequest;
import com.dortaria.diffusion.api.remote.RemoteService;
import com.dortaria.diffusion.api.remote.RemoteServiceCloseReason;
import com.dortaria.diffusion.api.remote.RemoteServiceListener;
import com.dortaria.diffusion.api.remote.RemoteServiceOptions;
import com.dortaria.diffusion.api.remote.RemoteServiceState;
import com.dortaria.diffusion.api.remote.topics.CustomTopicSpecification;
import com.dortaria.diffusion.api.remote.topics.PBTopicSpecification;
import com.dortaria.diffusion.api.remote.topics.PagedRecordTopicSpecification;
import com.dortaria.diffusion.api.remote.topics.PagedStringTopicSpecification;
import com.dortaria.diffusion.api.remote.topics.PagedTopicSpecification;
import com.dortaria.diffusion.api.remote.topics.RecordTopicSpecification;
import com.dortaria.diffusion.api.remote.topics.ServiceTopicSpecification;
import com.dortaria.diffusion.api.remote.topics.SingleValueTopicSpecification;
import com.dortaria.diffusion.api.remote.topics.SlaveTopicSpecification;
import com.dortaria.diffusion.api.remote.topics.TopicNotifyTopicSpecification;
import com.dortaria.diffusion.api.remote.topics.TopicSpecification;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.CommandMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * RemoteServiceImpl is the abstract base class for the lifecycle management 
 * of a Remote Service.  It defines how clients are registered and removed from
 * Topics, as well as providing mechanisms for clients to send messages to and
 * receive messages from remote services.
 */
public abstract class RemoteServiceImpl implements RemoteService {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteServiceImpl.class);

    /** The server specification */
    private final ServerDetails theServerDetails;

    /** The control Topic name */
    private String theControlTopicName;

    /** The domain Topic name */
    private String theDomainTopicName;

    /**
     * theDomainTopicPrefix is based on {@link #theDomainTopicName} but with '/'
     * appended to make generating matching Topic names much faster for the
     * service implementation.
     */
    private String theDomainTopicPrefix;

    /** The listener */
    private final RemoteServiceListener theListener;

    /** The clients */
    private Map<String, ClientDetails> theClients = Collections.synchronizedMap(new HashMap<String, ClientDetails>());

    /** The options */
    private RemoteServiceOptionsImpl theOptions = new RemoteServiceOptionsImpl();

    /** The current state */
    private RemoteServiceState theState = RemoteServiceState.CLOSED;

    /** The registration timeout */
    private long theRegistrationTimeout = 5000L;

    /**
     * If a timeout is currently scheduled this task will be set.
     */
    private ScheduledFuture<?> theRegistrationTimeoutTask = null;

    /**
     * Is this instance using a Duplicate Service. In Duplicate Service mode,
     * only service Topics may be added to the Remote Service.
     */
    private boolean thisIsInDuplicateServiceMode = false;

    /**
     * The protocol version that the target server supports. This is
     * negotiated during the session registration.
     */
    private int theServerProtocolVersion = 1;

    /**
     * Constructor.
     * 
     * @param serverDetails
     *            The specification of the server to connect to.
     * @param controlTopicName
     *            The name of the control Topic.
     * @param domainTopicName
     *            The name of the domain Topic.
     * @param listener
     *            The listener to use to notify the remote service requests etc.
     * @throws APIException
     *             if a problem occurs.
     */
    public RemoteServiceImpl(ServerDetails serverDetails, String controlTopicName, String domainTopicName,
            RemoteServiceListener listener) throws APIException {
        // The name setters require CLOSED, which holds here because the state field starts CLOSED.
        // An invalid name throws before the listener is checked.
        if (serverDetails == null) {
            throw new APIException("Server Details must be supplied");
        }
        theServerDetails = serverDetails;
        setControlTopicName(controlTopicName);
        setDomainTopicName(domainTopicName);

        if (listener == null) {
            throw new APIException("Listener must be supplied");
        }
        theListener = listener;
    }

    @Override
    public final ServerDetails getServerDetails() {
        return theServerDetails;
    }

    @Override
    public final void setControlTopicName(String topicName) throws APIException {
        if (theState != RemoteServiceState.CLOSED) {
            throw new APIException("Control Topic name may only be set when service is closed");
        }
        // allow only literal names
        if (!TopicSelector.isTopicName(topicName)) {
            throw new APIException("Invalid control Topic Name " + topicName);
        }
        // A stored name never has surrounding whitespace, even though validation saw the untrimmed
        // value.
        theControlTopicName = topicName.trim();
    }

    @Override
    public final String getControlTopicName() {
        return theControlTopicName;
    }

    @Override
    public final void setDomainTopicName(String topicName) throws APIException {
        if (theState != RemoteServiceState.CLOSED) {
            throw new APIException("Domain Topic name may only be set when service is closed");
        }
        // allow only literal names
        if (!TopicSelector.isTopicName(topicName)) {
            throw new APIException("Invalid Domain Topic Name " + topicName);
        }
        theDomainTopicName = topicName.trim();
        // The prefix is always the trimmed domain name plus '/'. For example, " Domain " gives the
        // name "Domain" and the prefix "Domain/". Publish checks and name contraction rely on it.
        theDomainTopicPrefix = theDomainTopicName + "/";
    }

    @Override
    public final String getDomainTopicName() {
        return theDomainTopicName;
    }

    @Override
    public final RemoteServiceListener getListener() {
        return theListener;
    }

    @Override
    public final RemoteServiceState getState() {
        return theState;
    }

    @Override
    public final boolean isRegistered() {
        return theState == RemoteServiceState.REGISTERED;
    }

    @Override
    public final RemoteServiceOptions getOptions() {
        return theOptions;
    }

    @Override
    public final void setRegistrationTimeout(long millis) throws APIException {
        // require a minimum value
        if (millis < 10L) {
            // Values below 10 ms are rejected, so 9 fails and 10 is accepted. The value is read
            // when register() schedules its timeout, so a change affects the next registration
            // only.
            throw new APIException("Invalid timeout");
        }
        theRegistrationTimeout = millis;
    }

    @Override
    public final long getRegistrationTimeout() {
        return theRegistrationTimeout;
    }

    @Override
    public final synchronized void register() throws APIException {

        if (theState != RemoteServiceState.CLOSED) {
            throw new APIException("Cannot register as current state is " + theState);
        }
        theState = RemoteServiceState.REGISTERING;

        // The timeout is scheduled before connecting so that a server that never answers still
        // ends in timeout(), which closes the service with TIMEOUT. The task is only cancelled on
        // a send failure below or by a registered or register-failed reply.
        theRegistrationTimeoutTask = ThreadService.schedule(new RunnableTask() {

            @Override
			public void run() {
                timeout();
            }
        }, theRegistrationTimeout, TimeUnit.MILLISECONDS);

        try {

            // connect to server
            doConnect();

            // build register message
            String domainTopicName = getDomainTopicName();
            // Duplicate mode is read once, at registration. Changing the option afterwards does
            // not affect which topics addTopic accepts until the service registers again.
            thisIsInDuplicateServiceMode = theOptions.isDuplicateServiceMode();
            // The registration goes to the control topic, while every later command goes to the
            // domain topic. Its capacity is the domain name length plus 50 and is not grown by the
            // parameters. The parameter order (version field, domain name, then the four option
            // flags) is the order the server reads them in.
            CommandMessage message = createRegistrationCommandMessage("REG",
                    domainTopicName.length() + 50, "4", domainTopicName,
                    Boolean.toString(theOptions.clientConnectNotifications()),
                    Boolean.toString(theOptions.authoriseSubscribeClients()),
                    Boolean.toString(theOptions.routesSelectorSubscribes()),
                    Boolean.toString(theOptions.isDuplicateServiceMode()));

            // send register message
            doSend(message);

        } catch (APIException ex) {

            // ensure timeout task cancelled
            theRegistrationTimeoutTask.cancel(true);
            // Going back to CLOSED lets register() be called again and lets the topic names be
            // changed, because both setters require CLOSED.
            theState = RemoteServiceState.CLOSED;
            throw ex;
        }
    }

    @Override
    public final void addTopic(String topicName, TopicSpecification specification) throws APIException {

        if (!isRegistered()) {
            throw new APIException("Service not registered");
        }
        if (specification == null) {
            throw new APIException("Topic specification must be supplied");
        }
   
        if (thisIsInDuplicateServiceMode && !specification.isService()) {
            throw new APIException("Only service topics may be added when in duplicate service mode");
        }

        // Check whether the server is capable of handling the topic type
        if (theServerProtocolVersion < 3) {
            // Below protocol version 3 the server cannot create custom or unordered paged topics.
            if (specification.isCustom()) {
                throw new APIException("Server does not support custom topic data creation");
            }
            if (specification.isPagedRecord() || specification.isPagedString()) {
                throw new APIException("Server does not support paged topic data creation");
            }
        }

        // Below version 4 there is a further set of topic types the server cannot create. Ordered
        // paged topics are rejected here even when version 3 allowed their unordered form.
        if (theServerProtocolVersion < 4) {
            if (specification.isPaged()) {
                // The cast relies on isPaged() being true only for paged specifications.
                if (((PagedTopicSpecification) specification).isOrdered()) {
                    throw new APIException("Server does not support ordered paged topic data creation");
                }
            }
            if (specification.isSlave()) {
                throw new APIException("Server does not support slave topic data creation");
            }
            if (specification.isChildList()) {
                throw new APIException("Server does not support child list topic data creation");
            }
            if (specification.isProtocolBuffer()) {
                throw new APIException("Server does not support protocol buffer topic data creation");
            }
            if (specification.isTopicNotify()) {
                throw new APIException("Server does not support topic notify topic data creation");
            }
        }

        List<String> parameters = new ArrayList<String>();
        // The first two parameters are always the short topic name and the type code. Most types
        // then add a flag: "M" when the body is metadata XML, "N" when it is a metadata name, "S"
        // when neither applies.
        parameters.add(shortTopicName(topicName));
        parameters.add(specification.getType().getCode());

        // Parameters are valid. Add specific specification values
        String messageBody = "";

        switch (specification.getType()) {
        case RECORD:
            RecordTopicSpecification recordSpec = (RecordTopicSpecification) specification;
            if (recordSpec.hasMetadata()) {
                parameters.add("M");
                messageBody = MetadataFactory.encodeAsXML(recordSpec.getMetadata());
            } else {
                parameters.add("N");
                messageBody = recordSpec.getMetadataName();
            }

            break;
        case SINGLE_VALUE:
            SingleValueTopicSpecification singleValueSpec = (SingleValueTopicSpecification) specification;
            if (singleValueSpec.hasMetadata()) {
                parameters.add("M");
                messageBody = MetadataFactory.encodeAsXML(singleValueSpec.getMetadata());
            } else {
                parameters.add("N");
                messageBody = singleValueSpec.getMetadataName();
            }

            break;
        case SIMPLE:
            parameters.add("S");
            break;
        case ROUTING:
            parameters.add("S");
            break;
        case SLAVE:
            SlaveTopicSpecification slaveSpec = (SlaveTopicSpecification) specification;
            messageBody = slaveSpec.getMasterTopicName();
            break;
        case CUSTOM:
            CustomTopicSpecification customSpec = (CustomTopicSpecification) specification;
            parameters.add("S");
            messageBody = customSpec.getHandlerClassName();
            break;
        case PAGED_RECORD:
            PagedRecordTopicSpecification pagedRecordSpec = (PagedRecordTopicSpecification) specification;

            if (pagedRecordSpec.hasMetadata()) {
                parameters.add("M");
                messageBody = MetadataFactory.encodeAsXML(pagedRecordSpec.getMetadata().getMessage());
            } else {
                String metadataName = pagedRecordSpec.getMetadataName();
                if (metadataName != null) {
                    parameters.add("N");
                    messageBody = metadataName;
                } else {
                    // With neither metadata nor a metadata name the body stays empty apart from
                    // any ordering fields added below.
                    parameters.add("S");
                }
            }

            // If ordered, then append the paged topics configuration
            if (pagedRecordSpec.isOrdered()) {
                // Ordered paged topics append two delimited fields after any metadata body: the
                // comparator class name, then the duplicates policy code.
                messageBody += (Message.FIELD_DELIMITER_STRING + pagedRecordSpec.getComparatorClassName()
                        + Message.FIELD_DELIMITER_STRING + pagedRecordSpec.getDuplicatesPolicy().getCode());
            }
            break;
        case PAGED_STRING:
            // If ordered, then append the paged topics configuration
            PagedStringTopicSpecification pagedStringSpec = (PagedStringTopicSpecification) specification;

            if (pagedStringSpec.isOrdered()) {
                // The string body starts empty, so an ordered paged string body begins with the
                // field delimiter.
                messageBody += (Message.FIELD_DELIMITER_STRING + pagedStringSpec.getComparatorClassName()
                        + Message.FIELD_DELIMITER_STRING + pagedStringSpec.getDuplicatesPolicy().getCode());
            }
            break;
        case SERVICE:
            ServiceTopicSpecification serviceSpec = (ServiceTopicSpecification) specification;
            parameters.add("S");
            messageBody = serviceSpec.getServiceType();
            long requestTimeout = serviceSpec.getRequestTimeout();
            if (requestTimeout > 0) {
                if (this.theServerProtocolVersion > 2) {
                    // For example, service type "X" with a 3000 ms timeout gives the body
                    // "X,timeout=3000". At version 2 or below the timeout is logged as unsupported
                    // and left out, and a timeout of 0 or less is never sent.
                    messageBody += "," + "timeout" + "=" + requestTimeout;
                } else {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("API_REMOTE_REQUEST_TIMEOUT_NOT_SUPPORTED"));
                    }
                }
            }
            break;
        case PROTOCOL_BUFFER:
            PBTopicSpecification pbSpec = (PBTopicSpecification) specification;
            messageBody = pbSpec.getProtoClassName() + Message.FIELD_DELIMITER_STRING
                    + pbSpec.getMessageName() + Message.FIELD_DELIMITER_STRING
                    + pbSpec.getUpdateMode().getCode() + Message.FIELD_DELIMITER_STRING
                    + pbSpec.getDeletionValue();
            break;
        case TOPIC_NOTIFY:
            TopicNotifyTopicSpecification notifySpec = (TopicNotifyTopicSpecification) specification;
            messageBody = Boolean.toString(notifySpec.cachesMetadata()) + Message.FIELD_DELIMITER_STRING
                    + Boolean.toString(notifySpec.notifiesAllTopics());
            break;
        default:
            break;
        }
        // add body to message
        CommandMessage message = createCommandMessage("ADD", messageBody.length(),
                parameters);
        // The capacity given above is the body length, and createCommandMessage adds the parameter
        // lengths, so the body fits without growing.
        message.put(messageBody);
        doSend(message);

    }

    @Override
    public void sendMetadata(String name, MNode metadata) throws APIException {

        if (!isRegistered()) {
            throw new APIException("Service not registered");
        }
        if ((name == null) || (name.trim().length() == 0)) {
            throw new APIException("name not specified");
        }
        if (metadata == null) {
            throw new APIException("metadata not specified");
        }

        // build and send metadata message
        List<String> parameters = new ArrayList<String>();
        parameters.add(name);
        parameters.add("M");
        String messageBody = MetadataFactory.encodeAsXML(metadata);
        CommandMessage message = createCommandMessage("MET", messageBody.length(),
                parameters);
        // Set the metadata body
        message.put(messageBody);
        doSend(message);

    }

    @Override
    public final void removeTopic(String topicName) throws APIException {

        if (!isRegistered()) {
            throw new APIException("Service not registered");
        }
        // build remove message
        doSend(createCommandMessage("REM", shortTopicName(topicName)));
    }

    @Override
    public final void publish(TopicMessage message) throws APIException {

        if (!isRegistered()) {
            throw new APIException("Service not registered");
        }
        // check message is a valid Topic on this domain
        String topicName = message.getTopicName();
        // Messages may go only to topics strictly below the domain topic. The domain topic itself
        // is rejected here, and any name without the "domain/" prefix is rejected next.
        if (topicName.equals(theDomainTopicName)) {
            throw new APIException("Can not send messages on the domain Topic");
        }
        if (!topicName.startsWith(theDomainTopicPrefix)) {
            throw new APIException("Can only send messages on Topics subordinate to the domain Topic");
        }
        doSend(message);
    }

    @Override
    public final void subscribeClient(String clientId, String topicName) throws APIException {
        subscribeClient(clientId, topicName, null);
    }

    @Override
    public final void subscribeClient(String clientId, String topicName, String targetTopicName) throws APIException {

        if (!isRegistered()) {
            throw new APIException("Service not registered");
        }
        if (clientId == null || clientId.length() == 0) {
            throw new APIException("Client id must be supplied");
        }
        if (topicName == null) {
            throw new APIException("Topic name must be supplied");
        }
        // Check for domain Topic which is subscribed to by default
        if (topicName.equals(theDomainTopicName)) {
            // A request for the domain topic itself is accepted and nothing is sent.
            return;
        }

        // Do light checking here and let the server handle the rest
        String shortTargetTopicName = targetTopicName;
        // A null or whitespace-only target is sent as an empty field. Any other target is trimmed
        // and shortened the same way as the topic name.
        if (shortTargetTopicName != null) {
            shortTargetTopicName = targetTopicName.trim();
            if (shortTargetTopicName.length() > 0) {
                shortTargetTopicName = shortTopicName(shortTargetTopicName);
            }
        } else {
            shortTargetTopicName = "";
        }

        doSend(createCommandMessage("SUB", clientId,
                shortTopicName(topicName), shortTargetTopicName));
    }

    @Override
    public void subscribeClients(String topicPattern, boolean force) throws APIException {
        if (!isRegistered()) {
            throw new APIException("Service not registered");
        }
        if (theServerProtocolVersion < 2) {
            throw new APIException("Server does not support subscribeClients");
        }
        if (topicPattern == null || topicPattern.trim().length() == 0) {
            throw new APIException("topicPattern must be supplied");
        }

        // determine whether this is a literal name, can reduce traffic.
        TopicSelector selector = TopicSelector.parse(topicPattern);
        String topicSelection;
        // A literal name can be contracted to its short form to reduce traffic. A pattern is sent
        // exactly as supplied.
        if (selector.isSimpleTopicNameSelector()) {
            topicSelection = shortTopicName(topicPattern);
        } else {
            topicSelection = topicPattern;
        }

        // send message to server
        doSend(createCommandMessage("SUC", topicSelection,
                Boolean.toString(force)));

    }

    @Override
    public final void sendToClient(String clientId, TopicMessage message) throws APIException {

        if (!isRegistered()) {
            throw new APIException("Service not registered");
        }
        if (clientId == null || clientId.length() == 0) {
            throw new APIException("Client id must be supplied");
        }
        if (message == null) {
            throw new APIException("Message must be supplied");
        }

        doSend(convertMessageToCommand("SND", message, null, clientId,
                shortTopicName(message.getTopicName())));
    }

    @Override
    public final void sendToPublisher(TopicMessage message) throws APIException {

        if (!isRegistered()) {
            throw new APIException("Service not registered");
        }
        if (theServerProtocolVersion < 2) {
            throw new APIException("Server does not support sendToPublisher");
        }
        if (message == null) {
            throw new APIException("Message must be supplied");
        }
        doSend(convertMessageToCommand("MTP", message, null,
                shortTopicName(message.getTopicName())));
    }

    @Override
    public final void sendFetchReply(String clientId, TopicMessage message, List<String> headers) throws APIException {

        if (!isRegistered()) {
            throw new APIException("Service not registered");
        }
        if (clientId == null || clientId.length() == 0) {
            throw new APIException("Client id must be supplied");
        }
        if (message == null) {
            throw new APIException("Message must be supplied");
        }

        doSend(convertMessageToCommand("FRP", message, headers, clientId,
                shortTopicName(message.getTopicName())));
    }

    @Override
    public final void sendFetchReply(String clientId, String topicName, List<String> headers) throws APIException {

        if (!isRegistered()) {
            throw new APIException("Service not registered");
        }
        if (clientId == null || clientId.length() == 0) {
            throw new APIException("Client id must be supplied");
        }

        List<String> messageHeaders = new ArrayList<String>();
        // This keeps the same leading "L" marker that convertMessageToCommand adds for version 3
        // and above, so both fetch reply forms share one header layout.
        if (theServerProtocolVersion > 2) {
            messageHeaders.add("L");
        }
        messageHeaders.add(clientId);
        messageHeaders.add(shortTopicName(topicName));
        if (headers != null) {
            messageHeaders.addAll(headers);
        }
        doSend(createCommandMessage("FRP", 0, messageHeaders));
    }

    @Override
    public final void unsubscribeClient(String clientId, String topicName) throws APIException {

        if (theState != RemoteServiceState.REGISTERED) {
            throw new APIException("Service not registered");
        }
        if (clientId == null || clientId.length() == 0) {
            throw new APIException("Client id must be supplied");
        }
        doSend(createCommandMessage("UNS", clientId,
                shortTopicName(topicName)));
    }

    @Override
    public final void closeClient(String clientId, String reason) throws APIException {

        if (!isRegistered()) {
            throw new APIException("Service not registered");
        }
        if (clientId == null || clientId.length() == 0) {
            throw new APIException("Client id must be supplied");
        }

        doSend(createCommandMessage("CLO", clientId, reason));
    }

    @Override
    public final ClientDetails getClientDetails(String clientId) {
        return theClients.get(clientId);
    }

    @Override
    public final List<ClientDetails> getClients() {
        // Iterating a synchronized map's values needs the map's own lock. Callers get a copy that
        // later connects and disconnects do not change.
        synchronized (theClients) {
            return new ArrayList<ClientDetails>(theClients.values());
        }
    }

    @Override
    public final synchronized void unregister() throws APIException {
        if (theState != RemoteServiceState.REGISTERED) {
            throw new APIException("Service not registered");
        }

        // A failure to send the unregister command is swallowed so that close() below always runs
        // and the service always ends CLOSED.
        try {
            doSend(createCommandMessage("UNR"));
        } catch (Exception ex) {
            // ignore exceptions but still close the service
        }
        close(RemoteServiceCloseReason.UNREGISTER);
    }

    /**
     * The service implementation calls this method when it receives a message
     * from the service Topic.
     * 
     * @param message
     *            The received message.
     */
    final void messageReceived(CommandMessage message) {

        String command = message.getCommand();

        // Each incoming command maps to exactly one handler. Any other command throws a
        // DiffusionRuntimeException back to the caller.
        if ("N_REQ".equals(command)) {
            handleRequest(message);
        } else if ("N_MFC".equals(command)) {
            handleMessageFromClient(message);
        } else if ("N_SUB".equals(command)) {
            handleClientSubscribe(message);
        } else if ("N_SEL".equals(command)) {
            handleClientSubscribeSelector(message);
        } else if ("N_FRQ".equals(command)) {
            handleClientFetch(message);
        } else if ("N_UNS".equals(command)) {
            handleClientUnsubscribe(message);
        } else if ("N_CON".equals(command)) {
            handleClientConnected(message);
        } else if ("N_DIS".equals(command)) {
            handleClientDisconnected(message);
        } else if ("N_MFP".equals(command)) {
            handleMessageFromPublisher(message);
        } else if ("N_REG".equals(command)) {
            handleRegistered(message);
        } else if ("N_REG_ERR".equals(command)) {
            handleRegisterFailed(message);
        } else if ("N_ADD_ERR".equals(command)) {
            handleAddFailed(message);
        } else if ("N_SUB_ERR".equals(command)) {
            handleSubscribeFailed(message);
        } else if ("N_SCL".equals(command)) {
            handleServiceClosed(message);
        } else {
            throw new DiffusionRuntimeException("Invalid message type " + command);
        }
    }

    /**
     * Called when receiving a registered message.
     * 
     * @param message
     *            The message.
     */
    private synchronized void handleRegistered(CommandMessage message) {

        // Stop timeout
        theRegistrationTimeoutTask.cancel(true);

        theState = RemoteServiceState.REGISTERED;

        // Header 0 of the registered reply carries the server protocol version. Every version gate
        // in this class reads it: addTopic, subscribeClients, sendToPublisher, the fetch replies
        // and convertMessageToCommand. Until a reply is parsed the version stays at its initial
        // value of 1, so the oldest rules apply.
        String protocolVersion = message.getHeader(0);
        if (protocolVersion !=null) {
        	try{
        		theServerProtocolVersion = Integer.parseInt(protocolVersion);
        	} 
        	catch(Exception ex) {
        		// keep protocol version as is
        	    if (LOG.isDebugEnabled()) {
        	        LOG.debug("Unable to parse protocol version from server {}",protocolVersion);
        	    }
        	    // If the version cannot be parsed, the state is already REGISTERED and the earlier
        	    // version is kept. This return then skips the listener's registered() call.
        	    return;
        	}
        }
        
        // notify that service now registered
        try {
            theListener.registered();
        } catch (Throwable ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_LISTENER_EXCEPTION"), "registered", ex);
            }
        }
    }

    /**
     * Called when receiving a CONNECTED message.
     * 
     * @param message
     *            The message.
     */
    private void handleClientConnected(CommandMessage message) {
        List<ClientDetails> clients;
        try {
            clients = RemoteControl.getClientDetailsFromMessage(message);
        } catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Error Unpacking Client Details from Message", ex);
            }
            return;
        }
        for (ClientDetails client : clients) {
            String clientId = client.getClientID();
            // Check for change of details
            ClientDetails oldClient = theClients.put(clientId, client);
            // put() returns the previous entry for the id. A null result means a first connection;
            // otherwise the same client's details were replaced and the listener is told they
            // changed.
            if (oldClient == null) {
                try {
                    theListener.clientConnected(client);
                } catch (Throwable ex) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("API_REMOTE_LISTENER_EXCEPTION"), "clientConnected", ex);
                    }
                }
            } else {
                try {
                    theListener.clientDetailsChanged(client);
                } catch (Throwable ex) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("API_REMOTE_LISTENER_EXCEPTION"), "clientDetailsChanged", ex);
                    }
                }
            }
        }
    }

    /**
     * Called when receiving a DISCONNECTED message.
     * 
     * @param message
     *            The message.
     */
    private void handleClientDisconnected(CommandMessage message) {
        String clientId = message.getHeader(0);
        try {
            theListener.clientDisconnected(clientId);
        } catch (Throwable ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_LISTENER_EXCEPTION"), "clientDisconnected", ex);
            }
        }
        // The listener is told first and the entry is removed afterwards, so getClientDetails
        // still finds the client inside clientDisconnected().
        theClients.remove(clientId);
    }

    /**
     * Called when receiving a SUBSCRIBE_CLIENT message.
     * 
     * @param message
     *            The message.
     */
    private void handleClientSubscribe(CommandMessage message) {
        String clientId = message.getHeader(0);
        ClientDetails clientDetails = theClients.get(clientId);
        // Notifications are only passed on for clients already known from a connected
        // notification. Others are logged and dropped.
        if (clientDetails == null) {

            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_SUBSCRIBING_CLIENT_UNKNOWN"), clientId);
            }
            return;
        }
        String topicName = message.getHeader(1);
        try {
            theListener.clientSubscribe(clientDetails, topicName);
        } catch (Throwable ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_LISTENER_EXCEPTION"), "clientSubscribe", ex);
            }
        }

    }

    /**
     * Called when receiving a CLIENT_SUBSCRIBE_SELECTOR message.
     * 
     * @param message
     *            The message.
     */
    private void handleClientSubscribeSelector(CommandMessage message) {
        String clientId = message.getHeader(0);
        ClientDetails clientDetails = theClients.get(clientId);
        if (clientDetails == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_CLIENT_UNKNOWN_FOR_SERVER_NOTIFICATION"), clientId);
            }
            return;
        }

        String topicPattern = message.getHeader(1);
        TopicSelector selector;
        try {
            selector = TopicSelector.parse(topicPattern);
        } catch (Exception ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_FAILURE_PARSING_TOPIC_PATTERN"), topicPattern);
            }
            return;
        }
        try {
            theListener.clientSubscribe(clientDetails, selector);
        } catch (Throwable ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_LISTENER_EXCEPTION"), "clientSubscribe", ex);
            }
        }
    }

    /**
     * Called when receiving a client fetch request message.
     * 
     * @param message
     *            The message.
     */
    private void handleClientFetch(CommandMessage message) {
        String clientId = message.getHeader(0);
        ClientDetails clientDetails = theClients.get(clientId);
        if (clientDetails == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_CLIENT_UNKNOWN_FOR_SERVER_NOTIFICATION"), clientId);
            }
            return;
        }
        String topicName = message.getHeader(1);
        // Client id and topic name are already read, so the first two entries are dropped and the
        // listener receives only the fetch request's own headers.
        List<String> headers = message.getHeaders();
        // Remove CLIENT ID and TOPIC Name from header list
        headers.remove(0);
        headers.remove(0);
        try {
            theListener.clientFetch(clientDetails, topicName, headers);
        } catch (Throwable ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_LISTENER_EXCEPTION"), "clientFetch", ex);
            }
        }

    }

    /**
     * Called when receiving a CLIENT_UNSUBSCRIBE message.
     * 
     * @param message
     *            The message.
     */
    private void handleClientUnsubscribe(CommandMessage message) {

        try {
            theListener.clientUnsubscribe(message.getHeader(0),
                    message.getHeader(1),
                    Boolean.parseBoolean(message.getHeader(2)));
        } catch (Throwable ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_LISTENER_EXCEPTION"), "clientUnsubscribe", ex);
            }
        }
    }

    /**
     * Called when receiving a REGISTER_FAILED message.
     * 
     * @param message
     *            The message.
     */
    private synchronized void handleRegisterFailed(CommandMessage message) {
        // stop timeout
        theRegistrationTimeoutTask.cancel(true);
        try {
            // The failure text is header 1. The listener is told before close(), so it hears
            // registerFailed before closed(REGISTER_FAILED).
            theListener.registerFailed(message.getHeader(1));
        } catch (Throwable ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_LISTENER_EXCEPTION"), "registerFailed", ex);
            }
        }
        close(RemoteServiceCloseReason.REGISTER_FAILED);
    }

    /**
     * Called when receiving a ADD_TOPIC_FAILED message.
     * 
     * @param message
     *            The message.
     */
    private void handleAddFailed(CommandMessage message) {
        try {
            theListener.topicAddFailed(message.getHeader(0),
                    message.getHeader(1));
        } catch (Throwable ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_LISTENER_EXCEPTION"), "topicAddFailed", ex);
            }
        }
    }

    /**
     * Called when receiving a SUBSCRIBE_CLIENT_FAILED message.
     * 
     * @param message
     *            The message.
     */
    private void handleSubscribeFailed(CommandMessage message) {
        try {
            theListener.topicSubscribeFailed(message.getHeader(0),
                    message.getHeader(1),
                    message.getHeader(2));
        } catch (Throwable ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_LISTENER_EXCEPTION"), "topicSubscribeFailed", ex);
            }
        }
    }

    /**
     * Called when receiving a SERVICE_REQUEST message.
     * 
     * @param message
     *            The message.
     */
    private void handleRequest(CommandMessage message) {

        String clientId = message.getHeader(0);
        ClientDetails clientDetails = theClients.get(clientId);
        if (clientDetails == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_CLIENT_UNKNOWN_FOR_SERVER_NOTIFICATION"), clientId);
            }
            return;
        }
        String topicName = message.getHeader(1);
        if (topicName == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Request has no Topic name");
            }
            return;
        }
        String serviceType = message.getHeader(2);
        if (serviceType == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Request has no service type");
            }
            return;
        }
        String requestType = message.getHeader(3);
        if (requestType == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("request has no type");
            }
            return;
        }
        String requestId = message.getHeader(4);
        if (requestId == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Request has no id");
            }
            return;
        }

        // CREATE REQUEST MESSAGE INSTANCE
        RemoteRequest request = null;

        TopicMessage requestMessage;
        try {
            // The 50 extra bytes leave headroom over the incoming size for the delta message's own
            // framing.
            requestMessage = createDeltaMessage(topicName, message.size() + 50);
            List<String> headers = message.getHeaders();
            if (headers.size() > 5) {
                // remove the standard headers
                List<String> newHeaders = new ArrayList<String>();
                // The first five headers are always client id, topic name, service type, request
                // type and request id. Only the headers from index 5 onward become the request
                // message's headers. For example, 7 headers give a request carrying headers 5 and
                // 6.
                for (int i = 5; i < headers.size(); i++) {
                    newHeaders.add(headers.get(i));
                }
                requestMessage.setHeaders(newHeaders);
            }
            requestMessage.put(message);

        } catch (Exception ex) {
            // exception during message creation - don't notify client
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_FAILED_TO_CREATE_LISTENER_MESSAGE"), "serviceRequest", ex);
            }
            return;
        }
        // The request keeps a reference to this service along with the client details and ids.
        request = new RemoteRequestImpl(this, clientDetails, serviceType, requestType, requestId, requestMessage);

        // notify user of requested event
        if (request != null) {

            try {
                theListener.serviceRequest(request);
            } catch (Throwable ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("API_REMOTE_LISTENER_EXCEPTION"), "serviceRequest", ex);
                }
            }
        }

    }

    /**
     * Called when receiving a MESSAGE_FROM_CLIENT message.
     * 
     * @param message
     *            The message.
     */
    private void handleMessageFromClient(CommandMessage message) {

        String clientId = message.getHeader(0);
        ClientDetails clientDetails = theClients.get(clientId);
        if (clientDetails == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_CLIENT_UNKNOWN_FOR_SERVER_NOTIFICATION"), clientId);
            }
            return;
        }
        String topicName = message.getHeader(1);
        if (topicName == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Topic name missing from request: {}", message);
            }
            return;
        }

        // CREATE REQUEST MESSAGE INSTANCE
        TopicMessage clientMessage;
        try {
            clientMessage = createDeltaMessage(topicName, message.size() + 50);

            // Headers 0 and 1 are client id and topic name. They are stripped only when user
            // headers follow. With 4 headers the client message gets the last 2; with exactly 2 it
            // keeps its own default headers.
            List<String> headers = message.getHeaders();
            if (headers.size() > 2) {
                // remove the standard headers
                headers.remove(0);
                headers.remove(0);
                clientMessage.setHeaders(headers);
            }
            clientMessage.put(message);
        } catch (Exception ex) {
            // exception during message creation - don't notify client
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_FAILED_TO_CREATE_LISTENER_MESSAGE"), "messageFromClient", ex);
            }
            return;
        }
        try {
            theListener.messageFromClient(clientDetails, topicName, clientMessage);
        } catch (Throwable ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_LISTENER_EXCEPTION"), "messageFromClient", ex);
            }
        }
    }

    /**
     * Called when receiving a PUBLISHER MESSAGE.
     * 
     * @param message
     *            The message.
     */
    private void handleMessageFromPublisher(CommandMessage message) {
        try {
            theListener.messageFromPublisher(message);
        } catch (Throwable ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_REMOTE_LISTENER_EXCEPTION"), "messageFromPublisher", ex);
            }
        }
    }

    /**
     * Called when receiving a SERVICE_CLOSED message.
     * 
     * @param message
     *            The message.
     */
    private void handleServiceClosed(CommandMessage message) {
        RemoteServiceCloseReason reason = RemoteServiceCloseReason
                .parse(message.getHeader(1));
        // The close reason is taken from header 1 of the service-closed notification.
        close(reason);
    }

    /**
     * Called when de-registration requested or the closed message received or
     * there was an communications error.
     * 
     * @param reason
     *            The reason for the de-registration.
     */
    private void close(RemoteServiceCloseReason reason) {

        theState = RemoteServiceState.CLOSED;
        // perform client specific closure actions
        if (reason != RemoteServiceCloseReason.CONNECTION_LOST) {
            // doClose is skipped when the connection was lost and is called for every other
            // reason.
            doClose();
        }

        // clear client list
        theClients.clear();
        // notify listener
        try {
            // The client map has just been cleared, so getClients() returns an empty list while
            // closed() runs.
            theListener.closed(reason);
        } catch (Throwable ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("Exception in RemoteServiceListener.closed()"), ex);
            }
        }
    }

    /**
     * Called by subclasses when a connection problem occurs resulting in
     * de-registration.
     */
    final synchronized void connectionLost() {

        // perform de-registration
        if (theState != RemoteServiceState.CLOSED) {
            // The state check stops a second closed notification when the service is already
            // closed.
            close(RemoteServiceCloseReason.CONNECTION_LOST);
        }
    }

    /**
     * Called by the time out task when registration timed out.
     */
    final synchronized void timeout() {

        // perform de-registration if still registering
        if (theState != RemoteServiceState.REGISTERING) {
            // The timeout task can fire after a registration reply has already been handled, since
            // cancel() may come too late. This check makes such a late call do nothing unless the
            // service is still REGISTERING.
            return;
        }
        close(RemoteServiceCloseReason.TIMEOUT);
    }

    /**
     * Converts a user message into a command message to be sent to the server
     * with correlation headers identifying the recipient.
     * @param command String
     * @param message TopicMessage
     * @param correlationHeaders List&lt;String&gt;. 
     * @param parameters first parameters are added after the message type header
     * @return Command message.
     * @throws APIException if the message cannot be built.
     */
    final CommandMessage convertMessageToCommand(String command, TopicMessage message,
            List<String> correlationHeaders, String... parameters) throws APIException {

        // Build headers list
        List<String> headers = new ArrayList<String>();
        // From protocol version 3 the first header marks the wrapped message type, "L" for a topic
        // load and "D" otherwise. Headers then follow in a fixed order: type marker, supplied
        // parameters, the message's own headers, then correlation headers. The server reads them
        // by position.
        if (theServerProtocolVersion > 2) {
        	// Add the type of the inner message 
            String messageType = "D";
            if (message.isTopicLoad()) {
                messageType = "L";
            }
            headers.add(messageType);
        }
        // Add supplied parameters 
        if (parameters != null) {
            for (String parameter : parameters) {
                headers.add(parameter);
            }
        }
        // Add Message headers
        headers.addAll(message.getHeaders());
        
        // Add supplied correlation headers
        if (correlationHeaders != null) {
            headers.addAll(correlationHeaders);
        }
        
        // Setup encoding, fragment size and content.
        CommandMessage commandMessage = createCommandMessage(command, message.size(), headers);
        // The fragment size is copied only when positive, so zero or a negative value leaves the
        // command message's default.
        int fragmentSize = message.getFragmentSize();
        if (fragmentSize > 0) {
            commandMessage.setFragmentSize(fragmentSize);
        }
        commandMessage.setEncoding(message.getEncoding());
        commandMessage.put(message);
        return commandMessage;
    }

    /**
     * Create control messages i.e. messages that have no message contents.
     * The parameters are added in the order in which they are written.
     * <p>
     * The capacity of the message is calculated from the parameters passed.
     * @param command
     * @param parameters parameters may be null
     * @return control message
     * @throws APIException if message cannot be built properly.
     */
    public final CommandMessage createCommandMessage(String command, String... parameters) throws APIException {

    	List<String> parameterList = null;
        // An empty or null parameter array becomes a null list, so the message is built with no
        // headers and the base capacity of 0.
        if ((parameters != null) && (parameters.length > 0)) {
            parameterList = new ArrayList<String>();
            for (String parameter : parameters) {
                parameterList.add(parameter);
            }
        }
    	return createCommandMessage(command, 0, parameterList);
    }
    
    /**
     * Create control messages i.e. messages that have no message contents.
     * The parameters are added in the order in which they are written.
     * <p>
     * The capacity of the message is calculated from supplied capacity and 
     * the parameters passed.
     * @param command
     * @param capacity base capacity for the command message size
     * @param parameters
     * @return control message
     * @throws APIException if message cannot be built properly.
     */
    public final CommandMessage createCommandMessage(String command, int capacity, List<String> parameters) throws APIException {
    	int totalCapacity = capacity;
        // Calculate capacity. Each parameter added increases message content 
        // length by its own length + field delimiter.
        if (parameters != null) {
            for (String parameter : parameters) {
            	// Each parameter adds its length plus one delimiter. For example, base 10 with
            	// "ab" and "cde" gives 10 + 3 + 4 = 17.
            	totalCapacity += parameter.length() + 1;
            }
        }
    	
        // Build message
        CommandMessage message = new CommandMessage(getDomainTopicName(), command, null, totalCapacity);

        if (parameters != null && parameters.size() > 0) {
            message.setHeaders(parameters);
        }
        return message;

    }

    /**
     * @param command
     * @param capacity
     * @param parameters
     * @return control message
     */
    final CommandMessage createRegistrationCommandMessage(String command, int capacity, String... parameters) throws APIException {
        // This is addressed to the control topic, unlike createCommandMessage, which always uses
        // the domain topic.
        CommandMessage message = new CommandMessage(getControlTopicName(), command, null, capacity);
        message.setHeaders(parameters);
        return message;
    }

    /**
     * Take a Topic name that may not have the domain specified and creates
     * a fully qualified Topic name.
     * 
     * @param topicName
     *            The Topic name.
     * @return The name of the Topic (it topicName does not start with domain
     *         Topic name, it is added on.
     */
    final String expandTopicName(String topicName) {
        // With domain "Domain", "a/b" becomes "Domain/a/b" and "Domain/a" is returned as is.
        if (topicName.startsWith(theDomainTopicPrefix)) {
            return topicName;
        }
        StringBuilder sb = new StringBuilder(theDomainTopicPrefix);
        sb.append(topicName);
        return sb.toString();
    }

    /**
     * Parse out the short topic names.
     * 
     * @param topicName
     * @return short topic name
     * @throws APIException if the name is missing or is the domain Topic
     */
    public final String shortTopicName(String topicName) throws APIException {
        if (topicName == null) {
            throw new APIException("Topic name must be supplied");
        }
        String shortTopicName = topicName.trim();

        // Validate
        if (shortTopicName.length() == 0) {
            throw new APIException("Topic name must be supplied");
        }
        // Comparison is with the trimmed name, so " Domain " is also rejected when the domain
        // topic is "Domain".
        if (shortTopicName.equals(theDomainTopicName)) {
            throw new APIException("Cannot specify the domain Topic");
        }

        // contract if possible
        if (TopicSelector.isTopicName(shortTopicName)) {
            // Only literal names are contracted. A selector pattern is returned trimmed but
            // otherwise unchanged.
            return contractTopicName(shortTopicName);
        } else {
            return shortTopicName;
        }
    }

    /**
     * Removes domain from Topic name.
     * 
     * @param topicName
     *            The Topic name.
     * @return The short Topic name.
     */
    final String contractTopicName(String topicName) {

        // Matching uses the prefix with its trailing '/', so with domain "Domain" the name
        // "Domain/a/b" becomes "a/b", while "DomainX/a" is returned unchanged.
        if (topicName.startsWith(theDomainTopicPrefix)) {
            return topicName.substring(theDomainTopicPrefix.length());
        }
        return topicName;
    }

    /**
     * Returns the protocol version that the target server supports. This is
     * negotiated during the session registration.
     * 
     * @return An integer value representing the server protocol version.
     */
    public int getServerProtocolVersion() {
        return this.theServerProtocolVersion;
    }

    /**
     * send message to resource.
     * 
     * @param message
     * @throws APIException
     */
    public abstract void doSend(TopicMessage message) throws APIException;

    /**
     * Connect to resource.
     * 
     * @return true if connect initiated successfully
     * @throws APIException
     *             on error
     */
    abstract boolean doConnect() throws APIException;

    /**
     * Close connection to resource.
     * 
     * @return true if close initiated successfully
     */
    abstract boolean doClose();

}
