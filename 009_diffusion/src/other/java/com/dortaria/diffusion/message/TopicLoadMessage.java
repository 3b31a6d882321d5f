package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;
import com.dortaria.diffusion.topic.TopicAliasMap;
import com.dortaria.diffusion.topic.TopicAliasing;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Implementation of a topic load message.
 *
 */
public final class TopicLoadMessage extends TopicMessageImpl {
    /**
     * Create a new message for given topic.
     *
     * @param aTopic
     * @throws MessageException
     */
    public TopicLoadMessage(String aTopic) throws MessageException {
        // Inbound load messages built through this constructor carry no alias table, so
        // setTopicHeader receives null here.
        super((byte) 20, aTopic, null, null);
    }

    /**
     * Create a new message for given topic.
     *
     * @param aTopic
     * @param aBufferPool
     * @throws MessageException
     */
    public TopicLoadMessage(String aTopic, ByteBufferPool aBufferPool)
            throws MessageException {
        super((byte) 20, aTopic, aBufferPool, null);
    }

    /**
     * Inbound message constructor.
     *
     * @param aByteBuffer
     * @param aBufferPool
     * @param aTopicAliasTable 
     * @throws MessageException 
     */
    public TopicLoadMessage(ByteBuffer aByteBuffer,
        ByteBufferPool aBufferPool,
        TopicAliasMap aTopicAliasTable)
        throws MessageException {
        // The alias table is handed to the superclass along with the buffer.
        super((byte) 20,
            aByteBuffer,
            aBufferPool,
            aTopicAliasTable);
    }

    /**
     * Construct a Topic Load message from a DataMessage.
     *
     * @param aTopic
     * @param aMessage
     * @throws MessageException 
     */
    public TopicLoadMessage(String aTopic, DataMessageImpl aMessage)
        throws MessageException {
        // The buffer pool, headers and body come from aMessage.
        super((byte) 20, aTopic, aMessage);
    }

    /**
     * Sets the topic header depending on whether topic aliasing is in place.
     *
     * @param aTopicString
     * @param aTopicAliasTable 
     * @throws MessageException 
     */
    @Override
	void setTopicHeader(String aTopicString, TopicAliasMap aTopicAliasTable)
        throws MessageException {
        // Construct the fixed header.
        super.setTopicHeader(
            TopicAliasing.getTopicLoadHeaderValue(aTopicString),
            aTopicAliasTable);
    }

    /**
     * Apply the fixed headers of the Topic Load message.
     * Validate the topic header.
     * 
     * @param aList
     * @param aHeaderTransformer 
     * @throws MessageException 
     */
    @Override
	protected void applyFixedHeaders(List<String> aList,
        MessageHeaderTransformer aHeaderTransformer)
        throws MessageException {
        // The header is either a plain topic name or a topic followed by an alias starting at "!".
        String topic = null;

        // An empty list throws here; the index error is not wrapped in a MessageException.
        final String topicHeader = aList.get(0);

        // Determine if topic alias table is in place.
        final int aliasIndex = topicHeader.indexOf("!");
        if (aliasIndex < 0) {
            topic = topicHeader;
        } else {
            // The alias keeps its leading "!". For example "a/b!x" gives topic "a/b" and alias
            // "!x".
            final String alias = topicHeader.substring(aliasIndex);
            topic = topicHeader.substring(0, aliasIndex);

            // Without a transformer the alias is dropped, but the header is still rewritten below.
            if (aHeaderTransformer != null) {
                // A transformer that is not a TopicAliasMap fails the cast here and is reported as
                // an invalid header.
                try {
                    ((TopicAliasMap) aHeaderTransformer)
                        .map(topic, alias);
                } catch (final Exception exception) {
                    throw new MessageException(
                        "Invalid Topic Header", exception);
                }
            }

            // Update the topic header
            aList.set(0, TopicAliasing.getTopicLoadHeaderValue(topic));
        }

        // Set the topic
        setTopicName(topic);
    }

    @Override
    public final boolean isTopicLoad() {
        return true;
    }

    @Override
    TopicMessageImpl createDuplicateMessage()
        throws MessageException {
        // setAckRequired adds an ID from AckManager.nextMessageId() to the copy. A timeout of -1
        // stays -1 through setAckTimeout.
        TopicLoadMessage loadMessage = new TopicLoadMessage(
            getTopicName(), getBufferPool());

        if (isAckRequired()) {
            loadMessage.setAckRequired();
            loadMessage.setAckTimeout(getAckTimeout());
        }

        return loadMessage;
    }
}
