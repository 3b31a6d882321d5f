/*
 * Acts as the edge end of a remote service: command messages arriving from the service are
 * dispatched by their command string to handlers that create and remove subtopics under this
 * service's topic, declare named metadata, subscribe and unsubscribe clients, relay sends, fetch
 * replies and service responses, and edit paged topic data. In the other direction, the handler
 * objects installed on each created topic turn local client subscriptions, fetches, routing
 * subscriptions, service requests and client messages into command messages sent to the service,
 * and return null or false so that nothing is done locally. The two metadata maps are filled by
 * "MET" and topic-creation commands and read when later topics name their metadata. For service
 * protocol versions above 2, header 0 of a command carries a message type, so every other header
 * moves one place to the right. Two flags taken from the registration options decide how bulk
 * client subscription is done and what routesSelectorSubscribes reports.
 */
package com.dortaria.diffusion.data.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.ClientDetails;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.PublishingTopicData;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MField;
import com.dortaria.diffusion.api.data.metadata.MMessage;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.MetadataFactory;
import com.dortaria.diffusion.api.data.paging.PagedRecordTopicData;
import com.dortaria.diffusion.api.data.paging.PagedStringTopicData;
import com.dortaria.diffusion.api.data.paging.PagedTopicData;
import com.dortaria.diffusion.api.data.remote.RemoteControlTopicDataEdge;
import com.dortaria.diffusion.api.data.routing.RoutingTopicData;
import com.dortaria.diffusion.api.data.routing.RoutingTopicDataSubscriptionHandler;
import com.dortaria.diffusion.api.data.service.ServiceException;
import com.dortaria.diffusion.api.data.service.ServiceHandler;
import com.dortaria.diffusion.api.data.service.ServiceRequest;
import com.dortaria.diffusion.api.data.service.ServiceResponse;
import com.dortaria.diffusion.api.data.service.ServiceTopicData;
import com.dortaria.diffusion.api.internal.remote.RemoteControl;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.api.internal.topic.TopicSelections;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.remote.topics.TopicSpecification;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicFetchHandler;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicProperty;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicSubscriptionHandler;
import com.dortaria.diffusion.api.topic.TopicTreeNode;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.clients.manager.ClientManagerInstance;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.utils.MD5Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edge side of a remote service topic: handles commands from the remote service and forwards client requests to it.
 */
