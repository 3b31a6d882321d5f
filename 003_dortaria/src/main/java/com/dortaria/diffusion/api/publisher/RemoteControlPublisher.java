package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.connection.ConnectionFactory;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.data.TopicDataFactory;
import com.dortaria.diffusion.api.data.remote.RemoteControlRelayDetails;
import com.dortaria.diffusion.api.data.remote.RemoteControlTopicDataEdge;
import com.dortaria.diffusion.api.data.remote.RemoteControlTopicDataListener;
import com.dortaria.diffusion.api.data.remote.RemoteServiceTopicData;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.logs.I18nUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A publisher that adds a remote control topic, optionally connected to a relay server,
 * and logs remote service registrations and messages.
 * 
 * The following properties are supported:
 * <ul>
 * <li>control.topic: The name of the control topic, defaulting to "RemoteControl"
 * <li>relay: If true, the control topic data is configured to use a relay server
 * <li>relay.host: The host of the relay server (required when relay is true)
 * <li>relay.port: The port of the relay server
 * <li>relay.input.buffer.size: The input buffer size of the relay connection
 * <li>relay.retry.interval: The retry interval of the relay connection
 * <li>relay.outbound.queue: The outbound message queue definition of the relay
 * </ul>
 */
public class RemoteControlPublisher extends Publisher implements
        RemoteControlTopicDataListener {

    private static final Logger LOG = LoggerFactory
            .getLogger(RemoteControlPublisher.class);

    /**
     * The DEFAULT_CONTROL_TOPIC_NAME value
     */
    public static final String DEFAULT_CONTROL_TOPIC_NAME = "RemoteControl";

    /**
     * The CONTROL_TOPIC_PROPERTY value
     */
    public static final String CONTROL_TOPIC_PROPERTY = "control.topic";

    /**
     * The RELAY_PROPERTY value
     */
    public static final String RELAY_PROPERTY = "relay";

    /**
     * The RELAY_HOST_PROPERTY value
     */
    public static final String RELAY_HOST_PROPERTY = "relay.host";

    /**
     * The RELAY_PORT_PROPERTY value
     */
    public static final String RELAY_PORT_PROPERTY = "relay.port";

    /**
     * The RELAY_INPUT_BUFFER_PROPERTY value
     */
    public static final String RELAY_INPUT_BUFFER_PROPERTY =
    "relay.input.buffer.size";

    /**
     * The RELAY_RETRY_INTERVAL_PROPERTY value
     */
    public static final String RELAY_RETRY_INTERVAL_PROPERTY =
    "relay.retry.interval";

    /**
     * The RELAY_OUTBOUND_QUEUE_PROPERTY value
     */
    public static final String RELAY_OUTBOUND_QUEUE_PROPERTY =
    "relay.outbound.queue";


    /**
     * Stays null until initialLoad has added the topic, so the getter returns null before loading.
     */
    private Topic theRemoteControlTopic = null;

    /**
     * Set early in initialLoad, so it can be non-null while the topic is still null if a later
     * step throws.
     */
    private RemoteControlTopicDataEdge theRemoteControlTopicData = null;

    /**
     * Create the Publisher.
     *
     */
    public RemoteControlPublisher() {
        super();
    }

    /**
     * Return the remote control topic
     *
     * @return a Topic
     */
    public final Topic getRemoteControlTopic() {
        return theRemoteControlTopic;
    }

    /**
     * Return the remote control topic data
     *
     * @return the remote control topic data
     */
    public final RemoteControlTopicDataEdge getRemoteControlTopicData() {
        return theRemoteControlTopicData;
    }

    /** @see com.dortaria.diffusion.api.publisher.Publisher#initialLoad()*/
    @Override
    protected void initialLoad() throws APIException {
        LOG.info(I18nUtils.getText("PUBLISHER_REMOTE_LOADING_PUBLISHER"), getPublisherName());

        // The data is created first because the listener, relay and subclass setup below all act
        // on it before it becomes a topic.
        theRemoteControlTopicData = TopicDataFactory.newRemoteControlData();

        String controlTopicName = getProperty(CONTROL_TOPIC_PROPERTY);
        // Only a missing property falls back to the default name. An empty value is used as it
        // stands.
        if (controlTopicName == null) {
            controlTopicName = DEFAULT_CONTROL_TOPIC_NAME;
        }

        // The listener is registered before the data is configured or added as a topic.
        theRemoteControlTopicData.addListener(this);

        // Relay settings are applied before prepareRemoteControl, so a subclass override runs on
        // data that already has its relay. Both run before addTopic.
        if (getBooleanProperty(RELAY_PROPERTY)) {
            prepareRelay(theRemoteControlTopicData);
        }
        prepareRemoteControl(theRemoteControlTopicData);

        // The topic is stored only if every step above succeeded; an APIException from relay or
        // subclass setup leaves it null.
        theRemoteControlTopic = addTopic(controlTopicName, theRemoteControlTopicData);
    }

    /**
     * Configures the remote control topic data to connect to the relay
     * server given by the relay properties.
     *
     * @param controlData
     *            the control data instance
     * @throws APIException
     *             on error
     */
    private void prepareRelay(RemoteControlTopicDataEdge controlData)
            throws APIException {
        String relayHost = getProperty(RELAY_HOST_PROPERTY);

        // The host is the only relay property that must be present. Port, buffer, retry and queue
        // are not checked for presence here.
        if (relayHost == null) {
            throw new APIException(
            "Relay requested but relay.host not specified");
        }

        int relayPort = getIntegerProperty(RELAY_PORT_PROPERTY);

        ServerDetails serverDetails =
        ConnectionFactory.createServerDetails("dpt://" + relayHost
        + ":" + relayPort);

        // default input buffer size in bytes
        int relayInputBufferSize = 262144;

        // The default of 262144 bytes is 256 * 1024 (256 KiB). It is replaced only when the
        // property is present.
        if (hasProperty(RELAY_INPUT_BUFFER_PROPERTY)) {
            relayInputBufferSize =
            getBytesProperty(RELAY_INPUT_BUFFER_PROPERTY);
        }

        // The buffer size is set on the server details before they are wrapped in the relay
        // details below.
        serverDetails.setInputBufferSize(relayInputBufferSize);

        RemoteControlRelayDetails relayDetails =
        new RemoteControlRelayDetails(serverDetails);

        // default retry interval in milliseconds
        long relayRetryInterval = 10000L;

        // The default of 10000 ms is a 10 second retry interval, replaced only when the property
        // is present.
        if (hasProperty(RELAY_RETRY_INTERVAL_PROPERTY)) {
            relayRetryInterval =
            getMillisProperty(RELAY_RETRY_INTERVAL_PROPERTY);
        }

        relayDetails.setRetryInterval(relayRetryInterval);

        // With no queue property, the relay details keep whatever queue definition they start
        // with.
        if (hasProperty(RELAY_OUTBOUND_QUEUE_PROPERTY)) {
            relayDetails.setOutboundMessageQueueDefinition(getProperty(
            RELAY_OUTBOUND_QUEUE_PROPERTY));
        }

        // The relay is attached only after host, port, buffer, retry and queue settings are all
        // applied.
        controlData.setRelay(relayDetails);
        LOG.info(I18nUtils.getText("PUBLISHER_REMOTE_CONNECT_TO_RELAY_SERVER"), getPublisherName(), relayHost, relayPort);

    }

    /**
     * Override this method to specify the configuration of the
     * RemoteControlTopicData (the default behaviour is to do nothing).
     *
     * @param controlData the remote control data that needs configuring
     * @throws APIException if a configuration failure is detected
     */
    protected void prepareRemoteControl(RemoteControlTopicDataEdge controlData)
            throws APIException {
        // nothing to do here
    }

    /** @see com.dortaria.diffusion.api.data.remote.RemoteControlTopicDataListener#serviceRegistered(com.dortaria.diffusion.api.data.remote.RemoteServiceTopicData)*/
    @Override
    public void serviceRegistered(RemoteServiceTopicData serviceData) {
        LOG.info(I18nUtils.getText("PUBLISHER_REMOTE_REMOTE_SERVICE_REGISTERED"), getPublisherName(), serviceData);
    }

    /** @see com.dortaria.diffusion.api.data.remote.RemoteControlTopicDataListener#serviceUnregistered(com.dortaria.diffusion.api.data.remote.RemoteServiceTopicData)*/
    @Override
    public void serviceUnregistered(RemoteServiceTopicData serviceData) {
        LOG.info(I18nUtils.getText("PUBLISHER_REMOTE_REMOTE_SERVICE_UNREGISTERED"), getPublisherName(), serviceData);
    }

    /** @see com.dortaria.diffusion.api.data.remote.RemoteControlTopicDataListener#messageFromService(RemoteServiceTopicData, TopicMessage)*/
    @Override
    public void messageFromService(RemoteServiceTopicData serviceData,
            TopicMessage message) {
        LOG.info(I18nUtils.getText("PUBLISHER_REMOTE_MESSAGE_FROM_REMOTE_SERVICE"), getPublisherName(), serviceData, message);

    }

}
