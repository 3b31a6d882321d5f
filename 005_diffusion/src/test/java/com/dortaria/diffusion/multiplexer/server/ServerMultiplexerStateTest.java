package com.dortaria.diffusion.multiplexer.server;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerReporter;
import com.dortaria.diffusion.multiplexer.server.subscription.SubscriptionFilters;
import com.dortaria.diffusion.server.security.authorisation.model.NoAuthorisation;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsImpl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTreeImpl;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * S15: a topic added on a multiplexer that no session has used yet (a server's first topics, or
 * those a remote server or fan-out connection adds before any session connects) is taken by it.
 */
class ServerMultiplexerStateTest {

    @Test
    void aMultiplexerThatNeverHadASessionTakesATopic() {
        final ServerMultiplexerStateImpl state = new ServerMultiplexerStateImpl(
            "Client Multiplexer 1",
            new MultiplexerRecorder(stub(MultiplexerReporter.class, Map.of()), Long.MAX_VALUE),
            new NoAuthorisation(),
            stub(OneWayServiceLocator.class, Map.of()),
            stub(SubscriptionFilters.class, Map.of()),
            stub(BranchMappingQuery.class, Map.of()),
            new TopicTreeImpl(),
            stub(MultiplexerDiagnostics.class, Map.of()));
        final Topic topic = stub(Topic.class, Map.of("getTopicId", 7, "getPath", "fan/x"));

        state.addTopic(topic, new TopicMetricsImpl(), Collections.emptyList(), Replicate.UNREPLICATED);

        assertNotNull(state.getMultiplexerTopic(topic));
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            final Object answer = answers.get(method.getName());
            if (answer != null) {
                return answer;
            }
            final Class<?> returned = method.getReturnType();
            return returned == boolean.class ? Boolean.FALSE : returned == int.class ? (Object) 0 : null;
        });
    }
}
