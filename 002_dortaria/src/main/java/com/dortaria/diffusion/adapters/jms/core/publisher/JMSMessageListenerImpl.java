/*
 * Takes JMS text messages, transforms the text, converts it to the topic's value type and sets it
 * through an update stream that creates the topic with the configured specification. The stream is
 * cached together with the session it was opened on, and is reopened when the session changes or
 * after a failure. Completion is asynchronous. On success the message is acknowledged in
 * CLIENT_ACKNOWLEDGE mode and the topic status is marked GREEN. On failure, handleException logs
 * the error, drops the stream and marks the status AMBER. An invalid specification, an invalid
 * path or an incompatible topic also acknowledges the message and stops every later send from this
 * listener.
 */
package com.dortaria.diffusion.adapters.jms.core.publisher;

import com.dortaria.adapters.common.client.DiffusionSessionProvider;
import com.dortaria.diffusion.adapters.jms.configuration.model.PublishingConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.TransactedMode;
import com.dortaria.diffusion.adapters.jms.core.publisher.transformation.Transformer;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of the {@link MessageListener} which receives
 * messages from JMS destination and publishes them to
 * diffusion topic.
 */
@NotThreadSafe
public final class JMSMessageListenerImpl<T> implements MessageListener {

    private static final Logger LOG = I18nLogger.getLogger(JMSMessageListenerImpl.class);

    private final Transformer messageTransformer;
    private final String diffusionTopicPath;
    private final DiffusionSessionProvider diffusionSessionProvider;
    /**
     * Built once in the constructor from the topic type and configured properties, and reused each
     * time a stream is created.
     */
    private final TopicSpecification topicSpecification;
    private final DiffusionUpdateStatusRegister statusRegister;
    private final String jmsProviderName;
    /**
     * Created lazily on the first delivery and set back to null after any failure, so the next
     * message opens a fresh stream on the current session; a new session also gets a new stream.
     */
    private volatile UpdateStream<T> updateStream;
    /**
     * The session the cached stream belongs to; deliverContent compares it by reference with the
     * current session.
     */
    private Session updateStreamSession;
    private final Function<String, T> diffusionContentConverter;
    private final Class<T> valueClass;
    private final TransactedMode transactedMode;
    /**
     * Once set to true, nothing in this class clears it. All later messages pass the checks but
     * are neither sent nor acknowledged.
     */
    private boolean failedUpdateWithNonRetryableError = false;

    public JMSMessageListenerImpl(
        PublishingConfig publishingConfig,
        Transformer messageTransformer,
        DiffusionSessionProvider diffusionSessionProvider,
        DiffusionUpdateStatusRegister statusRegister,
        String jmsProviderName,
        Function<String, T> diffusionContentConverter,
        Class<T> valueClass,
        TransactedMode transactedMode) {

        this.diffusionTopicPath = publishingConfig.getDiffusionTopic();
        this.diffusionSessionProvider = diffusionSessionProvider;
        this.messageTransformer = messageTransformer;
        this.diffusionContentConverter = diffusionContentConverter;
        this.valueClass = valueClass;
        TopicType topicType = publishingConfig.getDiffusionTopicType().getType();

        this.topicSpecification = Diffusion.newTopicSpecification(topicType)
            .withProperties(publishingConfig.getDiffusionTopicProperties());

        this.statusRegister = statusRegister;
        this.jmsProviderName = jmsProviderName;
        this.transactedMode = transactedMode;
    }

