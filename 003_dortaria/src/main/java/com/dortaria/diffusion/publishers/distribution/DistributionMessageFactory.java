/*
 * Builds the messages that DistributionController broadcasts to the other servers in the grid, all
 * for the "Distribution" topic. Each builder sets a single header holding a command code and then
 * adds the payload. The available-topics snapshot is a load message made of records, while the
 * other four are delta messages made of plain fields. Any MessageException is passed on to the
 * caller, which catches and logs it.
 */
package com.dortaria.diffusion.publishers.distribution;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;

import java.util.HashMap;
import java.util.Iterator;

public class DistributionMessageFactory
{
    /**
     * Attributes
     */
    private final String DISTRIBUTION_TOPIC = "Distribution";
    /**
     * Each header string is the decimal text of the int constant beside it. Receivers parse header
     * 0 with Integer.parseInt, so a pair that stops matching would be read as a different command.
     */
    private static final String TOPIC_SNAPSHOT_HEADER = "1";
    static final int TOPIC_SNAPSHOT_MESSAGE = 1;
    private static final String CLOSING_MESSAGE_HEADER = "2";
    static final int CLOSING_MESSAGE = 2;
    private static final String TOPIC_REMOVED_MESSAGE_HEADER = "3";
    static final int TOPIC_REMOVED_MESSAGE = 3;
    private static final String TOPIC_REFERENCED_CHANGE_MESSAGE_HEADER = "4";
    static final int TOPIC_REFERENCED_CHANGED_MESSAGE = 4;
    private static final String NEW_TOPIC_MESSAGE_HEADER = "5";
    static final int NEW_TOPIC_MESSAGE = 5;

    public TopicMessage createAvailableTopicsMessage(HashMap<String, Topic> aDistributableTopics) throws MessageException
    {
        TopicMessage msg = Publishers.createLoadMessage(DISTRIBUTION_TOPIC);
        msg.setHeaders(TOPIC_SNAPSHOT_HEADER);
        Record system = new Record();
        // The first record always describes the sending server: its VM name and its product
        // version.
        system.addFields(DiffusionVM.INSTANCE.getVMName(), DiffusionVM.getProductVersion());
        msg.putRecords(system);
        Topic topic;
        // One record is added for each topic, holding its name and reference, in HashMap order,
        // which is unspecified. For example, two topics give three records, and an empty map gives
        // only the system record.
        for (Iterator<Topic> itTopics = aDistributableTopics.values().iterator(); itTopics.hasNext(); )
        {
            topic = itTopics.next();
            // A fresh Record is made for each topic so that fields do not pile up across topics.
            system = new Record();
            system.addFields(topic.getName(),topic.getReference());
            msg.putRecords(system);
        }
        return msg;
    }

    public TopicMessage createClosingMessage() throws MessageException
    {
        TopicMessage msg = Publishers.createDeltaMessage(DISTRIBUTION_TOPIC);
        msg.setHeaders(CLOSING_MESSAGE_HEADER);
        // The only payload is this server's VM name, which identifies the server that is closing.
        msg.putFields(DiffusionVM.INSTANCE.getVMName());
        return msg;
    }

    public TopicMessage createTopicRemovedMessage(Topic aTopic) throws MessageException
    {
        TopicMessage msg = Publishers.createDeltaMessage(DISTRIBUTION_TOPIC);
        msg.setHeaders(TOPIC_REMOVED_MESSAGE_HEADER);
        // The removal message carries only the topic name, while the reference-change and
        // new-topic messages also carry the reference.
        msg.putFields(aTopic.getName());
        return msg;
    }

    public TopicMessage createTopicReferenceChangeMessage(Topic aTopic) throws MessageException
    {
        TopicMessage msg = Publishers.createDeltaMessage(DISTRIBUTION_TOPIC);
        msg.setHeaders(TOPIC_REFERENCED_CHANGE_MESSAGE_HEADER);
        msg.putFields(aTopic.getName(),aTopic.getReference());
        return msg;
    }

    public TopicMessage createNewTopicMessage(Topic aTopic) throws MessageException
    {
        TopicMessage msg = Publishers.createDeltaMessage(DISTRIBUTION_TOPIC);
        msg.setHeaders(NEW_TOPIC_MESSAGE_HEADER);
        msg.putFields(aTopic.getName(),aTopic.getReference());
        return msg;
    }
}
