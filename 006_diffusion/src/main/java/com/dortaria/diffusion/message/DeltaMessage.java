/*
 * Models a delta topic message whose first fixed header holds the topic, in alias form where an
 * alias exists. Outgoing headers take an alias from the given map or from the global TopicAliasing
 * table. Incoming '!'-prefixed aliases are resolved back to a topic name, and unknown ones are
 * rejected. A conflation flag, which acks and fragments override, travels through the copy and
 * duplication paths.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.internal.topic.TopicAliasing;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.nio.ByteBuffer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A delta message.
 *
 */
public class DeltaMessage extends TopicMessageImpl {

    private static final Logger LOG = LoggerFactory.getLogger(DeltaMessage.class);

    /**
     * Defaults to false and is copied by the copy constructor and by newDuplicateMessage.
     */
    private boolean thisCanConflate = false;

    /**
     * Constructor.
     * @param topic
     * @param capacity
     * @throws MessageException
     */
    public DeltaMessage(String topic, int capacity) throws MessageException {
        this(topic, capacity, null);
    }

    /**
     * Constructor.
     * @param topic
     * @param capacity
     * @param topicAliasMap
     * @throws MessageException
     */
    public DeltaMessage(String topic, int capacity, TopicAliasMap topicAliasMap) throws MessageException {
        super((byte) 21,
              capacity,
              topicAliasMap,
              topic);
    }

    /**
     * Constructor
     *
     * @param buffer
     * @param topicAliasMap
     * @throws MessageException
     */
    public DeltaMessage(ByteBuffer buffer, TopicAliasMap topicAliasMap) throws MessageException {
        // The type byte comes from the buffer, so this path also decodes types other than 21,
        // which DeltaMessageAck's buffer constructor relies on.
        super(MessageUtils.getMessageType(buffer),
              buffer,
              topicAliasMap);
    }

    /**
     * Constructor
     *
     * @param message
     * @throws MessageException
     */
    public DeltaMessage(ExternalMessage message) throws MessageException {
        super(message);
    }

    /**
     * Constructor
     *
     * @param m
     * @throws MessageException
     */
    public DeltaMessage(DeltaMessage m) throws MessageException {
        super(m);
        thisCanConflate = m.thisCanConflate;
    }

    /**
     * Constructor.
     *
     * @param type
     * @param capacity
     * @param topicAliasMap
     * @param headers
     * @throws MessageException
     */
    protected DeltaMessage(byte type, int capacity, TopicAliasMap topicAliasMap, String ... headers) throws MessageException {
        super(type, capacity, topicAliasMap, headers);
    }

    /**
     * Rewrites element 0 of the given array in place with the alias. When a map is given, only the
     * map is consulted, even if it has no alias for the topic.
     */
    @Override
    void setFixedHeaders(TopicAliasMap topicAliasMap, String... fixedHeaders) throws MessageException {

        String topic = fixedHeaders[0];
        String alias = null;

        if (topicAliasMap != null) {
            alias = topicAliasMap.getAlias(topic);
        }
        else {
            alias = TopicAliasing.getAlias(topic);
        }

        if (alias != null) {
            fixedHeaders[0] = alias;
        }

        super.setFixedHeaders(topicAliasMap, fixedHeaders);
    }

    @Override
    protected void applyFixedHeaders(List<String> fixedHeaders, MessageHeaderTransformer headerTransformer) throws MessageException {

        String topicHeader = fixedHeaders.get(0);
        String topicName = null;

        if (topicHeader.startsWith("!")) {
            // Wire-format topic

            if (headerTransformer != null) {
                // The transformer must be a TopicAliasMap here or the cast throws
                // ClassCastException; a null transformer falls back to the global TopicAliasing
                // table.
                TopicAliasMap aliasMap = (TopicAliasMap) headerTransformer;

                topicName = aliasMap.getTopicName(topicHeader);

                // Unresolvable aliases are logged and fail decoding with UnknownAliasException.
                if (topicName == null) {
                    LOG.warn(I18nUtils.getText("MESSAGE_TOPIC_ALIAS_NOT_FOUND"), topicHeader);
                    throw new UnknownAliasException("Message received with unknown Topic alias " + topicHeader);
                }

                // The stored header drops the connection alias and takes the global alias, or else
                // the full name; e.g. '!x' mapping to 'a/b' with no global alias leaves 'a/b' in
                // header 0.
                topicHeader = TopicAliasing.getAlias(topicName);
                if (topicHeader == null) {
                    topicHeader = topicName;
                }

                fixedHeaders.set(0, topicHeader);
            } else {
                topicName = TopicAliasing.getTopicName(topicHeader);

                if (topicName == null) {
                    LOG.warn(I18nUtils.getText("MESSAGE_TOPIC_ALIAS_NOT_FOUND"), topicHeader);
                    throw new UnknownAliasException("Message received with unknown Topic alias " + topicHeader);
                }
            }
        } else {
            // A plain name stays as the topic name, while header 0 is swapped for a global alias
            // when one exists.
            topicName = topicHeader;

            topicHeader = TopicAliasing.getAlias(topicName);
            if (topicHeader != null) {
                fixedHeaders.set(0, topicHeader);
            }
        }

        setTopicName(topicName);
    }

    @Override
    public final boolean isDelta() {
        return true;
    }

    @Override
    TopicMessageImpl newDuplicateMessage(TopicAliasMap topicAliasMap, int capacity) throws MessageException {
        // Rebuilding from the topic name re-aliases the header through the new map.
        DeltaMessage message =  new DeltaMessage(getTopicName(), capacity, topicAliasMap);
        message.setCanConflate(thisCanConflate);
        return message;
    }

    @Override
    TopicMessageImpl duplicate(boolean copy) throws MessageException {
        // A locked message asked for a copy uses the copy constructor, which keeps the conflation
        // flag; every other case defers to the superclass.
        if (copy && isLocked()) {
            return new DeltaMessage(this);
        }
        else {
            return super.duplicate(copy);
        }
    }

    /**
     * @param from
     * @param aliasMap
     * @return a re-aliased duplicate message from the one passed in.
     * @throws MessageException
     */
    public static DeltaMessage duplicate(DeltaMessage from, TopicAliasMap aliasMap) throws MessageException {
        // Fills a fresh duplicate field by field from the source; toArray gives
        // setAndCopyFixedHeaders a new array, so no array is shared with the source.
        DeltaMessage message = (DeltaMessage) from.createDuplicateMessage(aliasMap, false);
        final List<String> allfixedHeaders = from.getFixedHeaders();
        message.setAndCopyFixedHeaders(allfixedHeaders.toArray(new String[allfixedHeaders.size()]));
        message.setHeaders(from.getHeaders());
        message.setBodyFromMessage(from);
        // Copying the type gives the duplicate the source's type byte, whatever type it was
        // created with.
        message.setMessageType(from.getMessageType());

        message.setFragmentSize(from.getFragmentSize());
        message.setFragmentedMessageLifecycle(from.getFragmentedMessageLifecycle());

        return message;
    }

    @Override
    public boolean canConflate() {
        // acks and fragments can not be conflated
        if (isAckRequired() || isFragment()) {
            return false;
        }

        return thisCanConflate;
    }

    /**
     * Set/unset ability to conflate.
     * @param canConflate
     */
    public final void setCanConflate(boolean canConflate) {
        thisCanConflate = canConflate;
    }
}