public final class RemoteServiceTopicDataEdgeImpl extends RemoteServiceTopicDataImpl
    implements RemoteServiceTopicDataEdgeImplMBean, Manageable {

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RemoteServiceTopicDataEdgeImpl.class);

    /**
     * The four handlers are created once in the constructor and shared by every topic definition
     * this edge builds, so each subtopic forwards its requests to the same service.
     */
    private RoutingTopicDataSubscriptionHandler theRoutingHandler;
    private TopicSubscriptionHandler theSubscriptionHandler;
    private TopicFetchHandler theFetchHandler;
    /**
     * Only SERVICE topic definitions receive this handler; it turns each client service request
     * into an "N_REQ" command.
     */
    private ServiceHandler theServiceRequestHandler;


    /**
     * Named metadata declared by "MET" commands, keyed by the name in header 0; a second
     * declaration with the same name replaces the first. Topic builders using metadata mode "N"
     * look here before asking the control data, so a local declaration shadows a same-named one
     * held by the control data.
     */
    private Map<String, MNode> theMetadata = new HashMap<>();

    /**
     * Decoded XML metadata keyed by the MD5 hash of the XML text, so the same XML sent again
     * returns the same node object instead of being decoded a second time.
     */
    private Map<String, MNode> theMetadataCache = new HashMap<>();

    /**
     * When true, subscribeClientsToTopic goes through Client.subscribe for every client; when
     * false it skips clients that do not select the topic (unless forced) and calls subscribeTopic
     * directly.
     */
    private final boolean thisAuthorisesSubscribeClients;

    /**
     * Taken from the registration options and exposed through routesSelectorSubscribes().
     */
    private final boolean thisRoutesSelectorSubscribes;

    public RemoteServiceTopicDataEdgeImpl(
        RemoteSource source,
        RemoteControlTopicDataEdgeImpl controlData,
        RemoteServiceRegisterOptions options) {
        // The superclass is set up first; the handlers and flags below must exist before
        // attachedToTopic runs, since it installs theSubscriptionHandler on the service topic.
        super(source, controlData, options);

        theRoutingHandler = new RoutingHandler();
        theSubscriptionHandler = new SubscriptionHandler();
        theFetchHandler = new FetchHandler();
        theServiceRequestHandler = new ServiceRequestHandler();

        thisAuthorisesSubscribeClients = options.authSubscribesClients();
        thisRoutesSelectorSubscribes = options.routesSelectorSubscribes();
    }

    /**
     * Always REMOTE_SERVICE, whatever topics are created beneath it.
     */
    @Override
    public final TopicDataType getType() {
        return TopicDataType.REMOTE_SERVICE;
    }

    /**
     * Marks this data as the edge end of the link; isRelay below is always false.
     */
    @Override
    public boolean isEdge() {
        return true;
    }

    @Override
    public boolean isRelay() {
        return false;
    }

    @Override
    protected void attachedToTopic(String topicName, TopicTreeNode parent) throws APIException {
        // The superclass attach runs first so that getTopic() returns the topic just attached.
        super.attachedToTopic(topicName, parent);

        TopicImpl topic = (TopicImpl)getTopic();
        // The service's own topic gets the same subscription handler as its subtopics, so a client
        // subscribing to it is forwarded to the service as "N_SUB" rather than subscribed locally.
        topic.setSubscriptionHandler(theSubscriptionHandler);
    }

    @Override
    public void messageFromSource(CommandMessage message, MessageSource source) {
        // Commands are matched by exact string; the paged check runs only after every fixed
        // command has missed, and anything still unmatched is logged at warn and dropped with no
        // reply to the service.
        String command = message.getCommand();

        if ("ADD".equals(command)) {
            handleAddTopic(message);
        }
        else if ("MET".equals(command)) {
            handleSendMetadata(message);
        }
        else if ("REM".equals(command)) {
            handleRemoveTopic(message);
        }
        else if ("SUB".equals(command)) {
            handleSubscribe(message);
        }
        else if ("SUC".equals(command)) {
            handleSubscribeClients(message);
        }
        else if ("SND".equals(command)) {
            handleSendToClient(source, message);
        }
        else if ("MTP".equals(command)) {
            handleMessageToPublisher(message);
        }
        else if ("FRP".equals(command)) {
            handleFetchReply(source, message);
        }
        else if ("UNS".equals(command)) {
            handleUnsubscribe(source, message);
        }
        else if ("CLO".equals(command)) {
            handleCloseClient(source, message);
        }
        else if ("UNR".equals(command)) {
            handleUnregister(message);
        }
        else if ("RES".equals(command)) {
            handleServiceResponse(source, message);
        }
        else if (RemoteControl.isPagedCommand(command)) {
            // RemoteControl decides which strings are paged commands; handlePagedTopicCommand then
            // treats "PGX" as remove, "PGA" as add and any other paged command as update.
            handlePagedTopicCommand(source, command, message);
        }
        else {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_RECEIVED_INVALID_COMMAND_MESSAGE"), this, message);
            }
        }
    }

    @Override
    public boolean messageFromSourceOnSubdomain(
        MessageSource source,
        Topic topic,
        TopicMessage message) {

        // Returns true only when the message reached the topic: published as is when the topic has
        // no data, or applied through updateAndPublish when its data is publishing. Any other data
        // type, or an exception in either path, yields false, and the stack trace is logged only
        // when debug is on.
        TopicData data = topic.getData();
        if (data == null) {
            try {
                topic.publishMessage(message);
                return true;
            }
            catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DATA_REMOTE_FAILED_TO_PUBLISH_MESSAGE"), this, topic, ex.getMessage());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Exception stacktrace follows ..", ex);
                    }
                }
            }
        }
        else if (data.isPublishing()) {
            // The cast on the next line relies on isPublishing() being true only for
            // PublishingTopicData.
            try {
                ((PublishingTopicData)data).updateAndPublish(message);
                return true;
            }
            catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DATA_REMOTE_FAILED_TO_PUBLISH_DATA_MESSAGE"), this, topic, ex.getMessage());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Exception stacktrace follows ..", ex);
                    }
                }
            }
        }
        else {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_MESSAGE_FOR_INCORRECT_TOPIC_TYPE"), this, source, topic, data);
            }
        }
        return false;
    }

    private void handleAddTopic(CommandMessage message) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("'{}': : Add topic Request : '{}'", this, message);
        }

        // Header 0 is the topic name relative to this service and header 1 the type code. Every
        // failure below is reported to the service as "N_ADD_ERR" with the name and a reason
        // instead of being thrown; success sends nothing back from this method.
        String topicName = message.getHeader(0);

        // A name already present is refused before the type is even parsed, so a repeated "ADD"
        // never replaces an existing topic.
        if (getSubTopic(topicName) != null) {
            sendCommandToService("N_ADD_ERR", topicName, "Topic " + topicName + " already exists");
            return;
        }

        // fromCode returns null for a code it does not recognise, which is reported as an invalid
        // type quoting header 1 unchanged.
        TopicSpecification.Type type = TopicSpecification.Type.fromCode(message.getHeader(1));
        if (type == null) {
            sendCommandToService("N_ADD_ERR", topicName, "Topic " + topicName + " invalid type " + message.getHeader(1));
            return;
        }

        try {
            TopicDefinition definition;
            // Each builder reads any further headers or body fields in its own fixed order;
            // ROUTING, SIMPLE and CHILD_LIST read nothing more. The default branch catches enum
            // constants that have no builder here.
            switch (type) {
                case CUSTOM:
                    definition = createCustomTopicDefinition(message);
                    break;
                case PAGED_RECORD:
                    definition = createPagedRecordTopicDefinition(message);
                    break;
                case PAGED_STRING:
                    definition = createPagedStringTopicDefinition(message);
                    break;
                case RECORD:
                    definition = createRecordTopicDefinition(message);
                    break;
                case ROUTING:
                    definition = createRoutingTopicDefinition();
                    break;
                case SERVICE:
                    definition = createServiceTopicDefinition(message);
                    break;
                case SIMPLE:
                    definition = createSimpleTopicDefinition();
                    break;
                case SINGLE_VALUE:
                    definition = createSingleValueTopicDefinition(message);
                    break;
                case SLAVE:
                    definition = createSlaveTopicDefinition(message);
                    break;
                case CHILD_LIST:
                    definition = createChildListTopicDefinition();
                    break;
                case PROTOCOL_BUFFER:
                    definition = createPBTopicDefinition(message);
                    break;
                case TOPIC_NOTIFY:
                    definition = createTopicNotifyTopicDefinition(message);
                    break;
                default:
                    sendCommandToService("N_ADD_ERR", topicName, "Invalid topic type " + type);
                    return;
            }

            if (LOG.isTraceEnabled()) {
                LOG.trace("Creating Topic '{}' : '{}'", topicName, definition);
            }

            // Any exception from a builder (for instance an undeclared metadata name) or from
            // addSubTopic reaches the catch below and is sent back as "N_ADD_ERR" with its
            // localized message.
            addSubTopic(topicName, definition);

            if (LOG.isTraceEnabled()) {
                LOG.trace("'{}': : Added Topic : '{}'", this, topicName);
            }
        }
        catch (Exception ex) {
            sendCommandToService("N_ADD_ERR", topicName, ex.getLocalizedMessage());
        }
    }

    private TopicDefinition createSingleValueTopicDefinition(CommandMessage message)
        throws APIException {

        // Header 2 chooses where metadata comes from: "M" means it is carried in the message
        // itself; every other value, including a missing header, is treated as a name to look up.
        // A node of the wrong kind fails the cast or the isField check and ends up as "N_ADD_ERR".
        String topicSpecType = message.getHeader(2);
        MField metadata;
        if ("M".equals(topicSpecType)) {
            if (getServiceProtocolVersion() > 2) {
                // Protocol versions above 2 send the metadata as XML in the message body, decoded
                // through the hash cache; older versions send a serialized object read by
                // nextObject.
                metadata = (MField)parseXMLMetadata(message.asString());
            }
            else {
                metadata = (MField)message.nextObject();
            }
        }
        else {
            // is this a known metadata name
            String metadataName = message.nextField();
            // The lookup order is this edge's declared metadata first, then the control data, then
            // failure with an APIException naming the missing metadata.
            MNode metadataNode = theMetadata.get(metadataName);
            if (metadataNode == null) {
                metadataNode = ((RemoteControlTopicDataEdge)getControlData()).getMetadata(metadataName);
            }
            if (metadataNode == null) {
                throw new APIException("No metadata called " + metadataName + " has been declared");
            }
            if (!metadataNode.isField()) {
                throw new APIException("Metadata " + metadataName + " is not field type");
            }
            metadata = (MField)metadataNode;
        }

        // Setting the subscription and fetch handlers makes subscriptions and fetches on the new
        // topic go to the service instead of being served locally.
        TopicDefinition definition = new TopicDefinition(TopicDataType.SINGLE_VALUE, metadata);

        definition.setProperty(TopicProperty.SUBSCRIPTION_HANDLER, theSubscriptionHandler);
        definition.setProperty(TopicProperty.FETCH_HANDLER, theFetchHandler);
        return definition;
    }

    private TopicDefinition createRecordTopicDefinition(CommandMessage message)
        throws APIException {
        // Same metadata rules as single value topics except that only "M" and "N" are accepted;
        // any other mode throws, which the caller reports as "N_ADD_ERR".
        String topicMetadataType = message.getHeader(2);
        MMessage metadata;
        if ("M".equals(topicMetadataType)) {
            if (getServiceProtocolVersion() > 2) {
                metadata = (MMessage)parseXMLMetadata(message.asString());
            }
            else {
                metadata = (MMessage)message.nextObject();
            }
        }
        else if ("N".equals(topicMetadataType)) {
            // is this a known metadata name
            String metadataName = message.nextField();
            MNode metadataNode = theMetadata.get(metadataName);
            if (metadataNode == null) {
                metadataNode = ((RemoteControlTopicDataEdge)getControlData()).getMetadata(metadataName);
            }
            if (metadataNode == null) {
                throw new APIException("No metadata called " + metadataName + " has been declared");
            }
            // The node must be a message node; a field or record node of the same name is refused
            // here.
            if (!metadataNode.isMessage()) {
                throw new APIException("Metadata " + metadataName + " is not message type");
            }
            metadata = (MMessage)metadataNode;
        }
        else {
            throw new APIException("Invalid topic metadata type for Record topic " + topicMetadataType);
        }

        TopicDefinition definition = new TopicDefinition(TopicDataType.RECORD, metadata);

        definition.setProperty(TopicProperty.SUBSCRIPTION_HANDLER, theSubscriptionHandler);
        definition.setProperty(TopicProperty.FETCH_HANDLER, theFetchHandler);

        return definition;
    }

    private TopicDefinition createSimpleTopicDefinition() {

        // NONE means the topic holds no data; only such topics accept "SND" sends and forward
        // client messages, since handleSendToClient and messageFromClientOnSubdomain both refuse
        // topics that have data.
        TopicDefinition definition = new TopicDefinition(TopicDataType.NONE);

        definition.setProperty(TopicProperty.SUBSCRIPTION_HANDLER, theSubscriptionHandler);
        definition.setProperty(TopicProperty.FETCH_HANDLER, theFetchHandler);

        return definition;
    }

    private TopicDefinition createServiceTopicDefinition(CommandMessage message)
        throws APIException {

        // The field is a service type optionally followed by comma-separated key=value parameters.
        // Example: "quotes,timeout=5000" gives service type "quotes" and a timeout of 5000;
        // "quotes" alone leaves the timeout unset.
        String serviceType = message.nextField();
        // -1 stands for no timeout given; only a positive parsed value is written to the
        // definition, so a timeout of 0 or a negative one is dropped without a log message.
        long requestTimeout = -1;

        int commaIndex = serviceType.indexOf(",");
        if (commaIndex != -1) {
            HashMap<String, String> params = parseParameters(serviceType.substring(commaIndex + 1));

            serviceType = serviceType.substring(0, commaIndex);

            String param = params.get("timeout");
            if (param != null) {
                try {
                    // A value that does not parse, such as "timeout=abc", is logged at warn and
                    // the topic is still created without a timeout.
                    requestTimeout = Long.parseLong(param);
                }
                catch (Exception ex) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Invalid request timeout '{}' in service topic definition: {}", param, ex.getMessage());
                    }
                }
            }
        }

        TopicDefinition definition = new TopicDefinition(TopicDataType.SERVICE);

        definition.setProperty(TopicProperty.SUBSCRIPTION_HANDLER, theSubscriptionHandler);
        definition.setProperty(TopicProperty.FETCH_HANDLER, theFetchHandler);
        definition.setProperty(TopicProperty.SERVICE_TYPE, serviceType);
        // The request handler is what sends client requests on this topic to the service as
        // "N_REQ".
        definition.setProperty(TopicProperty.SERVICE_HANDLER, theServiceRequestHandler);

        if (requestTimeout > 0) {
            definition.setProperty(TopicProperty.SERVICE_TIMEOUT, requestTimeout);
            if (LOG.isTraceEnabled()) {
                LOG.trace("Service Topic Timeout set to '{}'", requestTimeout);
            }
        }

        return definition;
    }

    private HashMap<String, String> parseParameters(String paramString) {
        HashMap<String, String> paramMap = new HashMap<>();
        // Each comma-separated piece is split at its first '=' only, so "a=b=c" maps "a" to "b=c".
        // Pieces without '=' or with an empty key are skipped, later duplicates overwrite earlier
        // ones, and nothing is trimmed. Example: "timeout=10,=x,flag,timeout=20" yields
        // {timeout=20}.
        String[] params = paramString.split(",");

        for (String param : params) {
            int equalsIndex = param.indexOf("=");
            if (equalsIndex != -1) {
                String key = param.substring(0, equalsIndex);
                if (key.length() > 0) {
                    paramMap.put(key, param.substring(equalsIndex + 1));
                }
            }
        }
        return paramMap;
    }

    private TopicDefinition createCustomTopicDefinition(CommandMessage message)
        throws APIException {

        // The class name is only stored on the definition; it is neither loaded nor checked here.
        String customClassName = message.nextField();

        TopicDefinition definition = new TopicDefinition(TopicDataType.CUSTOM);

        definition.setProperty(TopicProperty.SUBSCRIPTION_HANDLER, theSubscriptionHandler);
        definition.setProperty(TopicProperty.FETCH_HANDLER, theFetchHandler);
        definition.setProperty(TopicProperty.CUSTOM_HANDLER_CLASS, customClassName);

        return definition;
    }

    private MNode parseXMLMetadata(String xml)
        throws APIException {

        // The cache key is the hash of the whole XML text, so two texts differing only in
        // whitespace are decoded and cached separately.
        String hash = MD5Utils.hash(xml);

        MNode metadata = theMetadataCache.get(hash);
        if (metadata == null) {
            // If decoding throws, nothing is cached and the exception reaches the caller; the same
            // bad XML is decoded again on its next use. Callers cast the returned node to the
            // subtype they expect, and one cached node may back several topics.
            metadata = MetadataFactory.decodeFromXML(xml);
            theMetadataCache.put(hash, metadata);
        }
        return metadata;
    }

    private TopicDefinition createPagedRecordTopicDefinition(CommandMessage message)
        throws APIException {
        // Modes "M" and "N" behave as for record topics, with an MRecord expected, and mode "S"
        // creates the topic with no metadata. The version is read once because it is tested again
        // below for the comparator fields.
        String topicMetadataType = message.getHeader(2);
        int serviceProtocolVersion = getServiceProtocolVersion();
        MRecord metadata;
        if ("M".equals(topicMetadataType)) {
            if (serviceProtocolVersion > 2) {
                // Here the XML is read as a single field rather than the whole body, which leaves
                // later fields, such as the comparator class, for the reads further down.
                metadata = (MRecord)parseXMLMetadata(message.nextField());
            }
            else {
                metadata = (MRecord)message.nextObject();
            }
        }
        else if ("N".equals(topicMetadataType)) {
            // is this a known metadata name
            String metadataName = message.nextField();
            MNode metadataNode = theMetadata.get(metadataName);
            if (metadataNode == null) {
                metadataNode = ((RemoteControlTopicDataEdge)getControlData()).getMetadata(metadataName);
            }
            if (metadataNode == null) {
                throw new APIException("No metadata called " + metadataName + " has been declared");
            }
            if (!metadataNode.isRecord()) {
                throw new APIException("Metadata " + metadataName + " is not record type");
            }
            metadata = (MRecord)metadataNode;
        }
        else if ("S".equals(topicMetadataType)) {
            // In mode "S" the field in the metadata slot is read and discarded, when the message
            // still has content, so the comparator fields that follow line up.
            if (message.length() > 0) {
                message.nextField();
            }
            metadata = null;
        }
        else {
            throw new APIException("Invalid topic metadata type for Paged Record topic " + topicMetadataType);
        }

        TopicDefinition definition = new TopicDefinition(TopicDataType.PAGED_RECORD, metadata);

        definition.setProperty(TopicProperty.SUBSCRIPTION_HANDLER, theSubscriptionHandler);
        definition.setProperty(TopicProperty.FETCH_HANDLER, theFetchHandler);

        // Protocol versions above 3 add a comparator class field; only when it is non-blank is a
        // duplicates policy field read as well. Example: a blank comparator leaves both properties
        // unset and reads nothing further.
        if (serviceProtocolVersion > 3) {
            String comparatorClassName = message.nextField();
            if (comparatorClassName != null && comparatorClassName.trim().length() > 0) {
                definition.setProperty(TopicProperty.PAGED_COMPARATOR_CLASS, comparatorClassName);

                String duplicatesPolicy = message.nextField();
                definition.setProperty(TopicProperty.PAGED_DUPLICATES_POLICY, duplicatesPolicy);
            }
        }

        return definition;
    }

    private TopicDefinition createPagedStringTopicDefinition(CommandMessage message)
        throws APIException {

        // Paged string topics carry no metadata; the comparator and duplicates policy follow the
        // same protocol version rule as paged record topics.
        TopicDefinition definition = new TopicDefinition(TopicDataType.PAGED_STRING);

        definition.setProperty(TopicProperty.SUBSCRIPTION_HANDLER, theSubscriptionHandler);
        definition.setProperty(TopicProperty.FETCH_HANDLER, theFetchHandler);

        if (getServiceProtocolVersion() > 3) {
            String comparatorClassName = message.nextField();
            if (comparatorClassName != null && comparatorClassName.trim().length() > 0) {
                definition.setProperty(TopicProperty.PAGED_COMPARATOR_CLASS, comparatorClassName);

                String duplicatesPolicy = message.nextField();
                definition.setProperty(TopicProperty.PAGED_DUPLICATES_POLICY, duplicatesPolicy);
            }
        }

        return definition;
    }

    private TopicDefinition createRoutingTopicDefinition()
        throws APIException {

        // Routing topics get only the routing handler and no subscription or fetch handler, so
        // client subscriptions go through RoutingHandler, which sends "N_SUB" and picks no target
        // locally.
        TopicDefinition definition = new TopicDefinition(TopicDataType.ROUTING);
        definition.setProperty(TopicProperty.ROUTING_HANDLER, theRoutingHandler);
        return definition;
    }

    private TopicDefinition createSlaveTopicDefinition(CommandMessage message)
        throws APIException {

        // The master topic name is stored exactly as sent; it is not expanded against this
        // service's topic here.
        String masterTopicName = message.nextField();

        TopicDefinition definition = new TopicDefinition(TopicDataType.SLAVE);

        definition.setProperty(TopicProperty.SUBSCRIPTION_HANDLER, theSubscriptionHandler);
        definition.setProperty(TopicProperty.FETCH_HANDLER, theFetchHandler);
        definition.setProperty(TopicProperty.SLAVE_MASTER_TOPIC, masterTopicName);

        return definition;
    }

    private TopicDefinition createChildListTopicDefinition() {

        TopicDefinition definition = new TopicDefinition(TopicDataType.CHILD_LIST);

        definition.setProperty(TopicProperty.SUBSCRIPTION_HANDLER, theSubscriptionHandler);
        definition.setProperty(TopicProperty.FETCH_HANDLER, theFetchHandler);

        return definition;
    }

    private TopicDefinition createPBTopicDefinition(CommandMessage message)
        throws APIException {

        // Four fields are read in this fixed order and stored as strings; the service must send
        // them in the same order.
        String protoClassName = message.nextField();
        String messageName = message.nextField();
        String updateMode = message.nextField();
        String deletionValue = message.nextField();

        TopicDefinition definition = new TopicDefinition(TopicDataType.PROTOCOL_BUFFER);

        definition.setProperty(TopicProperty.SUBSCRIPTION_HANDLER, theSubscriptionHandler);
        definition.setProperty(TopicProperty.FETCH_HANDLER, theFetchHandler);
        definition.setProperty(TopicProperty.PB_CLASS, protoClassName);
        definition.setProperty(TopicProperty.PB_NAME, messageName);
        definition.setProperty(TopicProperty.PB_UPDATE_MODE, updateMode);
        definition.setProperty(TopicProperty.PB_DELETION_VALUE, deletionValue);
        return definition;
    }

    private TopicDefinition createTopicNotifyTopicDefinition(CommandMessage message)
        throws APIException {

        // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing or
        // null field means false.
        boolean cacheMetadata = Boolean.parseBoolean(message.nextField());
        boolean notifyAllTopics = Boolean.parseBoolean(message.nextField());

        TopicDefinition definition = new TopicDefinition(TopicDataType.TOPIC_NOTIFY);

        definition.setProperty(TopicProperty.SUBSCRIPTION_HANDLER, theSubscriptionHandler);
        definition.setProperty(TopicProperty.FETCH_HANDLER, theFetchHandler);
        definition.setProperty(TopicProperty.NOTIFY_METADATA_CACHING, cacheMetadata);
        definition.setProperty(TopicProperty.NOTIFY_ALL_TOPICS, notifyAllTopics);

        return definition;
    }

    private void handleSendMetadata(CommandMessage message) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("'{}': : Load metadata Request : '{}'", this, message);
        }

        // Header 0 is the metadata name. The body is XML for protocol versions above 2 and a
        // serialized object otherwise.
        String metadataName = message.getHeader(0);

        try {
            MNode metadata;
            if (getServiceProtocolVersion() > 2) {
                metadata = parseXMLMetadata(message.asString());
            }
            else {
                metadata = (MNode)message.nextObject();
            }

            // The new node replaces any earlier declaration under this name; topics already
            // created keep the node they were built with.
            theMetadata.put(metadataName, metadata);
        }
        catch (Exception ex) {
            // A failure is only logged, with no reply to the service, so a later "ADD" naming this
            // metadata fails with "No metadata called ...".
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_FAILED_TO_LOAD_METADATA"), this, metadataName, ex.getMessage());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Exception stacktrace follows ..", ex);
                }
            }
        }
    }

    private void handleRemoveTopic(CommandMessage message) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("'{}': : Remove Topic Request '{}'", this, message);
        }

        String topicName = message.getHeader(0);

        try {
            // The name in header 0 is passed to removeTopic on this service's topic; any failure
            // is logged only at debug, and the service is not told.
            getTopic().removeTopic(topicName);
        }
        catch (Exception ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("'{}': : Remove topic '{}' failed", this, topicName, ex);
            }
        }
    }

    private void handleSubscribe(CommandMessage message) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("'{}': : Subscribe topic Request : '{}'", this, message);
        }

        // Header 0 is the client id and header 1 a topic name or selector; for a plain name, a
        // non-empty header 2 names a routing target. An unknown client, topic or target gets
        // "N_SUB_ERR" back.
        String clientId = message.getHeader(0);
        String topicName = message.getHeader(1);
        // The expanded name is what is checked against the client's topic selections, while the
        // relative name is used for getSubTopic and for error replies.
        String fullTopicName = expandTopicName(topicName);

        ClientImpl client = (ClientImpl)Publishers.getClient(clientId);
        if (client == null) {
            sendCommandToService("N_SUB_ERR", clientId, topicName, "Client does not exist");
            return;
        }

        TopicSelections topicSelections = client.getTopicSelections();

        if (TopicSelector.isTopicName(topicName)) {
            // not a selector - this is just a simple topic name
            Topic topic = getSubTopic(topicName);
            if (topic == null) {
                sendCommandToService("N_SUB_ERR", clientId, topicName, "Topic does not exist");
                return;
            }

            String targetTopicName = message.getHeader(2);

            // A target is valid only on a topic with routing data, and it is resolved relative to
            // this service just like the topic itself.
            if (targetTopicName != null && targetTopicName.length() > 0) {
                if (!topic.hasRoutingData()) {
                    sendCommandToService(
                        "N_SUB_ERR",
                        clientId,
                        topicName,
                        "Target Topic name supplied but Topic does not have routing Topic data");
                    return;
                }

                Topic targetTopic = getSubTopic(targetTopicName);
                if (targetTopic == null) {
                    sendCommandToService(
                        "N_SUB_ERR",
                        clientId,
                        topicName,
                        "Target Topic " + targetTopicName + " does not exist");
                    return;
                }

                subscribeRoutingDataToTarget(clientId, topicName, fullTopicName, client, topicSelections, topic, targetTopic);
                return;
            }

            subscribeClientToTarget(clientId, topicName, fullTopicName, client, topicSelections, topic);
            return;
        }

        // subscription selector expression

        try {
            // The selector is evaluated over the whole topic tree, and isSubdomain keeps only
            // topics under this service. Failures on this path are logged at debug and never
            // reported as "N_SUB_ERR".
            for (Topic topic : Publishers.getTopicTree().getTopics(topicName)) {
                if (isSubdomain(topic.getName())) {
                    subscribeDataRemoteToTarget(clientId, client, topicSelections, topic);
                }
            }
        }
        catch (Exception ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("'{}': : failed to subscribe '{}' to '{}'", this, client, topicName, ex);
            }
        }

    }

    private void subscribeDataRemoteToTarget(
        String clientId, ClientImpl client, TopicSelections topicSelections, Topic topic) {

        // The read lock on the client's selections keeps them from changing between the
        // hasUnsubscribed check and the subscribe call. A client that already unsubscribed is not
        // subscribed; the service is sent "N_UNS" instead through clientUnsubscribed.
        topicSelections.getRwLock().readLock().lock();
        try {

            // Uses the topic's own full name from the tree, since selector matches have no
            // expanded request name to compare.
            if (!topicSelections.hasUnsubscribed(topic.getName())) {
                topic.subscribe(client);
                if (LOG.isInfoEnabled()) {
                    LOG.info("'{}': Subscribed '{}' to Topic '{}'", this, client, topic);
                }
            }
            else {
                clientUnsubscribed(client, topic);
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Subscription to '{}' for '{}' not performed as client had already unsubscribed", topic.getName(), clientId);
                }
            }
        }
        catch (Exception ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_FAILED_TO_SUBSCRIBE_TO_TOPIC"), this, client, topic, ex.getMessage());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Exception stacktrace follows ..", ex);
                }
            }
        }
        finally {
            topicSelections.getRwLock().readLock().unlock();
        }
    }

    private void subscribeClientToTarget(
        String clientId, String topicName, final String fullTopicName, final ClientImpl client, TopicSelections topicSelections, Topic topic) {

        // The same lock, check and subscribe sequence as for selectors, but a failed subscribe is
        // sent back to the service as "N_SUB_ERR".
        topicSelections.getRwLock().readLock().lock();
        try {
            if (!topicSelections.hasUnsubscribed(fullTopicName)) {
                topic.subscribe(client);
                if (LOG.isInfoEnabled()) {
                    LOG.info("'{}': : Subscribed '{}' to Topic '{}'", this, client, topic);
                }
            }
            else {
                clientUnsubscribed(client, topic);
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Subscription to '{}' for '{}' not performed as  client had already unsubscribed", topic, client);
                }
            }
        }
        catch (Exception ex) {
            sendCommandToService("N_SUB_ERR", clientId, topicName, ex.getLocalizedMessage());
        }
        finally {
            topicSelections.getRwLock().readLock().unlock();
        }

    }

    private void subscribeRoutingDataToTarget(
        String clientId,
        String topicName,
        final String fullTopicName,
        final ClientImpl client,
        TopicSelections topicSelections,
        Topic topic,
        Topic targetTopic) {

        // The routing path takes the write lock rather than the read lock while it maps the client
        // to the target topic through the routing data.
        topicSelections.getRwLock().writeLock().lock();
        try {
            if (!topicSelections.hasUnsubscribed(fullTopicName)) {
                topic.getRoutingData().subscribe(client, targetTopic);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("'{}': subscribed '{}' to Routing Topic '{}', mapped to '{}'.", this, client, topic, targetTopic);
                }
            }
            else {
                // The unsubscribe reported to the service names the routing topic, not the target
                // topic.
                clientUnsubscribed(client, topic);
                if (LOG.isTraceEnabled()) {
                    LOG.trace("'{}': : Subscription to '{}' for '{}' not performed as client had no subscription interest", this, topicName, clientId);
                }
            }
        }
        catch (Exception ex) {
            sendCommandToService("N_SUB_ERR", clientId, topicName, ex.getLocalizedMessage());
        }
        finally {
            topicSelections.getRwLock().writeLock().unlock();
        }

    }

    private void handleSubscribeClients(CommandMessage message) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("'{}': : Subscribe Clients Request : '{}'", this, message);
        }

        // Header 0 is a topic name or pattern and header 1 a force flag that is true only for
        // "true" in any letter case. No reply is sent to the service on any path, including an
        // invalid pattern, which is only logged.
        String topicPattern = message.getHeader(0);
        boolean force = Boolean.parseBoolean(message.getHeader(1));
        TopicSelector topicSelector;
        try {
            topicSelector = TopicSelector.parse(topicPattern);
        }
        catch (Exception ex) {
            // invalid topic pattern
            if (LOG.isWarnEnabled()) {
                LOG.warn("Invalid topic selector pattern '{}': {}", topicPattern, ex.getMessage());
            }
            return;
        }

        if (topicSelector.isSimpleTopicNameSelector()) {

            // A simple name is resolved relative to this service, the same way as in every other
            // handler.
            Topic topic = getSubTopic(topicPattern);
            if (topic == null) {

                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DATA_REMOTE_SUBSCRIBE_CLIENTS_NO_TOPIC"), expandTopicName(topicPattern));
                }

                return;
            }

            // simple pattern - just subdomain name

            subscribeClientsToTopic(topic, force);

            return;
        }

        // selection by pattern.

        try {
            // The pattern is evaluated against the topic provider's tree, and each matching topic
            // under this service is offered to every client.
            Set<Topic> topics = getTopicProvider().getTopicTree().getTopics(topicPattern);
            int numberOfTopicsSelected = 0;
            for (Topic topic : topics) {

                if (isSubdomain(topic.getName())) {
                    subscribeClientsToTopic(topic, force);
                    numberOfTopicsSelected++;
                }
            }
            // The count is used only for this trace message.
            if (numberOfTopicsSelected == 0 && LOG.isTraceEnabled()) {
                LOG.trace("No topics were selected by pattern '{}'", topicPattern);
            }
        }
        catch (TopicInvalidException ex) {
            // A TopicInvalidException from the pattern lookup is printed and the command is
            // otherwise ignored.
            ex.printStackTrace();
        }
    }

    /**
     * Subscribe connected clients to a topic. If this service authorises the subscription, every client is asked to
     * subscribe; otherwise clients that select the topic (or all clients, if forced) are subscribed directly.
     *
     * @param topic the topic
     * @param force true if a client will be subscribed to the topic regardless if they have an interest in the Topic false otherwise.
     * @return true if at least one client was subscribed
     */
    private boolean subscribeClientsToTopic(Topic topic, boolean force) {
        int subCount = 0;
        // The loops cover every client known to the client manager, not only clients that came
        // through this service.
        if (thisAuthorisesSubscribeClients) {
            for (Client client : ClientManagerInstance.INSTANCE.getClients()) {
                if (client.subscribe(topic, force)) {
                    subCount++;
                }
            }
        }
        else {
            for (Client client : ClientManagerInstance.INSTANCE.getClients()) {
                ClientImpl clientImpl = (ClientImpl)client;

                // Example: with force false, a client whose selections do not cover the topic is
                // skipped; with force true it is tried regardless.
                if (!force && !clientImpl.selectsTopic(topic)) {
                    continue;
                }

                // use subscribeTopic because subscribe() would check again if the client selects the Topic
                // to authorise the subscription first
                try {
                    if (clientImpl.subscribeTopic(topic, false)) {
                        subCount++;
                    }
                }
                catch (Exception ex) {
                    // An exception for one client is printed and the loop goes on with the next,
                    // so a single failure does not stop the others from being subscribed.
                    ex.printStackTrace();
                }
            }
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("'{}': subscribed '{}' clients to '{}'", this, subCount, topic);
        }
        return subCount > 0;
    }

    private void handleSendToClient(MessageSource source, CommandMessage message) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("'{}': : Send Request : '{}'", this, message);
        }

        // header positions depend on the service protocol version

        String clientId;
        String topicName;

        // For protocol versions above 2, header 0 is the message type, so the client id and topic
        // name sit at headers 1 and 2; older versions have them at 0 and 1.
        if (getServiceProtocolVersion() > 2) {
            clientId = message.getHeader(1);
            topicName = message.getHeader(2);
        }
        else {
            clientId = message.getHeader(0);
            topicName = message.getHeader(1);
        }

        // An unknown client or topic is dropped with a trace entry only, and topics with data
        // refuse sends with a warning; none of these cases is reported to the service.
        Client client = Publishers.getClient(clientId);
        if (client == null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("'{}': : discarded send request to client '{}' as client does not exist", this, clientId);
            }
            return;
        }

        Topic topic = getSubTopic(topicName);
        if (topic == null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("'{}': : Send request received from '{}' for non existent Topic '{}'", this, source, topicName);
            }
            return;
        }

        if (topic.hasData()) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_SEND_TO_CLIENT_ON_DATA_TOPIC"), this, clientId, source, topicName);
            }
            return;
        }

        try {
            // Passing 2 strips the client id and topic name after the message type, leaving only
            // the service's own headers on the message sent to the client.
            client.send(convertCommandToMessage(message, topicName, 2));
        }
        catch (Exception ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_FAILED_TO_SEND_MESSAGE_TO_CLIENT"), this, client, ex.getMessage());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Exception stacktrace follows ..", ex);
                }
            }
        }

    }

    private void handleMessageToPublisher(final CommandMessage commandMessage) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("'{}': : Message to Publisher : ", this, commandMessage);
        }

        // For protocol versions above 2, header 1 holds the topic name and is stripped along with
        // the type; older versions strip nothing and use the command message's own topic name.
        String topicName = null;
        int numberOfParameters = 0;
        if (getServiceProtocolVersion() > 2) {
            topicName = commandMessage.getHeader(1);
            numberOfParameters = 1;
        }

        if (topicName == null) {
            topicName = commandMessage.getTopicName();
        }

        // The converted message goes to the control data with this edge as its origin; a failure
        // is only logged.
        try {
            ((RemoteControlTopicDataEdgeImpl)getControlData()).messageFromService(this, convertCommandToMessage(commandMessage, topicName, numberOfParameters));
        }
        catch (Exception ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_UNABLE_TO_ROUTE_MESSAGE_TO_PUBLISHER"), ex.getMessage());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Exception stacktrace follows ..", ex);
                }
            }
        }

    }

    private void handleFetchReply(MessageSource source, final CommandMessage message) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("'{}': : Fetch Reply : ''{}", this, message);
        }

        String clientId;
        String topicName;

        // Header layout matches "SND": the client id and topic name are shifted one place right
        // when a message type header is present.
        if (getServiceProtocolVersion() > 2) {
            clientId = message.getHeader(1);
            topicName = message.getHeader(2);
        }
        else {
            clientId = message.getHeader(0);
            topicName = message.getHeader(1);
        }

        Client client = Publishers.getClient(clientId);
        if (client == null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("'{}': : received fetch reply for client '{}' which does not exist", this, clientId);
            }
            return;
        }

        try {
            // A non-empty body is the reply itself; an empty body asks the local topic for its
            // current fetch state instead.
            if (message.length() > 0) {
                client.sendFetchReply(convertCommandToMessage(message, topicName, 2), null);
            }
            else {
                Topic topic = getSubTopic(topicName);
                if (topic != null) {
                    // The front headers are removed so only the request headers remain. Example:
                    // for protocol 3, [type, client, topic, h1] becomes [h1], which is passed to
                    // getFetchState and sent with the reply.
                    List<String> headers = message.getHeaders();
                    // strip the message type, client id and topic name headers
                    if (getServiceProtocolVersion() > 2) {
                        headers.remove(0);
                    }
                    headers.remove(0);
                    headers.remove(0);
                    TopicMessage replyMessage = ((TopicImpl)topic).getFetchState(client, headers);
                    // A null fetch state sends nothing, and a missing topic is logged only at
                    // debug.
                    if (replyMessage != null) {
                        client.sendFetchReply(replyMessage, headers);
                    }
                }
                else if (LOG.isDebugEnabled()) {
                    LOG.debug("Unable to find topic {} that has been requested for fetch by {}", topicName, source);
                }
            }
        }
        catch (Exception ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_FAILED_TO_SEND_FETCH_REPLY"), this, client, ex.getMessage());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Exception stacktrace follows ..", ex);
                }
            }
        }
    }

    private void handleUnsubscribe(MessageSource source, final CommandMessage message) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("'{}' : Unsubscribe topic Request : ", this, message);
        }

        // Header 0 is the client id and header 1 a topic name or selector; an unknown client or
        // topic is ignored silently and nothing is sent back to the service.
        String clientId = message.getHeader(0);
        String topicName = message.getHeader(1);

        final Client client = Publishers.getClient(clientId);
        if (client == null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("'{}' : received unsubscribe request for client '{}' which does not exist", this, clientId);
            }
            return;
        }

        if (TopicSelector.isTopicName(topicName)) {
            // simple topic name
            Topic topic = getSubTopic(topicName);
            if (topic == null) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("'{}' : Unsubscribe request received from '{}' for non existent Topic '{}'", this, source, topicName);
                }
                return;
            }
            // The boolean result only decides which log level records the outcome.
            if (client.unsubscribe(topic)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("'{}': unsubscribed client '{}' from Topic '{}'.", this, client, topic);
                }
            }
            else if (LOG.isTraceEnabled()) {
                LOG.trace("'{}' : could not unsubscribe client '{}' from Topic '{}'", new Object[]{
                    this, client, topic
                });
            }
            return;
        }

        // topic selector
        try {
            // Selectors are matched over the whole tree and filtered to this service; each
            // unsubscribe result is ignored, and the debug line is written even when the client
            // was not subscribed.
            for (Topic topic : Publishers.getTopicTree().getTopics(topicName)) {
                if (isSubdomain(topic.getName())) {
                    client.unsubscribe(topic);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("'{}': unsubscribed client '{}' from Topic '{}'.", this, client, topic);
                    }

                }
            }
        }
        catch (Exception ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("'{}' : failed to unsubscribe '{}' from '{}'", new Object[]{
                    this, client, topicName, ex
                });
            }
        }
    }

    private void handleCloseClient(MessageSource source, final CommandMessage message) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("'{}' : Close client Request : '{}'", this, message);
        }

        // A missing client id is logged with the same warning as an unknown command.
        String clientId = message.getHeader(0);
        if (clientId == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_RECEIVED_INVALID_COMMAND_MESSAGE"), this, message);
            }
            return;
        }

        String reason = message.getHeader(1);
        if (reason == null) {
            // The reason is used only in the debug log below; it defaults to "unknown" when header
            // 1 is absent.
            reason = "unknown";
        }

        final Client client = Publishers.getClient(clientId);
        if (client == null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("'{}': received request to close client '{}' but client does not exist", this, clientId);
            }
            return;
        }

        // Only a successful abort is logged; an unknown client or a failed abort leaves no record
        // above trace level.
        if (client.abort()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("'{}': closed client '{}' - reason='{}'", new Object[]{
                    this, client, reason
                });
            }
        }
    }

    private void handleServiceResponse(final MessageSource source, final CommandMessage message) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("'{}' : Response : '{}'", this, message);
        }

        String clientId;
        String topicName;
        String requestId;
        String responseType;

        // Example for protocol 3: [type, client, topic, requestId, responseType, user headers...];
        // converting with 4 removes the type and then the four fixed headers, leaving only the
        // user headers on the response message.
        if (getServiceProtocolVersion() > 2) {
            clientId = message.getHeader(1);
            topicName = message.getHeader(2);
            requestId = message.getHeader(3);
            responseType = message.getHeader(4);
        }
        else {
            clientId = message.getHeader(0);
            topicName = message.getHeader(1);
            requestId = message.getHeader(2);
            responseType = message.getHeader(3);
        }

        final Topic topic = getSubTopic(topicName);
        if (topic == null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("'{}': received a response for client '{}' on topic '{}' but the topic does not exist", this, clientId, topicName);
            }
            return;
        }

        // Responses are delivered only through service topic data; a non-service topic is logged
        // at debug and the response is dropped.
        ServiceTopicData serviceTopicData = topic.getServiceData();
        if (serviceTopicData == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("'{}': received service response from '{}' for topic '{}' which is not a Service Topic", this, source, topicName);
            }
            return;
        }

        try {
            ServiceResponse serviceResponse = new ServiceResponse(clientId, requestId, responseType, convertCommandToMessage(message, topicName, 4));
            // A false result, which the topic data returns when the response is not sent to the
            // client, is only traced.
            if (!serviceTopicData.serviceResponse(serviceResponse)) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Service response not sent to client");
                }
            }
        }
        catch (Exception ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_FAILED_TO_SEND_SERVICE_RESPONSE"), this, clientId, ex.getMessage());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Exception stacktrace follows ..", ex);
                }
            }
        }
    }

    private void handlePagedTopicCommand(MessageSource source, String command, final CommandMessage message) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("'{}' : Paged Topic Command : '{}'", this, message);
        }

        // Header 0 is the topic name relative to this service; the topic must exist and carry
        // paged data.
        final String topicName = message.getHeader(0);

        final Topic topic = getSubTopic(topicName);
        if (topic == null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("'{}': received a paged topic command for topic '{}' but the topic does not exist", this, topicName);
            }
            return;
        }

        final PagedTopicData pagedTopicData = topic.getPagedData();
        if (pagedTopicData == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_PAGED_COMMAND_FOR_NON_PAGED_TOPIC"), this, source, topicName);
            }
            return;
        }

        // Ordered paged data is handled by value under a lock, so the positional logic below
        // applies only to unordered data.
        if (pagedTopicData.isOrdered()) {
            handleOrderedPagedTopicCommand(pagedTopicData, command, message);
            return;
        }

        if ("PGX".equals(command)) {
            try {
                // Headers 1 and 2 are both parsed as ints and passed to remove; a missing or
                // non-numeric header throws and is logged as a failed remove.
                pagedTopicData.remove(Integer.parseInt(message.getHeader(1)), Integer.parseInt(message.getHeader(2)));
            }
            catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DATA_REMOTE_PAGED_REMOVE_FAILS"), this, pagedTopicData, ex);
                }
            }
            return;
        }

        try {
            // Header 1 is the index for add and update. For "PGA", a negative index appends the
            // whole body and any other value inserts it at that position; every other command
            // updates the line at the index with the first body item only.
            int index = Integer.parseInt(message.getHeader(1));

            // Data that is neither paged record nor paged string is left unchanged without a log
            // message.
            if (pagedTopicData.isPagedRecord()) {
                List<Record> lines = message.asRecords();
                PagedRecordTopicData recordTopicData = (PagedRecordTopicData)pagedTopicData;
                if ("PGA".equals(command)) {
                    if (index < 0) {
                        recordTopicData.add(lines);
                    }
                    else {
                        recordTopicData.add(index, lines);
                    }
                }
                else {
                    recordTopicData.update(index, lines.get(0));
                }
            }
            else if (pagedTopicData.isPagedString()) {
                List<String> lines = message.asFields();
                PagedStringTopicData stringTopicData = (PagedStringTopicData)pagedTopicData;
                if ("PGA".equals(command)) {
                    if (index < 0) {
                        stringTopicData.add(lines);
                    }
                    else {
                        stringTopicData.add(index, lines);
                    }
                }
                else {
                    stringTopicData.update(index, lines.get(0));
                }
            }
        }
        catch (Exception ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_PAGED_UPDATE_FAILS"), this, pagedTopicData, ex);
            }
        }
    }

    private void handleOrderedPagedTopicCommand(final PagedTopicData pagedTopicData, String command, final CommandMessage message) {

        if ("PGX".equals(command)) {
            // A "PGX" carrying header 1 is positional and runs without the lock; without header 1
            // it falls through and removes the body's entries by value under the lock.
            String index = message.getHeader(1);
            // If header 1 is missing, the entries listed in the body are removed under the lock
            // below.
            if (index != null) {
                try {
                    pagedTopicData.remove(Integer.parseInt(index), Integer.parseInt(message.getHeader(2)));
                }
                catch (Exception ex) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("DATA_REMOTE_PAGED_REMOVE_FAILS"), this, pagedTopicData, ex);
                    }
                }
                return;
            }
        }

        // The flag is set only after lock() returns, so the finally block never unlocks a lock
        // that was not taken when lock() times out.
        boolean locked = false;
        try {
            pagedTopicData.lock();
            locked = true;

            if (pagedTopicData.isPagedRecord()) {
                handleOrderedPagedRecordTopicCommand(pagedTopicData, command, message);
            }
            else {
                handleOrderedPagedStringTopicCommand(pagedTopicData, command, message);
            }
        }
        catch (TimeoutException ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_UNABLE_TO_LOCK_PAGED_DATA"), this, pagedTopicData, ex);
            }
        }
        finally {
            if (locked) {
                pagedTopicData.unlock();
            }
        }

    }

    private void handleOrderedPagedRecordTopicCommand(final PagedTopicData pagedTopicData, String command, final CommandMessage message) {

        PagedRecordTopicData data = (PagedRecordTopicData)pagedTopicData;

        if ("PGX".equals(command)) {
            try {
                // Records are read until the body is exhausted; an exception stops the loop, so
                // the records handled before it stay removed.
                while (message.hasRemaining()) {
                    data.remove(message.nextRecord());
                }
            }
            catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DATA_REMOTE_PAGED_REMOVE_FAILS"), this, pagedTopicData, ex);
                }
            }
            return;
        }

        try {
            // "PGA" adds each record and any other command updates it; as with removal, the first
            // failure stops the loop and earlier changes remain.
            while (message.hasRemaining()) {
                if ("PGA".equals(command)) {
                    data.add(message.nextRecord());
                }
                else {
                    data.update(message.nextRecord());
                }
            }
        }
        catch (Exception ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_PAGED_UPDATE_FAILS"), this, pagedTopicData, ex);
            }
        }

    }

    private void handleOrderedPagedStringTopicCommand(final PagedTopicData pagedTopicData, String command, final CommandMessage message) {

        // Same by-value processing as for records, but each body field is one string line.
        PagedStringTopicData data = (PagedStringTopicData)pagedTopicData;

        if ("PGX".equals(command)) {
            try {
                while (message.hasRemaining()) {
                    data.remove(message.nextField());
                }
            }
            catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DATA_REMOTE_PAGED_REMOVE_FAILS"), this, pagedTopicData, ex);
                }
            }
            return;
        }

        try {
            while (message.hasRemaining()) {
                if ("PGA".equals(command)) {
                    data.add(message.nextField());
                }
                else {
                    data.update(message.nextField());
                }
            }
        }
        catch (Exception ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_PAGED_UPDATE_FAILS"), this, pagedTopicData, ex);
            }
        }
    }

    private void handleUnregister(CommandMessage message) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("'{}' : Unregister : '{}'", this, message);
        }

        // The command's content is not read; the service's own topic is removed, and the result
        // only decides whether the info line is logged.
        if (getTopic().remove()) {
            if (LOG.isInfoEnabled()) {
                LOG.info(I18nUtils.getText("DATA_REMOTE_UNREGISTERED"), this);
            }
        }
    }

    private TopicMessage convertCommandToMessage(
        CommandMessage commandMessage,
        String topicName,
        int removeHeaders)
        throws APIException {

        List<String> headers = commandMessage.getHeaders();

        // Older protocols carry no type header, so their messages are always deltas; for newer
        // ones, any type other than "L" also gives a delta.
        String messageType = "D";

        if (getServiceProtocolVersion() > 2) {
            messageType = headers.remove(0);
        }

        // The headers are removed from the front after the type header. Example: for protocol 3,
        // "SND" headers [L, c1, a/b, x] with removeHeaders 2 give a load message for the expanded
        // "a/b" with headers [x].
        for (int i = 0; i < removeHeaders; i++) {
            headers.remove(0);
        }

        TopicMessage message;

        if ("L".equals(messageType)) {
            message = Publishers.createLoadMessage(expandTopicName(topicName), commandMessage.size());
        }
        else {
            message = Publishers.createDeltaMessage(expandTopicName(topicName), commandMessage.size());
        }

        // Encoding and a positive fragment size are copied over; a fragment size of 0 or less
        // leaves the new message's default.
        message.setEncoding(commandMessage.getEncoding());

        int fragmentSize = commandMessage.getFragmentSize();
        if (fragmentSize > 0) {
            message.setFragmentSize(fragmentSize);
        }

        message.setHeaders(headers);

        message.put(commandMessage);
        // put leaves the position after the copied body, so rewind lets readers start from the
        // beginning.
        message.rewind();

        return message;
    }

    /**
     * Not supported - logged at debug level.
     *
     * {@inheritDoc}
     */
    @Override
    public void messageFromClient(CommandMessage message, TopicClient client) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Client '{}' sent a command to '{}': which does not support commands from clients", client, this);
        }
    }

    @Override
    public void messageFromClientOnSubdomain(
        TopicClient client,
        Topic topic,
        TopicMessage requestMessage) {

        // only topics without data forward client messages
        if (topic.hasData()) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_MESSAGE_FROM_CLIENT_ON_DATA_TOPIC"), this, client, topic);
            }
            return;
        }

        CommandMessage message;
        try {
            message = convertMessageToCommand(
                "N_MFC",
                requestMessage,
                client.getClientID(),
                contractTopicName(requestMessage.getTopicName()));
        }
        catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("DATA_REMOTE_FAILED_TO_CREATE_COMMAND_MESSAGE"), this, "N_MFC", ex);
            }
            // Failing to build any outgoing command closes the whole service, here and in each
            // sender below.
            closeService(null);
            return;
        }

        // ignore return result
        sendClientCommandToService((ClientDetails)client, message);

    }

    boolean sendSubscriptionRequest(TopicClient client, String topicName) {
        CommandMessage message;
        try {
            // Headers are the client id and the topic name relative to this service. The result is
            // false if the message cannot be built or sent.
            message = createCommandMessage("N_SUB", new String[]{
                client.getClientID(), contractTopicName(topicName)
            });
        }
        catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("DATA_REMOTE_FAILED_TO_CREATE_COMMAND_MESSAGE"), this, "N_SUB", ex);
            }
            closeService(null);
            return false;
        }

        return sendClientCommandToService((ClientDetails)client, message);
    }

    public void sendSelectorSubscriptionRequest(TopicClient client, TopicSelector selector) {
        CommandMessage message;

        try {
            // The selector is sent as its own text, not made relative to this service.
            message = createCommandMessage("N_SEL", new String[]{
                client.getClientID(), selector.toString()
            });
        }
        catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("DATA_REMOTE_FAILED_TO_CREATE_COMMAND_MESSAGE"), this, "N_SEL", ex);
            }
            closeService(null);
            return;
        }

        // ignore return result
        sendClientCommandToService((ClientDetails)client, message);
    }


    boolean sendFetchRequest(TopicClient client, String topicName, List<String> headers) {
        CommandMessage message;
        try {
            // Headers are the client id, the relative topic name, then the caller's headers in
            // order; null headers add nothing.
            List<String> messageHeaders = new ArrayList<>();
            messageHeaders.add(client.getClientID());
            messageHeaders.add(contractTopicName(topicName));
            if (headers != null) {
                messageHeaders.addAll(headers);
            }
            message = createCommandMessage("N_FRQ", messageHeaders);
        }
        catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("DATA_REMOTE_FAILED_TO_CREATE_COMMAND_MESSAGE"), this, "N_FRQ", ex);
            }
            closeService(null);
            return false;
        }

        return sendClientCommandToService((ClientDetails)client, message);
    }

    void sendServiceRequest(
        TopicClient client,
        String topicName,
        String serviceType,
        String requestType,
        String requestId,
        TopicMessage requestMessage) {

        CommandMessage message;
        try {
            // The client id, relative topic name, service type, request type and request id become
            // headers, with the request message as body; the matching reply arrives later as a
            // "RES" command.
            message = convertMessageToCommand(
                "N_REQ",
                requestMessage,
                client.getClientID(),
                contractTopicName(topicName),
                serviceType,
                requestType,
                requestId);
        }
        catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("DATA_REMOTE_FAILED_TO_CREATE_COMMAND_MESSAGE"), this, "N_REQ", ex);
            }
            closeService(null);
            return;
        }

        // A failed send is only logged, and nothing is returned to the requester here.
        if (!sendClientCommandToService((ClientDetails)client, message)) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_UNABLE_TO_SEND_SERVICE_REQUEST"), this, client);
            }
        }
    }

    @Override
    public void clientUnsubscribed(TopicClient client, Topic topic) {

        // Sends "N_UNS" with the client id, relative topic name and "true" or "false" for whether
        // the topic still has subscribers; also used when a "SUB" finds the client had already
        // unsubscribed.
        String topicName = topic.getName();

        // also report whether the topic still has subscribers
        sendCommandToService("N_UNS", client.getClientID(), contractTopicName(topicName), topic.hasSubscribers() + "");
    }

    /**
     * Topic has been deleted. If it was the topic represented by this Service then close the service; if it was a
     * subtopic then remove it.
     *
     * @param path the deleted topic
     */
    void remoteTopicDeleted(String path) {
        // The path is compared with the service topic's full name: a match closes the service, a
        // path under this service removes only that subtopic, and any other path is ignored.
        if (path.equals(getTopic().getName())) {
            closeService(null);
        }
        else if (isSubdomain(path)) {
            Topic topic = getSubTopic(path);
            if (topic != null) {
                topic.remove();
            }
        }
    }

    /**
     * Returns the option captured at construction; it never changes afterwards.
     */
    boolean routesSelectorSubscribes() {
        return thisRoutesSelectorSubscribes;
    }

    /**
     * TopicData for this {@code DataRemote} is being removed from the {@code Topics} Tree.
     */
    @Override
    public void topicRemoved() {
        // The superclass runs first, then the control data is told this service is gone, and then
        // the service is dropped from RemoteServiceManager by name; a failed removal is only
        // traced.
        super.topicRemoved();

        ((RemoteControlTopicDataEdgeImpl)getControlData()).serviceUnregistered(this);

        if (!RemoteServiceManager.removeService(getRemoteServiceName()) && LOG.isTraceEnabled()) {
            LOG.trace("Unable to remove remote service from manager : '{}':", this);
        }
    }

    private class SubscriptionHandler implements TopicSubscriptionHandler {

        /**
         * Send a subscribe message to the remote service.
         *
         * @param client the remote client that wishes to subscribe
         * @param topic the Topic
         *
         * {@inheritDoc}
         */
        @Override
        public boolean clientSubscriptionRequest(TopicClient client, Topic topic) throws AuthorisationException {

            // Both outcomes return false, so the local server never subscribes the client itself;
            // a successful send leaves the subscription to a later "SUB" command, handled by
            // handleSubscribe.
            if (sendSubscriptionRequest((Client)client, topic.getName())) {
                // the remote service performs the subscription, don't subscribe locally
                return false;
            }

            if (LOG.isWarnEnabled()) {
                // No primary source selects the warning text used while the service is closing.
                RemoteSource source = getPrimarySource();
                if (source != null) {
                    LOG.warn(I18nUtils.getText("DATA_REMOTE_SUBSCRIPTION_REQUEST_FAILED"), source, client, topic);
                }
                else {
                    LOG.warn(I18nUtils.getText("DATA_REMOTE_SUBSCRIPTION_REQUEST_FAILED_DURING_CLOSE"), client, topic);
                }
            }

            return false;
        }

    }

    private class FetchHandler implements TopicFetchHandler {
        /**
         * Send a fetch request to a remote service.
         *
         * @param client the client that requested the fetch
         * @param topic the Topic
         * @param headers the request headers, may be null
         * @return always null; the reply arrives asynchronously from the remote service
         */
        @Override
        public TopicMessage fetchForClient(TopicClient client, Topic topic, List<String> headers) {

            // Returns null either way, so nothing is sent to the client at this point; a failed
            // send is only logged.
            if (!sendFetchRequest(client, topic.getName(), headers)) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DATA_REMOTE_FETCH_REQUEST_FAILED"), getPrimarySource(), client, topic.getName());
                }
            }

            return null;
        }
    }

    private class RoutingHandler implements RoutingTopicDataSubscriptionHandler {

        @Override
        public Topic clientSubscriptionRequest(TopicClient client, RoutingTopicData topicData)
            throws AuthorisationException {

            // send to remote - the remote service will reply with a subscribe to the target topic for this client

            if (!sendSubscriptionRequest((Client)client, topicData.getTopic().getName())) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DATA_REMOTE_SUBSCRIPTION_REQUEST_FAILED"), getPrimarySource(), client, topicData.getTopic());
                }
            }

            return null;
        }
    }

    private class ServiceRequestHandler implements ServiceHandler {

        @Override
        public ServiceResponse serviceRequest(ServiceRequest request)
            throws ServiceException {

            // The topic's full name is passed here and made relative in sendServiceRequest; the
            // service type comes from the topic data set at creation.
            sendServiceRequest(
                request.getClient(),
                request.getTopicData().getTopic().getName(),
                request.getTopicData().getServiceType(),
                request.getRequestType(),
                request.getRequestId(),
                request.getRequestMessage());

            // No response is returned synchronously; handleServiceResponse delivers it when the
            // service's "RES" command arrives.
            return null;
        }

    }

    @Override
    public String getManagementType() {
        // Constant management type for every instance; the management name below is the remote
        // service name.
        return "RemoteService";
    }

    @Override
    public String getManagementName() {
        return getRemoteServiceName();
    }
}
