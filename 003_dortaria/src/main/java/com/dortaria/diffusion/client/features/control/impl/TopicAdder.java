package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicRequest;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResponse;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.topics.details.TopicDetailsImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.Immutable;

/**
 * Worker to dispatch a topic add request, re-sending if keys are no longer cached.
 */
@Immutable
final class TopicAdder {

    /**
     * The add topic service.
     */
    private final ServiceReference<AddTopicRequest, AddTopicResponse> theAddTopicService;

    /**
     * Index for topic lookup aliases.
     */
    private final Map<Integer, Integer> theSentKeys;

    /**
     * Constructor.
     *
     * @param addTopicService the responder to handle adding of new topics
     */
    TopicAdder(ServiceReference<AddTopicRequest, AddTopicResponse> addTopicService) {
        theAddTopicService = addTopicService;
        // Concurrent map, because addTopic and response callbacks can both touch it. Keys map to
        // themselves, so it works as a set of references whose details the server has cached.
        theSentKeys = new ConcurrentHashMap<>();
    }

    /**
     * New topic with initial content.
     *
     * @param <C> the callback context class
     * @param name the topic name
     * @param topicDetails the details object for the topic to be added
     * @param content the initial content of the new topic
     * @param context the context for the callback
     * @param callback the method to call with success or failure notification
     */
    <C> void addTopic(String name, TopicDetails topicDetails, Content content, C context,
        TopicControl.AddContextCallback<C> callback) {
        // Throws ClassCastException if the details are not a TopicDetailsImpl.
        final TopicDetailsImpl details = TopicDetailsImpl.class.cast(topicDetails);
        int alias = details.getReference();

        AddTopicRequest request;

        // Once a reference is confirmed cached, only NONE is sent and the server is expected to
        // use its copy. Adds sent before the first OK_CACHED arrives all carry full details.
        if (theSentKeys.containsKey(alias)) {
            request = new AddTopicRequest(name, alias, TopicDetailsImpl.NONE, content);
        }
        else {
            request = new AddTopicRequest(name, alias, topicDetails, content);
        }

        theAddTopicService.sendCommand(request, new AddTopicReferenceCallback<C>(request, topicDetails, context, callback));
    }

    /**
     * AddTopicReferenceCallback.
     *
     * @param <C> the calling context class
     */
    @SuppressWarnings("synthetic-access")
    final class AddTopicReferenceCallback<C> implements ReferenceCallback<AddTopicResponse> {

        /**
         * Topic add request.
         */
        private final AddTopicRequest theRequest;

        /**
         * Full topic details, used when the request must be re-sent.
         */
        private final TopicDetails theTopicDetails;

        /**
         * Callback context.
         */
        private final C theContext;

        /**
         * Callback.
         */
        private final TopicControl.AddContextCallback<C> theCallback;

        /**
         * Constructor.
         *
         * @param request the topic add request
         * @param topicDetails the full details of the topic to be added
         * @param context the context to use for the add callback
         * @param callback the method to call with success or failure notification
         */
        private AddTopicReferenceCallback(AddTopicRequest request, TopicDetails topicDetails, C context,
            TopicControl.AddContextCallback<C> callback) {
            super();

            theRequest = request;
            theTopicDetails = topicDetails;
            theContext = context;
            theCallback = callback;
        }

        @Override
        public void onResponse(AddTopicResponse response) {
            switch (response.getStatus()) {
            case OK:
                theCallback.onTopicAdded(theContext, theRequest.getTopicPath());
                break;

            case FAIL:
                theCallback.onTopicAddFailed(
                    theContext,
                    theRequest.getTopicPath(),
                    response.getFailReason());
                break;

            // Only OK_CACHED records the reference; a plain OK leaves later adds sending full
            // details.
            case OK_CACHED:
                Integer alias = theRequest.getReference();
                theSentKeys.put(alias, alias);
                theCallback.onTopicAdded(theContext, theRequest.getTopicPath());
                break;

            // The caller is not told yet; the outcome of the resend reaches the same context and
            // callback. The reference stays in theSentKeys.
            case CACHE_FAILURE:
                resend();
                break;
            // For any other status, no caller callback is invoked.
            default:
                break;
            }
        }

        @Override
        public void onFailure() {
            theCallback.onDiscard(theContext);
        }

        /**
         * Re-send the add topic request with full details.
         */
        private void resend() {
            TopicDetails details = theTopicDetails;
            AddTopicRequest request =
                new AddTopicRequest(
                    theRequest.getTopicPath(),
                    ((TopicDetailsImpl) details).getReference(),
                    details,
                    theRequest.getContent());
            // There is no retry limit: each further CACHE_FAILURE resends again.
            theAddTopicService.sendCommand(request, new AddTopicReferenceCallback<>(request, details, theContext, theCallback));
        }

    }
}
