/*
 * Client-side handler for topic notifications on one topic, whose name comes from a validated load
 * message and under which the handler registers itself as a priority topic listener. Settings
 * requests and selections go out as command messages whose headers carry the parameters, and the
 * handler keeps its own record of the last requested settings. Incoming delta messages are routed
 * by notification type to add, remove or update handlers, which parse the records through
 * TopicNotifyIO and then call the supplied listener. A metadata cache kept for the handler's
 * lifetime lets add notifications that carry only a metadata name resolve against metadata decoded
 * from an earlier XML-form add.
 */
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
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CommandNotificationMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TopicNotifyTopicHandlerImpl implements TopicNotifyTopicHandler, TopicListener
{

    private static final Logger LOG = LoggerFactory.getLogger(TopicNotifyTopicHandlerImpl.class);

    private final ServerConnectionImpl theConnection;
    private final TopicNotifyTopicListener theListener;
    private final String theTopicName;

    /**
     * Format of metadata in an add notification, with its code on the wire
     */
    enum MetadataType
    {
        /**
         * These codes are the values TopicNotifyIO writes as the first metadata field of an add
         * notification and reads back through fromCode, so each code must stay unique and
         * identical on both ends.
         */
        XML("X"), REFERENCE("R"), NONE("N");

        private static final Map<String, MetadataType> theCodeToEnum;

        /**
         * Enum constants are built before this static block runs, so values() already holds all
         * three here.
         */
        static
        {
            theCodeToEnum = new HashMap<String, MetadataType>();
            for (MetadataType mt : MetadataType.values())
            {
                theCodeToEnum.put(mt.getCode(), mt);
            }
        }

        /**
         * Returns null for any code not in the map, including null, and parseAddNotification turns
         * that null into an APIException.
         */
        public static MetadataType fromCode(String code)
        {
            return theCodeToEnum.get(code);
        }

        private final String theCode;

        MetadataType(String code)
        {
            this.theCode = code;
        }

        String getCode()
        {
            return theCode;
        }
    }

    /**
     * Filled only by XML-form add notifications, keyed by metadata name with putIfAbsent so the
     * first metadata decoded under a name is kept; a reference-form add whose name is not yet here
     * fails with an APIException.
     */
    private ConcurrentHashMap<String, MNode> theMetadataCache;
    /**
     * These three fields mirror the last settings this handler sent and are not confirmed by any
     * reply.
     */
    private NotificationLevel theNotificationLevel;
    private boolean thisNotifiesDeletions;
    private boolean thisNotifiesUpdates;

    public TopicNotifyTopicHandlerImpl(ServerConnectionImpl connection, TopicMessage loadMessage, TopicNotifyTopicListener listener) throws APIException
    {
        theMetadataCache = new ConcurrentHashMap<String, MNode>();
        theNotificationLevel = NotificationLevel.MINIMUM;
        thisNotifiesDeletions = false;
        thisNotifiesUpdates = false;

        this.theConnection = connection;
        this.theListener = listener;

        // validate load message
        if (loadMessage == null)
        {
            throw new APIException("Load message must be specified");
        }

        if (loadMessage.isTopicNotifyLoad() == false)
        {
            throw new APIException("The supplied message is not a Topic Notify load");
        }

        if (listener == null)
        {
            throw new APIException("Listener not supplied");
        }

        // This name is both the key for the listener registration below and the topic of every
        // command message built by createCommandMessage.
        this.theTopicName = loadMessage.getTopicName();

        // register self on the connection as required
        theConnection.addPriorityTopicListener(theTopicName, this);
    }

    public ServerConnection getConnection()
    {
        return theConnection.getConnection();
    }

    public void setNotificationLevel(NotificationLevel level) throws APIException
    {
        // Also resets the removal and update flags to false, so calling this after
        // setNotificationDetails drops those notifications.
        setNotificationDetails(level, false, false);
    }

    public void setNotificationDetails(NotificationLevel addLevel, boolean notifyRemoval, boolean notifyUpdate) throws APIException
    {
        if (addLevel == null)
        {
            throw new APIException("level not supplied");
        }

        // Headers are sent in this fixed order: level code, the literal "true", the removal flag,
        // then the update flag.
        CommandMessage message = createCommandMessage(TopicNotifyIO.LEVEL_COMMAND, addLevel.getCode(), Boolean.toString(true), Boolean.toString(notifyRemoval), Boolean.toString(notifyUpdate));

        // update local state and send without waiting for a response
        theNotificationLevel = addLevel;
        // Local state is assigned before the send, so the getters report the new settings as soon
        // as this method is entered past the message build.
        thisNotifiesDeletions = notifyRemoval;
        thisNotifiesUpdates = notifyUpdate;
        theConnection.send(message);
    }

    public boolean isNotifyingRemoval() 
    {
       return thisNotifiesDeletions;
    }

    public boolean isNotifyingUpdate() 
    {
       return thisNotifiesUpdates;
    }

    
    public NotificationLevel getNotificationLevel()
    {
        return theNotificationLevel;
    }

    public void select(SelectionMode mode, TopicSet selections) throws APIException
    {
        String topics;
        if (mode == null)
        {
            throw new APIException("No mode specified");
        }

        // if clearing set topics to empty string
        if (mode == SelectionMode.CLEAR)
        {
            // CLEAR ignores selections entirely and sends an empty topic list.
            topics = "";
        }
        else
        {
            // quiet return for empty selections
            if (selections == null || selections.isEmpty())
            {
                // For any other mode, a null or empty set sends nothing and raises no error.
                return;
            }

            // verify
            selections.validate(true);
            topics = selections.toString();
        }	

        CommandMessage message = createCommandMessage(TopicNotifyIO.SELECT_COMMAND, mode.getCode(), topics);

        // send without waiting for a response
        theConnection.send(message);
    }

    private CommandMessage createCommandMessage(String command, String... parameters) throws APIException
    {
        // Capacity is a size estimate: 10 over the command length plus 5 over each parameter
        // length, e.g. command "S" with parameters "M" and "a/b" gives 1+10 + 1+5 + 3+5 = 25.
        int capacity = command.length() + 10;
        for (String param : parameters)
        {
            // allow some overhead for each header
            capacity += param.length() + 5;
        }

        // build message
        CommandMessage message = new CommandMessage(theTopicName, command, theConnection.getTopicAliasMap(), capacity);
        message.setHeaders(parameters);
        return message;
    }

    public boolean handleTopicMessage(MessageSource source, TopicMessage message) throws APIException
    {
        // Non-delta messages are ignored, and true is returned for every message whichever branch
        // runs.
        if (message.isDelta())
        {
            // we are only interested in certain command messages
            CommandNotificationMessage commandMessage = (CommandNotificationMessage) message;
            String notificationType = commandMessage.getNotificationType();

            if (notificationType.equals(TopicNotifyIO.ADD_NOTIFICATION_TYPE))
            {
                handleAddNotification(commandMessage);
            }
            else if (notificationType.equals(TopicNotifyIO.REMOVE_NOTIFICATION_TYPE))
            {
                handleRemoveNotification(commandMessage);
            }
            else if (notificationType.equals(TopicNotifyIO.UPDATE_NOTIFICATION_TYPE))
            {
                handleUpdateNotification(commandMessage);
            }
            else
            {
                // Unknown notification types are logged and dropped rather than raised.
                if (LOG.isWarnEnabled())
                {
                    LOG.warn(I18nUtils.getText("DATA_NOTIFY_UNRECOGNISED_NOTIFICATION_TYPE"), notificationType);
                }
            }
        }

        return true;
    }

    private void handleAddNotification(CommandNotificationMessage message) throws APIException
    {
        // Header 0 names the topic the notification is about, which can differ from theTopicName
        // this handler is registered on.
        String topicName = message.getHeader(0);
        // Parse failures propagate as APIException before the listener is called; only exceptions
        // thrown by the listener itself are caught and logged below.
        TopicDefinition topicDefinition = TopicNotifyIO.parseAddNotification(message, theMetadataCache);
        try
        {
            theListener.topicAdded(topicName, topicDefinition);
        }
        catch (Throwable e)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error(I18nUtils.getText("DATA_NOTIFY_LISTENER_EXCEPTION"), "topicAdded", theListener, e);
            }
        }
    }

    private void handleRemoveNotification(CommandNotificationMessage message) throws APIException
    {
        String topicName = message.getHeader(0);
        try
        {
            theListener.topicRemoved(topicName);
        }
        catch (Throwable e)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error(I18nUtils.getText("DATA_NOTIFY_LISTENER_EXCEPTION"), "topicRemoved", theListener, e);
            }
        }
    }

    private void handleUpdateNotification(CommandNotificationMessage message) throws APIException
    {
        String topicName = message.getHeader(0);
        // Yields an empty map when the message has no property record, so the listener still
        // receives a non-null map.
        Map<TopicProperty, Object> properties = TopicNotifyIO.parseUpdateNotification(message);
        try
        {
            theListener.topicUpdated(topicName, properties);
        }
        catch (Throwable e)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error(I18nUtils.getText("DATA_NOTIFY_LISTENER_EXCEPTION"), "topicUpdated", theListener, e);
            }
        }
    }
}
