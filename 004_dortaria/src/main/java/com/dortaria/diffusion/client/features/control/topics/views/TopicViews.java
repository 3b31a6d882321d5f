package com.dortaria.diffusion.client.features.control.topics.views;

import com.dortaria.diffusion.client.session.Feature;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Feature that manages {@link TopicView}s.
 */
public interface TopicViews extends Feature {

    /**
     * Create a topic view, or replace the topic view of the same name.
     *
     * @param name the name of the topic view
     * @param specification the specification of the topic view
     * @return a future of the topic view created
     * @throws IllegalArgumentException if the name is empty
     */
    CompletableFuture<TopicView> createTopicView(String name, String specification)
        throws IllegalArgumentException;

    /**
     * @return a future of the topic views of the server
     */
    CompletableFuture<List<TopicView>> listTopicViews();

    /**
     * Remove a topic view.
     *
     * @param name the name of the topic view
     * @return a future that completes when the server has removed the view
     */
    CompletableFuture<?> removeTopicView(String name);

    /**
     * Get a topic view.
     *
     * @param name the name of the topic view
     * @return a future of the topic view, or of null if there is none of that name
     */
    CompletableFuture<TopicView> getTopicView(String name);
}
