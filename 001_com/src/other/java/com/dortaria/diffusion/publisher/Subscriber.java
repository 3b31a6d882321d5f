package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.api.publisher.ClientSubscriptionValidationPolicy;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Subscription;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.queues.MessageQueueLimitException;

/**
 * Represents a subscription registered on a client for a given topic.<br>
 * Listens for messages from the <code>PublisherTopic</code> and sends
 * them to designated <code>Client</code>.
 *
 */
public final class Subscriber implements Subscription {

    /**
     * One Subscriber links one client to one topic. The topic's map and the client both refer to
     * it until closeSubscriber runs.
     */
    private PublisherTopic theTopic;  // the topic being subscribed to
    private boolean thisIsClosed;  // unsubscribe has occurred

    /**
     * The client that made this subscription
     */
    private ClientImpl theClient;  // the client subscribing

    private long theStartTime; // the time at which this subscription was made


    /**
     * Cached flag to allow or disallow messages from client.
     */
    private Boolean theCanWriteFlag = null;

    /**
     * Constructs subscription for a client on a given topic.
     *
     * @param client client that made this subscription
     * @param topic to to subscribe to
     */
    public Subscriber(ClientImpl client, PublisherTopic topic) {

        theClient = client;
        theTopic = topic;
        thisIsClosed = false;

        // The start time is fixed at construction and is the base for uptime.
        theStartTime = TimeService.getCurrentTimeMillis();

    }

    /**
     * Notifies the publisher of this subscription.
     *
     * @throws APIException
     */
    public void notifyPublisherOfSubscription() throws APIException {
        getPublisher().handleSubscription(this);
    }

    @Override
    public Topic getTopic() {
        return theTopic;
    }

    /**
     * Sends the message to the subscribed client.
     *
     * @param message the message to send
     * @return true if message was sent to client, false otherwise
     */
    public boolean onMessage(final TopicMessage message) throws MessageQueueLimitException {
        // A closed subscription or a null client returns false, so the topic does not count it as
        // sent.
        if (!thisIsClosed && theClient != null) {
            return theClient.sendMessage(message);
        }
        return false;

    }

    /**
     * The name of topic to which this subscription is registered.
     *
     * @return The name of the topic of this subscription.
     */
    public String getTopicName() {
        return theTopic.getName();
    }

    /**
     * The name of the <code>Publisher</code> to which this subscription
     * is registered.
     *
     * @return The name of the <code>Publisher</code> of this subscription.
     */
    public String getPublisherName() {
        return getPublisher().getPublisherName();
    }

    /**
     * The <code>Publisher</code> to which this subscription is registered.
     *
     * @return The <code>Publisher</code> of this subscription.
     */
    public BasePublisher getPublisher() {
        return theTopic.getPublisher();
    }

    /**
     * Router for messages from client to BasePublisher.
     * Delegates the message for the topic to the publisher.
     *
     * @param message
     */
    public void sendMessageToPublisher(TopicMessage message) {

        // Authorise - check if this client is allowed to write to this
        // topic.
        Boolean canWrite = theCanWriteFlag;
        if (canWrite == null) {
            // Authorisation is checked once and cached until resetCanWriteFlag clears it. A
            // rejection is logged only when the cache is filled.
            canWrite = new Boolean(AuthorisationManager.canWrite(
                    theClient, theTopic));
            theCanWriteFlag = canWrite;
            if (!canWrite) {
                LogWriter log = theClient.getLogger();
                if (log.isFinestLogging()) {
                    log.finest("Message(s) from Client " + theClient
                            + " rejected by authorisation handler");
                }
            }
        }

        // While the cached flag is false, messages from this client are dropped without further
        // logging.
        if (canWrite) {
            // send message to the publisher
            getPublisher().receiveMessageFromClient(message, theClient);
        }
    }

    /**
     * The permissions allowing the client to send to the server has changed -
     * reset the cached value
     */
    public synchronized void resetCanWriteFlag() {
        // Setting the flag to null forces the next message to re-run the authorisation check.
        theCanWriteFlag = null;
    }

    /**
     * The client subscribing to this topic.
     *
     * @return the subscribing client
     */
    @Override
    public TopicClient getClient() {
        return theClient;
    }

    /**
     * Method to close a client.
     */
    public void closeClient(ClientCloseReason reason) {
        // Closes the whole client, not just this subscription. The topic calls it when the
        // client's queue limit is hit.
        theClient.close(reason);
    }

    /**
     * Unsubscribes this subscription from the topic.
     *
     * @param notify if <code>true</code> the <code>unsubscription</code> method
     * of <code>BasePublisher</code> will be called.
     */
    public synchronized void closeSubscriber(boolean notify) {
        // Idempotent, so a second call does nothing. Removal from topic and client happens before
        // the closed flag is set. The publisher is notified last.
        if (!thisIsClosed) {
            // remove from topic and client before marking closed
            theTopic.removeSubscriber(this);
            theClient.removeSubscription(theTopic.getName());

            thisIsClosed = true;
            if (notify) {
                // notifyUnsubscribe catches and logs anything the publisher throws.
                theTopic.notifyUnsubscribe(theClient);
            }
        }
    }

    /**
     * The id of the client for this subscription.
     *
     * @return id of client for this subscription
     */
    public String getClientID() {
        return theClient.getClientID();
    }

    /**
     * Indicates whether or not this subscription is closed.
     *
     * @return true if this subscription is closed
     */
    @Override
    public boolean isClosed() {
        return thisIsClosed;
    }

    @Override
    public long getStartTimeMillis() {
        return theStartTime;
    }

    @Override
    public String getUptime() {
        return Utils.formatElapsedTime(getUptimeMillis());
    }

    @Override
    public long getUptimeMillis() {
        // Elapsed milliseconds since construction, e.g. start 1000 and now 6000 gives 5000.
        return TimeService.getCurrentTimeMillis() - theStartTime;
    }


    private boolean thisIsValidated = false;


    /**
     * Validates this subscription against the publisher's client
     * subscription validation policy, once only.
     *
     * @return false if validation must wait for the client to be resolved
     * @throws APIException if the policy rejects the subscription
     */
    public synchronized boolean validate() throws APIException
    {
        // Once validated, later calls return true without consulting the policy again.
        if(!thisIsValidated)
        {
            // Assumes the publisher implements Publisher, otherwise this throws
            // ClassCastException.
            final Publisher pub = (Publisher) theTopic.getPublisher();
            ClientSubscriptionValidationPolicy policy =
                    pub.getClientSubscriptionValidationPolicy();

            // A null or non-automatic policy marks the subscription validated straight away.
            if (policy != null && policy.isAutomatic())
            {
                // If the policy needs resolved-client criteria and the client is not yet resolved,
                // this returns false and leaves the flag unset, so a later call runs the policy
                // again.
                if (!(policy.hasResolvedCriteria() && !theClient.isResolved()))
                {
                    boolean valid = policy.isSubscriptionValid(this.theClient,this.theTopic);

                    if(!valid)
                    {
                        Logs.getLogger().fine(
                            "Client Subscription Validation Policy for topic " +
                            getTopicName() + " has rejected subscription by client " + this.theClient);
                        // A rejection leaves thisIsValidated false, so calling again re-runs the
                        // policy.
                        throw new APIException("Client " + theClient + " subscription to topic " + getTopicName() + " rejected");
                    }
                }
                else
                    return false;
            }
            thisIsValidated = true;
        }

        return true;
    }
}
