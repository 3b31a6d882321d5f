/*
 * Checks that unmapping a replaced alias keeps the topic's newer alias intact in both directions.
 */
package com.dortaria.diffusion.api.internal.topic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Aliases as topic load messages give them.
 */
class TopicAliasMapTest {

    @Test
    void keepsTheNewAliasWhenTheOldOneIsUnmapped() {
        final TopicAliasMap map = new TopicAliasMap();
        map.map("a/b", "!x");
        map.map("a/b", "!y");

        // Unmapping the stale alias !x must not remove the a/b entry that !y now holds.
        map.unMap("!x");

        assertEquals("!y", map.getAlias("a/b"));
        assertEquals("a/b", map.getTopicName("!y"));
        assertNull(map.getTopicName("!x"));
    }
}
