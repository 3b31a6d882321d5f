package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.topics.TopicSelectors;

import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builder of secondary acceptor definitions.
 */
@NotThreadSafe
public final class SecondaryAcceptorBuilderImpl implements RemoteServers.SecondaryAcceptor.SecondaryAcceptorBuilder {

    /**
     * Parses the missing topic notification filters of the definitions.
     */
    private final TopicSelectors topicSelectors;

    /**
     * Constructor.
     *
     * @param topicSelectors parses the missing topic notification filters
     */
    public SecondaryAcceptorBuilderImpl(TopicSelectors topicSelectors) {
        this.topicSelectors = Objects.requireNonNull(topicSelectors, "topicSelectors is null");
    }
}
