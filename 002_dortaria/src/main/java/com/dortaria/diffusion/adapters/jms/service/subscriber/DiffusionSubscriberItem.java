package com.dortaria.diffusion.adapters.jms.service.subscriber;

import com.dortaria.adapters.common.gateway.status.DiffusionSubscriptionStatusRegister;
import com.dortaria.diffusion.adapters.jms.core.subscriber.ValueStreamImpl;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.gateway.Gateway;

import javax.jms.JMSException;
import javax.jms.Session;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a Diffusion subscription consisting of the Diffusion topic selector and its corresponding Diffusion value stream.
 * This class is not thread safe.
 */
@NotThreadSafe
public final class DiffusionSubscriberItem {

    private static final Logger LOG = LoggerFactory.getLogger(DiffusionSubscriberItem.class);

    private final DiffusionSubscriptionStatusRegister diffusionSubscriptionStatusRegister;
    private final String diffusionTopic;
    private final String scope;
    private final String statusKey;
    private final ValueStreamImpl valueStream;

    /**
     * Constructor for {@link DiffusionSubscriberItem}.
     * @param diffusionSubscriptionStatusRegister Diffusion subscription status register from which subscription status can be obtained.
     * @param diffusionTopic Diffusion topic selector which makes up part of the Diffusion subscription.
     * @param scope The selection scope the selector is subscribed in, so that unsubscribing it leaves the
     *              subscriptions of other services to the same topics.
     * @param valueStream The value stream to add to Diffusion to handle responding to received Diffusion messages.
     */
    public DiffusionSubscriberItem(
        DiffusionSubscriptionStatusRegister diffusionSubscriptionStatusRegister,
        String diffusionTopic,
        String scope,
        ValueStreamImpl valueStream) {
        this.diffusionSubscriptionStatusRegister = diffusionSubscriptionStatusRegister;
        this.diffusionTopic = diffusionTopic;
        this.scope = scope;
        this.statusKey = scope + " " + diffusionTopic;
        this.valueStream = valueStream;        
    }

    /**
     * Get the Diffusion topic selector used in the Diffusion subscription.
     * @return String Diffusion topic selector.
     */

    public String getDiffusionTopic() {
        return diffusionTopic;
    }

    /**
     * Start the JMS publisher.
     * @param jmsSession The JMS session the publisher is started with.
     * @throws JMSException if the publisher cannot be started.
     */
    public void startJmsPublisher(Session jmsSession) throws JMSException {
        // The session belongs to the owning service. This item only starts its publisher with it.
        valueStream.getJmsPublisher().start(jmsSession);
    }
    
    /**
     * Close the JMS publisher and, if topics are available, remove the value stream and unsubscribe from the
     * Diffusion topic selector.
     * @param topics The Diffusion client topics API.
     */
    public void shutdown(Topics topics) {
        // The JMS publisher is always closed, even when there is no Topics API to unsubscribe
        // with.
        closeJMSPublisher();

        // A null topics means no Diffusion session has supplied one yet, so only the JMS side can
        // be shut down.
        if (topics != null) {
            topics.removeStream(valueStream);
            unSubscribe(topics);
        }
    }

    /**
     * Close the JMS publisher.
     */
    public void closeJMSPublisher() {
        valueStream.getJmsPublisher().close();   
    }

    /**
     * Subscribe to the Diffusion topic path.
     * @param topics The Diffusion Topics API.
     */
    public void subscribe(Topics topics) {
        // The outcome arrives asynchronously. It is recorded under the scope and selector, the same
        // key getSubscriptionStatus reads back.
        topics.subscribe(diffusionTopic, scope).whenComplete(
                (result, ex) -> {
                    if (ex != null) {
                        registerSubscriptionFailure(ex);
                    }
                    else {
                        // The stream is added once the selector is subscribed, so it gets each topic's
                        // current value once, also while an earlier subscription of it still ends.
                        topics.addStream(diffusionTopic, Bytes.class, valueStream);
                        LOG.info("Subscribed to Diffusion topic selector: {}", diffusionTopic);
                        diffusionSubscriptionStatusRegister.registerSuccess(
                            statusKey,
                            "Subscribed to selector: " + diffusionTopic);
                    }
                }
        );
    }

    /**
     * Unsubscribe from the Diffusion topic path.
     * @param topics The Diffusion Topics API.
     */
    public void unSubscribe(Topics topics) {
        topics.unsubscribe(diffusionTopic, scope).whenComplete(
                (result, ex) -> {
                    if (ex != null) {
                        // A failed unsubscribe is logged at info level but registered as an error
                        // status.
                        LOG.info("Failed to unsubscribe from Diffusion topic selector: {}", diffusionTopic, ex);

                        diffusionSubscriptionStatusRegister.registerError(
                            statusKey,
                            "Failed to unsubscribe selector " + diffusionTopic + ". " + ex.getMessage());
                    }
                    else {
                        LOG.debug("Unsubscribed from Diffusion topic {}", diffusionTopic);

                        diffusionSubscriptionStatusRegister.registerSuccess(
                            statusKey,
                            "Unsubscribed selector " + diffusionTopic);
                    }
                }
        );
    }

    /**
     * Returns the current status of the subscription.
     * @return the current status of the subscription.
     */
    public Gateway.StatusItem getSubscriptionStatus() {
        // Can be null before any outcome is registered; DiffusionSubscriberService skips a null
        // result.
        return diffusionSubscriptionStatusRegister.getStatusItem(statusKey);
    }

    /**
     * The registered text ends with ex.getMessage(), which shows as "null" when the exception has
     * no message.
     */
    private void registerSubscriptionFailure(Throwable ex) {
        LOG.error("Failed to subscribe to {} topic path in Diffusion", diffusionTopic, ex);
        final String description = "Failed to subscribe selector: " + diffusionTopic;
        diffusionSubscriptionStatusRegister.registerError(statusKey, description + ". " + ex.getMessage());
    }

}
