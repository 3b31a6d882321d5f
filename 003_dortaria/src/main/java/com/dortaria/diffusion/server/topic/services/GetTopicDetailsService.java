/*
 * Answers a client's request for topic details by passing the requested path and level to the
 * shared TopicServices and responding with whatever it returns, on the calling thread.
 */
package com.dortaria.diffusion.server.topic.services;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.GetTopicDetailsRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topic.TopicServices;

/**
 * Handles a get topic details request.
 *
 */
public final class GetTopicDetailsService implements CommandService<GetTopicDetailsRequest, TopicDetails, ClientSession> {

    /**
     * Topic service
     */
    private final TopicServices theTopicServices;

    /**
     * Creates a get topic details service.
     *
     * @param topicServices the topic service to obtain details from
     */
    public GetTopicDetailsService(TopicServices topicServices) {
        theTopicServices = topicServices;
    }

    @Override
    public void onRequest(
        ClientSession requester,
        GetTopicDetailsRequest command,
        ServiceCallback<TopicDetails> callback) {

        // The lookup result goes straight to the callback with no checking or exception handling
        // here, so a failure in getTopicDetails propagates out of onRequest and no response is
        // sent.
        callback.respond(
            theTopicServices.getTopicDetails(
                command.getTopicPath(),
                command.getLevel()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
