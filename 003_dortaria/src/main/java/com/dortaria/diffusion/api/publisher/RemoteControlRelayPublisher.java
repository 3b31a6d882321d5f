package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicDataFactory;
import com.dortaria.diffusion.api.data.remote.RemoteControlTopicDataRelay;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.logs.I18nUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A publisher that adds a remote control relay topic.
 *
 * The control topic name is given by the control.topic property, defaulting to
 * {@link RemoteControlPublisher#DEFAULT_CONTROL_TOPIC_NAME}.
 */
public class RemoteControlRelayPublisher extends Publisher {

    private static final Logger LOG = LoggerFactory
            .getLogger(RemoteControlRelayPublisher.class);
    
    /**
     * The CONTROL_TOPIC_PROPERTY value
     */
    public static final String CONTROL_TOPIC_PROPERTY = "control.topic";

    /**
     * Null until initialLoad adds the topic.
     */
    private Topic theRemoteControlTopic = null;

    private RemoteControlTopicDataRelay theRemoteControlTopicData = null;

    /**
	 * Create the Publisher.
	 * 
	 */
	public RemoteControlRelayPublisher() {
		super();
	}

	/**
	 * Return the remote control topic.
	 *
	 * @return the remote control topic
	 */
	public final Topic getRemoteControlTopic() {
		return theRemoteControlTopic;
	}

	/**
	 * Return the remote control topic data.
	 *
	 * @return  the remote control topic data
	 */
	public final RemoteControlTopicDataRelay getRemoteControlTopicData() {
		return theRemoteControlTopicData;
	}


	/** @see com.dortaria.diffusion.api.publisher.Publisher#initialLoad()*/
	@Override
	protected void initialLoad() throws APIException {
		LOG.info(I18nUtils.getText("PUBLISHER_REMOTE_RELAY_LOADING"), getPublisherName());

		// Same property name and default as RemoteControlPublisher, so with no configuration both
		// publishers use "RemoteControl".
		String topicName = getProperty(CONTROL_TOPIC_PROPERTY);
		if (topicName == null) {
			topicName = RemoteControlPublisher.DEFAULT_CONTROL_TOPIC_NAME;
		}

		// Relay data is added as a topic with no listener or extra configuration. An exception
		// from addTopic leaves the topic field null while the data field is already set.
		this.theRemoteControlTopicData = TopicDataFactory
				.newRemoteControlRelayData();

		this.theRemoteControlTopic =
				addTopic(topicName, this.theRemoteControlTopicData);

	}

}
