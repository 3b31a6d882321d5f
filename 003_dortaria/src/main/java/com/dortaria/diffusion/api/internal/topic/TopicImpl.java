package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.SubscriptionValidationPolicyConfig;
import com.dortaria.diffusion.api.data.PublishingTopicData;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.data.TopicDataFactory;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.paging.PagedTopicData;
import com.dortaria.diffusion.api.data.remote.RemoteTopicData;
import com.dortaria.diffusion.api.data.routing.RoutingTopicData;
import com.dortaria.diffusion.api.data.service.ServiceTopicData;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.message.AttachableTopicMessage;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.statistics.TopicStatistics;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicDetails;
import com.dortaria.diffusion.api.topic.TopicFetchHandler;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicProperty;
import com.dortaria.diffusion.api.topic.TopicProvider;
import com.dortaria.diffusion.api.topic.TopicStatus;
import com.dortaria.diffusion.api.topic.TopicSubscriptionHandler;
import com.dortaria.diffusion.api.topic.TopicTreeNode;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.data.SlaveTopicDataImpl;
import com.dortaria.diffusion.data.TopicDataImpl;
import com.dortaria.diffusion.data.childlist.ChildListTopicDataImpl;
import com.dortaria.diffusion.data.remote.RemoteServiceTopicDataImpl;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.message.CommandLoadMessage;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CommandNotificationMessage;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.DeltaMessageWithAttachment;
import com.dortaria.diffusion.message.PublishingFragmentedMessageSender;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.multiplexer.MultiplexerGovernor;
import com.dortaria.diffusion.multiplexer.events.SendToTopicMessageEvent;
import com.dortaria.diffusion.publisher.BasePublisher;
import com.dortaria.diffusion.publisher.PublisherManager;
import com.dortaria.diffusion.publisher.Subscriber;
import com.dortaria.diffusion.statistics.Statistics;
import com.dortaria.diffusion.statistics.StatisticsService;
import com.dortaria.diffusion.statistics.TopicStatisticsImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Topic representation.
 */
