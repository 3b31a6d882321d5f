package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.CommandTopicData;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.CommandLoadMessage;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CommandNotificationMessage;
import com.dortaria.diffusion.publisher.PublisherManager;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for arbitrary command topics that may receive messages from
 * clients and sources but does not track any content of its own.
 *
 */
public abstract class CommandTopicDataImpl extends SingleStateTopicData implements CommandTopicData {

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(CommandTopicDataImpl.class);

    /**
     * {@inheritDoc}.
     */
    @Override
    public final boolean isRouting() {
        return false;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final boolean isSlave() {
        return false;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final boolean isPublishing() {
        return false;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final boolean isCommand() {
        return true;
    }

    /**
     * {@inheritDoc}.
     *
     * @return a topic load message for this topic.
     * @throws APIException if the load message cannot be created
     */
    @Override
    protected final TopicMessage createLoadMessage() throws APIException {
        // Assumes the topic is a TopicImpl, otherwise a ClassCastException is thrown. Load
        // messages use the load encoding, while command messages below use the delta encoding.
        final CommandLoadMessage message = ((TopicImpl) getTopic()).createCommandLoadMessage(getLoadCategory(), getLoadType());
        message.setEncoding(getLoadEncoding());
        return message;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final boolean canConflate() {
        return false;
    }

    /**
     * Return the load category.
     *
     * @return the category used in the CommandLoadMessage.
     */
    protected abstract String getLoadCategory();


    /**
     * Get the load type used in the CommandLoadMessage.
     *
     * @return this topic's type code by default.
     */
    protected String getLoadType() {
        return getType().getTypeCode();
    }

    /**
     * The shorter overloads all funnel into the (command, reserve, List) form, with reserve 0.
     */
    public final CommandMessage createCommandMessage(final String command,
        final String... headers) throws APIException {
        return createCommandMessage(command, 0, headers);
    }

    public final CommandMessage createCommandMessage(final String command,
        final List<String> headers) throws APIException {
        return createCommandMessage(command, 0, headers);
    }

    public final CommandMessage createCommandMessage(final String command,
        final int reserve,
        final String... headers) throws APIException {
        // Null or empty varargs become a null list, so no headers are set. The cast is needed
        // because a bare null would match both three-argument overloads.
        if (headers != null && headers.length > 0) {
            return createCommandMessage(command, reserve, Arrays.asList(headers));
        } else {
            return createCommandMessage(command, reserve, (List<String>) null);
        }
    }

    public final CommandMessage createCommandMessage(final String command,
        final int reserve,
        final List<String> headers) throws APIException {
        // The size passed on is reserve plus each header's length plus one for its delimiter. For
        // example, reserve 10 with headers "ab" and "cde" gives 10 + 3 + 4 = 17.
        int length = reserve;
        if (headers != null) {
            for (final String header : headers) {
                length += header.length() + 1;
            }
        }
        final TopicImpl topic = (TopicImpl) getTopic();
        final CommandMessage message = topic.createCommandMessage(command, length);

        final Encoding encoding = getDeltaEncoding();
        // A null delta encoding leaves the message with whatever encoding the topic gave it.
        if (encoding != null) {
            message.setEncoding(encoding);
        }

        // An empty list is treated like null, and no headers are set.
        if (headers != null && headers.size() > 0) {
            message.setHeaders(headers);
        }

        return message;
    }

    public final CommandNotificationMessage createCommandNotificationMessage(
        final String type, final String... headers) throws APIException {
        final TopicImpl topic = (TopicImpl) getTopic();
        final CommandNotificationMessage message = topic.createCommandNotificationMessage(type);

        final Encoding encoding = getDeltaEncoding();
        if (encoding != null) {
            message.setEncoding(encoding);
        }

        if (headers != null && headers.length > 0) {
            message.setHeaders(headers);
        }

        return message;
    }

    /**
     * Statistics logging is best effort. Any failure here, such as a topic name that is not in the
     * tree, is only logged at debug level, and messageFromClient is still called.
     */
    public final void receivedMessageFromClient(final CommandMessage message,
        final TopicClient client) {
        try {
            final TopicImpl topic = (TopicImpl) Publishers.getTopicTree().getTopic(message.getTopicName());
            PublisherManager.logInboundMessage(topic.getPublisher(), message, client);
        } catch (Exception e) {
            LOG.debug("Unable to log statistics for message from client", e);
        }

        messageFromClient(message, client);
    }

    /**
     * Called when a message is received from a client.
     *
     * @param message
     *            the message sent from the client.
     * @param client
     *            the client which originated the message.
     */
    public abstract void messageFromClient(CommandMessage message,
        TopicClient client);

    /**
     * Same pattern as receivedMessageFromClient. A logging failure never stops messageFromSource
     * from running.
     */
    public final void receivedMessageFromSource(final CommandMessage message,
        final MessageSource source) {
        try {
            final TopicImpl topic = (TopicImpl) Publishers.getTopicTree().getTopic(message.getTopicName());
            PublisherManager.logInboundMessage(topic.getPublisher(), message, source);
        } catch (Exception e) {
            LOG.debug("Unable to log statistics for message from client", e);
        }

        messageFromSource(message, source);
    }

    /**
     * Called when a message is received from a source. The default logs a
     * warning that the message was not handled.
     *
     * @param message
     *            the message sent from the source.
     * @param source
     *            the source which originated the message.
     */
    public void messageFromSource(CommandMessage message,
        MessageSource source) {
        // The check skips the I18n text lookup when warnings are disabled.
        if (LOG.isWarnEnabled()) {
            LOG.warn(I18nUtils.getText("DATA_UNHANDLED_COMMAND_MESSAGE"),
                message, source, this);
        }
    }
}
