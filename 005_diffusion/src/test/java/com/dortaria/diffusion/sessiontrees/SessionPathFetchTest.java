/*
 * Tests FetchQueryService against a hand-built topic tree, with sessions and topics made as
 * dynamic proxies that answer only what a fetch asks of them. The first test binds a session tree
 * branch st to two topic branches through a branch mapping tree. It checks that a fetch under st
 * reports the session path with the type of the topic chosen by the session's principal. The
 * second test checks that a fetch leaves out a topic in the unpublished reference state and
 * returns a published reference.
 */
package com.dortaria.diffusion.sessiontrees;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.clients.services.FetchQueryService;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.fetch.FetchRange;
import com.dortaria.diffusion.server.security.authorisation.model.NoAuthorisation;
import com.dortaria.diffusion.topics.IdentifiedTopicNodeImpl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicNodeImpl;
import com.dortaria.diffusion.topics.TopicTreeImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;

import java.lang.reflect.Proxy;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * A fetch of a session tree branch gives each session, under the session path, the topic
 * that the branch mapping table maps the path to for that session. A fetch leaves out the
 * topics of a delayed view until they are published.
 */
class SessionPathFetchTest {

    @Test
    void fetchesTheMappedTopicOfEachSessionUnderTheSessionPath() throws Exception {
        final TopicTreeImpl topicTree = new TopicTreeImpl();
        // The two targets have different types, so the type in a result shows which mapping was
        // used: STRING for real/admin/x, INT64 for real/other/x.
        topicTree.addTopicNodeToIndex(topic("real/admin/x", TopicType.STRING));
        topicTree.addTopicNodeToIndex(topic("real/other/x", TopicType.INT64));
        // The node the topic manager binds to the session path of the mapped topics
        final TopicNodeImpl branch = new TopicNodeImpl("st", null);
        final IdentifiedTopicNodeImpl sessionPath = new IdentifiedTopicNodeImpl("st/x", null, 3);
        // Parent and child links are set in both directions and both nodes are indexed, so st/x
        // can be reached from st as well as by its path.
        topicTree.putChild(branch);
        branch.setParent(topicTree);
        branch.putChild(sessionPath);
        sessionPath.setParent(branch);
        topicTree.addTopicNodeToIndex(branch);
        topicTree.addTopicNodeToIndex(sessionPath);

        final BranchMappingTreeImpl mappings = new BranchMappingTreeImpl(topicTree);
        // put takes a validated table, so a services instance with no store is built only to run
        // validateBranchMappingTable on the builder's table.
        mappings.put((b, m) -> { }, new BranchMappingTableServicesImpl(null, mappings, new SessionIndexImpl(),
            (b, m) -> { }, null).validateBranchMappingTable(new BranchMappingTableBuilder()
                .addBranchMapping("$Principal is 'admin'", "real/admin")
                .addBranchMapping("all", "real/other")
                .create("st")));

        // NoAuthorisation is used, so the result depends only on the topics, their state, the
        // mappings and the session's principal.
        final FetchQueryService fetch = new FetchQueryService(
            topicTree, new ServerTopicSelectorParserImpl(new SimpleCache<>()), new NoAuthorisation(), mappings);
        // Principal admin matches the first mapping, so st/x resolves to real/admin/x and reports
        // STRING; the empty principal falls to all and reports INT64. Either way the reported path
        // is the session path, not the target's path.
        assertEquals(List.of("st/x STRING"), fetch(fetch, session("admin")));
        assertEquals(List.of("st/x INT64"), fetch(fetch, session("")));
    }

    @Test
    void leavesOutATopicOfADelayedViewUntilItIsPublished() throws Exception {
        final TopicTreeImpl topicTree = new TopicTreeImpl();
        // Both topics are JSON and differ only in state, so the state alone decides which one a
        // fetch returns.
        topicTree.addTopicNodeToIndex(topic("dl/a", TopicType.JSON, TopicState.REFERENCE));
        topicTree.addTopicNodeToIndex(topic("dl/b", TopicType.JSON, TopicState.UNPUBLISHED_REFERENCE));

        final FetchQueryService fetch = new FetchQueryService(topicTree,
            new ServerTopicSelectorParserImpl(new SimpleCache<>()), new NoAuthorisation(), new BranchMappingTreeImpl(topicTree));
        assertEquals(List.of("dl/a JSON"), fetch(fetch, session(""), ">dl/a"));
        assertEquals(List.of(), fetch(fetch, session(""), ">dl/b"));
    }

    private static List<String> fetch(FetchQueryService fetch, ClientSession session) throws Exception {
        // The selector for the session tree branch st used by the first test.
        return fetch(fetch, session, "?st//");
    }

    private static List<String> fetch(FetchQueryService fetch, ClientSession session, String selector) throws Exception {
        final CompletableFuture<FetchQueryResult> result = new CompletableFuture<>();
        // With an unbounded range and every topic type allowed, only the selector, the topic state
        // and the mappings decide what is returned.
        fetch.onRequest(session,
            new FetchQuery(selector, FetchRange.UNBOUNDED, EnumSet.allOf(TopicType.class), false, false, 0, 1 << 20),
            com.dortaria.diffusion.command.server.v4.ServiceImplementations.completing(result));
        // Each result is reduced to its path and type, the two things the tests compare.
        return result.get().results().stream()
            .map(r -> r.path() + " " + r.type())
            .collect(Collectors.toList());
    }

    private static ClientSession session(String principal) {
        return (ClientSession) Proxy.newProxyInstance(
            ClientSession.class.getClassLoader(), new Class<?>[] {ClientSession.class}, (proxy, method, args) -> {
                // Only getSessionProperties gets a real answer, with the single property
                // $Principal; other boolean methods answer false and the rest null.
                if (method.getName().equals("getSessionProperties")) {
                    return SessionIndex.createSessionProperties(null, Map.of("$Principal", principal));
                }
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            });
    }

    private static Topic topic(String path, TopicType type) {
        return topic(path, type, TopicState.APPLICATION);
    }

    private static Topic topic(String path, TopicType type, TopicState state) {
        return (Topic) Proxy.newProxyInstance(
            Topic.class.getClassLoader(), new Class<?>[] {Topic.class}, (proxy, method, args) -> {
                // Answers path, type and state, plus hashCode and equals so the proxy can be held
                // in hashed collections; equality is identity.
                switch (method.getName()) {
                case "getPath":
                    return path;
                case "getTopicType":
                    return type;
                case "getTopicState":
                    return state;
                case "hashCode":
                    return path.hashCode();
                case "equals":
                    return proxy == args[0];
                default:
                    // Every other method gets false, 0 or null; int returns get 0 because a proxy
                    // cannot return null for a primitive without a NullPointerException.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE :
                        method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                }
            });
    }
}
