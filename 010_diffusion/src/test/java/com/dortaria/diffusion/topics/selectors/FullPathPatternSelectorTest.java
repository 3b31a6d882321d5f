/*
 * Parses path selectors that have alternatives and checks which paths each one selects.
 */
package com.dortaria.diffusion.topics.selectors;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.client.topics.TopicSelector;

import org.junit.jupiter.api.Test;

/**
 * A full path pattern with an alternation applies its descendant qualifier to every alternative.
 */
class FullPathPatternSelectorTest {

    @Test
    void theDescendantQualifierAppliesToEveryAlternative() {
        final TopicSelector selector =
            new TopicSelectorParserImpl(new SimpleCache<>()).parse("*a|b//");

        // With the trailing '//' both alternatives select a child path, so the qualifier is not
        // bound to the last alternative alone.
        assertTrue(selector.selects("a/c"));
        assertTrue(selector.selects("b/c"));
    }

    @Test
    void descendantsOnlyDoNotSelectAnAlternativeItself() {
        final TopicSelector selector =
            new TopicSelectorParserImpl(new SimpleCache<>()).parse("*a|b/");

        // With a single trailing '/', the alternative's own path is rejected while its child path
        // 'a/c' is selected.
        assertFalse(selector.selects("a"));
        assertTrue(selector.selects("a/c"));
    }
}
