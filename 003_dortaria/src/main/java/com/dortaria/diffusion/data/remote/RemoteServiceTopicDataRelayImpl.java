package com.dortaria.diffusion.data.remote;

import com.dortaria.diffusion.api.ClientDetails;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.internal.remote.RemoteControl;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.remote.RemoteServiceCloseReason;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.CommandMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of TopicData for relayed Remote Service Topic Data.
 *
 */
final class RemoteServiceTopicDataRelayImpl
    extends RemoteServiceTopicDataImpl {

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RemoteServiceTopicDataRelayImpl.class);

    /**
     * Constructor.
     *
     * @param source       the source of the registration message for the topic
     * @param controlData  the remote control topic data associated with the domain
     * @param options      the options to control registration for the topic
     */
    public RemoteServiceTopicDataRelayImpl(RemoteSource source, RemoteControlTopicDataImpl controlData,
        RemoteServiceRegisterOptions options) {

        super(source, controlData, options);
    }

    @Override
    public final TopicDataType getType() {
        return TopicDataType.REMOTE_SERVICE_RELAY;
    }

    @Override
    public boolean isEdge() {
        return false;
    }

    @Override
    public boolean isRelay() {
        return true;
    }

    @Override
    public void messageFromSource(CommandMessage message, MessageSource source) {

        String command = message.getCommand();

        // Commands other than ADD and REM are always relayed. For ADD and REM, the handler
        // decides.
        boolean relay = true;

        // ADD messages received cause the creation of a sub topic under the topic associated with the
        // remote service.
        //
        // REM messages remove existing sub topics.
        //
        if ("ADD".equals(command)) {
            relay = handleAddTopic(message);
        } else if ("REM".equals(command)) {
            relay = handleRemoveTopic(source, message);
        }
        // Relay to client path
        if (relay) {
            try {
                ((RemoteControlTopicDataRelayImpl)getControlData()).relayMessage(message);
            } catch (Exception ex) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(this + " failed to relay " + message, ex);
                }
                // Any failure to relay is treated as a lost relay connection. The service is
                // closed, which sends N_SCL and removes the topic.
                closeService(RemoteServiceCloseReason.RELAY_CONNECTION_LOST);
            }
        }
    }

    /**
     * Handle an ADD message.
     *
     * @param message the ADD command.
     * @return true if the message should be relayed
     */
    private boolean handleAddTopic(CommandMessage message) {
        boolean relay;

        String topicName = message.getHeader(0);
        if (topicName == null) {
            // A missing name is still reported back with N_ADD_ERR, and the ADD is not relayed.
            sendCommandToService("N_ADD_ERR", topicName, "Topic name not supplied");
            return false;
        }

        // Ensure the sub topic does not already exist
        if (getSubTopic(topicName) != null) {
            // A duplicate ADD is rejected and not relayed, so the existing subtopic is kept.
            sendCommandToService("N_ADD_ERR", topicName,
                    "Topic " + topicName + " already exists at relay");
            return false;
        }

        // Add topic to hierarchy with unknown type
        try {
            // The subtopic is created with type NONE, since the relay holds no data type for it.
            TopicImpl topic = addSubTopic(topicName, new TopicDefinition(TopicDataType.NONE));

            Client client = ((RemoteControlTopicDataRelayImpl)getControlData()).getEdgeConnection();
            // Without an edge connection the subtopic is still added and the ADD is still relayed.
            if (client != null) {
                client.subscribe(topic , true);
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("No relay client: {}", message);
                }
            }
            relay = true;
        } catch (Exception ex) {
            // Could not add topic to hierarchy
            sendCommandToService("N_ADD_ERR", topicName, ex.getLocalizedMessage());
            relay = false;
        }
        return relay;
    }

    /**
     * Handle an REM message.
     *
     * @param source the source.
     * @param message the remove command.
     * @return true if the message should be relayed
     */
    private boolean handleRemoveTopic(MessageSource source, CommandMessage message) {
        // REM is always relayed, even if the subtopic does not exist or its removal fails.
        String topicName = message.getHeader(0);
        try {
            // Get the sub topic
            Topic topic = getSubTopic(topicName);

            if (topic == null) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("'{}': received request to remove subtopic '{}' from '{}' but topic does not exist", this,
                        topicName, source);
                }
            } else {
                // Remove the topic
                boolean removed = topic.remove();

                if (removed) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("'{}': removed sub Topic '{}'", this, topicName);
                    }
                }
            }
        } catch (Exception ex) {
            // Could not remove topic from hierarchy ..
            if (LOG.isDebugEnabled()) {
                LOG.debug("'{}': failed to remove sub topic '{}'", this, topicName, ex);
            }
        }
        // Relay
        return true;
    }

    @Override
    public void messageFromClient(CommandMessage message, TopicClient client) {

        RemoteControlTopicDataRelayImpl controlData = (RemoteControlTopicDataRelayImpl)getControlData();

        // Commands are accepted only from the edge client. Commands from any other client are
        // logged and dropped.
        if (!controlData.isEdgeClient(client)) {
            // This Client is not authorized to talk for the relay
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_COMMAND_NOT_FROM_EDGE"), this, client);
            }
            return;
        }

        // Get the command
        String command = message.getCommand();

        // Client commands are sent on behalf of the client they name
        if (RemoteControl.isClientCommand(command)) {
            // Client commands carry the client id in header 0. They are routed on that client's
            // behalf, which may first register the client with the chosen source. None of the
            // later steps, including the N_REG handling, apply to them.
            String clientId = message.getHeader(0);
            ClientDetails clientDetails = controlData.getClientDetails(clientId);
            sendClientCommandToService(clientDetails, message);
            return;
        }
        
        // Remove any sub topic if this is a denial of addition ..
        if ("N_ADD_ERR".equals(command)) {
            // A denial from the edge removes the relay's own copy of the subtopic before the
            // denial is forwarded to the service.
            String topicName = message.getHeader(0);
            
            Topic topic = getSubTopic(topicName);
            if (topic != null) {
                topic.remove();
            }
        }

        // Send command from Edge client to remote Service
        try {
            // If the send fails, the N_REG follow-up below is skipped.
            if (!sendCommandToService(message)) {
                // Failed to send
                return;
            }
        } catch (Exception ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_FAILED_TO_SEND_MESSAGE_FROM_CLIENT_TO_SERVICE"),
                    this, client, ex.getMessage());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Exception stacktrace follows ..", ex);
                }
            }
            return;
        }
        
        if ("N_REG".equals(command)) {
            // Once N_REG has been forwarded, current client details are sent to the primary, but
            // only if that source asked for client notifications.
            RemoteSource primarySource = getPrimarySource();
            if (primarySource.doesClientNotifications()) {
                // The service wants client notifications .. send control details
                controlData.notifyClientsToSource(primarySource, controlData.getAllClientDetails());
            }
        }
    }

    @Override
    public void messageFromClientOnSubdomain(TopicClient client, Topic topic, TopicMessage requestMessage) {
        // This message is only logged
        if (LOG.isDebugEnabled()) {
            // Client messages on a subdomain are only logged. They are not forwarded to the
            // service.
            LOG.debug("{} received {} from {} for topic {}", this, requestMessage, client, topic);
        }
    }

    @Override
    public boolean messageFromSourceOnSubdomain(MessageSource source, Topic topic, TopicMessage message) {

        RemoteControlTopicDataRelayImpl controlData = (RemoteControlTopicDataRelayImpl)getControlData();

        // Relay message through the control data
        try {
            // True means the message was relayed. A relay failure closes the service and returns
            // false.
            controlData.relayMessage(message);
            return true;
        } catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("DATA_REMOTE_UNABLE_TO_RELAY_MESSAGE"),this, source, ex);
            }
            closeService(RemoteServiceCloseReason.RELAY_CONNECTION_LOST);
            return false;
        }
    }
}
