/*
 * Checks that a segment holding only a space is dropped when a topic set is parsed from comma
 * separated text.
 */
package com.dortaria.diffusion.api.topic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Topic sets from comma separated text.
 */
class TopicSetTest {

    @Test
    void skipsABlankSegment() {
        assertEquals(List.of("a", "b"), List.copyOf(new TopicSet("a, ,b")));
    }
}
