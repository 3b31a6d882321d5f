package com.dortaria.diffusion.adapters.jms.service.subscriber;

import com.dortaria.diffusion.adapters.jms.configuration.model.DiffusionSubscription;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;

import net.jcip.annotations.ThreadSafe;

/**
 * Creates the text message that a JMS publisher reuses for every update, with the configured
 * JMSType header and message properties already set.
 */
@ThreadSafe
public final class TextMessageCreator {

    /**
     * @param session the session to create the message with
     * @param messageHeaders the configured headers, or null
     * @param messageProperties the configured string properties, or null
     * @return a new text message
     * @throws JMSException if the message cannot be created or set up
     */
    public TextMessage create(
        Session session,
        DiffusionSubscription.MessageHeaders messageHeaders,
        Map<String, String> messageProperties) throws JMSException {

        final TextMessage textMessage = session.createTextMessage();
        if (messageHeaders != null && messageHeaders.getJmsType() != null) {
            textMessage.setJMSType(messageHeaders.getJmsType());
        }
        if (messageProperties != null) {
            for (Map.Entry<String, String> property : messageProperties.entrySet()) {
                textMessage.setStringProperty(property.getKey(), property.getValue());
            }
        }
        return textMessage;
    }
}
