/*
 * Registers one stream under a parsed topic selector, confirms it is returned for a matching path,
 * then checks that discardAll leaves no stream to notify for that path.
 */
package com.dortaria.diffusion.client.internal.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParserImpl;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Streams discarded from a registry are no longer notified.
 */
class StreamRegistryImplTest {

    @Test
    void discardedStreamsAreNotNotifiedAgain() {
        final StreamRegistryImpl<Stream> registry = new StreamRegistryImpl<>();
        // The stream's callbacks are empty because the test only checks whether the stream is in
        // the registry's results.
        final Stream stream = new Stream() {
            @Override
            public void onClose() {
            }

            @Override
            public void onError(ErrorReason errorReason) {
            }
        };
        registry.add(new TopicSelectorParserImpl(new SimpleCache<>()).parse(">a"), stream);
        // The selector parsed from '>a' matches the path 'a' here.
        assertEquals(Set.of(stream), registry.getStreamsToNotify("a"));

        registry.discardAll();

        assertTrue(registry.getStreamsToNotify("a").isEmpty());
    }
}
