/*
 * Builds Slave topic data tied to an existing master topic named in the details' attributes, and
 * reads that link back when describing a topic. createTopicData looks the master up by name in the
 * topic tree from Publishers, so the master must already exist and have publishing data when the
 * slave is added. A missing master or missing data gives TOPIC_NOT_FOUND; a failing constructor
 * gives UNEXPECTED_ERROR. createAttributes recovers the master's name from the slave data.
 */
package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.PublishingTopicData;
import com.dortaria.diffusion.api.data.SlaveTopicData;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.topics.details.SlaveTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.data.MasterTopicDataImpl;
import com.dortaria.diffusion.data.SlaveTopicDataImpl;
import com.dortaria.diffusion.topics.details.SlaveTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

/**
 * Handler for {@link SlaveTopicDetails Slave Topics}.
 *
 */
final class SlaveTopicDetailsHandler extends AbstractTopicDetailsHandler<SlaveTopicDetails> {

    /**
     * Constructor.
     *
     * @param applicationContainer
     */
    SlaveTopicDetailsHandler(ApplicationContainer applicationContainer) {
        super(applicationContainer);
    }

    @Override
    TopicData createTopicData(TopicDetails details) throws TopicAddException {

        final SlaveTopicDetails.Attributes attributes = (SlaveTopicDetails.Attributes) details.getAttributes();
        final String masterTopicName = attributes.getMasterTopic();

        // The lookup happens at add time, so a master added after this call is not found and the
        // add fails.
        final Topic masterTopic = Publishers.getTopicTree().getTopic(masterTopicName);
        if (masterTopic == null) {
            throw new TopicAddException(
                TopicAddFailReason.TOPIC_NOT_FOUND,
                "Slave data master topic " + masterTopicName + " does not exist");
        }

        final PublishingTopicData masterTopicData = masterTopic.getPublishingData();
        // A topic can exist without publishing data; this is reported with the same
        // TOPIC_NOT_FOUND reason as a missing topic, and only the message differs.
        if (masterTopicData == null) {
            throw new TopicAddException(
                TopicAddFailReason.TOPIC_NOT_FOUND,
                "Specified master topic " + masterTopicName
                + " must have Publishing Topic Data");
        }

        try {
            // The cast assumes the publishing data is MasterTopicDataImpl; another
            // PublishingTopicData type throws ClassCastException, which is not caught here.
            return new SlaveTopicDataImpl((MasterTopicDataImpl) masterTopicData);
        } catch (APIException ex) {
            throw new TopicAddException(
                TopicAddFailReason.UNEXPECTED_ERROR,
                "Error creating Slave Topic Data",
                ex);
        }
    }

    @Override
    TopicDetails.Schema createSchema(TopicImpl sourceTopic) {
        // Slave topics share one constant schema, independent of the source topic.
        return SlaveTopicDetailsImpl.SCHEMA;
    }

    @Override
    TopicDetails.Attributes createAttributes(TopicImpl sourceTopic,
        TopicDetailsAttributes.BaseAttributes baseAttributes) {
        // Walks from the slave data to the master data, then to its topic and name, giving the
        // same name form that createTopicData looks up.
        return new SlaveTopicDetailsImpl.Attributes(
            baseAttributes,
            ((SlaveTopicData) sourceTopic.getData()).getMaster().getTopic().getName());
    }

    @Override
    SlaveTopicDetails createDetails(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
        return new SlaveTopicDetailsImpl(schema, attributes);
    }

}
