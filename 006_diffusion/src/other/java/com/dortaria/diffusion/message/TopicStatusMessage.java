/*
 * Carries a topic's status in a control message of type 35 with two fixed headers, the topic
 * header and the status code. Built from a topic and status, it fills its fields directly and
 * writes those headers; built from a buffer, applyFixedHeaders fills the fields from the parsed
 * headers.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.internal.topic.TopicAliasing;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.topic.TopicStatus;

import java.nio.ByteBuffer;
import java.util.List;

public class TopicStatusMessage extends ControlMessage {

    private String theTopicName;
    private String theTopicAlias;
    private TopicStatus theStatus;

    public TopicStatusMessage(ByteBuffer buffer) throws MessageException {
        super((byte) 35, buffer);
    }

    public TopicStatusMessage(String topic, TopicStatus status) {
        super((byte) 35);
        theTopicName = topic;
        theTopicAlias = TopicAliasing.getAlias(topic);
        theStatus = status;
        // headers: topic with alias, status
        setFixedHeaders(TopicAliasing.getTopicLoadHeaderValue(topic), status.getCode());
    }

    /**
     * @return {@code true}
     */
    @Override
    public boolean isTopicStatus() {
        return true;
    }

    @Override
    protected void applyFixedHeaders(List<String> headers, MessageHeaderTransformer headerTransformer) {
        // Header 0 is the topic header and header 1 the status code; any code other than REMOVED
        // leaves theStatus unchanged, which is null for a buffer-built message.
        String topicHeader = headers.get(0);
        String statusCode = headers.get(1);
        // Only the removed status is recognised
        if (TopicStatus.REMOVED.getCode().equals(statusCode)) {
            theStatus = TopicStatus.REMOVED;
        }

        // extract the alias and topic name
        int aliasIndex = topicHeader.indexOf("!");
        if (aliasIndex < 0) {
            // Without a '!' the whole header is the name and there is no alias.
            theTopicName = topicHeader;
            theTopicAlias = null;
        }
        else {
            // The alias keeps its '!': "a/b!x" gives name "a/b" and alias "!x".
            theTopicName = topicHeader.substring(0, aliasIndex);
            theTopicAlias = topicHeader.substring(aliasIndex);
        }
    }

    @Override
    protected final int getNumberOfFixedHeaders() {
        return 2;
    }

    /**
     * @return the topicName
     */
    public String getTopicName() {
        return theTopicName;
    }

    /**
     * @return the topicAlias
     */
    public String getTopicAlias() {
        return theTopicAlias;
    }

    /**
     * @return the status
     */
    public TopicStatus getStatus() {
        return theStatus;
    }

}
