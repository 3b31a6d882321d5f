package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.message.MessageException;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A notification sent on a command topic in reply to commands, such as a
 * service response or a page update. Fixed header 0 holds the topic and fixed
 * header 1 the notification type.
 */
public class CommandNotificationMessage extends DeltaMessage {

    private String theNotificationType;

    /**
     * Constructor.
     *
     * @param topic the topic
     * @param notificationType the notification type
     * @param topicAliasMap the map used for shortform topic names, or null
     * @param capacity the capacity of the message
     * @throws MessageException an internal message error
     */
    public CommandNotificationMessage(String topic, String notificationType, TopicAliasMap topicAliasMap, int capacity)
        throws MessageException {
        super((byte) 41, capacity, topicAliasMap, topic, notificationType);
        theNotificationType = notificationType;
    }

    /**
     * Constructor.
     *
     * @param buffer the buffer
     * @throws MessageException invalid values in the buffer
     */
    public CommandNotificationMessage(ByteBuffer buffer) throws MessageException {
        this(buffer, null);
    }

    /**
     * Constructor.
     *
     * @param buffer the buffer
     * @param topicAliasMap the map used for inflation of the message
     * @throws MessageException invalid values in the buffer
     */
    public CommandNotificationMessage(ByteBuffer buffer, TopicAliasMap topicAliasMap) throws MessageException {
        super(buffer, topicAliasMap);
    }

    /**
     * Constructor.
     *
     * @param message the external message
     * @throws MessageException invalid values in the message
     */
    public CommandNotificationMessage(ExternalMessage message) throws MessageException {
        super(message);
    }

    /**
     * Copy constructor.
     *
     * @param message the source message
     * @throws MessageException an internal message error
     */
    public CommandNotificationMessage(CommandNotificationMessage message) throws MessageException {
        super(message);
        theNotificationType = message.theNotificationType;
    }

    /**
     * Get the notification type.
     *
     * @return the notification type
     */
    public final String getNotificationType() {
        return theNotificationType;
    }

    @Override
    protected void applyFixedHeaders(List<String> fixedHeaders, MessageHeaderTransformer headerTransformer)
        throws MessageException {
        theNotificationType = fixedHeaders.get(1);
        super.applyFixedHeaders(fixedHeaders, headerTransformer);
    }

    @Override
    protected int getNumberOfFixedHeaders() {
        return 2;
    }

    @Override
    TopicMessageImpl newDuplicateMessage(TopicAliasMap topicAliasMap, int capacity) throws MessageException {
        return new CommandNotificationMessage(getTopicName(), theNotificationType, topicAliasMap, capacity);
    }

    @Override
    TopicMessageImpl duplicate(boolean copy) throws MessageException {
        if (copy && isLocked()) {
            return new CommandNotificationMessage(this);
        }
        return super.duplicate(copy);
    }
}
