/*
 * Builds a small topic tree by hand, a branch st with a child node st/x of id 3. It also builds a
 * ServerMultiplexerClientImpl whose multiplexer stub runs each enqueued event at once against a
 * stub state that records the path of every removeSubscription call. The selector ?st// is added
 * and removed twice: first through removeSelection for the empty scope, then through
 * removeSelectionFromAllScopes. Each removal must remove the subscription to st/x.
 */
package com.dortaria.diffusion.clients.impl;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.topics.IdentifiedTopicNode;
import com.dortaria.diffusion.topics.IdentifiedTopicNodeImpl;
import com.dortaria.diffusion.topics.TopicNodeImpl;
import com.dortaria.diffusion.topics.TopicTreeImpl;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A session that unsubscribes from a session path (a node of a session tree branch with no
 * topic of its own) is unsubscribed from it, as from a topic.
 */
class SessionPathUnsubscribeTest {

    @SuppressWarnings("unchecked")
    @Test
    void unsubscribingRemovesTheSubscriptionToASessionPath() throws Exception {
        // Parent and child links are set in both directions and both nodes are indexed, so the
        // tree can reach st/x both from its parent and through the index.
        final TopicTreeImpl tree = new TopicTreeImpl();
        final TopicNodeImpl branch = new TopicNodeImpl("st", null);
        final IdentifiedTopicNodeImpl sessionPath = new IdentifiedTopicNodeImpl("st/x", null, 3);
        tree.putChild(branch);
        branch.setParent(tree);
        branch.putChild(sessionPath);
        sessionPath.setParent(branch);
        tree.addTopicNodeToIndex(branch);
        tree.addTopicNodeToIndex(sessionPath);

        final List<String> removed = new ArrayList<>();
        // intern returns its argument unchanged; removeSubscription records the path of its second
        // argument and returns null either way, since the conditional only lets add run inside the
        // lambda's expression.
        final ServerMultiplexerState state = stub(ServerMultiplexerState.class, Map.of(
            "getTopicTree", tree,
            "getInternedTopicSelections", stub(com.dortaria.diffusion.collections.InternSet.class,
                Map.of("intern", (Answer) args -> args[0])),
            "removeSubscription", (Answer) args -> removed.add(((IdentifiedTopicNode) args[1]).getPath()) ? null : null));
        // enqueueEvent handles each event on the state at once, so every add and remove is
        // complete before the next call; the outbound queue is null.
        final ServerMultiplexerClientImpl client = new ServerMultiplexerClientImpl(
            stub(ServerMultiplexer.class, Map.of("enqueueEvent", (Answer) args -> {
                ((MultiplexerEvent<ServerMultiplexerState>) args[0]).handleEvent(state);
                return null;
            })),
            stub(ServerMultiplexerClientCallbacks.class, Map.of()), null, 0);
        // The selector is parsed with a fresh cache by the server's selector parser.
        final InternalTopicSelector selector = new ServerTopicSelectorParserImpl(new SimpleCache<>()).parse("?st//");

        // Empty scope, no topic properties, and a completion callback that does nothing.
        client.addSelection(selector, "", null, () -> { });
        client.removeSelection(selector, "", Topics.UnsubscribeReason.REQUESTED);
        client.addSelection(selector, "", null, () -> { });
        client.removeSelectionFromAllScopes(selector, Topics.UnsubscribeReason.REQUESTED);

        // One removal per unsubscribe, both for st/x; the second add subscribes again after the
        // first removal, so the second removal has something to remove.
        assertEquals(List.of("st/x", "st/x"), removed);
    }
}
