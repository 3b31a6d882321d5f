/*
 * Binds one message listener to one destination through a consumer created on a JMS session
 * supplied by the caller, optionally with a selector and noLocal flag. Start and close outcomes
 * are recorded in the consumer status register under destination text plus provider name. start
 * and close are synchronized and share the messageConsumer field. close does nothing until a
 * consumer exists, and clears the field only when closing succeeds, so a failed close leaves the
 * consumer in place for another attempt.
 */
package com.dortaria.diffusion.adapters.jms.core.publisher;

import com.dortaria.diffusion.adapters.jms.configuration.model.JMSSubscriptionOptions;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Manages individual subscriptions to JMS node.
 * For each destination there is one JMS subscription.
 */
@ThreadSafe
public final class JMSSubscription {
    private static final Logger LOG = I18nLogger.getLogger(JMSSubscription.class);

    private final Destination destination;
    private final MessageListener messageListener;
    private final String destinationName;
    private final JMSSubscriptionOptions jmsSubscriptionOptions;
    private final JMSConsumerStatusRegister jmsConsumerStatusRegister;

    /**
     * Null before start and after a successful close. It is guarded by this object's monitor in
     * start and close.
     */
    private MessageConsumer messageConsumer;

    /**
     * Constructor.
     */
    public JMSSubscription(
        final Destination destination,
        final MessageListener messageListener,
        final JMSSubscriptionOptions jmsSubscriptionOptions,
        final JMSConsumerStatusRegister jmsConsumerStatusRegister) {
        this.destination = destination;
        this.messageListener = messageListener;
        // Computed from destination.toString(), so destination must be non-null. It only reads
        // destination, which is already assigned at this point.
        this.destinationName = getDestination();
        this.jmsSubscriptionOptions = jmsSubscriptionOptions;
        this.jmsConsumerStatusRegister = jmsConsumerStatusRegister;
    }

    /**
     * Registers {@link JMSSubscription#messageListener} to subscribe to {@link JMSSubscription#destination}.
     * <p>
     * JMS exceptions thrown during subscription creation will be logged
     */
    public synchronized void start(final Session session, final String providerName) {
        try {
            // If createConsumer throws, the field keeps its earlier value. If setMessageListener
            // throws, the new consumer stays stored without a listener, and a later close still
            // closes it.
            this.messageConsumer = createMessageConsumer(session);
            messageConsumer.setMessageListener(messageListener);
            LOG.info("Registered message listener for {} destination", destinationName);
            jmsConsumerStatusRegister.registerStart(destinationName, providerName);
        } catch (JMSException ex) {
            // The status becomes RED and the exception is not rethrown, so callers learn of the
            // failure only from the log and the status entry.
            if (LOG.isErrorEnabled()) {
                LOG.error("ADAPTERS_JMS_UNABLE_TO_CREATE_SUBSCRIPTION", destinationName, ex.getMessage(), ex);
            }
            jmsConsumerStatusRegister.registerStartError(destinationName, providerName);
        }
    }

    /**
     * Closes JMS consumer of this subscription.
     */
    public synchronized void close(String jmsProvider) {
        // Nothing happens, and no status is written, when start never created a consumer or the
        // consumer is already closed.
        if (messageConsumer != null) {
            try {
                messageConsumer.close();
                jmsConsumerStatusRegister.registerClose(destinationName, jmsProvider);
                // Cleared only after a successful close, so a second call to close is a no-op.
                messageConsumer = null;
            } catch (JMSException ex) {
                LOG.error("Failed to close JMS Message consumer for '{}' destination.", destinationName, ex);
                // The consumer reference is kept, so a later close tries again.
                jmsConsumerStatusRegister.registerCloseError(destinationName, jmsProvider);
            }
        }
    }

    public String getDestination() {
        return destination.toString();
    }

    /**
     * The identifier must be built the way the register builds it, destination text followed by
     * provider name, or null is returned for an entry that exists.
     */
    public Gateway.StatusItem getConsumerStatus(String identifier) {
        return jmsConsumerStatusRegister.getStatusItem(identifier);
    }

    private MessageConsumer createMessageConsumer(final Session session) throws JMSException {
        // Without options the consumer has no selector and receives local messages too.
        if (jmsSubscriptionOptions == null) {
            messageConsumer = session.createConsumer(destination);
        } else {
            String selector = jmsSubscriptionOptions.getSelector();
            boolean noLocal = jmsSubscriptionOptions.isNoLocal();
            LOG.debug(
                "Creating JMS messageConsumer for {} destination with {} selector and {} noLocal flag",
                destinationName,
                selector,
                noLocal);

            // Under JMS, a null or empty selector means no filtering. noLocal only affects topics,
            // where it drops messages published on the same connection.
            messageConsumer = session.createConsumer(destination, selector, noLocal);
        }
        return messageConsumer;
    }
}
