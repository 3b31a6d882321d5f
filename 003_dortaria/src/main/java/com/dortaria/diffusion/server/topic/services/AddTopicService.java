package com.dortaria.diffusion.server.topic.services;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicRequest;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topic.details.ClientTopicDetailsCache;
import com.dortaria.diffusion.topic.details.TopicAddException;
import com.dortaria.diffusion.topics.details.TopicDetailsImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to add a topic with an initial value.
 */
public final class AddTopicService
                implements CommandService<AddTopicRequest, AddTopicResponse, ClientSession> {

    /** The logger for this class */
    private static final Logger LOG = LoggerFactory.getLogger(AddTopicService.class);

    /** The topic service */
    private final TopicServices theTopicServices;

    /**
     * Creates a service to add topics.
     *
     * @param topicServices The topic service to add topics to.
     */
    public AddTopicService(TopicServices topicServices) {
        theTopicServices = topicServices;
    }

    /**
     * Details come either in the request or from this client's cache under the request reference.
     * A cache miss adds nothing and asks the client to resend.
     */
    @Override
    public void onRequest(
        ClientSession session,
        AddTopicRequest request,
        ServiceCallback<AddTopicResponse> callback) {

        AddTopicResponse response;
        final String topicPath = request.getTopicPath();
        final ClientTopicDetailsCache clientCache =
            theTopicServices.getTopicDetailsManager().getClientCache(session);

        // Check for caching
        final int reference = request.getReference();

        TopicDetails details = request.getTopicDetails();
        // NONE is an identity sentinel meaning no details were sent, so the cache is consulted.
        if (details != TopicDetailsImpl.NONE) {
            // Details sent!

            LOG.debug(
                "Adding topic {} with details {} (ref {})",
                topicPath,
                details,
                reference);

        }
        else {
            // No details sent, look up in cache
            details = clientCache.get(reference);

            // On a miss this returns RECACHE without adding the topic, so the client can retry
            // with full details.
            if (details == null) {
                // no cached value
                LOG.debug(
                    "Adding Topic {} - details ref={} not found in cache",
                    topicPath,
                    reference);

                // Request re-send
                callback.respond(AddTopicResponse.RECACHE);

                return;
            }

            // Cached Hit!
            LOG.debug("Adding topic {} with cached details ref={}", topicPath, reference);
        }

        // Cached and sent details take the same path from here.
        response = addTopic(topicPath, details, request.getContent());

        // Details are cached only after a successful add, so details for a failed add are never
        // stored under the reference.
        if (response.getStatus() == AddTopicResponse.Status.OK) {
            // If topic details added successfully - update cache.

            if (clientCache.put(reference, details)) {
                // OK_CACHED tells the client the reference can be used without details next time.
                LOG.debug("Cached details ref={}", reference);
                // cache updated
                response = AddTopicResponse.OK_CACHED;
            }
            else {
                LOG.debug("Did not cache details ref={}", reference);
                // not updated, either not enabled or already cached
            }
        }

        // Each path through this method responds exactly once.
        callback.respond(response);
    }

    /**
     * Attempts to add a topic to the topic service.
     *
     * @param topicPath the topic to add.
     * @param details the details of the topic to add.
     * @param content the content to initialise the topic with.
     * @return the result of adding the topic.
     */
    private AddTopicResponse addTopic(String topicPath, TopicDetails details, Content content) {

        // A TopicAddException becomes a response carrying its reason. Any other exception
        // propagates to the caller.
        AddTopicResponse response;
        try {
            final Topic topic = theTopicServices.addTopic(topicPath, details, content);
            LOG.debug("Added topic {}", topic);
            response = AddTopicResponse.OK;
        }
        catch (TopicAddException ex) {
            // The exception is the last argument, so SLF4J logs its stack trace with the message.
            LOG.debug("Failed to add topic : {}", topicPath, ex);
            response = new AddTopicResponse(ex.getReason());
        }

        return response;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
