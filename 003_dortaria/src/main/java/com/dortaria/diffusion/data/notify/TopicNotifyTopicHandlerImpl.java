package com.dortaria.diffusion.data.notify;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.client.notify.TopicNotifyTopicHandler;
import com.dortaria.diffusion.api.client.notify.TopicNotifyTopicListener;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.api.topic.TopicProperty;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CommandNotificationMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of <code>TopicNotifyTopicHandler</code>.
 * <P>
 * This class implements the Topic Notify Client-side API. This class interacts with the server
 * via Topic Notify Topics.
 * <P>
 * Information is sent between client and server as Command messages. The command messages are
 * interpreted in different ways depending on the direction of the message flow.
 * <P>
 * Client to server message formats:
 * <P>
 * (&lt;<b>Header</b>&gt;,&lt;<b>Command</b>&gt;,[&lt;<b>Parameter1</b>&gt;,...]).
 *
 */
public final class TopicNotifyTopicHandlerImpl implements TopicNotifyTopicHandler, TopicListener {

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TopicNotifyTopicHandlerImpl.class);

    /**
     * Metadata type.
     */
    enum MetadataType {

        /**
         * XML.
         */
        XML("X"),

        /**
         * Reference.
         */
        REFERENCE("R"),

        /**
         * None.
         */
        NONE("N");

        /**
         * Fast conversion map.
         */
        private static final Map<String, MetadataType> theCodeToEnum = new HashMap<String, MetadataType>();

        static {
            // Enum constants are created before this static block runs, so values() is fully
            // populated here.
            for (MetadataType type : values()) {
                theCodeToEnum.put(type.getCode(), type);
            }
        }

        /**
         * Construct an object type from a protocol code.
         * 
         * @param code - protocol code
         * @return object type
         */
        public static MetadataType
            fromCode(final String code) {

            // Returns null for any code not listed in the enum; callers must handle that.
            return theCodeToEnum.get(code);
        }

        /**
         * Process code.
         */
        private final String theCode;

        /**
         * Constructor.
         * 
         * @param code
         */
        private MetadataType(final String code) {

            theCode = code;
        }

        /**
         * @return code
         */
        String getCode() {
            return theCode;
        }
    }

    /**
     * Standard connection.
     */
    private final ServerConnectionImpl theConnection;

    /**
     * The listener.
     */
    private final TopicNotifyTopicListener theListener;

    /**
     * The name of the controlling topic.
     */
    private final String theTopicName;

    /**
     * Metadata Cache.
     */
    private ConcurrentHashMap<String, MNode> theMetadataCache = new ConcurrentHashMap<String, MNode>();

    /**
     * Currently the notification level.
     */
    private NotificationLevel theNotificationLevel = NotificationLevel.MINIMUM;

    /**
     * Indicates if removal notifications are required.
     */
    private boolean thisNotifiesDeletions = false;

    /**
     * Indicates if update notifications are required.
     */
    private boolean thisNotifiesUpdates = false;

    /**
     * Constructor.
     * 
     * @param connection - the standard connection
     * @param loadMessage - load message
     * @param listener - the listener
     * @throws APIException
     */
    public TopicNotifyTopicHandlerImpl(final ServerConnectionImpl connection, final TopicMessage loadMessage,
            final TopicNotifyTopicListener listener) throws APIException {

        theConnection = connection;
        theListener = listener;

        if (loadMessage == null) {
            throw new APIException("Load message must be specified");
        }
        if (!loadMessage.isTopicNotifyLoad()) {
            throw new APIException("The supplied message is not a Topic Notify load");
        }
        if (listener == null) {
            throw new APIException("Listener not supplied");
        }

        // The listener is registered only after every check has passed, so a rejected load message
        // never leaves this handler attached to the topic.
        theTopicName = loadMessage.getTopicName();
        theConnection.addPriorityTopicListener(theTopicName, this);
    }

    /**
     * @see com.dortaria.diffusion.api.client.notify.TopicNotifyTopicHandler#getConnection()
     */
    @Override
    public ServerConnection getConnection() {
        return theConnection.getConnection();
    }

    /**
     * Set the notification level.
     * <P>
     * Defaults to minimum with no details.
     * 
     * @param level - notification level to set
     * @throws APIException
     */
    @Override
    public void setNotificationLevel(final NotificationLevel level) throws APIException {
        // Choosing only a level also switches off removal and update notifications.
        setNotificationDetails(level, false, false);
    }

    /**
     * Set the notification details.
     * 
     * @param addLevel - notification level to add
     * @param notifyRemoval - set true to include removals
     * @param notifyUpdate - set true to include updates
     * @throws APIException
     */
    @Override
    public void setNotificationDetails(final NotificationLevel addLevel, final boolean notifyRemoval,
            final boolean notifyUpdate) throws APIException {

        if (addLevel == null) {
            throw new APIException("level not supplied");
        }

        // The message is built before any field changes, so if building fails the stored level and
        // flags keep their old values. The second parameter is always "true".
        CommandMessage message =
            createCommandMessage(
                "L",
                addLevel.getCode(),
                Boolean.toString(true),
                Boolean.toString(notifyRemoval),
                Boolean.toString(notifyUpdate));

        // The local settings change before the send, so if send throws, the getters already report
        // the new settings.
        theNotificationLevel = addLevel;
        thisNotifiesDeletions = notifyRemoval;
        thisNotifiesUpdates = notifyUpdate;

        theConnection.send(message);
    }

    /**
     * Determines if the client receives removal notifications or not.
     * 
     * @return true if receiving removal notifications
     */
    @Override
    public boolean isNotifyingRemoval() {
        return thisNotifiesDeletions;
    }

    /**
     * Determines if the client receives update notifications or not.
     * 
     * @return true if receiving update notifications
     */
    @Override
    public boolean isNotifyingUpdate() {
        return thisNotifiesUpdates;
    }

    /**
     * @return Returns the notification level.
     */
    @Override
    public NotificationLevel getNotificationLevel() {
        return theNotificationLevel;
    }

    /*
     * Subscription Management
     */

    /**
     * Select or clear necessary selections.
     * 
     * @param mode - mode to use on selections
     * @param selections - selection details
     * @throws APIException
     */
    @Override
    public void select(final SelectionMode mode, final TopicSet selections) throws APIException {

        if (mode == null) {
            throw new APIException("No mode specified");
        }

        String topics;
        // CLEAR always sends an empty topic list and ignores selections, even when they are null.
        if (mode == SelectionMode.CLEAR) {
            topics = "";
        }
        else {
            // For any other mode, null or empty selections send nothing and raise no error.
            if (selections == null || selections.isEmpty()) {
                return;
            }
            selections.validate(true);
            topics = selections.toString();
        }

        CommandMessage message = createCommandMessage("S", mode.getCode(), topics);
        theConnection.send(message);
    }

    /**
     * Create a command message.
     */
    private CommandMessage
        createCommandMessage(final String command, final String... parameters) throws APIException {

        // This sizes the buffer up front: command length plus 10, then each parameter's length
        // plus 5. For "L" with parameters of lengths 1, 4, 5 and 5 this gives 11 + 35 = 46. Each
        // parameter must be non-null.
        int capacity = command.length() + 10;
        for (String parameter : parameters) {
            capacity += parameter.length() + 5;
        }

        CommandMessage message = new CommandMessage(theTopicName, command, theConnection.getTopicAliasMap(), capacity);
        // The command goes in the constructor; the parameters travel as headers in the order
        // given.
        message.setHeaders(parameters);

        return message;
    }

    /**
     * Receive the topic message.
     * 
     * @param source - where the message came from
     * @param message - the message
     * @return true if the message was handled, false otherwise
     */
    @Override
    public boolean
        handleTopicMessage(final MessageSource source, final TopicMessage message) throws APIException {

        // Only deltas on this topic are acted on. Any other message is ignored, but true is still
        // returned. A delta is assumed to be a CommandNotificationMessage, and the cast fails
        // otherwise.
        if (message.isDelta()) {
            CommandNotificationMessage commandMessage = (CommandNotificationMessage) message;

            String notificationType = commandMessage.getNotificationType();

            if (notificationType.equals("A")) {
                handleAddNotification(commandMessage);
            }
            else if (notificationType.equals("D")) {
                handleRemoveNotification(commandMessage);
            }
            else if (notificationType.equals("U")) {
                handleUpdateNotification(commandMessage);
            }
            else {
                // Unknown notification types are logged and dropped, not thrown, so one unexpected
                // type does not break the topic.
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DATA_NOTIFY_UNRECOGNISED_NOTIFICATION_TYPE"), notificationType);
                }
            }
        }

        // Not interested in other messages - ignore
        return true;
    }

    /**
     * Handle an add notification message.
     */
    private void handleAddNotification(final CommandNotificationMessage message) throws APIException {

        // Header 0 carries the topic name in every notification type.
        String topicName = message.getHeader(0);
        // Parsing stays outside the try, so malformed notifications propagate as APIException. The
        // metadata cache is the same map for every add notification on this handler.
        TopicDefinition topicDefinition = TopicNotifyIO.parseAddNotification(message, theMetadataCache);

        try {
            // Throwable is caught so a failing listener cannot break delivery of later
            // notifications; it is only logged.
            theListener.topicAdded(topicName, topicDefinition);
        }
        catch (Throwable ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("DATA_NOTIFY_LISTENER_EXCEPTION"), "topicAdded", theListener, ex);
            }
        }
    }

    /**
     * Handle a remove notification.
     */
    private void handleRemoveNotification(final CommandNotificationMessage message) throws APIException {

        String topicName = message.getHeader(0);

        try {
            theListener.topicRemoved(topicName);
        }
        catch (Throwable ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("DATA_NOTIFY_LISTENER_EXCEPTION"), "topicRemoved", theListener, ex);
            }
        }
    }

    /**
     * Handle an update notification.
     */
    private void handleUpdateNotification(final CommandNotificationMessage message) throws APIException {

        String topicName = message.getHeader(0);
        // As with adds, parse errors propagate and only listener failures are caught.
        Map<TopicProperty, Object> properties = TopicNotifyIO.parseUpdateNotification(message);

        try {
            theListener.topicUpdated(topicName, properties);
        }
        catch (Throwable ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("DATA_NOTIFY_LISTENER_EXCEPTION"), "topicUpdated", theListener, ex);
            }
        }
    }
}
