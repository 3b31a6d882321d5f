package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.message.MessageException;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A command message on a command topic (service, paged, notify or remote
 * control). Fixed header 0 holds the topic and fixed header 1 the command.
 */
public class CommandMessage extends DeltaMessage {

    private String theCommand;

    /**
     * Constructor.
     *
     * @param topic the topic
     * @param command the command
     * @param topicAliasMap the map used for shortform topic names, or null
     * @param capacity the capacity of the message
     * @throws MessageException an internal message error
     */
    public CommandMessage(String topic, String command, TopicAliasMap topicAliasMap, int capacity)
        throws MessageException {
        super((byte) 36, capacity, topicAliasMap, topic, command);
        theCommand = command;
    }

    /**
     * Constructor.
     *
     * @param buffer the buffer
     * @throws MessageException invalid values in the buffer
     */
    public CommandMessage(ByteBuffer buffer) throws MessageException {
        this(buffer, null);
    }

    /**
     * Constructor.
     *
     * @param buffer the buffer
     * @param topicAliasMap the map used for inflation of the message
     * @throws MessageException invalid values in the buffer
     */
    public CommandMessage(ByteBuffer buffer, TopicAliasMap topicAliasMap) throws MessageException {
        super(buffer, topicAliasMap);
    }

    /**
     * Constructor.
     *
     * @param message the external message
     * @throws MessageException invalid values in the message
     */
    public CommandMessage(ExternalMessage message) throws MessageException {
        super(message);
    }

    /**
     * Copy constructor.
     *
     * @param message the source message
     * @throws MessageException an internal message error
     */
    public CommandMessage(CommandMessage message) throws MessageException {
        super(message);
        theCommand = message.theCommand;
    }

    /**
     * Get the command.
     *
     * @return the command
     */
    public final String getCommand() {
        return theCommand;
    }

    @Override
    public final boolean isCommand() {
        return true;
    }

    @Override
    protected void applyFixedHeaders(List<String> fixedHeaders, MessageHeaderTransformer headerTransformer)
        throws MessageException {
        theCommand = fixedHeaders.get(1);
        super.applyFixedHeaders(fixedHeaders, headerTransformer);
    }

    @Override
    protected int getNumberOfFixedHeaders() {
        return 2;
    }

    @Override
    TopicMessageImpl newDuplicateMessage(TopicAliasMap topicAliasMap, int capacity) throws MessageException {
        return new CommandMessage(getTopicName(), theCommand, topicAliasMap, capacity);
    }

    @Override
    TopicMessageImpl duplicate(boolean copy) throws MessageException {
        if (copy && isLocked()) {
            return new CommandMessage(this);
        }
        return super.duplicate(copy);
    }
}
