/*
 * Builds a topic removal manager over a selector parser, a session index and the thread pools. Its
 * removal services are replaced by a callback that completes a future with the selector text. The
 * manager is started through the starter and given a topic whose time policy has already passed,
 * and the test waits for the callback. The sampling interval property is set to 50 ms first and
 * cleared in finally, alongside the pool disposal.
 */
package com.dortaria.diffusion.topics.removal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.threads.BackgroundThreadPoolImpl;
import com.dortaria.diffusion.threads.ExecutionPoolManager;
import com.dortaria.diffusion.threads.ServerThreadPoolManager;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The removal manager that the start registers, started by its starter, removes a topic
 * once the time of its removal policy has passed.
 */
class TopicRemovalManagerStarterTest {

    @Test
    void removesATopicWhoseRemovalTimeHasPassed() throws Exception {
        final ServerConfigImpl serverConfig = new ServerConfigImpl();
        serverConfig.getThreads().addPool("Inbound").setSize(1);
        serverConfig.getThreads().setInboundPool("Inbound");
        final BackgroundThreadPoolImpl background = new BackgroundThreadPoolImpl(serverConfig.getThreads());
        final ExecutionPoolManager executionPools = new ExecutionPoolManager(serverConfig.getThreads(), background);
        // Background pool first, then execution pools over it, then the manager over both.
        final ServerThreadPoolManager threadPools =
            new ServerThreadPoolManager(serverConfig.getThreads(), executionPools, background);
        // Set before the manager and starter exist; 50 ms sampling keeps the wait short against
        // the 5 s limit below.
        System.setProperty(TopicRemovalManager.TOPIC_REMOVAL_SAMPLE_MILLIS, "50");
        try {
            final ServerTopicSelectorParserImpl selectors = new ServerTopicSelectorParserImpl(new SimpleCache<>());
            final TopicRemovalManagerImpl manager = new TopicRemovalManagerImpl(
                selectors, new SessionIndexImpl(), threadPools, null, null);
            final CompletableFuture<String> removed = new CompletableFuture<>();
            // Ignores the principal and callback. A future completes only once, so later samples
            // cannot change the value read below.
            manager.setTopicRemovalServices((principal, selector, callback) -> removed.complete(selector.toString()));
            final TopicRemovalManagerStarter starter = new TopicRemovalManagerStarter(manager);
            starter.start();

            // The policy asks for removal after a fixed past time, so the first sample after start
            // finds it due.
            final TopicRemovalPolicy policy = new TopicRemovalPolicyServicesImpl(selectors, new SessionIndexImpl())
                .parsePolicy("rm/time", Map.of("REMOVAL", "when time after 'Tue, 1 Jan 2019 00:00:00 GMT'"));
            // The third argument is null here.
            manager.topicAdded(topic("rm/time"), policy, null);

            // Compared with the selector the parser makes for the same path; get waits at most 5 s
            // and throws TimeoutException if the callback never runs.
            assertEquals(selectors.topicPathToSelector("rm/time").toString(), removed.get(5, TimeUnit.SECONDS));
            starter.stop();
        }
        finally {
            // Cleared so later tests do not inherit the short interval.
            System.clearProperty(TopicRemovalManager.TOPIC_REMOVAL_SAMPLE_MILLIS);
            threadPools.dispose();
            executionPools.dispose();
            background.dispose();
        }
    }

    /**
     * A minimal topic with the given path, type STRING and id 1. It has null specification and
     * state, the null removal monitor, and no authorised principal.
     */
    private static BasicTopic topic(String path) {
        return new BasicTopic() {
            public String getPath() { return path; }
            public TopicType getTopicType() { return TopicType.STRING; }
            public int getTopicId() { return 1; }
            public InternalTopicSpecification<?> getTopicSpecification() { return null; }
            public TopicState getTopicState() { return null; }
            public boolean isReplicated() { return false; }
            public boolean isPersistent() { return false; }
            public TopicRemovalMonitor getTopicRemovalMonitor() { return TopicRemovalMonitor.NULL_TOPIC_REMOVAL_MONITOR; }
            public boolean isPrincipalAuthorised(AuthenticatedPrincipal principal) { return false; }
        };
    }
}
