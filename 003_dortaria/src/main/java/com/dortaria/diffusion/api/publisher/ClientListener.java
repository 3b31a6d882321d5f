package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.message.ClientPingResponseListener;
import com.dortaria.diffusion.api.message.TopicMessage;

import java.util.List;

/**
 * A listener for Client messages
 *
 */
public interface ClientListener extends ServerEventListener, ClientPingResponseListener {

    /**
     * Each event constant is a distinct single bit, from 0x01 up to 0x100, so several can be
     * combined with bitwise OR and tested with AND. A new event needs an unused power of two that
     * does not clash with EventConnectionListener's 0x10000 and 0x20000.
     */
    public static final int CLOSED = 0x01;
    public static final int CONNECTED = 0x02;
    public static final int QUEUE_THRESHOLD_REACHED = 0x04;
    public static final int RESOLVED = 0x08;
    public static final int SUBSCRIPTION_INVALID = 0x10;
    public static final int PING_RESPONSE = 0x20;
    public static final int FETCH_INVALID = 0x40;
    public static final int NEW_CREDENTIALS = 0x80;
    /**
     * 0x100 is 256, the ninth bit and the highest used here, still well below
     * EventConnectionListener's range.
     */
    public static final int SEND_INVALID = 0x100;

    /**
     * Called when the Client connects
     *
     * @param client
     */
    abstract void clientConnected(Client client);

    /**
     * Called when a Client closes
     *
     * @param client
     */
    abstract void clientClosed(Client client);

    /**
     * Called when an invalid Subscription has been received for a Client
     *
     * @param client
     */
    abstract void clientSubscriptionInvalid(Client client, String topicSelector);

    /**
     * Called when an invalid Fetch has been received for a Client
     *
     * @param client
     */
    abstract void clientFetchInvalid(Client client, String topicSelector, List<String> headers);

    /**
     * Called when an invalid Send has been received for a Client
     *
     * @param client
     */
    abstract void clientSendInvalid(Client client, TopicMessage message);

    /**
     * Called when the DNS lookup for the Client has been resolved
     *
     * @param client
     */
    abstract void clientResolved(Client client);

    /**
     * Called when a waiting message queue threshold is reached
     *
     * If the upper indicator is set, then the threshold was raised.
     * If the upper indicator is not set, then the threshold was lowered.
     *
     * @param client
     */
    abstract void clientQueueThresholdReached(Client client, boolean upper, int messageQueueSize);

    /**
     * Called when a client credential is set
     *
     * @param client
     */
    abstract void clientCredentials(Client client, Credentials credentials);

}
