package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.message.MessageException;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The topic load of a command topic. Fixed header 0 holds the topic, fixed
 * header 1 the category of the command topic ("0" service, "1" paged, "2"
 * remote, "3" topic notify) and fixed header 2 its type.
 */
public class CommandLoadMessage extends TopicLoadMessage {

    private static final String SERVICE_CATEGORY = "0";

    private static final String PAGED_CATEGORY = "1";

    private static final String TOPIC_NOTIFY_CATEGORY = "3";

    private String theCategory;

    private String theCommandType;

    /**
     * Constructor.
     *
     * @param topicName the topic
     * @param category the category of the command topic
     * @param commandType the type of the command topic
     * @param capacity the capacity of the message
     * @throws MessageException an internal message error
     */
    public CommandLoadMessage(String topicName, String category, String commandType, int capacity)
        throws MessageException {
        super((byte) 40, capacity, null, topicName, category, commandType);
        theCategory = category;
        theCommandType = commandType;
    }

    /**
     * Constructor.
     *
     * @param buffer the buffer
     * @param map the map used for inflation of the message
     * @throws MessageException invalid values in the buffer
     */
    public CommandLoadMessage(ByteBuffer buffer, TopicAliasMap map) throws MessageException {
        super(buffer, map);
    }

    /**
     * Constructor.
     *
     * @param extMsg the external message
     * @throws MessageException invalid values in the message
     */
    public CommandLoadMessage(ExternalMessage extMsg) throws MessageException {
        super(extMsg);
    }

    /**
     * Copy constructor.
     *
     * @param source the source message
     * @throws MessageException an internal message error
     */
    public CommandLoadMessage(CommandLoadMessage source) throws MessageException {
        super(source);
        theCategory = source.theCategory;
        theCommandType = source.theCommandType;
    }

    /**
     * Get the category of the command topic.
     *
     * @return the category
     */
    public final String getCategory() {
        return theCategory;
    }

    /**
     * Get the type of the command topic.
     *
     * @return the type
     */
    public final String getCommandType() {
        return theCommandType;
    }

    @Override
    public final boolean isServiceLoad() {
        return SERVICE_CATEGORY.equals(theCategory);
    }

    @Override
    public final boolean isPagedLoad() {
        return PAGED_CATEGORY.equals(theCategory);
    }

    @Override
    public final boolean isTopicNotifyLoad() {
        return TOPIC_NOTIFY_CATEGORY.equals(theCategory);
    }

    @Override
    protected void applyFixedHeaders(List<String> fixedHeaders, MessageHeaderTransformer transformer)
        throws MessageException {
        theCategory = fixedHeaders.get(1);
        theCommandType = fixedHeaders.get(2);
        super.applyFixedHeaders(fixedHeaders, transformer);
    }

    @Override
    protected int getNumberOfFixedHeaders() {
        return 3;
    }

    @Override
    TopicMessageImpl newDuplicateMessage(TopicAliasMap map, int capacity) throws MessageException {
        return new CommandLoadMessage(getTopicName(), theCategory, theCommandType, capacity);
    }

    @Override
    TopicMessageImpl duplicate(boolean internal) throws MessageException {
        if (internal && isLocked()) {
            return new CommandLoadMessage(this);
        }
        return super.duplicate(internal);
    }
}
