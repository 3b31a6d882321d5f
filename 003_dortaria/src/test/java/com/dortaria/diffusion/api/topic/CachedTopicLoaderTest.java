/*
 * Checks that a cached topic loader builds its state message again after setDirty, so the message
 * reflects state that changed since the first fetch.
 */
package com.dortaria.diffusion.api.topic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.message.TopicMessage;

import java.lang.reflect.Proxy;
import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The topic state message that a publisher fetches for a client follows the topic's state once
 * the loader is marked dirty.
 */
class CachedTopicLoaderTest {

    @Test
    void stateMessageIsRebuiltAfterSetDirty() throws Exception {
        // An IdentityHashMap never calls the message proxy's hashCode or equals, whose handler
        // returns null and so could not answer them.
        final Map<TopicMessage, String> populated = new IdentityHashMap<>();
        // A one-element array lets the anonymous subclass read the state that the test changes
        // later.
        final String[] state = {"first"};
        final CachedTopicLoader loader = new CachedTopicLoader() {
            @Override
            protected void populateMessage(TopicMessage message) {
                populated.put(message, state[0]);
            }
        };
        // The topic proxy answers createLoadMessage with a new message proxy on each call, and
        // returns null for every other method.
        final Topic topic = (Topic) Proxy.newProxyInstance(
            Topic.class.getClassLoader(),
            new Class<?>[] {Topic.class},
            (proxy, method, args) -> method.getName().equals("createLoadMessage")
                ? Proxy.newProxyInstance(
                    TopicMessage.class.getClassLoader(),
                    new Class<?>[] {TopicMessage.class},
                    (message, m, a) -> null)
                : null);

        assertEquals("first", populated.get(loader.getTopicStateMessage(topic)));

        state[0] = "second";
        loader.setDirty();

        assertEquals("second", populated.get(loader.getTopicStateMessage(topic)));
    }
}
