package com.dortaria.diffusion.adapters.jms.core.subscriber;

import com.dortaria.adapters.common.client.DiffusionSessionProvider;
import com.dortaria.diffusion.adapters.jms.configuration.model.CorrelationIdSelector;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSPublicationOptionsConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.SubscriberTopicDetail;
import com.dortaria.diffusion.adapters.jms.core.jmsprovider.JMSProvider;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * JMS publisher class to publish JMS message to given Destination
 */
@NotThreadSafe
public final class JMSPublisher {
    private static final Logger LOG = I18nLogger.getLogger(JMSPublisher.class);
    private final DiffusionSessionProvider diffusionSessionProvider;
    private final SubscriberTopicDetail topicDetail;
    private final JMSPublicationDestinationCreator jmsPublicationDestinationCreator;
    private final String jmsProviderName;
    private final JMSPublicationOptionsConfig jmsPublicationOptionsConfig;
    private final JMSUpdateStatusRegister statusRegister;
    /**
     * One TextMessage is reused for every publish. Its text and correlation ID are overwritten on
     * each send.
     */
    private final TextMessage textMessage;
    private final CorrelationIdSelector correlationIdSelector;
    private final String serviceName;

    /**
     * Both stay null until start is called, and publish depends on them, so start must come first.
     */
    private MessageProducer messageProducer;
    private Session jmsSession;

    /**
     * Construct JMS publisher
     * @param diffusionSessionProvider with diffusion session
     * @param topicDetail configured topic detail
     * @param jmsPublicationDestinationCreator to create final JMS destination
     * @param jmsProviderName provider name to be used for JMS destination publication
     * @param jmsPublicationOptionsConfig to be used for JMS producer
     * @param statusRegister to be updated for any JMS publication issues
     * @param textMessage - to be used for publication
     * @param correlationIdSelector - to be used to set the JMS correlation ID
     * @param serviceName - which is opted to register for
     */
    public JMSPublisher(DiffusionSessionProvider diffusionSessionProvider,
                        SubscriberTopicDetail topicDetail,
                        JMSPublicationDestinationCreator jmsPublicationDestinationCreator,
                        String jmsProviderName,
                        JMSPublicationOptionsConfig jmsPublicationOptionsConfig,
                        JMSUpdateStatusRegister statusRegister,
                        TextMessage textMessage,
                        CorrelationIdSelector correlationIdSelector,
                        String serviceName) {
        this.diffusionSessionProvider = diffusionSessionProvider;
        this.topicDetail = topicDetail;
        this.jmsPublicationDestinationCreator = jmsPublicationDestinationCreator;
        this.jmsProviderName = jmsProviderName;
        this.jmsPublicationOptionsConfig = jmsPublicationOptionsConfig;
        this.statusRegister = statusRegister;
        this.textMessage = textMessage;
        this.correlationIdSelector = correlationIdSelector;
        this.serviceName = serviceName;
    }


    /**
     * Start sending JMS messages from this publisher
     * @param session to create a JMS message producer
     * @throws JMSException if session is not valid
     */
    public void start(Session session) throws JMSException {
        // The session is kept so publish can create a destination per topic on the same session as
        // the producer.
        jmsSession = session;
        // A producer without a destination lets each send name its own destination.
        messageProducer = session.createProducer(null);
    }

    /**
     * Close the JMS producer and publisher instance
     */
    public void close() {
        if (messageProducer != null) {
            try {
                messageProducer.close();
            } catch (JMSException ex) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("Failed to close JMS Publisher for '{}' provider mapped with diffusion selector: {}.",
                            jmsProviderName, topicDetail.getDiffusionTopic(), ex);
                }
            }
            // Clearing the field makes a second close a no-op. The JMS session itself is not
            // closed here.
            messageProducer = null;
        }
    }

    /**
     * Publish content to destination through the producer
     * @param content to be published
     * @param diffusionTopic - to create JMS destination name
     */
    public void publish(String content, String diffusionTopic) {
        // The name is computed once per topic detail and path and then taken from the creator's cache.
        String destinationName = jmsPublicationDestinationCreator.get(topicDetail, diffusionTopic);
        try {
            Destination destination = JMSProvider.createDestination(jmsSession, destinationName,
                    topicDetail.getDestinationType());

            // The correlation ID is set before the send, so it travels with this update.
            if (correlationIdSelector != null) {
                setCorrelationId();
            }

            textMessage.setText(content);

            // Without publication options, the producer's own delivery mode, priority and
            // time-to-live are used.
            if (jmsPublicationOptionsConfig == null) {
                messageProducer.send(destination, textMessage);
            } else {
                messageProducer.send(destination, textMessage,
                        jmsPublicationOptionsConfig.getDeliveryMode().getValue(),
                        jmsPublicationOptionsConfig.getPriority().intValue(),
                        jmsPublicationOptionsConfig.getTtl().intValue());
            }

            // JMS failures are caught, logged and recorded as an error status. They are never
            // thrown to the caller, so one failed send does not stop the stream.
            statusRegister.registerSuccess(
                destination.toString(), jmsProviderName, diffusionTopic, serviceName);
        } catch (JMSException ex) {
            LOG.error("Failed to publish update to JMS provider {} to {} destination from {} diffusionTopic",
                jmsProviderName, destinationName, diffusionTopic, ex);

            statusRegister.registerError(
                diffusionTopic, jmsProviderName, ex.getMessage(), serviceName);
        }
    }

    /**
     * PRINCIPAL uses the session principal and SESSIONID uses the session ID as text. With no
     * current Diffusion session, the message keeps any correlation ID it already carried.
     */
    void setCorrelationId() throws IllegalStateException, JMSException {
        final com.dortaria.diffusion.client.session.Session diffusionSession
            = diffusionSessionProvider.getCurrentSession().orElse(null);

        if (diffusionSession == null) {
            LOG.warn("Null diffusion session found when trying to set correlation Id for JMS textMessage. "
                + "Hence, JMSCorrelationID will not be set.");
        } else if (CorrelationIdSelector.PRINCIPAL.equals(correlationIdSelector)) {
            textMessage.setJMSCorrelationID(diffusionSession.getPrincipal());
        } else if (CorrelationIdSelector.SESSIONID.equals(correlationIdSelector)) {
            textMessage.setJMSCorrelationID(diffusionSession.getSessionId().toString());
        }
    }
}
