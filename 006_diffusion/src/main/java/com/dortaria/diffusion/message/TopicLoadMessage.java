package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.internal.topic.TopicAliasing;
import com.dortaria.diffusion.api.message.MessageException;

import java.nio.ByteBuffer;
import java.util.List;

/**
 *
 * A topic load message which loads data for a topic.
 *
 */
public class TopicLoadMessage extends TopicMessageImpl {


    /**
     * Create a new message buffer of the given capacity
     * 
     * @param topicName The topic to which this message refers
     * @param capacity The capacity of the message not including total message
     *            header
     * @exception MessageException An internal message error
     */
    public TopicLoadMessage(String topicName, int capacity)
            throws MessageException {

        // No alias map is passed, so setFixedHeaders below runs without one.
        super((byte) 0x14, capacity, null, topicName);
    }


    /**
     * Create a copy of the given message buffer, converting to a topic message
     * If the source does not have any TopicName this implies the use of a
     * short-form to respresent the topic in which case it is necessary to
     * Inflate the message using the provided map.
     * 
     * @param buffer The buffer
     * @param map The map used for inflation of the message
     * @exception MessageException Invalid values in the buffer
     */
    public TopicLoadMessage(ByteBuffer buffer,
                            TopicAliasMap map) throws MessageException {
        // The type is read from the buffer itself, so this also builds subclasses such as
        // TopicLoadMessageAck from their own bytes.
        super(MessageUtils.getMessageType(buffer), buffer, map);
    }

    /**
     * Convert an ExternalMessage into an TopicLoadMessage
     * 
     * @param extMsg The message
     * @exception MessageException Invalid values in the buffer
     */
    public TopicLoadMessage(ExternalMessage extMsg)
        throws MessageException {

        super(extMsg);
    }


    /**
     * Create a new Message of the given type
     * 
     * @param messageType The type
     * @param capacity The capacity of the buffer to be created
     * @param map The topic map used for shortform topic names
     * @param headers The headers
     * @exception MessageException An internal message error
     */
    protected TopicLoadMessage(byte messageType,
                               int capacity,
                               TopicAliasMap map,
                               String... headers) throws MessageException {
        super(messageType, capacity, map, headers);
    }


    /**
     * Create a new Message of the given type
     * 
     * @param messageType The type
     * @param capacity The capacity of the buffer to be created
     * @param map The topic map used for shortform topic names
     * @param topicName The topicName
     * @exception MessageException An internal message error
     */
    protected TopicLoadMessage(byte messageType,
                               int capacity,
                               TopicAliasMap map,
                               String topicName) throws MessageException {
        // The topic name is passed on its own. The superclass records it before setFixedHeaders
        // rewrites header 0.
        super(messageType, capacity, map, topicName);
    }

    /**
     * Copy constructor. Used by duplicateInternal()
     * @param source The source message
     * @exception MessageException  An internal message error
     */
    public TopicLoadMessage(TopicLoadMessage source)
        throws MessageException {

        // This is a field-by-field copy. Fragments and lifecycle are shared with the source, not
        // rebuilt.
        super(source);
    }


    @Override
    final void setFixedHeaders(TopicAliasMap map, String... fixedHeaders)
        throws MessageException {

        // The caller's array is changed in place, so element 0 no longer holds the plain topic
        // name after this call. The constructors record the name first for that reason.
        fixedHeaders[0] =
            TopicAliasing.getTopicLoadHeaderValue(fixedHeaders[0]);

        super.setFixedHeaders(map, fixedHeaders);
    }


    @Override
    protected void applyFixedHeaders(List<String> fixedHeaders,
                                     MessageHeaderTransformer transformer)
        throws MessageException {
        String topicName = null;
        String topicHeader = fixedHeaders.get(0);
        // A topic header may carry an alias after "!". For example "a/b!x1" splits into the name
        // "a/b" and the alias "!x1"; the "!" stays with the alias.
        int aliasStart = topicHeader.indexOf("!");
        if (aliasStart < 0) {
            topicName = topicHeader;
        }
        else {
            topicName = topicHeader.substring(0, aliasStart);

            String header = topicHeader.substring(aliasStart);
            // The alias is registered only when a transformer is given. Without one, the alias is
            // still stripped from the header.
            if (transformer != null) {
                // Any transformer passed with an aliased header has to be a TopicAliasMap.
                TopicAliasMap map = (TopicAliasMap) transformer;
                try {
                    // Register the alias against the topic name
                    map.map(topicName, header);
                }
                catch (Exception e) {
                    throw new MessageException("Invalid Topic Header", e);
                }
            }

            // Remove the alias from the header
            fixedHeaders.set(0, TopicAliasing.getTopicLoadHeaderValue(topicName));
        }

        // Whether an alias was present or not, the stored topic name never contains the "!"
        // suffix.
        setTopicName(topicName);
    }


    @Override
    public final boolean isTopicLoad() {
        return true;
    }


    @Override
    TopicMessageImpl duplicate(boolean internal)
        throws MessageException {
        // A locked internal message, for example one that has already been split into fragments,
        // is copied whole so that it keeps its fragment list. Any other case is rebuilt through
        // the superclass.
        if (internal && isLocked()) {
            return new TopicLoadMessage(this);
        }
        return super.duplicate(internal);
    }


    @Override
    TopicMessageImpl newDuplicateMessage(TopicAliasMap map,
                                         int capacity)
        throws MessageException {

        // Duplicates are always plain TopicLoadMessages built from the topic name and capacity.
        // The alias map is not used.
        return new TopicLoadMessage(getTopicName(), capacity);
    }
}
