package com.dortaria.diffusion.data.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ClientDetails;
import com.dortaria.diffusion.api.data.remote.RemoteServiceTopicData;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.remote.RemoteServiceCloseReason;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicTreeNode;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.CommandMessage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of TopicData for Remote Service Topic Data.
 *
 */
public abstract class RemoteServiceTopicDataImpl
    extends RemoteTopicDataImpl
    implements RemoteServiceTopicData {

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RemoteServiceTopicDataImpl.class);

    /**
     * Remote Service router.
     */
    private final RemoteServiceRouter theRouter;

    /**
     * The Remote Control for this Remote Service.
     */
    private RemoteControlTopicDataImpl theControlData;

    /**
     * Basic topic path of a remote domain.
     */
    private String theDomainTopicPrefix = null;

    /**
     * The protocol version used by the connected Remote Service.
     */
    private final int theServiceProtocolVersion;

    /**
     * True if the server is currently operating in duplicate service domain mode.
     */
    private final boolean thisIsInDuplicateServiceMode;


    /**
     * Constructor.
     *
     * @param source       the source of the registration message for the topic
     * @param controlData  the remote control topic data associated with the domain
     * @param options      the options to control registration for the topic
     */
    RemoteServiceTopicDataImpl(RemoteSource source, RemoteControlTopicDataImpl controlData, RemoteServiceRegisterOptions options) {
        super();
        // The router type is fixed at construction by duplicate service mode and cannot change
        // afterwards.
        if (options.isDuplicateServiceMode()) {
            theRouter = new RemoteServiceMultipleRouter(this, source);
        } else {
            theRouter = new RemoteServiceSingleRouter(this, source);
        }
        theControlData = controlData;
        theServiceProtocolVersion = options.getProtocolVersion();
        thisIsInDuplicateServiceMode = options.isDuplicateServiceMode();
    }

    @Override
    public final boolean isRemoteControl() {
        return false;
    }

    @Override
    public final boolean isRemoteService() {
        return true;
    }

    /**
     * @return The protocol version used by service.
     */
    final int getServiceProtocolVersion() {
        return theServiceProtocolVersion;
    }

    /**
     * @return True if the server is operating in duplicate service domain mode.
     */
    final boolean isDuplicateServiceMode() {
        return thisIsInDuplicateServiceMode;
    }


    final RemoteServiceRouter getRouter() {
        return theRouter;
    }

    @Override
    public final boolean sendMessageToService(TopicMessage message) throws APIException {
        // Services below protocol version 2 cannot receive N_MFP. For example, a service
        // registered with version 1 always gets an APIException here.
        if (theServiceProtocolVersion < 2) {
            throw new APIException("Service does not support message from Publisher");
        } else {
            return sendCommandToService(convertMessageToCommand("N_MFP", message));
        }
    }

    @Override
    public final RemoteControlTopicDataImpl getControlData() {
        return theControlData;
    }

    @Override
    public final String getRemoteServiceName() {
        Topic topic = getTopic();
        if (topic != null) {
            return topic.getName();
        } else {
            return null;
        }
    }

    @Override
    protected void attachedToTopic(String topicName, TopicTreeNode parent) throws APIException {
        super.attachedToTopic(topicName, parent);

        // The prefix is the topic name followed by "/", so topic "Svc" gives "Svc/". Until this
        // runs the prefix is null, and isSubdomain, expandTopicName and contractTopicName would
        // throw NullPointerException for a non-null name.
        theDomainTopicPrefix = getTopic().getName() + "/";
    }

    @Override
    public void topicRemoved() {
        super.topicRemoved();
        theRouter.topicRemoved();
    }

    public void clientUnsubscribed(TopicClient client, Topic topic) {
        // Nothing to do
    }

    @Override
    public final void populateTopicLoad(TopicMessage topicLoad) throws APIException {
        // Nothing to do
    }

    /**
     * Add a subtopic.
     *
     * The subtopic may use multi-level paths.
     *
     * @param topicName The name of the subtopic
     * @param definition The topic definition
     * @return The subtopic just added
     * @throws APIException if topic cannot be added
     */
    final TopicImpl addSubTopic(String topicName, TopicDefinition definition) throws APIException {
        Topic myTopic = getTopic();
        if (myTopic == null) {
            throw new APIException("Topic data is not attached to a topic");
        }

        // A multi-level name such as "a/b" may create intermediate levels under this topic.
        TopicImpl subTopic =  (TopicImpl) myTopic.addTopic(topicName, definition);

        // Mark all affected subdomains as such
        TopicTreeNode currentTopic = subTopic;
        // Every level from the new subtopic up to this service's topic, but not including it, is
        // marked as a subdomain. For "a/b", both b and a are marked.
        while (currentTopic != myTopic) {
            ((TopicImpl) currentTopic).setSubdomain(true);
            currentTopic = currentTopic.getParent();
        }

        return subTopic;
    }

    /**
     * Get the subtopic with the given name.
     *
     * The subtopic may use multi-level paths.
     *
     * @param topicName The name of the subtopic
     * @return The subtopic or a null if does not exist
     */
    final TopicImpl getSubTopic(String topicName) {
        Topic myTopic = getTopic();
        if (myTopic != null) {
            return (TopicImpl) myTopic.getTopic(topicName);
        } else {
            return null;
        }
    }

    /**
     * Close the remote service.
     *
     * @param reason The close reason
     */
    final void closeService(RemoteServiceCloseReason reason) {
        // The topic must be attached, because it is dereferenced without a null check.
        Topic topic = getTopic();

        // A null reason removes the topic without telling the service. The multiple router passes
        // null when its last source is removed.
        if (reason != null) {
            sendCommandToService("N_SCL", topic.getName(), reason.getReasonCode());
        }
        topic.remove();

        LOG.info(I18nUtils.getText("DATA_REMOTE_SERVICE_CLOSED"), this);
    }

    /**
     * Notify this service that a source has closed.
     *
     * @param source The disconnected source
     * @param reason The Reason for closure
     */
    final void sourceClosed(RemoteSource source, RemoteServiceCloseReason reason) {
        theRouter.sourceClosed(source, reason);
    }

    /**
     * Send a command to the service with the given arguments.
     *
     * @param command The command to send
     * @param parameters parameters to add as headers to message
     * @return True if sent successfully
     */
    final boolean sendCommandToService(String command, String... parameters) {
        try {
            // A failure to build the command is logged and reported as false rather than thrown.
            return sendCommandToService(createCommandMessage(command, parameters));
        } catch (APIException ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("DATA_REMOTE_FAILED_TO_CREATE_COMMAND_MESSAGE"), this, command, ex);
            }
            return false;
        }
    }

    /**
     * @return The primary source for the remote service.
     */
    final RemoteSource getPrimarySource() {
        return theRouter.getPrimarySource();
    }

    /**
     * Send a command message to the service.
     *
     * @param message The command message to send
     * @return True if send initiated, false otherwise
     */
    final boolean sendCommandToService(CommandMessage message) {
        return theRouter.sendCommandToService(message);
    }

    /**
     * Send a client command message to the service.
     *
     * @param client  The details of the client
     * @param message The message to send
     * @return True if send initiated, false otherwise
     */
    final boolean sendClientCommandToService(ClientDetails client, CommandMessage message) {
        return theRouter.sendClientCommandToService(client, message);
    }

    protected final CommandMessage convertMessageToCommand(String command, TopicMessage message, String... parameters) throws APIException {
        // Extra parameters come first, then the message's own headers. Parameters ("x") with
        // headers ("h1", "h2") give x, h1, h2.
        List<String> headers = new ArrayList<>();
        if (parameters != null) {
            for (String parameter : parameters) {
                headers.add(parameter);
            }
        }
        headers.addAll(message.getHeaders());

        CommandMessage commandMessage = createCommandMessage(command, message.size(), headers);

        int fragmentSize = message.getFragmentSize();
        // The fragment size is copied only when it is positive. Zero or a negative value leaves
        // the command's own setting unchanged.
        if (fragmentSize > 0) {
            commandMessage.setFragmentSize(fragmentSize);
        }
        commandMessage.setEncoding(message.getEncoding());

        commandMessage.put(message);

        return commandMessage;
    }

    /**
     * @return True if the topic name is a subdomain.
     */
    final boolean isSubdomain(String topicName) {
        if (topicName != null) {
            // A null name is never a subdomain.
            return topicName.startsWith(theDomainTopicPrefix);
        } else {
            return false;
        }
    }

    /**
     * Expand a topic name if necessary.
     *
     * @param topicName the topic name to expand
     * @return the expanded topic name
     */
    final String expandTopicName(String topicName) {
        // With prefix "Svc/", the name "a" becomes "Svc/a", and "Svc/a" is returned unchanged.
        if (topicName.startsWith(theDomainTopicPrefix)) {
            return topicName;
        } else {
            StringBuilder sb = new StringBuilder(theDomainTopicPrefix);
            sb.append(topicName);
            return sb.toString();
        }
    }

    /**
     * Contract a topic name if necessary.
     *
     * @param topicName the topic name to contract
     * @return the contracted topic name
     */
    final String contractTopicName(String topicName) {
        if (topicName.startsWith(theDomainTopicPrefix)) {
            // With prefix "Svc/", the name "Svc/a" becomes "a". Names without the prefix are
            // returned unchanged.
            return topicName.substring(theDomainTopicPrefix.length());
        } else {
            return topicName;
        }
    }

    /**
     * Message received from a client but on a subdomain of this service topic.
     *
     * @param client The client that sent the message
     * @param topic The subdomain topic the message is for
     * @param requestMessage The message from the client
     */
    public abstract void messageFromClientOnSubdomain(TopicClient client, Topic topic, TopicMessage requestMessage);

    /**
     * Message received from a source but on a subdomain of this service topic.
     *
     * @param source The source that sent the message
     * @param topic The subdomain topic the message is for
     * @param message The message from the source
     * @return true iff the message has been handled.
     */
    public abstract boolean messageFromSourceOnSubdomain(MessageSource source, Topic topic, TopicMessage message);

}
