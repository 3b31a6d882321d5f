/*
 * Tests MQTTFilters.filterToSelector by parsing its result with TopicSelectorParserImpl and
 * checking which topic paths it selects; a shared subscription is refused instead.
 */
package com.dortaria.diffusion.mqtt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParserImpl;

import org.junit.jupiter.api.Test;

/**
 * An MQTT subscription filter becomes a topic selector.
 */
class MQTTFiltersTest {

    @Test
    void aMultiLevelFilterWithARegexCharacterInALevelSelectsTheTopicsBelowIt() throws Exception {
        // The dot in temp.1 must not widen or break the selector; the topic below that level is
        // still selected.
        assertTrue(new TopicSelectorParserImpl(new SimpleCache<>())
            .parse(MQTTFilters.filterToSelector("sensors/temp.1/#"))
            .selects("sensors/temp.1/room"));
    }

    @Test
    void aFilterWithAnEmptyFirstLevelDoesNotSelectTheTopicWithoutIt() throws Exception {
        // The leading slash makes an empty first level, so "sensors" alone must not be selected.
        assertFalse(new TopicSelectorParserImpl(new SimpleCache<>())
            .parse(MQTTFilters.filterToSelector("/sensors"))
            .selects("sensors"));
    }

    @Test
    void aWildcardFilterWithAnEmptyLastLevelDoesNotSelectTheTopicWithoutIt() throws Exception {
        // The trailing slash makes an empty last level, so "sensors/room" must not be selected.
        assertFalse(new TopicSelectorParserImpl(new SimpleCache<>())
            .parse(MQTTFilters.filterToSelector("sensors/+/"))
            .selects("sensors/room"));
    }

    @Test
    void aSharedSubscriptionIsRefused() {
        // A filter starting with $share throws instead of giving a selector.
        assertThrows(MQTTSharedSubscriptionsUnsupportedException.class,
            () -> MQTTFilters.filterToSelector("$share/group/sensors/#"));
    }
}
