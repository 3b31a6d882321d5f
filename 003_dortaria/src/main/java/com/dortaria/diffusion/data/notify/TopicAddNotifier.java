package com.dortaria.diffusion.data.notify;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.client.notify.TopicNotifyTopicHandler.NotificationLevel;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicDefinition;

import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for the generation and caching of notifications for an added
 * Topic.
 */
final class TopicAddNotifier {

    /** The name of the Topic this is notifying about */
    private String theTopicName;

    /** The definition of the Topic this is notifying about */
    private TopicDefinition theTopicDefinition;

    /** The Topic Notify Topic this belongs to */
    private TopicNotifyTopicDataImpl theNotifyTopicData;

    /**
     * Messages that have already been generated for this Topic. This is keyed
     * off a string composed of the notification level and includes or omits
     * metadata name flag
     */
    private Map<String, TopicMessage> theMessages = new HashMap<>();

    /**
     * Constructor.
     * @param topicData  the Topic Notify Topic this belongs to
     * @param topic  the added Topic
     */
    TopicAddNotifier(
        final TopicNotifyTopicDataImpl topicData,
        final Topic topic) {

        // Name and definition are captured now. Every message generated later is built from this
        // definition.
        theNotifyTopicData = topicData;
        theTopicName = topic.getName();
        theTopicDefinition = topic.getDefinition();
    }

    /**
     * Accessor
     * @return the name of the Topic this is notifying about
     */
    String getTopicName() {
        return theTopicName;
    }

    /**
     * Accessor
     * @return the metadata for the Topic (possibly <code>null</code>)
     */
    MNode getMetadata() {
        return theTopicDefinition.getMetadata();
    }

    /**
     * Convenience method for notifying the client. Capable of doing Topic
     * filtering.
     * @param clientNotifier  the client to notify
     * @return  <code>true</code> if a notification was sent
     * @throws APIException  if the notification could not be generated or sent
     */
    boolean notifyClient(final ClientNotifier clientNotifier)
        throws APIException {

        return clientNotifier.notifyAdd(this);
    }

    /**
     * Gets a new-Topic notification message based on the level and
     * metadata name flag, generating and caching it if needed.
     * @param level  the level of detail
     * @param useMetadataName  should the name of the metadata be used instead
     * of the metadata value
     * @return  the tagged message to send to the client
     * @throws APIException  if the message could not be generated
     */
    TopicMessage getMessage(
        final NotificationLevel level,
        final boolean useMetadataName)
    throws APIException {

        // The level code is joined with "true" or "false", so each level caches at most two
        // messages: one with the metadata name and one with full metadata.
        String key = level.getCode() + Boolean.toString(useMetadataName);
        TopicMessage message = theMessages.get(key);

        // Generated on first request only, then reused for every later client with the same level
        // and flag. The cache lives only as long as this notifier, which is created per added
        // Topic, or per Topic per client in notifyTopicAdds.
        if (message == null) {
            message = generateMessage(level, useMetadataName);
            theMessages.put(key, message);
        }

        return message;
    }

    /**
     * Generates a Topic add notification message.
     * @param level  the level of detail
     * @param useMetadataName  use the metadata name?
     * @return  the tagged message to send to the client
     * @throws APIException  if the message could not be generated
     */
    private TopicMessage generateMessage(
        final NotificationLevel level,
        final boolean useMetadataName)
    throws APIException {

        // "A" marks an add notification. The level decides whether properties and metadata are
        // written.
        TopicMessage message =
            theNotifyTopicData.createCommandNotificationMessage(
                "A",
                theTopicName);

        // The metadata cache is null when the Topic Notify Topic does not cache metadata.
        TopicNotifyIO.writeAddNotification(
            theTopicDefinition,
            message,
            level.hasProperties(),
            level.hasMetadata(),
            useMetadataName,
            theNotifyTopicData.getMetadataCache());

        return message;
    }

    /**
     * Convenience method to determine if notifiers of the added Topic need to
     * know if the metadata has been seen before.
     * @return <code>true</code> if needed
     */
    boolean canCacheMetadata() {
        return theNotifyTopicData.cachesMetadata();
    }
}
