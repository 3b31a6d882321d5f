/*
 * Registers itself as a priority listener for the topic named in a topic-notify load message, then
 * talks to the server through command messages: "L" sets the notification level with removal and
 * update flags, and "S" adds, removes or clears topic selections. Incoming command notifications
 * are dispatched on their type code: "A" to topicAdded, "D" to topicRemoved and "U" to
 * topicUpdated on the supplied listener. Add notifications are parsed against a metadata cache
 * that lives as long as the handler. The level and flag getters report the last values requested,
 * not values confirmed by the server.
 */
package com.dortaria.diffusion.data.notify;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.client.notify.TopicNotifyTopicHandler;
import com.dortaria.diffusion.api.client.notify.TopicNotifyTopicListener;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.internal.InternalServerConnection;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.api.topic.TopicProperty;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CommandNotificationMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Implementation of TopicNotifyTopicHandler. Interacts with a topic notify branch
 * to receive notifications about topics added, removed or updated on a server.
 */
public final class TopicNotifyTopicHandlerImpl implements TopicNotifyTopicHandler, TopicListener {

    /**
     * Maps single-letter codes to metadata kinds, so a code read from a message can be turned back
     * into a constant.
     */
    enum MetadataType {
        XML("X"),
        REFERENCE("R"),
        NONE("N");

        private final String theCode;
        /**
         * The map is declared before the static block, so it already exists when the block fills
         * it with every constant's code.
         */
        private static final Map<String, MetadataType> theCodeToEnum = new HashMap<String, MetadataType>();

        static {
            for (MetadataType thisMetadataType : values()) {
                theCodeToEnum.put(thisMetadataType.getCode(), thisMetadataType);
            }
        }

        /**
         * @param code the code for a specific metadata type
         * @return the metadata type associated with the code
         */
        public static MetadataType fromCode(String code) {
            // For example, fromCode("R") returns REFERENCE, while any code not in the table,
            // including null, returns null.
            return theCodeToEnum.get(code);
        }

        MetadataType(String code) {
            this.theCode = code;
        }

        String getCode() {
            return theCode;
        }
    }

    private static final Logger LOG =
            I18nLogger.getLogger(TopicNotifyTopicHandlerImpl.class);

    private final InternalServerConnection theConnection;
    private final TopicNotifyTopicListener theListener;
    private final String theTopicName;
    /**
     * The same map is handed to TopicNotifyIO on every add notification, so its contents carry
     * over from one notification to the next.
     */
    private final ConcurrentHashMap<String, MNode> theMetadataCache =
            new ConcurrentHashMap<>();
    // Default to minimum
    private NotificationLevel theNotificationLevel = NotificationLevel.MINIMUM;
    // All options default to false
    private boolean thisNotifiesDeletions = false;
    /**
     * These flags and the level above change only through setNotificationDetails.
     */
    private boolean thisNotifiesUpdates = false;

    /** Constructor. */
    public TopicNotifyTopicHandlerImpl(InternalServerConnection connection, TopicMessage loadMessage, TopicNotifyTopicListener listener) throws APIException {
        theConnection = connection;
        theListener = listener;
        // Check the validity of the supplied parameters
        if (loadMessage == null) {
            throw new APIException("Load message must be specified");
        }
        if (!loadMessage.isTopicNotifyLoad()) {
            throw new APIException("The supplied message is not a Topic Notify load");
        }
        if (listener == null) {
            throw new APIException("Listener not supplied");
        }
        theTopicName = loadMessage.getTopicName();
        // Registration comes last, so a load message that fails a check above never leaves a
        // listener attached to the topic.
        theConnection.addPriorityTopicListener(theTopicName, this);
    }

    /**
     * Obtains the ServerConnection associated with the topic notify topic.
     *
     * @return the connection handle
     */
    @Override
    public ServerConnection getConnection() {
        return theConnection.getConnectionHandle();
    }

    @Override
    public void setNotificationLevel(NotificationLevel level) throws APIException {
        // Setting only the level also switches off both removal and update notifications.
        setNotificationDetails(level, false, false);
    }

