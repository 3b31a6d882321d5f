package com.dortaria.diffusion.clients.missingtopics;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Notifies a handler that a session selected topics that do not exist.
 */
@FunctionalInterface
public interface MissingTopicNotifier {

    /**
     * Notify the handler.
     *
     * @param selector the selector that selected no topic
     * @param sessionProperties the properties of the selecting session
     * @param serverNames the names of the servers the notification has passed
     *        through
     * @param serverIds the instance ids of those servers, index for index
     * @return a future that completes when the notification has been sent
     */
    CompletableFuture<Void> notify(
        InternalTopicSelector selector,
        Map<String, String> sessionProperties,
        List<String> serverNames,
        List<Long> serverIds);
}
