/*
 * Checks that changing a TopicProperties.Builder after build leaves the properties it already
 * built unchanged.
 */
package com.dortaria.diffusion.topics.details;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Building topic properties.
 */
class TopicPropertiesTest {

    @Test
    void builtPropertiesKeepTheirValuesWhenTheBuilderIsReused() {
        final TopicProperties.Builder builder = new TopicProperties.Builder();
        final TopicProperties first = builder.setProperty(TopicProperties.Key.ALIASING, "a").build();

        // Setting the key to null on the reused builder must not reach the earlier result.
        builder.setProperty(TopicProperties.Key.ALIASING, null);

        assertEquals(Map.of(TopicProperties.Key.ALIASING, "a"), first.getPropertyMap());
    }
}