    @Override
    public void onMessage(Message message) {
        try {
            // While disconnected the message is dropped without acknowledgement and without any
            // status change.
            if (!diffusionSessionProvider.checkIfConnected()) {
                LOG.warn("Not connected to Diffusion to send topic updates.");
                return;
            }

            // A non-text message becomes a JMSException, which the first catch below only logs;
            // the status register is not touched.
            if (!(message instanceof TextMessage)) {
                throw new JMSException(String.format(
                    "Received message not of type %s but %s",
                    TextMessage.class.getName(),
                    message.getClass().getName()));
            }

            TextMessage textMessage = (TextMessage) message;

            String textMessageText = textMessage.getText();
            // Null or empty text is skipped silently, again without acknowledgement.
            if (textMessageText == null || textMessageText.isEmpty()) {
                return;
            }

            if (!failedUpdateWithNonRetryableError) {
                LOG.trace("Sending message to {}", diffusionTopicPath);
                // Transformation, session lookup, stream creation and conversion all run
                // synchronously here, so their failures reach the catch blocks below. Only the
                // result of setting the value arrives later.
                deliverContent(messageTransformer.transformToDiffusion(textMessage))
                    .whenComplete((topicCreationResult, throwable) -> {
                        try {
                            if (throwable == null) {
                                Destination jmsDestination = message.getJMSDestination();
                                LOG.trace("Successfully sent message from {} destination to '{}' Diffusion topic",
                                    jmsDestination,
                                    diffusionTopicPath);

                                // In other modes the code leaves acknowledgement to the session.
                                if (transactedMode.getValue() == javax.jms.Session.CLIENT_ACKNOWLEDGE) {
                                    message.acknowledge();
                                }

                                statusRegister.registerSuccess(jmsDestination.toString(), jmsProviderName);
                            } else {
                                handleException(textMessage, throwable);
                            }
                        } catch (JMSException ex) {
                            LOG.debug(
                                "Failed to send 'message consumed' acknowledgement to JMS provider {}.",
                                jmsProviderName,
                                ex);
                        }
                    });
            }
        } catch (JMSException | APIAdapterException ex) {
            LOG.error(
                "ADAPTERS_JMS_CANNOT_PUBLISH_TO_TOPIC",
                diffusionTopicPath,
                ex);
        } catch (RuntimeException ex) {
            try {
                if (message instanceof TextMessage) {
                    handleException((TextMessage) message, ex);
                } else {
                    LOG.error("ADAPTERS_JMS_CANNOT_PUBLISH_TO_TOPIC", diffusionTopicPath, ex);
                }
            } catch (JMSException jmsEx) {
                LOG.error("ADAPTERS_JMS_CANNOT_PUBLISH_TO_TOPIC", diffusionTopicPath, jmsEx);
            }
        }
    }

    /**
     * Shared by the asynchronous failure callback and the synchronous RuntimeException path.
     */
    private void handleException(TextMessage message, Throwable throwable) throws JMSException {
        Destination jmsDestination = message.getJMSDestination();
        if (LOG.isErrorEnabled()) {
            LOG.error(
                "Failed to send message from {} destination to '{}' Diffusion topic",
                jmsDestination,
                diffusionTopicPath,
                throwable);
        }

        // A non-retryable failure is acknowledged so the provider does not hand it back again. The
        // flag then stops this listener from sending anything else.
        if (isNonRetryableException(throwable)) {
            if (transactedMode.getValue() == javax.jms.Session.CLIENT_ACKNOWLEDGE) {
                message.acknowledge();
            }

            failedUpdateWithNonRetryableError = true;
        }

        // Dropping the stream makes the next delivery open a fresh one, even when the session is
        // unchanged.
        updateStream = null;

        // A throwable with no message gives a description ending in "due to null".
        statusRegister.registerError(jmsDestination.toString(), jmsProviderName, throwable.getMessage());
    }

    /**
     * Check if exception which occurred while updating Diffusion topic is non-retryable.
     */
    boolean isNonRetryableException(Throwable cause) {
        // Matches the throwable by its own type without unwrapping causes. Anything else,
        // including converter parse errors, counts as retryable.
        return cause instanceof TopicControl.InvalidTopicSpecificationException
            || cause instanceof TopicControl.InvalidTopicPathException
            || cause instanceof IncompatibleTopicException;
    }

    private CompletableFuture<TopicCreationResult> deliverContent(String content) {
        // Throws IllegalStateException when the provider has no current session; onMessage's
        // RuntimeException catch handles it.
        final Session session = getCurrentSession();
        UpdateStream<T> stream = updateStream;
        // A reconnect that yields a different session object forces a new stream, even when a
        // cached stream exists.
        if (stream == null || session != updateStreamSession) {
            updateStreamSession = session;
            TopicUpdate topicUpdate = session.feature(TopicUpdate.class);

            stream = topicUpdate.createUpdateStream(
                diffusionTopicPath,
                this.topicSpecification,
                valueClass);
            updateStream = stream;
        }
        // The returned future is completed by the stream; onMessage's whenComplete reacts to it.
        return stream.set(diffusionContentConverter.apply(content));
    }

    private Session getCurrentSession() {
        return diffusionSessionProvider.getCurrentSession()
            .orElseThrow(() -> new IllegalStateException("Current session is null"));
    }
}
