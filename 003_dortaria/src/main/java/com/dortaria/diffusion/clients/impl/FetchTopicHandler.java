package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;

import java.util.List;

/**
 * Handle fetch requests.
 */
public interface FetchTopicHandler {
    /**
     * Handle a fetch request.
     *
     * @param topic
     *            topic being fetched
     * @param callback
     *            for handler to reply
     * @param allowNoResponse
     *            {@code true} if the callback allows for no reply to be
     *            provided for this fetch request
     * @param client
     *            session for which the fetch handler is registered
     * @param headers
     *            header strings parsed from the incoming fetch request
     * @return {@code true} if the request was handled, {@code false} if not
     */
    public boolean fetch(
            Topic topic,
            Callback callback,
            boolean allowNoResponse,
            ClientPackageInterface client,
            List<String> headers);

    /**
     * Callback for providing the results of a fetch request.
     */
    public interface Callback {
        /**
         * Called by fetch responders to send the fetch response.
         *
         * @param response
         *            the response (must not be {@code null})
         */
        void reply(TopicMessage response);

        /**
         * Called by fetch responders to indicate that for given topic there
         * will be no fetch response.
         *
         * @param topicPath
         *            the topic path for which there will be no response (must
         *            not be {@code null})
         */
        void noReply(String topicPath);
    }

}