public final class TopicImpl extends TopicTreeNodeImpl implements NumberedTopic, TopicImplMBean, Manageable,
    InternalTopic, MessageStatisticsLogger {

    /**
     * Logging.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TopicImpl.class);

    /**
     * The publisher that owns this topic.
     */
    private final Publisher thePublisher;

    /**
     * Topic data or null if not set.
     */
    private TopicDataImpl theTopicData = null;

    /**
     * Attachment object or <code>null</code> if none present.
     */
    private Object theAttachment = null;

    /**
     * The reference string.
     */
    private String theReference = null;

    /**
     * Statistics logger.
     */
    private TopicStatisticsImpl theStatistics = null;

    /**
     * Is the statistics available flag set.
     */
    private boolean thisIsLoggingStatistics = false;

    /**
     * Default capacity to use for load messages, negative to use the system
     * default.
     */
    private int theDefaultLoadMessageCapacity = -1;

    /**
     * Default capacity to use for delta messages, negative to use the system
     * default.
     */
    private int theDefaultDeltaMessageCapacity = -1;

    /**
     * The topic status.
     */
    private TopicStatus theStatus = TopicStatus.ACTIVE;

    /**
     * Topic creation time Unix time in milliseconds.
     */
    private final long theCreationTime;

    /**
     * Flag indicating whether topic has been marked as tidying data on
     * unsubscription.
     */
    private boolean thisTidiesOnUnsubscribe = false;

    /**
     * The introspection mask.
     */
    private byte theIntrospectionMask = 0;

    /**
     * The topic lock.
     */
    private ReentrantLock theLock;

    /**
     * Lock acquisition timeout in milliseconds.
     */
    private long theLockTimeout = 5000L;

    /**
     * Subscription handler or <code>null</code> if none registered.
     */
    private TopicSubscriptionHandler theSubscriptionHandler;

    /**
     * Fetch handler or <code>null</code> if none registered.
     */
    private TopicFetchHandler theFetchHandler;

    /**
     * <code>true</code> if this topic represents a domain.
     */
    private boolean thisIsSubdomain = false;

    /**
     * Set of subscribers. Lock free, concurrent safe.
     */
    private Set<Subscriber> theSubscribers =
        Collections.newSetFromMap(
            new ConcurrentHashMap<Subscriber, Boolean>(4, 0.75f, 4));

    /**
     * This is a read-only view that always reflects the live concurrent set. getSubscribers hands
     * it out so callers cannot modify membership.
     */
    private Set<Subscriber> theSubscribersView =
        Collections.unmodifiableSet(theSubscribers);

    /**
     * Flag indicating whether we should do conflation checking on messages send
     * to this topic.
     */
    private boolean thisCanConflate = true;

    /**
     * The root topic.
     */
    private Topic theRootTopic;

    /**
     * Flag indicating whether children of this topic should be validated by
     * subscription validation policies. <code>null</code> indicates not set.
     */
    private Boolean isChildValidating;

    /**
     * Is topic aliasing enabled for this topic?
     */
    private boolean thisIsTopicAliasing;

    /**
     * Constructor.
     *
     * @param name topic node name
     * @param parent parent node
     * @param publisher publisher that owns this topic
     * @throws TopicInvalidException if the topic is invalid
     */
    private TopicImpl(
        String name,
        TopicTreeNodeImpl parent,
        Publisher publisher) throws TopicInvalidException {
        super(name, parent);

        thePublisher = publisher;

        // Basic validation
        if (name == null) {
            throw new TopicInvalidException("Null topic name");
        }
        String topicName = name.trim();
        if (topicName.length() == 0) {
            throw new TopicInvalidException("No topic name supplied");
        }
        // Checks run on a trimmed copy, so blank names and names containing '/' are rejected.
        if (topicName.indexOf("/") != -1) {
            throw new TopicInvalidException(
                "/ not allowed in topic node name");
        }
        if (parent == null) {
            throw new TopicInvalidException(
                "No parent topic tree node suplied");
        }

        // The creation time is in milliseconds since the epoch.
        theCreationTime = System.currentTimeMillis();

        // default we use a lock - only drop if not required
        theLock = new ReentrantLock();
        thisIsTopicAliasing = publisher.isTopicAliasing();
    }

    /**
     * Construct a topic from a friendly (client-friendly) definition.
     *
     * @param name topic node name
     * @param parent the parent (which must already exist)
     * @param definition the definition
     * @param publisher the publisher who owns this topic
     * @throws APIException if the topic cannot be created from the definition
     */
    @SuppressWarnings("deprecation")
    public TopicImpl(
        String name,
        TopicTreeNodeImpl parent,
        TopicDefinition definition,
        Publisher publisher) throws APIException {
        this(name, parent, publisher);

        TopicData data = TopicDataFactory.newTopicData(definition);
        TopicDataType type = definition.getType();
        if (type.isRemote()) {
            throw new APIException(
                "Creation of Remote Control Topics from definition is not currently supported");
        }
        String domainTopicName =
            definition.getStringProperty(TopicProperty.DOMAIN_TOPIC_NAME);
        if (domainTopicName != null) {
            throw new APIException(
                "Creation of Remote Controlled subdomain Topics not supported");
        }
        // Check the lockable value
        if (data == null) {
            Boolean lockable =
                definition.getBooleanProperty(TopicProperty.LOCKABLE);
            if (lockable != null && !lockable) {
                theLock = null;
            }
        }

        // Set the topic attachment
        theAttachment = definition.getProperty(TopicProperty.ATTACHMENT);

        // ATTACHMENT_CLASS is used only when no ATTACHMENT object was given. The class needs a
        // public no-argument constructor, and any failure aborts construction.
        if (theAttachment == null) {
            String attachmentClass =
                definition.getStringProperty(TopicProperty.ATTACHMENT_CLASS);
            if (attachmentClass != null) {
                try {
                    theAttachment = Class.forName(attachmentClass).newInstance();
                } catch (Exception ex) {
                    throw new APIException(
                        "Unable to instantiate an attachment using class '"
                            + attachmentClass + "'",
                        ex);
                }
            }
        }

        // Set the topic reference
        theReference = definition.getStringProperty(TopicProperty.REFERENCE);


        // Subscription handler
        Object subscriptionHandler =
            definition.getProperty(TopicProperty.SUBSCRIPTION_HANDLER);
        if (subscriptionHandler != null) {
            // A subscription handler is ignored for routing topics, with only a warning.
            if (type == TopicDataType.ROUTING) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        I18nUtils
                            .getText("API_TOPIC_SUBSCRIPTION_HANDLER_SPECIFIED_FOR_ROUTING_TOPIC"),
                        subscriptionHandler.getClass().getName(),
                        name);
                }
            } else {
                // A handler of the wrong type raises ClassCastException, which is reported as an
                // APIException.
                try {
                    theSubscriptionHandler =
                        (TopicSubscriptionHandler) subscriptionHandler;
                } catch (Exception ex) {
                    throw new APIException("Subscription handler '"
                            + subscriptionHandler
                            + "' is not of type TopicSubscriptionHandler");
                }
            }
        } else {
            String subscriptionHandlerClass =
                definition.getStringProperty(TopicProperty.SUBSCRIPTION_HANDLER_CLASS);
            if (subscriptionHandlerClass != null) {
                if (type == TopicDataType.ROUTING) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(
                            I18nUtils
                                .getText("API_TOPIC_SUBSCRIPTION_HANDLER_SPECIFIED_FOR_ROUTING_TOPIC"),
                            subscriptionHandlerClass,
                            name);
                    }
                } else {
                    try {
                        theSubscriptionHandler =
                            (TopicSubscriptionHandler) Class
                                .forName(subscriptionHandlerClass)
                                .newInstance();
                    } catch (Exception ex) {
                        throw new APIException(
                            "Unable to instantiate a subscription handler using class '"
                                + subscriptionHandlerClass
                                + "'",
                            ex);
                    }
                }
            }
        }

        // Fetch handler
        Object fetchHandler =
            definition.getProperty(TopicProperty.FETCH_HANDLER);
        if (fetchHandler != null) {
            // The fetch handler is accepted for every data type, routing included.
            try {
                theFetchHandler = (TopicFetchHandler) fetchHandler;
            } catch (Exception ex) {
                throw new APIException("Fetch handler '" + fetchHandler
                        + "' is not of type TopicFetchHandler");
            }
        } else {
            String fetchHandlerClass =
                definition.getStringProperty(TopicProperty.FETCH_HANDLER_CLASS);
            if (fetchHandlerClass != null) {
                try {
                    theFetchHandler =
                        (TopicFetchHandler) Class
                            .forName(fetchHandlerClass)
                            .newInstance();
                } catch (Exception ex) {
                    throw new APIException(
                        "Unable to instantiate a fetch handler using class '"
                            + fetchHandlerClass
                            + "'",
                        ex);
                }
            }
        }

        // Set the load message capacity
        Integer loadMessageCapacity =
            definition.getIntegerProperty(TopicProperty.LOAD_MESSAGE_CAPACITY);
        // The setters reject invalid values with APIException. Every failure in this constructor
        // happens before finishConstruction, so a rejected topic is never added to its parent or
        // the tree.
        if (loadMessageCapacity != null) {
            setDefaultLoadMessageCapacity(loadMessageCapacity);
        }

        // Set the delta message capacity
        Integer deltaMessageCapacity =
            definition.getIntegerProperty(TopicProperty.DELTA_MESSAGE_CAPACITY);
        if (deltaMessageCapacity != null) {
            setDefaultDeltaMessageCapacity(deltaMessageCapacity);
        }

        // Set the introspection mask
        Byte introspectionMask =
            definition.getByteProperty(TopicProperty.INTROSPECTION_MASK);
        if (introspectionMask != null) {
            setIntrospectionMask(introspectionMask);
        }

        // Lock timeout
        Long lockTimeout =
            definition.getLongProperty(TopicProperty.LOCK_TIMEOUT);
        if (lockTimeout != null) {
            setLockTimeout(lockTimeout);
        }

        // Tidy on unsubscribe
        Boolean tidyOnUnsubscribe =
            definition.getBooleanProperty(TopicProperty.TIDY_ON_UNSUBSCRIBE);
        if (tidyOnUnsubscribe != null) {
            setTidyOnUnsubscribe(tidyOnUnsubscribe);
        }

        // aliasing
        Boolean aliasing = definition.getBooleanProperty(TopicProperty.ALIASING);
        if (aliasing != null) {
            thisIsTopicAliasing = aliasing;
        }

        // Data is attached before the topic is added to its parent and the tree, so the topic has
        // its data by the time it becomes reachable there.
        attachTopicData(name, parent, data);
        finishConstruction(parent);
    }

    /**
     * Constructor, uses details given to create a topic.
     *
     * @param name topic node name
     * @param parent parent node
     * @param details details or <code>null</code> if none available
     * @param publisher publisher that owns this topic.
     * @throws TopicInvalidException if there is a problem with the topic.
     */
    public TopicImpl(
        String name,
        TopicTreeNodeImpl parent,
        TopicDetails details,
        Publisher publisher) throws TopicInvalidException {
        // With null details the topic has no data, keeps its lock, and has no handlers, reference
        // or attachment.
        this(name, parent, publisher);

        if (details != null) {

            if (!details.isLockable()) {
                theLock = null;
            }

            theSubscriptionHandler = details.getSubscriptionHandler();
            theFetchHandler = details.getFetchHandler();
            theReference = details.getReference();
            theAttachment = details.getAttachment();
            attachTopicData(name, parent, details.getData());
        }
        finishConstruction(parent);
    }

    /**
     * Attach topic data to topic.
     *
     * @param topicName the name of the topic
     * @param parent the topic's parent.
     * @param data the topic data.
     * @throws TopicInvalidException if topic data cannot be attached.
     */
    private void attachTopicData(
        String topicName,
        TopicTreeNodeImpl parent,
        TopicData data) throws TopicInvalidException {
        if (data != null) {
            // A TopicData that is not a TopicDataImpl fails this cast outside the try block, so it
            // is not wrapped in TopicInvalidException.
            theTopicData = (TopicDataImpl) data;
            if (theTopicData != null) {
                thisCanConflate = theTopicData.canConflate();
                try {
                    theTopicData.attachToTopic(topicName, parent, this);
                } catch (Exception ex) {
                    throw new TopicInvalidException(
                        "Unable to initialise Topic Data",
                        ex);
                }
            }
        }
    }

    /**
     * Finish topic creation path.
     *
     * @param parent parent of topic
     * @throws TopicInvalidException when topic cannot be created
     */
    private void finishConstruction(TopicTreeNodeImpl parent)
        throws TopicInvalidException {
        // The order is parent, then the tree's topic map, then management registration.
        parent.addChild(this);
        ((TopicTreeImpl) getRoot()).putTopic(this);
        ManagementService.registerTopic(this);
    }

    @Override
    public String getName() {
        // This is the full hierarchic name, not the node name.
        return getHierarchicName();
    }

    @Override
    public String getReference() {
        return theReference;
    }

    @Override
    public String getManagementName() {
        return getName();
    }

    @Override
    public String getManagementType() {
        return "Topic";
    }

    @Override
    public boolean isTopic() {
        return true;
    }

    @Override
    public TopicProvider getTopicProvider() {
        return thePublisher;
    }

    public BasePublisher getPublisher() {
        return thePublisher;
    }

    @Override
    public boolean hasData() {
        return theTopicData != null;
    }


    @Override
    public List<TopicClient> getClients() {
        ArrayList<TopicClient> list = new ArrayList<TopicClient>();
        // This returns a new list, a snapshot of the clients at the time of the call.
        for (Subscriber subscriber : getSubscribers()) {
            list.add(subscriber.getClient());
        }
        return list;
    }


    /**
     * Get the subscribers.
     *
     * @return set of subscribers.
     */
    private Set<Subscriber> getSubscribers() {
        return theSubscribersView;
    }

    @Override
    public int getCurrentNumberOfSubscribers() {
        return theSubscribers.size();
    }

    @Override
    public boolean hasSubscribers() {
        return !theSubscribers.isEmpty();
    }

    @Override
    public TopicDataType getDataType() {
        if (theTopicData != null) {
            return theTopicData.getType();
        }
        return TopicDataType.NONE;
    }

    @Override
    public TopicData getData() {
        return theTopicData;
    }

    @Override
    public boolean hasPublishingData() {
        return theTopicData != null && theTopicData.isPublishing();
    }

    @Override
    public PublishingTopicData getPublishingData() {
        if (hasPublishingData()) {
            return (PublishingTopicData) theTopicData;
        }
        return null;
    }

    @Override
    public boolean hasRoutingData() {
        return theTopicData != null && theTopicData.isRouting();
    }

    @Override
    public RoutingTopicData getRoutingData() {
        if (hasRoutingData()) {
            return (RoutingTopicData) theTopicData;
        }
        return null;
    }

    @Override
    public boolean hasCommandData() {
        return theTopicData != null && theTopicData.isCommand();
    }

    @Override
    public boolean hasRemoteData() {
        return theTopicData != null && theTopicData.isRemote();
    }

    @Override
    public RemoteTopicData getRemoteData() {
        if (hasRemoteData()) {
            return (RemoteTopicData) theTopicData;
        }
        return null;
    }

    @Override
    public boolean hasServiceData() {
        return theTopicData != null && theTopicData.isService();
    }

    @Override
    public ServiceTopicData getServiceData() {
        if (hasServiceData()) {
            return (ServiceTopicData) theTopicData;
        }
        return null;
    }

    @Override
    public boolean hasPagedData() {
        return theTopicData != null && theTopicData.isPaged();
    }

    @Override
    public PagedTopicData getPagedData() {
        if (hasPagedData()) {
            return (PagedTopicData) theTopicData;
        }
        return null;
    }

    @Override
    public synchronized Object attach(Object obj) {
        Object oldAttachment = theAttachment;
        theAttachment = obj;
        return oldAttachment;
    }

    @Override
    public synchronized Object attachment() {
        return theAttachment;
    }

    /**
     * The tree is notified after the new reference is stored, so it sees the new value.
     */
    @Override
    public void setReference(String reference) {
        theReference = reference;
        ((TopicTreeImpl) getRoot()).notifyTopicReferenceChanged(this);
    }

    @Override
    public long getCreationTimeMillis() {
        return theCreationTime;
    }

    @Override
    public boolean remove() {
        return thePublisher.removeTopic(getName());
    }

    /**
     * Support method for topic removal.
     *
     * @return <code>true</code> if the topic was removed, otherwise
     *         <code>false</code>
     */
    boolean removeSupport() {

        // The name and parent are read before removal, because removal detaches this node from its
        // parent.
        String topicName = getName();
        TopicTreeNode parentNode = getParent();

        if (doRemoveFromParent()) {

            // If the parent is a child list topic, notify it of the removal
            if (!parentNode.isRoot()) {
                Topic parent = (Topic) parentNode;
                if (parent.hasData()) {
                    TopicDataImpl parentData =
                        (TopicDataImpl) parent.getData();
                    // A child list parent gets the short node name, not the hierarchic name.
                    if (parentData.isChildList()) {
                        ((ChildListTopicDataImpl) parentData).childChanged(
                            getNodeName(),
                            "R");
                    }
                }
            }


            ((TopicTreeImpl) getRoot()).topicRemoved(topicName);
            return true;
        }
        return false;
    }

    /**
     * Perform the topic removal.
     *
     * @return <code>true</code> if the removal was performed; if the topic was
     *         already removed, the result of removing it from its parent
     */
    @Override
    protected boolean doRemoveFromParent() {

        // This runs on every call, including repeat calls on a topic that is already removed.
        PublisherManager.removeTopicFromPublisher(thePublisher, getName());

        // A repeat call skips all cleanup and only detaches from the parent again. The status is
        // set just below, before subscribers are closed and children are removed, so any call that
        // re-enters from those steps takes this short path.
        if (theStatus == TopicStatus.REMOVED) {
            // prevents endless recursion
            return super.doRemoveFromParent();
        }
        theStatus = TopicStatus.REMOVED;

        // remove subscribers
        for (Subscriber subscriber : getSubscribers()) {
            subscriber.notifyClientOfTopicRemoval();
            subscriber.closeSubscriber(true);
        }
        ManagementService.unRegisterTopic(this);

        stopStatistics();
        theSubscribers.clear();

        // The name is taken before the children go and before the super call detaches this node,
        // and it is used below to delete this topic's tree entry.
        String topicName = getName();

        /*
         * Recursively remove all the topics this node's children
         */
        for (Topic topic : getTopics()) {
            ((TopicImpl) topic).doRemoveFromParent();
        }
        theAttachment = null;

        TopicDataImpl data = (TopicDataImpl) getData();
        if (data != null) {
            // pass topic removal to data so it can do cleanup
            data.topicRemoved();
        }

        // remove topic
        ((TopicTreeImpl) getRoot()).deleteTopic(topicName);

        // remove from parent
        super.doRemoveFromParent();
        return true;
    }

    @Override
    public TopicStatistics getStatistics() {
        return theStatistics;
    }

    @Override
    public boolean isStatisticsEnabled() {
        return thisIsLoggingStatistics;
    }

    @Override
    public synchronized void startStatistics() {
        // Start statistics
        if (!isStatisticsEnabled()) {
            thisIsLoggingStatistics = true;

            // Create statistics if necessary
            if (theStatistics == null) {
                theStatistics = new TopicStatisticsImpl(this);
            }
            // The statistics object is kept across stop and start, so counts carry over. If
            // registration fails, the enabled flag is reset.
            try {
                Statistics.registerHandler(theStatistics);
            } catch (APIException e) {
                thisIsLoggingStatistics = false;
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Unable to start StatisticsHandler for {}",
                        getName());
                }
            }
        }
    }

    @Override
    public synchronized void stopStatistics() {
        if (isStatisticsEnabled()) {
            thisIsLoggingStatistics = false;
            StatisticsService.removeHandler(theStatistics);
        }
    }

    @Override
    public TopicStatus getStatus() {
        return theStatus;
    }

    @Override
    public int getDefaultDeltaMessageCapacity() {
        // The field holds either -1 or a value above 4, because the setters reject anything of 4
        // or less. A negative value means the configured system default is used.
        if (theDefaultDeltaMessageCapacity < 0) {
            // revert to system default
            return ConfigManager.getConfig().getDefaultDeltaMessageCapacity();
        }
        return theDefaultDeltaMessageCapacity;
    }

    @Override
    public int getDefaultLoadMessageCapacity() {
        if (theDefaultLoadMessageCapacity < 0) {
            // revert to system default
            return ConfigManager.getConfig().getDefaultLoadMessageCapacity();
        }
        return theDefaultLoadMessageCapacity;
    }

    @Override
    public void setDefaultDeltaMessageCapacity(int capacity) throws APIException {
        // Values of 4 or less are rejected, for example 4 fails and 5 is stored. There is no way
        // to go back to the system default once a value is set.
        if (capacity > 4) {
            theDefaultDeltaMessageCapacity = capacity;
        } else {
            throw new APIException("Invalid capacity " + capacity);
        }
    }

    @Override
    public void setDefaultLoadMessageCapacity(int capacity) throws APIException {
        if (capacity > 4) {
            theDefaultLoadMessageCapacity = capacity;
        } else {
            throw new APIException("Invalid capacity " + capacity);
        }
    }

    @Override
    public TopicMessage createDeltaMessage() throws MessageException {
        return createDeltaMessage(getDefaultDeltaMessageCapacity());
    }

    @Override
    public TopicMessage createDeltaMessage(int capacity)
        throws MessageException {
        String topicName = getName();
        DeltaMessage message = new DeltaMessage(topicName, capacity);
        message.setTopicNumber(getTopicNumber());
        // The conflation flag comes from the topic data when it was attached. Without data it
        // stays true.
        message.setCanConflate(thisCanConflate);
        return message;
    }

    @Override
    public AttachableTopicMessage createDeltaMessage(Object attachment)
        throws MessageException {
        return createDeltaMessage(getDefaultDeltaMessageCapacity(), attachment);
    }

    @Override
    public AttachableTopicMessage createDeltaMessage(int capacity,
        Object attachment) throws MessageException {
        String topicName = getName();
        DeltaMessageWithAttachment message =
            new DeltaMessageWithAttachment(topicName, capacity, attachment);
        message.setTopicNumber(getTopicNumber());
        message.setCanConflate(thisCanConflate);
        return message;
    }

    /**
     * Creates a command message using the supplied parameters.
     *
     * @param command the command string
     * @param capacity the capacity used internally by the message
     * @return command message
     * @throws MessageException if the message can not be created
     */
    public CommandMessage createCommandMessage(String command, int capacity)
        throws MessageException {
        String topicName = getName();
        // Command messages do not get the conflation flag.
        CommandMessage message =
            new CommandMessage(topicName, command, null, capacity);
        message.setTopicNumber(getTopicNumber());
        return message;
    }

    /**
     * Creates a command notification message using the supplied parameters.
     *
     * @param type the command notification type string
     * @return command notification
     * @throws MessageException if the message can not be created
     */
    public CommandNotificationMessage createCommandNotificationMessage(
        String type) throws MessageException {
        String topicName = getName();
        CommandNotificationMessage message =
            new CommandNotificationMessage(topicName,
                type,
                null,
                getDefaultDeltaMessageCapacity());
        message.setTopicNumber(getTopicNumber());
        return message;
    }

    @Override
    public TopicMessage createLoadMessage() throws MessageException {
        return createLoadMessage(getDefaultLoadMessageCapacity());
    }

    @Override
    public TopicMessage createLoadMessage(int capacity)
        throws MessageException {
        String topicName = getName();
        // The alias is mapped only for load messages, never for delta messages.
        if (thisIsTopicAliasing) {
            TopicAliasing.mapTopicAlias(topicName);
        }
        TopicLoadMessage message = new TopicLoadMessage(topicName, capacity);
        message.setTopicNumber(getTopicNumber());
        return message;
    }

    /**
     * Creates a command load message using the supplied parameters.
     *
     * @param category the category string used by the message
     * @param type the type string used by the message
     * @return command load message
     * @throws MessageException if the message cannot be created
     */
    public CommandLoadMessage createCommandLoadMessage(String category,
        String type) throws MessageException {
        String topicName = getName();
        if (thisIsTopicAliasing) {
            TopicAliasing.mapTopicAlias(topicName);
        }
        CommandLoadMessage message =
            new CommandLoadMessage(topicName,
                category,
                type,
                getDefaultLoadMessageCapacity());
        message.setTopicNumber(getTopicNumber());
        return message;
    }

    @Override
    public void publishMessage(TopicMessage message) throws APIException {
        publishMessage(message, MessagePriority.NORMAL);
    }

    @Override
    public void publishExclusiveMessage(TopicMessage message, TopicClient client)
        throws APIException {
        publishExclusiveMessage(message, client, MessagePriority.NORMAL);
    }

    @Override
    public void publishMessage(TopicMessage message, MessagePriority priority)
        throws APIException {
        // A TopicInvalidException from the publisher is swallowed and the publish silently does
        // nothing. Every other APIException is rethrown.
        try {
            thePublisher.publishMessage(message, priority);
        } catch (APIException ex) {
            if (ex instanceof TopicInvalidException) {
                // do nothing
            } else {
                throw ex;
            }
        }
    }

    @Override
    public void publishExclusiveMessage(TopicMessage message,
        TopicClient client, MessagePriority priority) throws APIException {
        try {
            // A TopicInvalidException is swallowed here too, as in the non-exclusive publish.
            thePublisher.publishExclusiveMessage(message, client, priority);
        } catch (APIException ex) {
            if (ex instanceof TopicInvalidException) {
                // do nothing
            } else {
                throw ex;
            }
        }
    }

    @Override
    public void publishDeltaMessage(String... fields) throws APIException {
        // The capacity is each field's length plus one, summed. For example, fields "ab" and "cde"
        // give 3 + 4 = 7. A null array gives 0. A null element throws NullPointerException. This
        // size is used instead of the default delta capacity, and it does not go through the
        // setter's limit of more than 4.
        int capacity = 0;
        if (fields != null) {
            for (String field : fields) {
                capacity = capacity + field.length() + 1;
            }
        }
        TopicMessage message = createDeltaMessage(capacity);
        message.putFields(fields);
        publishMessage(message);
    }

    @Override
    public void publishDeltaMessage(Record... records) throws APIException {
        // The capacity is each record's sizeInBytes plus one, summed, and it is 0 for a null
        // array.
        int capacity = 0;
        if (records != null) {
            for (Record record : records) {
                capacity = capacity + record.sizeInBytes() + 1;
            }
        }
        TopicMessage message = createDeltaMessage(capacity);
        message.putRecords(records);
        publishMessage(message);
    }

    @Override
    public Topic addTopic(String topicName) throws TopicInvalidException {
        return thePublisher.addTopic(topicName, this);
    }

    @Override
    public Topic addTopic(String topicName, TopicData data)
        throws TopicInvalidException, APIException {
        return thePublisher.addTopic(topicName, this, data);
    }

    @Override
    public Topic addTopic(String topicName, TopicDetails details)
        throws TopicInvalidException, APIException {
        return thePublisher.addTopic(topicName, this, details);
    }

    @Override
    public Topic addTopic(String topicName, TopicDefinition definition)
        throws TopicInvalidException, APIException {
        return thePublisher.addTopic(topicName, this, definition);
    }

    @Override
    public void subscribeClients(final boolean force) {
        thePublisher.subscribeClients(this, force);
    }

    /**
     * Forces an asynchronous subscription, using the thread pool.
     */
    public void subscribeClientsAsync(final boolean force) {
        // If the pool refuses the task with APIException, the same task runs synchronously in the
        // calling thread instead.
        RunnableTask runnable = new RunnableTask() {

            @Override
            public void run() {
                thePublisher.subscribeClients(TopicImpl.this, force);
            }
        };

        try {
            (ThreadService.getBackgroundThreadPool()).execute(runnable);
        } catch (APIException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Failed to subscribe clients in the background, will execute in current thread");
            }
            runnable.run();
        }
    }

    @Override
    protected void triggerAutoSubscription() {
        // TopicManager.ASYNC_AUTOSUBSCRIBE chooses whether auto-subscription runs on the
        // background pool or in the calling thread.
        if (TopicManager.ASYNC_AUTOSUBSCRIBE) {
            subscribeClientsAsync(false);
        } else {
            subscribeClients(false);
        }
    }

    @Override
    public void setTidyOnUnsubscribe(boolean tidy) {
        thisTidiesOnUnsubscribe = tidy;
    }

    @Override
    public boolean tidyOnUnsubscribe() {
        return thisTidiesOnUnsubscribe;
    }

    @Override
    public void setIntrospectionMask(byte mask) {
        theIntrospectionMask = mask;
    }

    @Override
    public byte getIntrospectionMask() {
        return theIntrospectionMask;
    }

    @Override
    public int getTopicNumber() {
        // The topic number is the tree node number that messages carry.
        return getNodeNumber();
    }

    /**
     * Get the topic lock.
     *
     * @return topic lock or null for no lock
     */
    public ReentrantLock getLock() {
        // A topic whose data is a slave shares its master topic's lock, so locking either one
        // excludes the other. If the master has no topic, this returns null and the topic counts
        // as unlockable, even though its own lock field may be set.
        if (theTopicData != null && theTopicData.isSlave()) {
            TopicImpl masterTopic =
                (TopicImpl) ((SlaveTopicDataImpl) theTopicData)
                    .getMaster()
                    .getTopic();
            if (masterTopic != null) {
                return masterTopic.getLock();
            }
            return null;
        }
        return theLock;
    }

    @Override
    public boolean isLockable() {
        return getLock() != null;
    }

    @Override
    public void lock() throws TimeoutException {
        ReentrantLock lock = getLock();

        if (lock != null) {
            boolean lockObtained = false;
            // A timeout or an interrupt while waiting ends the call without the lock, with
            // TimeoutException; an interrupt is kept set on the thread.
            while (!lockObtained) {
                try {
                    // The lock is reentrant, so a thread that already holds it gets it again at
                    // once and must call unlock once for each lock.
                    if (!lock.tryLock(theLockTimeout, TimeUnit.MILLISECONDS)) {
                        throw new TimeoutException(
                            "Unable to acquire lock on Topic '"
                                + this
                                + "' after "
                                + theLockTimeout
                                + " milliseconds");
                    }
                    lockObtained = true;
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new TimeoutException(
                        "Interrupted while waiting for lock on Topic '" + this + "'");
                }
            }
        }
    }

    @Override
    public void unlock() {
        ReentrantLock lock = getLock();
        if (lock != null) {
            // ReentrantLock throws IllegalMonitorStateException if the current thread does not
            // hold the lock.
            lock.unlock();
        }
    }

    @Override
    public boolean isLockedByCurrentThread() {
        ReentrantLock lock = getLock();
        if (lock != null) {
            return lock.isHeldByCurrentThread();
        }
        return false;
    }

    @Override
    public void setLockTimeout(long timeout) throws APIException {
        // The timeout must be at least 1 millisecond.
        if (timeout < 1) {
            throw new APIException("Invalid timeout value " + timeout);
        }
        theLockTimeout = timeout;
    }

    @Override
    public long getLockTimeout() {
        return theLockTimeout;
    }

    @Override
    public Topic getRootTopic() {
        // The result is cached on first use: the topic nearest the tree root on this topic's
        // branch, whose parent is not a topic.
        if (theRootTopic == null) {
            TopicTreeNode parent = getParent();
            if (parent.isTopic()) {
                theRootTopic = ((Topic) parent).getRootTopic();
            } else {
                theRootTopic = this;
            }
        }
        return theRootTopic;
    }

    /**
     * Notification that a client has unsubscribed.
     *
     * @param client the client
     */
    public void subscriberRemoved(TopicClient client) {
        if (theTopicData != null) {
            theTopicData.clientUnsubscribed(client);
        }
    }

    /**
     * Subscribe the given client to this topic.
     * <p>
     * This topic may not be a routing topic. If it is, then the call throws an
     * exception
     *
     * @param client the client to subscribe
     * @throws APIException if this topic is a routing topic
     */
    @Override
    public void subscribe(TopicClient client) throws APIException {
        // Routing topics must subscribe through their data. A null client is silently ignored.
        if (hasRoutingData()) {
            throw new APIException(
                "This method may not be used with Routing Topic Data - use data.subscribe(Topic,TopicClient)");
        }
        if (client != null) {
            ((ClientImpl) client).subscribeTopic(this, false);
        }
    }


    /**
     * Set the subscription handler.
     *
     * @param handler subscription handler to set
     */
    public void setSubscriptionHandler(TopicSubscriptionHandler handler) {
        theSubscriptionHandler = handler;
    }

    @Override
    public TopicSubscriptionHandler getSubscriptionHandler() {
        return theSubscriptionHandler;
    }

    @Override
    public TopicFetchHandler getFetchHandler() {
        return theFetchHandler;
    }

    public boolean isSubdomain() {
        return thisIsSubdomain;
    }

    public void setSubdomain(boolean subdomain) {
        thisIsSubdomain = subdomain;
    }

    /**
     * This walks up to the nearest ancestor topic that has remote data. It returns that data only
     * if it is a remote service, and otherwise returns null without looking any higher.
     */
    public RemoteServiceTopicDataImpl getDomainService() {
        TopicTreeNode parent = getParent();
        if (parent.isTopic()) {
            TopicImpl parentTopic = (TopicImpl) parent;
            if (parentTopic.hasRemoteData()) {
                RemoteTopicData remoteData = parentTopic.getRemoteData();
                if (remoteData.isRemoteService()) {
                    return (RemoteServiceTopicDataImpl) remoteData;
                }
                return null;
            }
            return parentTopic.getDomainService();
        }
        return null;
    }

    /**
     * Add a subscriber.
     *
     * @param subscriber subscriber to add
     */
    public void addSubscriber(Subscriber subscriber) {
        // The set is concurrent, so adding needs no topic lock.
        theSubscribers.add(subscriber);
        if (isStatisticsEnabled()) {
            theStatistics.subscriberAdded();
        }
    }


    /**
     * Remove a subscriber.
     *
     * @param subscriber subscriber to remove
     */
    public void removeSubscriber(Subscriber subscriber) {
        // Statistics are not updated here. notifyUnsubscribe records the removal.
        theSubscribers.remove(subscriber);
    }

    /**
     * Publish the given message, excluding the given client from receiving it,
     * to the specified priority.
     *
     * @param message message to publish
     * @param client client to exclude, may be <code>null</code>
     * @param priority message priority
     * @throws MessageException if the message is not for this topic
     */
    public void publishMessage(
        TopicMessage message,
        TopicClient client,
        MessagePriority priority) throws MessageException {
        // A null message is ignored and is not logged.
        if (message == null) {
            return;
        }

        TopicMessageImpl messageImpl = (TopicMessageImpl) message;

        // check topic name matches message.. if not throw exception, this is a
        // programming error
        if (!messageImpl.topicMatches(this)) {
            throw new MessageException("Can not publish message for "
                + message.getTopicName()
                + " on Topic "
                + getName());
        }

        // determine if we're actually sending anything?
        // expensive so do once
        int subscriberNum = getSubscribers().size();
        int numberOfTimesSent = 0;
        if (subscriberNum > 0) {
            String excludeId = null;
            if (client != null) {
                excludeId = client.getClientID();
                numberOfTimesSent = subscriberNum - 1;
            } else {
                numberOfTimesSent = subscriberNum;
            }

            // fix the message for publishing
            messageImpl.encode();
            messageImpl.setLocked(true);

            // Messages that need fragmenting and produce fragments are sent
            // by a separate sender; all others go through the multiplexer.
            if (messageImpl.requiresFragmentation()
                && messageImpl.fragment() > 0) {
                PublishingFragmentedMessageSender task =
                    new PublishingFragmentedMessageSender(messageImpl,
                        getSubscribers(),
                        excludeId,
                        priority);
                task.start();
            } else {
                MultiplexerGovernor
                    .enqueueEvent(new SendToTopicMessageEvent(messageImpl,
                        excludeId,
                        priority));
            }
        }

        // log locally
        logOutboundMessage(message, numberOfTimesSent);
    }

    @Override
    public String getPublisherName() {
        return getPublisher().getPublisherName();
    }

    /**
     * Perform fetch for a given client..
     *
     * @param client client requesting fetch.
     * @param headers Request headers to decorate fetch
     * @return the result of sending the fetch reply, or false if there was
     *         nothing to send or sending failed
     */
    public boolean performFetch(Client client, List<String> headers) {
        TopicMessage message = null;
        TopicFetchHandler fetchHandler = getFetchHandler();
        if (fetchHandler != null) {
            // A fetch handler takes precedence. Without one, the data's load message is used, or
            // the publisher supplies the result when there is no data.
            message = fetchHandler.fetchForClient(client, this, headers);
        } else {
            message = getFetchState(client, headers);
        }
        if (message != null) {

            try {
                // A failed send is logged and reported as false, never thrown.
                return client.sendFetchReply(message, headers);
            } catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils
                        .getText("API_TOPIC_FAILED_TO_SEND_FETCH_REPLY"),
                        client,
                        ex);
                }
            }
        }
        return false;
    }

    /**
     * Gets the fetch state for this topic.
     *
     * @param client the client performing the fetch
     * @param headers Request headers to decorate fetch
     * @return topic message or <code>null</code> if none present
     */
    public TopicMessage getFetchState(Client client, List<String> headers) {
        TopicMessage message = null;
        if (hasData()) {
            try {
                // Any Throwable from the data, Errors included, is logged and turns into a null
                // result.
                message = getData().getLoadMessage(client);
            } catch (Throwable ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("API_TOPIC_FETCH_FROM_DATA_FAILS"),
                        getData(),
                        this,
                        ex.getMessage());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Exception stacktrace follows ..", ex);
                    }
                }
            }
        } else {
            message =
                PublisherManager.fetchForClient(thePublisher,
                    client,
                    this,
                    headers);
        }
        return message;
    }

    /**
     * Notify the topic that a client has unsubscribed.
     *
     * @param client the client
     */
    public void notifyUnsubscribe(Client client) {
        // Only subdomain topics report to their domain service, and only if one is found.
        if (isSubdomain()) {
            RemoteServiceTopicDataImpl domainService = getDomainService();
            if (domainService != null) {
                domainService.clientUnsubscribed(client, this);
            }
        }

        if (isStatisticsEnabled()) {
            theStatistics.subscriberRemoved();
        }

        PublisherManager.unsubscription(thePublisher, client, this);
    }

    /**
     * Log an outbound message.
     *
     * @param message message to log
     * @param numberOfTimesSent total number of times sent
     */
    public void logOutboundMessage(
        TopicMessage message,
        int numberOfTimesSent) {
        if (isStatisticsEnabled()) {
            theStatistics.logOutboundMessage(message, numberOfTimesSent);
        }
        PublisherManager.logOutboundMessage(thePublisher,
            message,
            numberOfTimesSent);
    }

    /**
     * Log an inbound message.
     *
     * @param message message to log
     */
    public void logInboundMessage(TopicMessage message) {
        if (isStatisticsEnabled()) {
            theStatistics.logInboundMessage(message);
        }
    }

    @Override
    public long getOutboundAverageMessageSize() {
        if (isStatisticsEnabled()) {
            return getStatistics().getOutboundMessageStatistics()
                .getAverageMessageSize();
        }
        // These return 0 whenever statistics are disabled.
        return (long) 0;
    }

    @Override
    public long getOutboundNumberOfMessages() {
        if (isStatisticsEnabled()) {
            return getStatistics().getOutboundMessageStatistics()
                .getNumberOfMessages();
        }
        return (long) 0;
    }

    @Override
    public long getTotalNumberOfSubscribers() {
        if (isStatisticsEnabled()) {
            return getStatistics().getTotalNumberOfSubscribers();
        }
        return (long) 0;
    }

    /**
     * Only values that differ from their defaults are recorded, so the definition rebuilds an
     * equal topic through the definition constructor. The lock timeout default of 5000 here must
     * match the field initialiser.
     */
    @Override
    public TopicDefinition getDefinition() {
        Map<TopicProperty, Object> properties = new HashMap<TopicProperty, Object>();

        // The attachment is recorded by class name, so a topic rebuilt from it gets a new instance
        // made with the no-argument constructor, not this object.
        if (theAttachment != null) {
            properties.put(TopicProperty.ATTACHMENT_CLASS,
                theAttachment.getClass().getName());
        }

        if (!isLockable()) {
            properties.put(TopicProperty.LOCKABLE, false);
        }

        if (theReference != null) {
            properties.put(TopicProperty.REFERENCE, theReference);
        }

        // subscription handler
        if (theSubscriptionHandler != null
            && getDataType() != TopicDataType.ROUTING) {
            properties.put(TopicProperty.SUBSCRIPTION_HANDLER_CLASS,
                theSubscriptionHandler.getClass().getName());
        }

        // fetch handler
        if (theFetchHandler != null) {
            properties.put(TopicProperty.FETCH_HANDLER_CLASS, theFetchHandler
                .getClass()
                .getName());
        }

        if (theDefaultLoadMessageCapacity != -1) {
            properties.put(TopicProperty.LOAD_MESSAGE_CAPACITY,
                theDefaultLoadMessageCapacity);
        }

        if (theDefaultDeltaMessageCapacity != -1) {
            properties.put(TopicProperty.DELTA_MESSAGE_CAPACITY,
                theDefaultDeltaMessageCapacity);
        }

        if (theIntrospectionMask != 0) {
            properties
                .put(TopicProperty.INTROSPECTION_MASK, theIntrospectionMask);
        }

        if (theLockTimeout != 5000L) {
            properties.put(TopicProperty.LOCK_TIMEOUT, theLockTimeout);
        }

        if (tidyOnUnsubscribe()) {
            properties.put(TopicProperty.TIDY_ON_UNSUBSCRIBE, true);
        }

        // Aliasing is recorded only when it differs from the publisher's setting, which the
        // constructor uses as the default.
        if (thisIsTopicAliasing != thePublisher.isTopicAliasing()) {
            properties.put(TopicProperty.ALIASING, thisIsTopicAliasing);
        }

        if (isSubdomain()) {
            properties.put(
                TopicProperty.DOMAIN_TOPIC_NAME,
                getDomainService().getTopic().getName());
        }

        TopicDefinition definition = new TopicDefinition(getDataType(), properties);

        // The data adds its own properties last.
        if (hasData()) {
            theTopicData.updateTopicDefinition(definition);
        }

        return definition;
    }

    @Override
    public boolean isTopicAliasing() {
        return thisIsTopicAliasing;
    }

    /**
     * Checks to see if this topic is, or is a child of a Topic for which there
     * is an automatic Subscription Validation Policy marked for validating
     * children.
     *
     * @return <code>true</code> if the topic is, or is a child of, a child
     *         validating topic.
     */
    public boolean isChildValidatingTopic() {
        // The result is worked out once and cached. A root topic takes its value from the first
        // automatic policy that applies to its name, or false if there is none. Every other topic
        // copies its root topic's answer.
        if (isChildValidating == null) {
            TopicImpl root = (TopicImpl) getRootTopic();
            if (root == this) {

                // Is it a child validating topic
                isChildValidating = false;
                for (SubscriptionValidationPolicyConfig policy : thePublisher
                    .getConfig()
                    .getSubscriptionValidationPolicies()) {
                    if (policy.isAutomatic()
                        && policy.appliesToTopic(getName())) {
                        isChildValidating = policy.isValidatingChildren();
                        break;
                    }
                }
            } else {
                isChildValidating = root.isChildValidatingTopic();
            }
        }
        return isChildValidating;
    }

    @Override
    public String toString() {
        // When a reference is set, it is appended after a colon.
        if (theReference != null) {
            return getHierarchicName() + ":" + theReference;
        }
        return getHierarchicName();
    }



}
