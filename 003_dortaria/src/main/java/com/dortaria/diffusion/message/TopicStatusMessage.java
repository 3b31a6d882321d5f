package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.internal.topic.TopicAliasing;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.topic.TopicStatus;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A control message used to inform clients about changes in the state of
 *  a topic within the system.
 */
public class TopicStatusMessage extends ControlMessage {

    private String theTopicName;

    private String theTopicAlias;

    private TopicStatus theStatus;

    public TopicStatusMessage(ByteBuffer message) throws MessageException {
        super((byte) 35, message);
    }

    public TopicStatusMessage(String topicName, TopicStatus status) throws MessageException {
        super((byte) 35);

        theTopicName = topicName;
        theTopicAlias = TopicAliasing.getAlias(topicName);
        theStatus = status;

        // There are always two fixed headers: the encoded topic first and the status code second,
        // matching getNumberOfFixedHeaders.
        setFixedHeaders(
            TopicAliasing.getTopicLoadHeaderValue(topicName), status.getCode());

    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.message.MessageImpl#isTopicStatus()
     */
    public boolean isTopicStatus() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.message.MessageImpl#applyFixedHeaders(java.util.List, com.dortaria.diffusion.message.MessageHeaderTransformer)
     */
    protected void applyFixedHeaders(List<String> fixedHeaders, MessageHeaderTransformer theMap) {

        // First header is the topic name with optional trailing !<alias>

        String encodedTopic = fixedHeaders.get(0);

        // Second header is the topic state

        String state = fixedHeaders.get(1);
        // Only the REMOVED code is recognised. Any other code leaves theStatus unchanged.
        if (TopicStatus.REMOVED.getCode()
            .equals(state)) {
            theStatus = TopicStatus.REMOVED;
        }

        // Break up the topic name so we can find the topic alias if there is one specified.

        int pos = encodedTopic.indexOf("!");

        // The split is made at the first "!".
        if (pos < 0) {

            // No alias here

            theTopicName = encodedTopic;
            // Without a "!" there is no alias, and the whole header is the topic name.
            theTopicAlias = null;
        } else {

            // There is an alias specified

            theTopicName = encodedTopic.substring(0, pos);
            // The alias keeps its leading "!", so "a/b!x" gives the name "a/b" and the alias "!x".
            theTopicAlias = encodedTopic.substring(pos);

        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.message.MessageImpl#getNumberOfFixedHeaders()
     */
    protected final int getNumberOfFixedHeaders() {
        return 2;
    }

    public String getTopicName() {
        return theTopicName;
    }

    public String getTopicAlias() {
        return theTopicAlias;
    }

    public TopicStatus getStatus() {
        return theStatus;
    }

}