    @Override
    public void setNotificationDetails(NotificationLevel addLevel, boolean notifyRemoval, boolean notifyUpdate) throws APIException {
        if (addLevel == null) {
            throw new APIException("level not supplied");
        }
        // The headers go in this order: level code, the literal "true", the removal flag and the
        // update flag. For example, with removal off and update on, they end "false", "true".
        CommandMessage tCommand = createCommandMessage("L", addLevel.getCode(), Boolean.toString(true), Boolean.toString(notifyRemoval), Boolean.toString(notifyUpdate));
        // Update the fields before we send it.
        theNotificationLevel = addLevel;
        // Because the fields change before send, a failing send still leaves the getters reporting
        // the requested settings.
        thisNotifiesDeletions = notifyRemoval;
        thisNotifiesUpdates = notifyUpdate;
        theConnection.send(tCommand);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNotifyingRemoval() {
        return thisNotifiesDeletions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNotifyingUpdate() {
        return thisNotifiesUpdates;
    }

    /**
     * @return the current notification level
     */
    @Override
    public NotificationLevel getNotificationLevel() {
        return theNotificationLevel;
    }

    /**
     * Changes the set of topics about which notifications will be received.
     * <p>
     * In CLEAR mode the selections are ignored and an empty selection is sent.
     * In any other mode nothing is sent if the selections are null or empty.
     *
     * @param mode       - determines if the selections are added, removed or all
     *                   are cleared
     * @param selections - the topics that will cause notification.
     * @throws APIException if there is an error
     */
    @Override
    public void select(SelectionMode mode, TopicSet selections) throws APIException {
        if (mode == null) {
            throw new APIException("No mode specified");
        }
        String selection;
        if (mode == SelectionMode.CLEAR) {
            selection = "";
        } else {
            if (selections == null || selections.isEmpty()) {
                return;
            }
            // Validation runs before anything is built, so an exception from it means no selection
            // command is sent.
            selections.validate(true);
            selection = selections.toString();
        }
        CommandMessage message = createCommandMessage("S", mode.getCode(), selection);
        theConnection.send(message);
    }

    /**
     * Builds a command on this handler's topic, using the connection's alias map, with the given
     * headers attached.
     */
    private CommandMessage createCommandMessage(String commandToSend, String... headers) throws MessageException {
        // Determine the total expected length of all of the headers.
        int size = commandToSend.length() + 10;
        for (String thisHeader : headers) {
            size += thisHeader.length() + 5;
        }
        CommandMessage tCommand = new CommandMessage(size, theTopicName, -1, theConnection.getTopicAliasMap(), commandToSend);
        tCommand.setHeaders(headers);
        return tCommand;
    }

    /** {@inheritDoc} */
    @Override
    public boolean handleTopicMessage(MessageSource messageSource, TopicMessage message) throws APIException {
        // Messages that are not command notifications are ignored. Whatever the message, true is
        // returned.
        if (message instanceof CommandNotificationMessage) {
            CommandNotificationMessage notification = (CommandNotificationMessage) message;
            String notificationType = notification.getNotificationType();
            if (notificationType.equals("A")) {
                handleAddNotification(notification);
            } else if (notificationType.equals("D")) {
                handleRemoveNotification(notification);
            } else if (notificationType.equals("U")) {
                handleUpdateNotification(notification);
            } else {
                // Unknown type codes are only logged, and nothing is passed to the listener.
                LOG.warn("DATA_NOTIFY_UNRECOGNISED_NOTIFICATION_TYPE", notificationType);
            }
        }
        return true;
    }

    private void handleAddNotification(CommandNotificationMessage message) throws APIException {
        String topicName = message.getHeader(0);
        // Create a TopicDefinition from the notification
        TopicDefinition definition = TopicNotifyIO.parseAddNotification(message, theMetadataCache);
        try {
            theListener.topicAdded(topicName, definition);
        } catch (Throwable e) {
            LOG.error("DATA_NOTIFY_LISTENER_EXCEPTION", "topicAdded", theListener, e);
            if (!(e instanceof Exception)) {
                throw e;
            }
        }
    }

    private void handleRemoveNotification(CommandNotificationMessage message) throws APIException {
        String topicName = message.getHeader(0);
        try {
            theListener.topicRemoved(topicName);
        } catch (Throwable e) {
            // This follows the same rule as for adds: exceptions are logged and swallowed, and
            // other throwables propagate.
            LOG.error("DATA_NOTIFY_LISTENER_EXCEPTION", "topicRemoved", theListener, e);
            if (!(e instanceof Exception)) {
                throw e;
            }
        }
    }

    private void handleUpdateNotification(CommandNotificationMessage message) throws APIException {
        String topicName = message.getHeader(0);
        // Properties are parsed before the listener call and outside the try, so parse failures
        // propagate to the caller.
        Map<TopicProperty, Object> properties = TopicNotifyIO.parseUpdateNotification(message);
        try {
            theListener.topicUpdated(topicName, properties);
        } catch (Throwable e) {
            // This follows the same rule again: only Exception subclasses are absorbed here.
            LOG.error("DATA_NOTIFY_LISTENER_EXCEPTION", "topicUpdated", theListener, e);
            if (!(e instanceof Exception)) {
                throw e;
            }
        }
    }
}
