/*
 * Checks that shutting down a MultiplexerChannelCreator that was built with two nulls and never
 * connected returns within five seconds instead of blocking.
 */
package com.dortaria.diffusion.comms.http;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The creator of a polling client's HTTP connections.
 */
class MultiplexerChannelCreatorTest {

    @Test
    void shuttingDownACreatorThatNeverConnectedReturns() {
        final MultiplexerChannelCreator creator = new MultiplexerChannelCreator(null, null);

        assertTimeoutPreemptively(Duration.ofSeconds(5), creator::shutdown);
    }
}
