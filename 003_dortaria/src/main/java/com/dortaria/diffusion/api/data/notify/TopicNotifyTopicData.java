package com.dortaria.diffusion.api.data.notify;

import com.dortaria.diffusion.api.data.CommandTopicData;

/**
 * Extension of {@link CommandTopicData} that is specifically designed to notify of changes
 * to topics.
 * <p/>
 * The TopicNotifyTopicData send notifications to subscribed clients as commands of the form
 * 'create:&lt;value&gt;', 'delete:&lt;value&gt;', 'select:&lt;value&gt;', 'deselect:&lt;value&gt;',
 * 'subscribe:&lt;value&gt;' or 'unsubscribe:&lt;value&gt;'
 * <p/>
 * Each command is prefixed with a number denoting the protocol version. The protocol version
 * for the notifications sent from the version of the API is '2'.
 *
 */
public interface TopicNotifyTopicData extends CommandTopicData {

    /**
     * The protocol version used in the commands
     */
    public static final int PROTOCOL_VERSION = 2;

    /**
     * While notifying clients this option specifies if the notifications should include
     * all topics or only notifications related to topics that the TopicNotifyTopicData is
     * selecting.
     * <p/>
     * <code>false</code> indicates that only topics that the TopicNotifyTopicData is selecting
     * are notified.
     * <code>true</code> indicates that all topics are notified to clients.
     * <p/>
     * The default value is <code>false</code>.
     */
    public void setNotifyAllTopics(boolean notifyAllTopics);

    /**
     * See {@link #setNotifyAllTopics(boolean)}
     */
    public boolean notifiesAllTopics();

    /**
     * While notifying clients this value indicates that the receiver omits notifications for
     * topics whose metadata was cached by TopicNotifyTopicData. Value is obtained from topic
     * metadata property topicMetadataCache.
     */
    public boolean cachesMetadata();
}
