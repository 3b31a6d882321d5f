package com.dortaria.diffusion.data.notify;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.client.notify.TopicNotifyTopicHandler.NotificationLevel;
import com.dortaria.diffusion.api.client.notify.TopicNotifyTopicHandler.SelectionMode;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.notify.TopicNotifyTopicData;
import com.dortaria.diffusion.api.internal.topic.TopicTreeImpl;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;
import com.dortaria.diffusion.api.publisher.DefaultClientListener;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicProperty;
import com.dortaria.diffusion.api.topic.TopicProvider;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicTreeNode;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.data.CommandTopicDataImpl;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.CommandMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for the internal <code>TopicNotifyTopic</code>. Notifies selecting
 * clients of Topics being added, removed and updated.
 */
public final class TopicNotifyTopicDataImpl extends CommandTopicDataImpl
    implements TopicNotifyTopicData {

    /** Logging */
    private static final Logger LOG =
        LoggerFactory.getLogger(TopicNotifyTopicDataImpl.class);

    /** The Client Listener */
    private ClientListener theClientListener;

    /**
     * A mapping from a Client ID to its notifier
     */
    private Map<String, ClientNotifier> theClientNotifiers =
        new HashMap<>();

    /** Do Clients need to cache metadata? */
    private final boolean thisCachesMetadata;

    /**
     * Metadata cache used when writing add notifications, or
     * <code>null</code> if metadata is not cached.
     */
    private final ConcurrentHashMap<String,String> theMetadataCache;

    /** <code>true</code> if notifications are sent for all Topics */
    private boolean thisNotifiesAllTopics = false;

    /** The Topic Provider of this Topic */
    private TopicProvider theTopicProvider;

    /**
     * Constructor
     * @param cachesMetadata  should clients need to cache metadata?
     */
    public TopicNotifyTopicDataImpl(boolean cachesMetadata) {

        thisCachesMetadata = cachesMetadata;

        // Left null when not caching. getMetadataCache hands that null on to add notification
        // writing.
        if (cachesMetadata) {
            theMetadataCache = new ConcurrentHashMap<>();
        }
        else {
            theMetadataCache = null;
        }
    }

    /**
     * @see TopicDataType#TOPIC_NOTIFY
     */
    @Override
    public TopicDataType getType() {
        return TopicDataType.TOPIC_NOTIFY;
    }

     /**
     * {@inheritDoc}
     */
    @Override
    protected String getLoadCategory() {
        return "3";
    }

    /**
     * Does this TopicNotifyTopic need client metadata caches?
     * @return the thisCachesMetadata
     */
    @Override
    public boolean cachesMetadata() {
        return thisCachesMetadata;
    }

    /**
     * @see TopicDataImpl#populateTopicLoad(TopicMessage)
     */
    @Override
    public void populateTopicLoad(TopicMessage topicLoad) throws APIException {
        topicLoad.setHeaders(
            Integer.toString(2));
    }

    /**
     * Creates a Client Listener
     * @see TopicDataImpl#attachedToTopic(String,TopicTreeNode)
     */
    @Override
    protected void attachedToTopic(
        final String topicPath,
        final TopicTreeNode node) throws APIException {

        super.attachedToTopic(topicPath, node);

        // Drops the client's notifier on close even if it never unsubscribed, so closed clients
        // are not kept in the map.
        theClientListener = new DefaultClientListener() {

            @Override
            public void clientClosed(Client client) {
                removeClient(client);
            }
        };

        // Registered here and removed in topicRemoved.
        Publishers.addEventListener(
            theClientListener, 1);

        Topic topic = getTopic();

        theTopicProvider = topic.getTopicProvider();

        TopicTreeImpl tree = (TopicTreeImpl) topic.getRoot();
        tree.addNotifyingTopic(this);
    }

    /**
     * Removes the client
     * @param client  the client
     */
    private void removeClient(TopicClient client) {
        // Shared by both the close and unsubscribe paths. Removing an id that is not present has
        // no effect.
        synchronized(theClientNotifiers) {
            theClientNotifiers.remove(client.getClientID());
        }
    }

    /**
     * Unregisters the Client Listener
     * @see TopicDataImpl#topicRemoved()
     */
    @Override
    public void topicRemoved() {

        super.topicRemoved();

        Publishers.removeEventListener(theClientListener);
        theClientListener = null;

        TopicTreeImpl tree = (TopicTreeImpl) getTopic().getRoot();

        tree.removeNotifyingTopic(this);
    }

    /**
     * Removes a client
     * @see CommandTopicDataImpl#clientUnsubscribed(TopicClient)
     */
    @Override
    public void clientUnsubscribed(TopicClient client) {

        super.clientUnsubscribed(client);

        removeClient(client);
    }

    /**
     * Handler for a new topic. Notifies all interested clients.
     * @see TopicDataImpl#addingTopic(Topic)
     */
    public synchronized void addingTopic(final Topic topic) {

        if (isTopicNotifiable(topic)) {

            // One add notifier per added Topic is shared by all clients, so each level and name
            // flag combination is generated at most once.
            TopicAddNotifier addNotifier = new TopicAddNotifier(this, topic);

            // Iterates a copy, so the map lock is not held while sending, and clients added or
            // removed meanwhile do not disturb the loop.
            for (ClientNotifier clientNotifier : getClientNotifiersSnapshot()) {

                if (clientNotifier.isNotifyingAdds()) {
                    notifyClientOfTopicAdd(addNotifier, clientNotifier);
                }
            }
        }
    }

    /**
     * Notifies the client
     * @param addNotifier  helper that delegates the client
     * @param clientNotifier  client to notify
     */
    private void notifyClientOfTopicAdd(
        final TopicAddNotifier addNotifier,
        final ClientNotifier clientNotifier) {

        try {
            addNotifier.notifyClient(clientNotifier);
        }
        catch(APIException ex) {

            // The exception is caught per client, so after this client is closed the remaining
            // clients are still notified.
            final ClientImpl client = clientNotifier.getClient();

            if (LOG.isWarnEnabled()) {
                LOG.warn(
                        I18nUtils.getText("DATA_NOTIFY_UNABLE_TO_NOTIFY_CLIENT"),
                        this,
                        client,
                        addNotifier.getTopicName(),
                        ex);
            }

            /*
             * Expecting this will never happen. Closing the client may cause
             * an error to be raised in the client
             */
            client.close();
        }
    }

    /**
     * If a listening client has subscriptions matching the path of the
     * Topic removed, the client is sent a notification.
     * @see #isTopicNotifiable(Topic) for details on Topic filtering
     * @see TopicDataImpl#removingTopic(Topic)
     */
    public synchronized void removingTopic(final Topic topic) {

        if (isTopicNotifiable(topic)) {

            String topicName = topic.getName();
            // Built on the first interested client and the same message sent to all; never built
            // if no client wants it.
            TopicMessage message = null;

            for (ClientNotifier clientNotifier : getClientNotifiersSnapshot()) {

                if (clientNotifier.shouldNotifyDelete(topicName)) {

                    ClientImpl client = clientNotifier.getClient();

                    try {
                        if (message == null) {
                            message = createCommandNotificationMessage(
                                "D", topicName);
                        }

                        client.send(message);
                    }
                    catch(APIException ex) {

                        if (LOG.isWarnEnabled()) {
                            LOG.warn(
                                    I18nUtils.getText("DATA_NOTIFY_UNABLE_TO_NOTIFY_CLIENT"),
                                    this,
                                    client,
                                    topicName,
                                    ex);
                       }

                       /*
                        * Expecting this will never happen. Closing the client
                        * may cause an error to be raised in the client
                        */
                        client.close();
                    }
                }
            }
        }
    }

    /**
     * If a listening client has subscriptions for this topic matching the path
     * to the newly changed Topic, the client is sent a notification.
     * @see #isTopicNotifiable(Topic) for details on Topic filtering
     * @see TopicDataImpl#topicReferenceChanged(Topic)
     */
    public synchronized void topicReferenceChanged(final Topic topic) {

        if (isTopicNotifiable(topic)) {

            String topicName = topic.getName();
            String reference = topic.getReference();
            TopicMessage message = null;

            // A Topic with no reference is reported with an empty reference value.
            if (reference == null) {
                reference = "";
            }

            for (ClientNotifier clientNotifier : getClientNotifiersSnapshot()) {

                if (clientNotifier.shouldNotifyUpdate(topicName)) {

                    ClientImpl client = clientNotifier.getClient();

                    try {

                        if (message == null) {
                            message = createCommandNotificationMessage(
                                "U",
                                topicName);

                            message.putRecord(
                                TopicProperty.REFERENCE.getKey(),
                                reference);
                        }

                        client.send(message);
                    }
                    catch(APIException ex) {

                        if (LOG.isWarnEnabled()) {
                            LOG.warn(
                                    I18nUtils.getText("DATA_NOTIFY_UNABLE_TO_NOTIFY_CLIENT"),
                                    this,
                                    client,
                                    topicName,
                                    ex);
                       }

                       /*
                        * Expecting this will never happen. Closing the client
                        * may cause an error to be raised in the client
                        */
                        client.close();
                    }
                }
            }
        }
    }

    /**
     * Checks if the <code>Topic</code> is notifiable (ie. there are client
     * notifiers and either all Topics are notified or the <code>Topic</code>
     * is within the same Topic Provider as this Topic Notify Topic).
     * @param topic  the topic to check for notification
     * @return  <code>true</code> if Topic is not excluded from notification
     */
    private boolean isTopicNotifiable(Topic topic) {

        // With no notifiers there is nobody to tell, so no provider check is made.
        if (theClientNotifiers.isEmpty()) {
            return false;
        }

        /*
         * Unless notifying all Topics, only Topics owned by the same
         * topic provider are notified
         */
        if (thisNotifiesAllTopics ||
            theTopicProvider == topic.getTopicProvider()) {

            return true;
        }

        return false;
    }

    /**
     * @return a snapshot of client notifiers
     */
    private List<ClientNotifier> getClientNotifiersSnapshot() {

        List<ClientNotifier> notifiers;

        synchronized(theClientNotifiers) {
            notifiers = new ArrayList<>(theClientNotifiers.values());
        }

        return notifiers;
    }

    /**
     * @see CommandTopicDataImpl#messageFromClient(CommandMessage,TopicClient)
     */
    @Override
    public synchronized void messageFromClient(
            CommandMessage message,
            TopicClient client) {

        String command = message.getCommand();

        // "S" changes selections and "L" changes the notification level. Any other command is
        // logged and ignored.
        if ("S".equals(command)) {
            handleSelectRequest(message, client);
        }
        else if ("L".equals(command)) {
            handleLevelRequest(message, client);
        }
        else {

            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText(
                        "DATA_RECEIVED_INVALID_COMMAND_MESSAGE"),
                        this,
                        message);
            }
        }
    }

    /**
     * Handler for the client request to change the topics are interested in.
     * @param message  the request
     * @param client  the client
     */
    private void handleSelectRequest(
        CommandMessage message,
        TopicClient client) {

        String modeString = message.getHeader(0);

        SelectionMode mode = SelectionMode.fromCode(modeString);

        if (mode == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText("DATA_NOTIFY_REQUEST_MODE_INVALID"),
                    modeString,
                    client);
            }

            return;
        }

        TopicSet topicSet = null;

        // CLEAR needs no Topics. Other modes with an empty Topic list are ignored before a
        // notifier is created, so such a request leaves no state behind.
        if (mode != SelectionMode.CLEAR) {

            topicSet = new TopicSet(message.getHeader(1));

            if (topicSet.isEmpty()) {

                if (LOG.isDebugEnabled()) {
                    LOG.debug(
                        "Client '{}' send a select request to Topic Notify " +
                        "Topic '{}' with no Topics specified - ignored",
                        client,
                        this);
                }

                return;
            }
        }

        ClientNotifier clientNotifier = getNotifier(client);

        Set<Topic> topics = clientNotifier.changeSelections(mode, topicSet);

        // Topics may be null, for example after REMOVE or CLEAR, and then nothing is sent.
        notifyTopicAdds(clientNotifier, topics);
    }

    /**
     * Handler for the client request for the level of notifications to send.
     * @param message  the request
     * @param client  the client
     */
    private void handleLevelRequest(
        CommandMessage message,
        TopicClient client) {

        String levelString = message.getHeader(0);

        NotificationLevel level = NotificationLevel.fromCode(levelString);

        if (level == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText(
                        "DATA_RECEIVED_INVALID_COMMAND_MESSAGE"),
                        this,
                        message);
            }

            return;
        }

        // A missing or non-"true" header means false. Header 3 is read only when header 2 is
        // present, so update notifications need both headers.
        boolean cacheMetadata = Boolean.parseBoolean(message.getHeader(1));
        boolean notifyRemoves = false;
        boolean notifyUpdates = false;

        String headerValue = message.getHeader(2);

        if (headerValue != null) {

            notifyRemoves = Boolean.parseBoolean(headerValue);

            headerValue = message.getHeader(3);

            if (headerValue != null) {
                notifyUpdates = Boolean.parseBoolean(headerValue);
            }
        }

        ClientNotifier clientNotifier = getNotifier(client);

        Set<Topic> topics =
            clientNotifier.setDetailLevel(
                level,
                cacheMetadata,
                notifyRemoves,
                notifyUpdates);

        notifyTopicAdds(clientNotifier, topics);
    }

    /**
     * Constructs add notifiers for the topics and notifies the client.
     * @param notifier  client to notify
     * @param topics  the topics to notify of
     */
    private void notifyTopicAdds(
        ClientNotifier notifier,
        Set<Topic> topics) {

        if (topics != null) {

            for (Topic topic : topics) {

                // Same provider filter as isTopicNotifiable, because the tree search can return
                // Topics owned by other providers.
                if (!thisNotifiesAllTopics &&
                    theTopicProvider != topic.getTopicProvider()) {

                    continue;  // <-- external topic provider - do not notify
                }

                // A fresh add notifier per Topic, so its message cache serves only this one
                // client.
                notifyClientOfTopicAdd(
                    new TopicAddNotifier(this, topic),
                    notifier);
            }
        }
    }

    /**
     * Gets the notifier for a client - constructing a new notifier if needed.
     * @param client  the client whose notifier should be found
     * @return  the client's notifier
     */
    private ClientNotifier getNotifier(TopicClient client) {

        String clientId = client.getClientID();
        ClientNotifier notifier = theClientNotifiers.get(clientId);

        if (notifier == null) {
            synchronized(theClientNotifiers) {

                // Checked again under the lock, so concurrent first requests from the same client
                // end up sharing one notifier.
                notifier = theClientNotifiers.get(clientId);

                if (notifier == null) {
                    notifier = new ClientNotifier(client);
                    theClientNotifiers.put(clientId, notifier);
                }
            }
        }

        return notifier;
    }

    /**
     * Accessor
     * @return the theMetadataCache
     */
    ConcurrentHashMap<String,String> getMetadataCache() {
        return theMetadataCache;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateTopicDefinition(TopicDefinition topicDefinition) {
        super.updateTopicDefinition(topicDefinition);

        // Each property is written only when true, so definitions with default settings carry
        // neither.
        if (thisCachesMetadata) {
            topicDefinition.setProperty(
                TopicProperty.NOTIFY_METADATA_CACHING,
                thisCachesMetadata);
        }

        if (thisNotifiesAllTopics) {
            topicDefinition.setProperty(
                TopicProperty.NOTIFY_ALL_TOPICS,
                thisNotifiesAllTopics);
        }
    }

    /**
     * @return the thisNotifiesAllTopics
     */
    @Override
    public boolean notifiesAllTopics() {
        return thisNotifiesAllTopics;
    }

    /**
     * @param all set the thisNotifiesAllTopics
     */
    @Override
    public void setNotifyAllTopics(boolean all) {
        // Affects only later events. Topics filtered out earlier are not re-announced.
        this.thisNotifiesAllTopics = all;
    }
}
