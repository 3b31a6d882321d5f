/*
 * Connects the topic removal manager to the PicoContainer Startable lifecycle. Container start
 * begins monitoring and container stop ends it, each by a single delegated call.
 */
package com.dortaria.diffusion.topics.removal;

import org.picocontainer.Startable;

import net.jcip.annotations.Immutable;

/**
 * Exists to enable topic removal manager.
 */
@Immutable
public class TopicRemovalManagerStarter implements Startable {

    private final TopicRemovalManager theTopicRemovalManager;

    public TopicRemovalManagerStarter(TopicRemovalManager topicRemovalManager) {
        theTopicRemovalManager = topicRemovalManager;
    }

    @Override
    public void start() {
        theTopicRemovalManager.startMonitoring();
    }

    @Override
    public void stop() {
        theTopicRemovalManager.stopMonitoring();
    }
}
