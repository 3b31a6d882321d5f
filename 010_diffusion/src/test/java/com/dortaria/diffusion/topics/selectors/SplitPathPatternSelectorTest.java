package com.dortaria.diffusion.topics.selectors;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.cache.SimpleCache;

import org.junit.jupiter.api.Test;

/**
 * A split path pattern whose group is never closed is not a valid regular expression.
 */
class SplitPathPatternSelectorTest {

    @Test
    void anUnclosedGroupWithAlternativesIsRejected() {
        assertThrows(IllegalArgumentException.class,
            () -> new TopicSelectorParserImpl(new SimpleCache<>()).parse("?a/(?:b|c"));
    }
}
