/*
 * Pairs a client with a topic name and, when executed, reports that pair to the listener's
 * clientSubscriptionInvalid method; the name constant is what getEventMethodName and toString
 * return.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;

/**
 * ClientSubscriptionInvalidEvent represents a call to
 * {@link ClientListener#clientSubscriptionInvalid(Client,String)}
 */
public final class ClientSubscriptionInvalidEvent extends ClientEvent
{

    private static final String METHOD_NAME = "clientSubcriptionInvalid";

    private Client theClient;
    /**
     * The topic name is passed to the listener exactly as given, with no check for null or empty
     * values.
     */
    private String theTopicName;

    public ClientSubscriptionInvalidEvent(Client client, String topicName) {
        theClient = client;
        theTopicName = topicName;
    }

    @Override
    public void execute(ClientListener listener) throws APIException
    {
        listener.clientSubscriptionInvalid(theClient, theTopicName);
    }

    @Override
    public String getEventMethodName() {
        return METHOD_NAME;
    }
}
